/*
 * Defines the closed set of navigation destinations as a sealed hierarchy, so a when over Screen
 * can be checked for exhaustiveness. Destinations without arguments are data objects with a single
 * instance; the rest are data classes whose equality comes from their constructor fields, so two
 * destinations built with equal arguments compare equal.
 */
package com.melvania.mobile

// 应用内各页面的导航目标.
sealed class Screen {
    data object Login : Screen()
    /**
     * Home() without an argument selects tab 0, so Home() equals Home(0).
     */
    data class Home(val tab: Int = 0) : Screen()
    data class Files(val wsId: String, val wsName: String) : Screen()
    /**
     * Reader takes the same wsId, nodeId and path as Editor and BinaryFile; focusLine is -1 when a
     * caller gives none.
     */
    data class Reader(val wsId: String, val nodeId: String, val path: String, val focusLine: Int = -1) : Screen()
    data class Editor(val wsId: String, val nodeId: String, val path: String) : Screen()
    data class BinaryFile(val wsId: String, val nodeId: String, val path: String) : Screen()
    /**
     * ImagePreview is addressed by nodeId and name only, with no workspace id.
     */
    data class ImagePreview(val nodeId: String, val name: String) : Screen()
    data object SyncCenter : Screen()
    data object Settings : Screen()
    data object Profile : Screen()
    data object FeatureCenter : Screen()
    data object Assistant : Screen()
    /** 短文写作工具. */
    data object ShortWriting : Screen()
    /** AI 问书聊天页. */
    data class MobileBookChat(val bookId: String, val bookTitle: String) : Screen()
    data object Ocr : Screen()
    data object OcrHistory : Screen()
    data object Knowledge : Screen()
    /**
     * Only entryId is required; the other three fields have defaults, so a caller that knows just
     * the id can navigate here.
     */
    data class KnowledgeDetail(
        val entryId: String,
        val initialTitle: String = "",
        val baseName: String = "",
        val isOwn: Boolean = false,
    ) : Screen()
    data class BookPlan(
        val wsId: String, val wsName: String,
        val seedTitle: String = "", val seedHint: String = "",
    ) : Screen()
    /**
     * These four destinations take the same workspace id and name pair, yet never compare equal to
     * each other because each is its own class.
     */
    data class BookJobs(val wsId: String, val wsName: String) : Screen()
    data class BookChapters(val wsId: String, val wsName: String) : Screen()
    data class BookResources(val wsId: String, val wsName: String) : Screen()
    data class ImportRebuild(val wsId: String, val wsName: String) : Screen()
    /** 本书 AI 聊天页. */
    data class CloudWriterChat(val wsId: String, val wsName: String) : Screen()
    /** 选题雷达. */
    data class TopicRadar(val wsId: String, val wsName: String) : Screen()
    /** 剧情/伏笔看板, 可选高亮某条伏笔. */
    data class StoryHooks(val wsId: String, val wsName: String, val highlightHookId: String? = null) : Screen()
    /** 章尾回收向导. */
    data class ChapterSettlement(val wsId: String, val wsName: String, val chapter: Int? = null) : Screen()
    /** 故事时间轴. */
    data class StoryTimeline(val wsId: String, val wsName: String) : Screen()
    /** 标注详情. */
    data class AnnotationDetail(val annId: String) : Screen()
    /** 订阅中心. */
    data object Subscription : Screen()
    /** 设备中心. */
    data object Devices : Screen()
    /** AI Agent 原型页. */
    data object AgentPrototype : Screen()
}
