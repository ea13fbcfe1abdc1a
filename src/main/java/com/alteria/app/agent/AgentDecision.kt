/*
 * Declares three decision constants: ONCE, ALWAYS and DENY.
 */
package com.alteria.app.agent

enum class AgentDecision { ONCE, ALWAYS, DENY }
