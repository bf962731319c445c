/*
 * Renders one annotation as a list card with a status row, an optional quoted excerpt, the body
 * text and an action row. The annotation and the selected flag are fixed when the card is built,
 * and the screen owns the shared MutableState holders. Of those holders, composition reads only
 * selectMode, so toggling it recomposes the card while the rest are just carried for clicks.
 * Clicks leave the card through three calls: openAnnotationInReader and openAnnotationDetail each
 * get the annotation plus one navigation callback, and markAnnotationResolved gets the scope, the
 * annotation, tab and every shared state. Whether the resolve button or a static badge appears
 * depends only on whether annotation.status is "resolved".
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Most constructor parameters are not used by the layout. They are held only to be handed to
 * markAnnotationResolved from the resolve button. The card itself renders from annotation,
 * selected, selectMode, tab, openReader and openAnnotation.
 */
class AnnotationCardContent(
    private val annotation: AnnotationInfo,
    private val selected: Boolean,
    private val selectMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val tab: Int,
    private val statusFilter: MutableState<String>,
    private val openReader: (String, String?, String?, Int?) -> Unit,
    private val openAnnotation: (String) -> Unit,
    private val toastMsg: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val nickname: MutableState<String>,
    private val workspaces: MutableState<List<JSONObject>>,
    private val entitlements: MutableState<JSONObject?>,
    private val trafficToday: MutableState<JSONObject?>,
    private val usageToday: MutableState<JSONObject?>,
    private val usageLifetime: MutableState<JSONObject?>,
    private val lifetimeFailed: MutableState<Boolean>,
    private val anns: MutableState<List<AnnotationInfo>>,
    private val annCursor: MutableState<String?>,
    private val annHasMore: MutableState<Boolean>,
    private val annTotal: MutableIntState
) {
    /**
     * A member extension on ColumnScope, so a caller needs both a ColumnScope receiver and this
     * card instance in scope to call it. The body uses nothing from the ColumnScope receiver; it
     * emits a single padded Column holding all card content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                // The 14.dp padding applies inside whatever container the caller draws around this
                // Column. The card itself sets no background, border or shape.
                Column(modifier = Modifier.padding(14.dp)) {
                    // Status row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Holds the left side of the status row, which is the optional selection
                        // icon, the status chip, the anchor badge and the optional agent error
                        // pill, each spaced 6.dp apart.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Reading selectMode.value here subscribes this composition to it, so
                            // entering or leaving select mode redraws the icon. By contrast,
                            // selected is a plain Boolean, so a changed selection only shows once
                            // the caller builds a new card.
                            if (selectMode.value) {
                                // Selected uses a filled check circle in the primary colour, and
                                // unselected uses an empty radio outline in the muted colour. Both
                                // are 16.dp and have no content description.
                                Icon(
                                    imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.textMuted
                                )
                            }
                            // StatusChip receives only the raw status string. The same string also
                            // drives the agent pill, the detail button label and the resolve
                            // branch below.
                            StatusChip(annotation.status)
                            // AnchorStatusBadge receives the whole annotation rather than a single
                            // field.
                            AnchorStatusBadge(annotation)
                            // Agent error/retry indicator
                            if (annotation.agentError != null && annotation.agentStatus !in AGENT_ACTIVE_STATES && (annotation.status == "pending" || annotation.status == "waiting_user")) {
                                // The pill needs all three conditions: agentError is non-null,
                                // agentStatus is outside AGENT_ACTIVE_STATES, and status is
                                // "pending" or "waiting_user". For example, an error with status
                                // "pending" and an inactive agentStatus shows the pill, while the
                                // same error on a "resolved" annotation hides it.
                                Surface(
                                    shape = RoundedCornerShape(50),
                                    color = MelvaNiaTheme.rose.copy(alpha = 0.15f)
                                ) {
                                    Row(
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                                    ) {
                                        // The pill's content is this 10.dp rose icon on a
                                        // 15%-alpha rose background with a fully rounded shape. It
                                        // has no text, and its content description is null.
                                        Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(10.dp), tint = MelvaNiaTheme.rose)
                                    }
                                }
                            }
                        }
                        // Holds the right side of the status row, pushed to the far edge by
                        // SpaceBetween in the parent row. It contains the context badge and the
                        // optional reply counter, 8.dp apart.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Context badges
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = MelvaNiaTheme.surfaceCard
                            ) {
                                // The badge text comes from entityTypeLabel applied to
                                // annotation.ctx. This badge is always shown, whatever the status
                                // or select mode.
                                Text(
                                    entityTypeLabel(annotation.ctx),
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                    fontSize = 10.sp, fontWeight = FontWeight.Medium, color = MelvaNiaTheme.textMuted
                                )
                            }
                            // Reply count
                            if (annotation.replyCount > 0) {
                                // The counter is shown only when replyCount is above zero, so an
                                // annotation with 0 replies has no comment icon and no number.
                                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.AutoMirrored.Filled.Comment, contentDescription = null, modifier = Modifier.size(12.dp), tint = MelvaNiaTheme.primaryLight)
                                    Text(annotation.replyCount.toString(), color = MelvaNiaTheme.primaryLight, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }

                    // Selected text preview
                    if (annotation.quote.isNotBlank()) {
                        // Because this spacer sits inside the quote check, a quote that is empty
                        // or only whitespace removes both the gap and the box. The body's own 8.dp
                        // spacer below still separates it from the status row.
                        Spacer(Modifier.height(8.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = MelvaNiaTheme.surfaceCard,
                            border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
                        ) {
                            // The quote is capped at two italic lines and ellipsized, so a long
                            // selection never grows the card past two lines of preview.
                            Text(
                                annotation.quote,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = MelvaNiaTheme.textSecondary,
                                fontSize = 12.sp,
                                fontStyle = FontStyle.Italic,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 17.sp
                            )
                        }
                    }

                    // Annotation body
                    Spacer(Modifier.height(8.dp))
                    // The body is always rendered, even when empty, and is capped at three lines
                    // with an ellipsis. Together with the two-line quote, this bounds the card's
                    // text height.
                    Text(
                        annotation.body,
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 13.5.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 19.sp
                    )

                    // The spacer, the 0.5.dp divider and the next spacer give 10 + 0.5 + 8 =
                    // 18.5.dp of vertical space between the body and the actions.
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = MelvaNiaTheme.borderGlass, thickness = 0.5.dp)
                    Spacer(Modifier.height(8.dp))

                    // Actions row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Holds the two navigation buttons on the left, top-aligned and 8.dp
                        // apart. SpaceBetween in the parent places the resolve control or the
                        // resolved badge at the right edge.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The first button forwards the annotation and openReader to
                            // openAnnotationInReader. It never touches the screen state passed to
                            // this card.
                            Surface(modifier = Modifier.clickable {
                                // The whole Surface is the click target for the "阅读器中查看" button,
                                // and the click runs on every tap with no status or select-mode
                                // check.
                                openAnnotationInReader(
                                    annotation,
                                    openReader
                                )
                            },
                                shape = RoundedCornerShape(8.dp),
                                color = MelvaNiaTheme.surfaceCard,
                                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
                            ) {
                                Text(
                                    "阅读器中查看",
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    color = MelvaNiaTheme.textMuted,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                            // The second button forwards the annotation and openAnnotation to
                            // openAnnotationDetail.
                            Surface(modifier = Modifier.clickable {
                                // Like the reader button, this click is not gated by selectMode,
                                // so tapping it in select mode still opens the detail view and
                                // does not toggle selection.
                                openAnnotationDetail(
                                    annotation,
                                    openAnnotation
                                )
                            },
                                shape = RoundedCornerShape(8.dp),
                                color = MelvaNiaTheme.surfaceCard,
                                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
                            ) {
                                // The label depends on status alone. For example, "resolved" gives
                                // "查看详情", while "pending" or any other value gives "查看详情 / 回复",
                                // which adds the reply wording. The click action is the same in
                                // both cases.
                                Text(
                                    if (annotation.status == "resolved") "查看详情" else "查看详情 / 回复",
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    color = MelvaNiaTheme.textPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        // The resolve button appears only for non-resolved annotations. A resolved
                        // card shows a static, non-clickable badge, so markAnnotationResolved can
                        // never be triggered from a card that is already resolved.
                        if (annotation.status == "resolved") {
                            // The resolved badge is an emerald check icon with "已解决" text, 4.dp
                            // apart, and has no click handler.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Icon(
                                    Icons.Filled.Check,
                                    null,
                                    modifier = Modifier.size(14.dp),
                                    tint = MelvaNiaTheme.emerald
                                )
                                Text(
                                    "已解决",
                                    color = MelvaNiaTheme.emerald,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        } else {
                            // Every shared MutableState and the paging fields are passed through
                            // unchanged. This card only reads selectMode itself, so any state
                            // markAnnotationResolved needs must be added to the constructor and
                            // forwarded here.
                            Surface(modifier = Modifier.clickable {
                                // Arguments are passed by position, so this order must match
                                // markAnnotationResolved's parameters. Several share a type
                                // (refreshing, loading and lifetimeFailed are
                                // MutableState<Boolean>; entitlements, trafficToday, usageToday
                                // and usageLifetime are MutableState<JSONObject?>), so swapping
                                // two of them would still compile.
                                markAnnotationResolved(
                                    scope,
                                    annotation,
                                    toastMsg,
                                    refreshing,
                                    loading,
                                    error,
                                    tab,
                                    nickname,
                                    workspaces,
                                    entitlements,
                                    trafficToday,
                                    usageToday,
                                    usageLifetime,
                                    lifetimeFailed,
                                    anns,
                                    statusFilter,
                                    annCursor,
                                    annHasMore,
                                    annTotal
                                )
                            },
                                shape = RoundedCornerShape(8.dp),
                                color = MelvaNiaTheme.primary.copy(alpha = 0.12f),
                                border = BorderStroke(1.dp, MelvaNiaTheme.primary.copy(alpha = 0.4f))
                            ) {
                                // The "标记解决" label is drawn in the primary colour on a 12%-alpha
                                // primary fill with a 40%-alpha primary border, which sets it
                                // apart from the neutral navigation buttons.
                                Text(
                                    "标记解决",
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    color = MelvaNiaTheme.primary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }
    }
}
