/*
 * Pairs a node id with a path as one value object.
 */
package com.melvania.mobile

data class JobCarrier(val nodeId: String, val path: String)
