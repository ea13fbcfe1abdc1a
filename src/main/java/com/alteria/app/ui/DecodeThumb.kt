/*
 * Decodes an image file at a reduced power-of-two scale, returning null on any failure.
 */
package com.alteria.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

suspend fun decodeThumb(file: File, maxEdge: Int) = runCatching {
    val path = file.path
    var sample = 1
    BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }
        .run {
            // Example: a 4000 px longest edge with maxEdge 1000 gives sample 4 and about 1000 px,
            // since 4000/8 is below 1000.
            while (maxOf(outWidth, outHeight) / (sample * 2) >= maxEdge) sample *= 2
        }
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
}.getOrNull()
