package com.melvania.mobile

/**
 * A decoded realtime gateway event. Each variant is a small delta the UI can
 * apply without a refetch.
 */
sealed class RealtimeEvent {
    /** The annotation the event is about, for collectors that follow one annotation. */
    open val annotationId: String? get() = null

    /** The live progress line the event carries, if any. */
    open val liveText: String? get() = null

    /** The realtime connection came up (`true`) or dropped (`false`). */
    data class ConnectionState(val connected: Boolean) : RealtimeEvent()

    /** A workspace's cursor advanced. */
    data class SyncChanged(val workspaceId: String, val cursor: Long) : RealtimeEvent()

    /** A review proposal's state changed; `nodeId` names the node it belongs to, if any. */
    data class ProposalUpdated(val proposalId: String, val nodeId: String?, val state: String) : RealtimeEvent()

    /** An annotation's status changed; `shortId` is its short id, if any. */
    data class AnnotationUpdated(override val annotationId: String, val shortId: String?, val status: String) : RealtimeEvent()

    /** An agent task's status changed. */
    data class AgentTaskUpdated(val taskId: String, val status: String) : RealtimeEvent()

    /** A progress line for an agent task attached to an annotation. */
    data class AgentTaskProgress(val taskId: String, override val annotationId: String, val text: String) : RealtimeEvent() {
        override val liveText: String get() = text
    }

    /** A workspace's host device changed; `hostDeviceId` is null when there is none. */
    data class HostChanged(val workspaceId: String, val hostDeviceId: String?) : RealtimeEvent()

    /** A runner went online or offline. */
    data class RunnerStatus(val runnerName: String, val online: Boolean) : RealtimeEvent()

    /** Annotations in this workspace were relocated. */
    data class AnnotationRelocated(val workspaceId: String) : RealtimeEvent()

    /** A device's trust changed. */
    data class DeviceTrusted(val deviceId: String) : RealtimeEvent()

    /** The user's entitlement changed. */
    data object EntitlementChanged : RealtimeEvent()
}
