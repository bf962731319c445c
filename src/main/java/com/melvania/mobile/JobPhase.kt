/*
 * Lists the five phases a JobStatus can carry in its phase field.
 */
package com.melvania.mobile

enum class JobPhase { QUEUED, RUNNING, WAITING, DONE, FAILED }
