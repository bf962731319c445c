package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Loads the planning status and the first chapter of a book, then lists each
 * planning step with its actions.
 */

@Composable
fun BookPlanningList(
    wsId:String,
    plan:PlanView,
    revision:Int=0,
    onSelect:(PlanStep,Boolean)->Unit,
    onOpenChapter:(ChapterFile)->Unit,
    onPlanChange:(PlanView)->Unit
){
    val scope=rememberCoroutineScope()
    // These states are keyed on plan and workspace, so switching either drops stale statuses and
    // any pending confirmation.
    var states by remember(plan.id,wsId){mutableStateOf<Map<String,String>>(emptyMap())}
    var firstChapter by remember(plan.id,wsId){mutableStateOf<ChapterFile?>(null)}
    var loading by remember(plan.id,wsId){mutableStateOf(true)}
    var confirming by remember(plan.id,wsId){mutableStateOf("")}
    var reviewError by remember(plan.id,wsId){mutableStateOf("")}

    // Products and revision are keys, so a caller can force a reload by bumping revision without
    // changing the plan.
    LaunchedEffect(wsId,plan.id,plan.products,revision){
        loading=true
        val planningStates=withContext(Dispatchers.IO){buildPlanStatus(plan,wsId)}
        // Chapter files are keyed by chapter number; the first chapter is shown separately.
        val first=runCatching{ChapterInference.scanFiles(wsId,true)[1]}
        firstChapter=first.getOrNull()
        // A failed scan and a missing chapter 1 are kept apart. Only the failure shows "读取失败".
        if(first.isFailure){
            states=planningStates+("opening" to "读取失败")
            loading=false
            return@LaunchedEffect
        }
        val current=firstChapter
        if(current==null){
            states=planningStates+("opening" to "暂无正文")
            loading=false
            return@LaunchedEffect
        }
        // A read or match failure shows "读取失败". A file holding only its heading, such as "# 第一章
        // 开端\n", strips to blank and shows "暂无正文".
        val name=runCatching{
            val body=withContext(Dispatchers.IO){readChapterText(current)}
            // Strip a leading "第N章" heading before checking whether any body text remains.
            Regex(
                "^\\uFEFF?#{1,6}[ \\t]*第[0-9０-９零〇一二三四五六七八九十百千两]+章[^\\r\\n]*(?:\\r?\\n)*"
            ).replaceFirst(body,"")
        }.fold(onSuccess={if(it.isBlank())"暂无正文" else "已有正文"},onFailure={"读取失败"})
        states=planningStates+("opening" to name)
        loading=false
    }

    // The opening step is left out of the count because the first chapter is reported on its own.
    val planningSteps=plan.steps.filter{it.key!="opening"}
    // "来源不一致" counts as filled. The text exists even though its sources disagree.
    val filledCount=planningSteps.count{
        states[it.key]=="已有内容"||states[it.key]=="来源不一致"
    }
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
        Text("本书规划",color=MelvaNiaTheme.textPrimary,fontSize=16.sp,fontWeight=FontWeight.Bold)
        Text(
            if(loading)"正在读取规划内容…"else "已读到 "+filledCount+" / "+planningSteps.size+" 项规划"+
                (if(states.values.contains("读取失败"))" · 部分内容读取失败" else "")+
                "。第一章单独查看。",
            color=MelvaNiaTheme.textSecondary,fontSize=12.sp
        )
        if(reviewError.isNotEmpty())Text(reviewError,color=MelvaNiaTheme.rose,fontSize=12.sp)
        plan.steps.forEach{step->
            val state=if(loading)"读取中…"else states[step.key]?:"读取失败"
            Surface(
                modifier=Modifier.fillMaxWidth(),
                shape=RoundedCornerShape(12.dp),
                color=MelvaNiaTheme.surfaceCard
            ){
                Column(Modifier.padding(12.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
                    val needsReview=plan.reviewSteps.contains(step.key)
                    Text(
                        step.title+" · "+state+(if(needsReview)" · 建议核对" else ""),
                        color=if(state!="读取失败"&&state!="来源不一致"&&!needsReview)MelvaNiaTheme.textPrimary else MelvaNiaTheme.amber,
                        fontSize=13.sp,
                        fontWeight=FontWeight.SemiBold
                    )
                    if(step.key=="opening"){
                        TextButton(
                            onClick={firstChapter?.let{onOpenChapter(it)}},
                            enabled=firstChapter!=null
                        ){
                            Text("查看第一章")
                        }
                    }else if(step.completed){
                        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){
                            OutlinedButton(onClick={onSelect(step,false)}){
                                Text(if(state=="已有内容")"查看内容" else "查看")
                            }
                            Button(
                                onClick={onSelect(step,true)},
                                enabled=!loading&&state!="读取失败"
                            ){
                                Text(if(state=="已有内容")"修改" else "填写")
                            }
                        }
                        if(needsReview){
                            TextButton(
                                onClick={
                                    confirming=step.key
                                    reviewError=""
                                    scope.launch{
                                        runCatching{confirmReview(plan,step)}
                                            .onSuccess{onPlanChange(it)}
                                            .onFailure{reviewError=it.message?:"确认失败"}
                                        // This runs after both success and failure, so the buttons
                                        // are always re-enabled.
                                        confirming=""
                                    }
                                },
                                enabled=confirming.isEmpty()
                            ){
                                Text(if(confirming==step.key)"确认中…" else "确认无误")
                            }
                        }
                    }else{
                        Text("请在规划向导完成这一步",color=MelvaNiaTheme.textSecondary,fontSize=12.sp)
                    }
                }
            }
        }
    }
}
