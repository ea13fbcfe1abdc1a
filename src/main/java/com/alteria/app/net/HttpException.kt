/*
 * A non-success HTTP status as an IOException whose message keeps only the first 300 body
 * characters.
 */
package com.alteria.app.net

import java.io.IOException

class HttpException(val code: Int, body: String) : IOException("HTTP $code: ${body.take(300)}")
