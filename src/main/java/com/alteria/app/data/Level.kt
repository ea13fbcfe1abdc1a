package com.alteria.app.data

/** Budget state of a meter, in rising severity: callers compare ordinals. */
enum class Level { OK, NEAR, OVER_SESSION, OVER_WEEK, LIMIT }
