package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 一本书的规划页：九步规划面板，从书页的「规划」进入。 */
@Composable
fun BookPlanScreen(s: Screen.BookPlan, nav: Nav) {
    PageScaffold("规划 ·《${s.wsName}》", onBack = { nav.back() }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            NineStepPanel(
                s.wsId, s.wsName, 0,
                openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
                openEditor = { nodeId, path -> nav.go(Screen.Reader(s.wsId, nodeId, path)) },
                seedTitle = s.seedTitle, seedHint = s.seedHint,
            )
        }
    }
}
