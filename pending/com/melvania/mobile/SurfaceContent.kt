/*
 * Places the book chapters reports panel on a dark surface with 18dp rounded corners and passes
 * every constructor value through unchanged. The picked, range and name values are fixed when the
 * object is built. The audit range, visibility, loading, error and report-list values are
 * MutableState references shared with the caller, so any write the panel makes is seen by whoever
 * created this wrapper.
 */
package com.melvania.mobile

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class SurfaceContent(
    private val picked: Int,
    private val wsId: String,
    private val from: Int?,
    private val to: Int?,
    private val wsName: String,
    private val openAnnotation: (String) -> Unit,
    private val scope: CoroutineScope,
    private val auditFrom: MutableState<String>,
    private val auditTo: MutableState<String>,
    private val showAudit: MutableState<Boolean>,
    private val reportsLoading: MutableState<Boolean>,
    private val reportsError: MutableState<String>,
    private val reportNodes: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun invoke() {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            BookChaptersReportsPanel(
                wsId = wsId,
                wsName = wsName,
                picked = picked,
                from = from,
                to = to,
                auditFrom = auditFrom,
                auditTo = auditTo,
                showAudit = showAudit,
                reportNodes = reportNodes,
                reportsLoading = reportsLoading,
                reportsError = reportsError,
                openAnnotation = openAnnotation,
                scope = scope,
            )
        }
    }
}
