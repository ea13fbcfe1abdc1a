/*
 * Models markdown blocks as a sealed interface, so an exhaustive when over Block must handle every
 * kind; Rule has no fields, so it is a single object.
 */
package com.alteria.app.ui

// Block-level markdown segments.
sealed interface Block {
  data class Heading(val level: Int, val text: String) : Block

  data class Bullet(val indent: Int, val marker: String, val text: String) : Block

  data class Quote(val text: String) : Block

  data class Code(val lang: String, val text: String) : Block

  data class Para(val text: String) : Block

  data object Rule : Block // Horizontal rule
}
