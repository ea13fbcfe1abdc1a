package com.alteria.app.data

/** Who wrote a message. */
enum class Role { USER, ASSISTANT }
