package com.alteria.app.data

/** Credentials for one provider. */
data class Account(val provider: Provider, val key: String, val baseUrl: String)
