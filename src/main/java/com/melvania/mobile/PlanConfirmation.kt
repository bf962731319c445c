/*
 * Sealed, so a when over Skip, Restart and Rewind needs no else branch.
 */
package com.melvania.mobile

/** 计划确认的结果：跳过、重新开始，或回到指定的一步。 */
internal sealed interface PlanConfirmation {
    data object Skip : PlanConfirmation
    data object Restart : PlanConfirmation
    data class Rewind(val step: PlanStep) : PlanConfirmation
}
