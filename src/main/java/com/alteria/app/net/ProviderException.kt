package com.alteria.app.net

/**
 * A cloud-provider failure carrying its HTTP status (0 when none is known).
 */
class ProviderException(message: String, val status: Int = 0) : Exception(message)
