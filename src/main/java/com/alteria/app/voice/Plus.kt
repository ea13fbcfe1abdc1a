/*
 * Adds two Int values through a file-private function object.
 */
package com.alteria.app.voice

private object Plus : (Int, Int) -> Int {
    /**
     * Overflow wraps: Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
     */
    override fun invoke(a: Int, b: Int): Int = a + b
}
