/*
 * A single callback that takes a tool name and a code string and returns a Boolean.
 */
package com.melvania.mobile

interface ViolationReporter {
    fun report(tool: String, code: String): Boolean
}
