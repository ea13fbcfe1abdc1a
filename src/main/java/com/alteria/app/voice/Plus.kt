package com.alteria.app.voice

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Adds two ints as a two-argument function; overflow wraps.
 */
private object Plus : FunctionReferenceImpl(2, Int::class.javaPrimitiveType, "plus", "plus(I)I", 0), Function2<Int, Int, Any?> {
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
