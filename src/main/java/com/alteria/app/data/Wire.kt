/*
 * An enum with two wire kinds for code to choose between.
 */
package com.alteria.app.data

enum class Wire { ANTHROPIC, OPENAI }
