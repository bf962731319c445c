package com.melvania.mobile

/**
 * An agent run's log rows, grouped into rounds. Pure value object, built and
 * queried without Android.
 */
data class RunLog(val rows: List<RunLogRow>, val silentProgress: Int) {
    /**
     * The number of turns, the highest round any row carries. 0 for a log with
     * no rows.
     */
    val rounds: Int get() = rows.maxOfOrNull { it.round } ?: 0

    /** The last turn's rows. */
    val lastRound: List<RunLogRow> get() = rows.filter { it.round == rounds }

    /** The last turn's latest progress row. */
    val latestProgress: RunLogRow?
        get() = lastRound.lastOrNull { it.kind == "agent_progress" }

    /** The last turn's first stamp, and its last run-end stamp. */
    val startedAt: String? get() = lastRound.firstOrNull()?.at
    /**
     * Null until the last round has a row whose kind is in RUN_END_EVENTS, so startedAt can be set
     * while this is still null.
     */
    val finishedAt: String? get() = lastRound.lastOrNull { it.kind in RUN_END_EVENTS }?.at
}
