/*
 * Selects which response list load fetches: incoming or outgoing.
 */
package com.selnenix.vl.carpool.responses

enum class ResponsesTab { INCOMING, OUTGOING }
