package com.alteria.app.ui

/**
 * Stateless singleton that wraps the package-level size function as a Function1.
 */
internal object ModelPageSize : Function1<Int, String> {
  override fun invoke(p1: Int): String {
    return size(p1)
  }
}
