/*
 * A stateless singleton that exposes size as an (Int) -> String function value.
 */
package com.alteria.app.ui

internal object ModelPageSize : Function1<Int, String> {
  override fun invoke(tokens: Int): String {
    return size(tokens)
  }
}
