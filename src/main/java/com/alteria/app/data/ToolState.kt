package com.alteria.app.data

/** Where a tool step stands. */
enum class ToolState { RUNNING, DONE, FAILED }
