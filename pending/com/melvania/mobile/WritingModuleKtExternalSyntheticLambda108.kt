/*
 * Wraps twenty-five captured values as a Function2 that takes a Composer and an Int. Each call
 * hands all stored values, then composer and changed, to one WritingModuleKt function and returns
 * its result unchanged.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * The constructor sets every value once and nothing here changes them. Null function fields and a
 * null JSONObject are forwarded as they are.
 */
class WritingModuleKtExternalSyntheticLambda108(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Function2<*, *, *>?,
    @JvmField val `f$2`: Function2<*, *, *>?,
    @JvmField val `f$3`: Function3<*, *, *, *>?,
    @JvmField val `f$4`: Function0<*>?,
    @JvmField val `f$5`: Function2<*, *, *>?,
    @JvmField val `f$6`: Function2<*, *, *>?,
    @JvmField val `f$7`: Function2<*, *, *>?,
    @JvmField val `f$8`: Function3<*, *, *, *>?,
    @JvmField val `f$9`: Function3<*, *, *, *>?,
    @JvmField val `f$10`: Function2<*, *, *>?,
    @JvmField val `f$11`: Function2<*, *, *>?,
    @JvmField val `f$12`: Function2<*, *, *>?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Function1<*, *>?,
    @JvmField val `f$15`: Function0<*>?,
    @JvmField val `f$16`: Function1<*, *>?,
    @JvmField val `f$17`: JSONObject?,
    @JvmField val `f$18`: Function2<*, *, *>?,
    @JvmField val `f$19`: Function2<*, *, *>?,
    @JvmField val `f$20`: Function0<*>?,
    @JvmField val `f$21`: Int,
    @JvmField val `f$22`: Int,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int
) : Function2<Composer, Int, Any?> {

    /**
     * The arguments must follow the target's parameter list exactly: the stored values in index
     * order, then composer, then changed.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        WritingModuleKt.`$r8$lambda$EQ0Tm69CkKDGRz1dH7r_hxH6tQo`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`,
            `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, composer, changed
        )
}
