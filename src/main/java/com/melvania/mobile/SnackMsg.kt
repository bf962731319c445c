/*
 * Holds one message's text and error flag, which Snack emits to subscribers.
 */
package com.melvania.mobile

data class SnackMsg(val text: String, val isError: Boolean)
