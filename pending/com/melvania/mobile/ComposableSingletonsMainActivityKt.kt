/*
 * Keeps a fixed table of ComposableLambda instances, each wrapping one block object and cast to
 * the function shape its caller needs. That shape is either a plain content lambda taking a
 * Composer and an Int, or one whose receiver is RowScope, ColumnScope or LazyItemScope. All fields
 * live in a Kotlin object, so every one of them is built together, once, the first time any field
 * is read, and each later read returns that same instance. Callers therefore pass an identical
 * reference on every recomposition, which lets Compose treat the content argument as unchanged. No
 * field reads another and nothing is reassigned after construction, so declaration order has no
 * runtime effect.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the MainActivity composables.
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Every field follows one pattern. composableLambdaInstance takes a group key, a tracked flag
   * and a block object, and returns a ComposableLambda built outside any composition, which is why
   * it can be created in an object initializer rather than with remember. The first number is only
   * passed through as the key the composer uses for this lambda's group, so changing it gives the
   * group a new identity. The cast picks the arity the call site needs. Generic arguments are
   * erased, so at runtime only the Function3 interface is checked, not the RowScope receiver.
   */
  val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1520894862,
      false, ComposableSingletonsMainActivityKt1) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Function2<Composer, Int, Unit> is the shape of a composable with no receiver and no
   * parameters. The Int carries the change flags Compose passes with every composable call, which
   * the body uses to decide whether it can skip. This field wraps block 112, not block 2; the
   * numbering rule is traced at lambda_10.
   */
  val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-697012359,
      false, ComposableSingletonsMainActivityKt112) as Function2<Composer, Int, Unit>

  /**
   * The false argument is the tracked flag. An untracked ComposableLambda records no recompose
   * scopes of its callers, so replacing its block through update would not invalidate them. Every
   * field here is a val set once and nothing shown calls update. This field holds block 186
   * because lambda_3 sorts between lambda_29 and lambda_30, which hold 185 and 187.
   */
  val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-504081158,
      false, ComposableSingletonsMainActivityKt186) as Function2<Composer, Int, Unit>

  /**
   * A RowScope receiver means the block runs inside a Row-shaped layout and can use Row-only
   * modifiers such as weight, or align with a vertical alignment. It can be passed only to a slot
   * whose content parameter declares that receiver. Block 197 belongs here because lambda_4 sorts
   * directly after lambda_39, which holds 196.
   */
  val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1983147177,
      false, ComposableSingletonsMainActivityKt197) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_5 holds block 208. After lambda_4 at 197, the ten names lambda_40 through lambda_49
   * take blocks 198 through 207, leaving 208 for this field.
   */
  val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(258538855,
      false, ComposableSingletonsMainActivityKt208) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The enclosing object is initialized under the JVM class-initialization lock. Even if two
   * threads read fields for the first time at once, each instance is created a single time. Block
   * 219 sits here, eleven past lambda_5's 208, because lambda_50 through lambda_59 fill 209 to
   * 218.
   */
  val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(1029810882,
      false, ComposableSingletonsMainActivityKt219) as Function2<Composer, Int, Unit>

  /**
   * The same instance comes back on every read, so a caller that passes this field as a content
   * argument hands Compose an equal value each time. That equality is what allows a skippable
   * callee to skip. Block 230 follows the run from 219 to 229, held by lambda_6 and lambda_60
   * through lambda_69.
   */
  val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(167506721,
      false, ComposableSingletonsMainActivityKt230) as Function2<Composer, Int, Unit>

  /**
   * Block 241 again lands eleven above its neighbour lambda_7. From lambda_3 upward, each
   * single-digit name is followed in text order by exactly ten two-digit names before the next
   * single-digit one.
   */
  val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(1584083553,
      false, ComposableSingletonsMainActivityKt241) as Function2<Composer, Int, Unit>

  /**
   * lambda_9 holds block 252, and its ten followers lambda_90 to lambda_99 take 253 to 262, which
   * closes the numbering.
   */
  val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(914781692,
      false, ComposableSingletonsMainActivityKt252) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Block suffixes follow the text order of the field names, not their numeric order. lambda_1,
   * lambda_10 and lambda_100 sort first and hold blocks 1, 2 and 3, so this field gets block 2. To
   * find the block behind a field, read the reference or compute the field's place in that sorted
   * list; the field number alone does not give it.
   */
  val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1933604738,
      false, ComposableSingletonsMainActivityKt2) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_101 through lambda_109 take blocks 4 to 12 right after lambda_100's 3, so lambda_11
   * lands on 13.
   */
  val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1903082685,
      false, ComposableSingletonsMainActivityKt13) as Function2<Composer, Int, Unit>

  /**
   * Each name from lambda_10 to lambda_19 is followed by its ten three-digit extensions, so these
   * two-digit names sit eleven apart. The sequence runs 2, 13, 24 and so on, up to lambda_19 at
   * 101; this field is 24.
   */
  val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(1909777252,
      false, ComposableSingletonsMainActivityKt24) as Function2<Composer, Int, Unit>

  /**
   * Block 35 is 24 plus eleven, one step of that spacing past lambda_12.
   */
  val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(1489646989,
      false, ComposableSingletonsMainActivityKt35) as Function2<Composer, Int, Unit>

  /**
   * A RowScope field on block 46, the next step of eleven after lambda_13's 35.
   */
  val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(46173816,
      false, ComposableSingletonsMainActivityKt46) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Block 57. lambda_150 to lambda_159 then continue at 58 to 67.
   */
  val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-1733207862,
      false, ComposableSingletonsMainActivityKt57) as Function2<Composer, Int, Unit>

  /**
   * A LazyItemScope receiver ties the block to one item of a lazy list, where it can size itself
   * against the list viewport with fillParentMaxWidth or fillParentMaxSize. It fits only a slot
   * declared with that receiver, such as the content of LazyListScope.item. This field starts a
   * run of nine LazyItemScope fields, lambda_16 to lambda_24, holding blocks 68, 79, 90, 101, then
   * 113 through 157 in steps of eleven.
   */
  val lambda_16: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1480568074,
      false, ComposableSingletonsMainActivityKt68) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_17: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1459052123,
      false, ComposableSingletonsMainActivityKt79) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_18: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-462618123,
      false, ComposableSingletonsMainActivityKt90) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1695457274,
      false, ComposableSingletonsMainActivityKt101) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The gap from lambda_19's 101 to this field's 113 is twelve, not eleven, because lambda_2 at
   * 112 sorts between them.
   */
  val lambda_20: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-547427594,
      false, ComposableSingletonsMainActivityKt113) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1610647803,
      false, ComposableSingletonsMainActivityKt124) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_22: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-318195115,
      false, ComposableSingletonsMainActivityKt135) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_23: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(105652954,
      false, ComposableSingletonsMainActivityKt146) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * This field ends the LazyItemScope run at block 157. In text order it is followed by lambda_240
   * to lambda_249 at 158 to 167.
   */
  val lambda_24: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1871764094,
      false, ComposableSingletonsMainActivityKt157) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * A RowScope field again, on block 168, directly after lambda_249's 167.
   */
  val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-326017361,
      false, ComposableSingletonsMainActivityKt168) as Function3<RowScope, Composer, Int, Unit>

  val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-343304911,
      false, ComposableSingletonsMainActivityKt179) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_27, lambda_28 and lambda_29 hold consecutive blocks 183, 184 and 185. No field name
   * extends them with a third digit, because the names stop at lambda_262.
   */
  val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-1298519562,
      false, ComposableSingletonsMainActivityKt183) as Function2<Composer, Int, Unit>

  val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(840320311,
      false, ComposableSingletonsMainActivityKt184) as Function2<Composer, Int, Unit>

  val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-546451920,
      false, ComposableSingletonsMainActivityKt185) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Block 187 immediately follows lambda_3's 186, because lambda_30 is the first name after
   * lambda_3 in text order.
   */
  val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(835689266,
      false, ComposableSingletonsMainActivityKt187) as Function3<RowScope, Composer, Int, Unit>

  val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(1011664951,
      false, ComposableSingletonsMainActivityKt188) as Function2<Composer, Int, Unit>

  val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(2005539579,
      false, ComposableSingletonsMainActivityKt189) as Function2<Composer, Int, Unit>

  val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1802245738,
      false, ComposableSingletonsMainActivityKt190) as Function3<RowScope, Composer, Int, Unit>

  val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1481706435,
      false, ComposableSingletonsMainActivityKt191) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_35 and lambda_36 form a second LazyItemScope pair, on blocks 192 and 193. Like every
   * such field, they can only be handed to a lazy-item slot.
   */
  val lambda_35: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(2121101112,
      false, ComposableSingletonsMainActivityKt192) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_36: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1653881219,
      false, ComposableSingletonsMainActivityKt193) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(-361677738,
      false, ComposableSingletonsMainActivityKt194) as Function2<Composer, Int, Unit>

  val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2042456225,
      false, ComposableSingletonsMainActivityKt195) as Function3<RowScope, Composer, Int, Unit>

  val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(-763592761,
      false, ComposableSingletonsMainActivityKt196) as Function2<Composer, Int, Unit>

  /**
   * lambda_40 takes block 198, one past lambda_4's 197, by the same single-digit-then-tens rule.
   */
  val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(1884464194,
      false, ComposableSingletonsMainActivityKt198) as Function2<Composer, Int, Unit>

  val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1330553618,
      false, ComposableSingletonsMainActivityKt199) as Function3<RowScope, Composer, Int, Unit>

  val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(-874438633,
      false, ComposableSingletonsMainActivityKt200) as Function2<Composer, Int, Unit>

  val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(792420001,
      false, ComposableSingletonsMainActivityKt201) as Function2<Composer, Int, Unit>

  val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(-306282150,
      false, ComposableSingletonsMainActivityKt202) as Function2<Composer, Int, Unit>

  val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(242258072,
      false, ComposableSingletonsMainActivityKt203) as Function2<Composer, Int, Unit>

  val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(-1475940555,
      false, ComposableSingletonsMainActivityKt204) as Function2<Composer, Int, Unit>

  val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(-2011854605,
      false, ComposableSingletonsMainActivityKt205) as Function2<Composer, Int, Unit>

  val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(-808636804,
      false, ComposableSingletonsMainActivityKt206) as Function2<Composer, Int, Unit>

  val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(1917110896,
      false, ComposableSingletonsMainActivityKt207) as Function2<Composer, Int, Unit>

  /**
   * A lone LazyItemScope field between RowScope neighbours. It holds block 209, the first number
   * after lambda_5's 208.
   */
  val lambda_50: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-379122313,
      false, ComposableSingletonsMainActivityKt209) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1171834937,
      false, ComposableSingletonsMainActivityKt210) as Function3<RowScope, Composer, Int, Unit>

  val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1430842146,
      false, ComposableSingletonsMainActivityKt211) as Function3<RowScope, Composer, Int, Unit>

  val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1423752449,
      false, ComposableSingletonsMainActivityKt212) as Function3<RowScope, Composer, Int, Unit>

  val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(1748049450,
      false, ComposableSingletonsMainActivityKt213) as Function2<Composer, Int, Unit>

  val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(767749605,
      false, ComposableSingletonsMainActivityKt214) as Function2<Composer, Int, Unit>

  val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(798336869,
      false, ComposableSingletonsMainActivityKt215) as Function2<Composer, Int, Unit>

  /**
   * Another LazyItemScope field, on block 216. That is 209 plus 7 for its place among lambda_50 to
   * lambda_59.
   */
  val lambda_57: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1234734323,
      false, ComposableSingletonsMainActivityKt216) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1414116899,
      false, ComposableSingletonsMainActivityKt217) as Function3<RowScope, Composer, Int, Unit>

  val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1824866085,
      false, ComposableSingletonsMainActivityKt218) as Function3<RowScope, Composer, Int, Unit>

  val lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(1285145130,
      false, ComposableSingletonsMainActivityKt220) as Function2<Composer, Int, Unit>

  val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(1438381371,
      false, ComposableSingletonsMainActivityKt221) as Function2<Composer, Int, Unit>

  val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(1904215986,
      false, ComposableSingletonsMainActivityKt222) as Function2<Composer, Int, Unit>

  val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(766740892,
      false, ComposableSingletonsMainActivityKt223) as Function3<RowScope, Composer, Int, Unit>

  val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1072815014,
      false, ComposableSingletonsMainActivityKt224) as Function3<RowScope, Composer, Int, Unit>

  val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(-544970059,
      false, ComposableSingletonsMainActivityKt225) as Function2<Composer, Int, Unit>

  val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(752370917,
      false, ComposableSingletonsMainActivityKt226) as Function3<RowScope, Composer, Int, Unit>

  val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-652820761,
      false, ComposableSingletonsMainActivityKt227) as Function3<RowScope, Composer, Int, Unit>

  val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-1385898900,
      false, ComposableSingletonsMainActivityKt228) as Function2<Composer, Int, Unit>

  val lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1797888796,
      false, ComposableSingletonsMainActivityKt229) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_7 takes 230 and lambda_70 the next number, 231. The same order of a single-digit name
   * followed by its two-digit names holds for every digit from 3 to 9.
   */
  val lambda_70: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-412240358,
      false, ComposableSingletonsMainActivityKt231) as Function3<RowScope, Composer, Int, Unit>

  val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-609339649,
      false, ComposableSingletonsMainActivityKt232) as Function3<RowScope, Composer, Int, Unit>

  val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1858623250,
      false, ComposableSingletonsMainActivityKt233) as Function3<RowScope, Composer, Int, Unit>

  val lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(-2099436419,
      false, ComposableSingletonsMainActivityKt234) as Function2<Composer, Int, Unit>

  val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(957374993,
      false, ComposableSingletonsMainActivityKt235) as Function3<RowScope, Composer, Int, Unit>

  val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(375710848,
      false, ComposableSingletonsMainActivityKt236) as Function3<RowScope, Composer, Int, Unit>

  val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2027232502,
      false, ComposableSingletonsMainActivityKt237) as Function3<RowScope, Composer, Int, Unit>

  val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(-757818542,
      false, ComposableSingletonsMainActivityKt238) as Function2<Composer, Int, Unit>

  val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1074112968,
      false, ComposableSingletonsMainActivityKt239) as Function3<RowScope, Composer, Int, Unit>

  val lambda_79: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(915149513,
      false, ComposableSingletonsMainActivityKt240) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Block 242, one past lambda_8's 241.
   */
  val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(-1840191580,
      false, ComposableSingletonsMainActivityKt242) as Function2<Composer, Int, Unit>

  val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(-17237773,
      false, ComposableSingletonsMainActivityKt243) as Function2<Composer, Int, Unit>

  val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1407348881,
      false, ComposableSingletonsMainActivityKt244) as Function3<RowScope, Composer, Int, Unit>

  val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-986551360,
      false, ComposableSingletonsMainActivityKt245) as Function3<RowScope, Composer, Int, Unit>

  val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(1125479899,
      false, ComposableSingletonsMainActivityKt246) as Function2<Composer, Int, Unit>

  val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(637431658,
      false, ComposableSingletonsMainActivityKt247) as Function2<Composer, Int, Unit>

  val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(426685779,
      false, ComposableSingletonsMainActivityKt248) as Function2<Composer, Int, Unit>

  val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(-1757590158,
      false, ComposableSingletonsMainActivityKt249) as Function2<Composer, Int, Unit>

  val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1226844108,
      false, ComposableSingletonsMainActivityKt250) as Function3<RowScope, Composer, Int, Unit>

  val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(177025078,
      false, ComposableSingletonsMainActivityKt251) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Block 253, one past lambda_9's 252. This begins the final run of ten that ends at lambda_99.
   */
  val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(2029779131,
      false, ComposableSingletonsMainActivityKt253) as Function2<Composer, Int, Unit>

  val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-279436548,
      false, ComposableSingletonsMainActivityKt254) as Function3<RowScope, Composer, Int, Unit>

  val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(1816719816,
      false, ComposableSingletonsMainActivityKt255) as Function2<Composer, Int, Unit>

  val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1090087390,
      false, ComposableSingletonsMainActivityKt256) as Function3<RowScope, Composer, Int, Unit>

  val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1226022778,
      false, ComposableSingletonsMainActivityKt257) as Function3<RowScope, Composer, Int, Unit>

  val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1875201729,
      false, ComposableSingletonsMainActivityKt258) as Function3<RowScope, Composer, Int, Unit>

  val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2108838051,
      false, ComposableSingletonsMainActivityKt259) as Function3<RowScope, Composer, Int, Unit>

  val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(968642565,
      false, ComposableSingletonsMainActivityKt260) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A ColumnScope receiver means the block runs in a Column-shaped layout and may use weight, or
   * align with a horizontal alignment. This field and lambda_104 are the only ColumnScope fields
   * in this object. Block 261 comes from lambda_98 being second to last in text order.
   */
  val lambda_98: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(2045390302,
      false, ComposableSingletonsMainActivityKt261) as Function3<ColumnScope, Composer, Int, Unit>

  /**
   * The highest block number, 262, belongs to lambda_99 because it sorts last as text, while the
   * last declared field, lambda_262, holds only 182. There are 262 fields and 262 numbered blocks,
   * and the text-order numbering gives each field a different block.
   */
  val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(550895573,
      false, ComposableSingletonsMainActivityKt262) as Function2<Composer, Int, Unit>

  /**
   * Block 3 here, although this is the hundredth field. lambda_100 sorts right after lambda_10 and
   * before lambda_101, which makes it third in text order.
   */
  val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(594690636,
      false, ComposableSingletonsMainActivityKt3) as Function2<Composer, Int, Unit>

  val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(1657821610,
      false, ComposableSingletonsMainActivityKt4) as Function2<Composer, Int, Unit>

  val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(889211528,
      false, ComposableSingletonsMainActivityKt5) as Function3<RowScope, Composer, Int, Unit>

  val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-838760509,
      false, ComposableSingletonsMainActivityKt6) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second ColumnScope field, on block 7, which is lambda_100's 3 plus four places for
   * lambda_101 to lambda_104.
   */
  val lambda_104: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-1409527299,
      false, ComposableSingletonsMainActivityKt7) as Function3<ColumnScope, Composer, Int, Unit>

  val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(-1738437047,
      false, ComposableSingletonsMainActivityKt8) as Function2<Composer, Int, Unit>

  val lambda_106: Function2<Composer, Int, Unit> = composableLambdaInstance(2141203432,
      false, ComposableSingletonsMainActivityKt9) as Function2<Composer, Int, Unit>

  val lambda_107: Function2<Composer, Int, Unit> = composableLambdaInstance(-1593783187,
      false, ComposableSingletonsMainActivityKt10) as Function2<Composer, Int, Unit>

  val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(1997787852,
      false, ComposableSingletonsMainActivityKt11) as Function2<Composer, Int, Unit>

  val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(-1994664438,
      false, ComposableSingletonsMainActivityKt12) as Function2<Composer, Int, Unit>

  /**
   * Block 14 and not 13, because lambda_11 sorts just before lambda_110 and already holds 13.
   */
  val lambda_110: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(16045385,
      false, ComposableSingletonsMainActivityKt14) as Function3<RowScope, Composer, Int, Unit>

  val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-386675842,
      false, ComposableSingletonsMainActivityKt15) as Function3<RowScope, Composer, Int, Unit>

  val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1827707776,
      false, ComposableSingletonsMainActivityKt16) as Function3<RowScope, Composer, Int, Unit>

  val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(-1890316283,
      false, ComposableSingletonsMainActivityKt17) as Function2<Composer, Int, Unit>

  val lambda_114: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1027761985,
      false, ComposableSingletonsMainActivityKt18) as Function3<RowScope, Composer, Int, Unit>

  val lambda_115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1186621633,
      false, ComposableSingletonsMainActivityKt19) as Function3<RowScope, Composer, Int, Unit>

  val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(1763564870,
      false, ComposableSingletonsMainActivityKt20) as Function2<Composer, Int, Unit>

  val lambda_117: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1919082121,
      false, ComposableSingletonsMainActivityKt21) as Function3<RowScope, Composer, Int, Unit>

  val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1052706229,
      false, ComposableSingletonsMainActivityKt22) as Function3<RowScope, Composer, Int, Unit>

  val lambda_119: Function2<Composer, Int, Unit> = composableLambdaInstance(599450576,
      false, ComposableSingletonsMainActivityKt23) as Function2<Composer, Int, Unit>

  /**
   * lambda_12 holds 24, and its ten extensions lambda_120 to lambda_129 continue at 25 to 34,
   * ahead of lambda_13 at 35. This field is 25.
   */
  val lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(-1164906091,
      false, ComposableSingletonsMainActivityKt25) as Function2<Composer, Int, Unit>

  val lambda_121: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1891013678,
      false, ComposableSingletonsMainActivityKt26) as Function3<RowScope, Composer, Int, Unit>

  val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1626366188,
      false, ComposableSingletonsMainActivityKt27) as Function3<RowScope, Composer, Int, Unit>

  val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(-160619449,
      false, ComposableSingletonsMainActivityKt28) as Function2<Composer, Int, Unit>

  val lambda_124: Function2<Composer, Int, Unit> = composableLambdaInstance(1693121046,
      false, ComposableSingletonsMainActivityKt29) as Function2<Composer, Int, Unit>

  val lambda_125: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1718378875,
      false, ComposableSingletonsMainActivityKt30) as Function3<RowScope, Composer, Int, Unit>

  val lambda_126: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1982715704,
      false, ComposableSingletonsMainActivityKt31) as Function3<RowScope, Composer, Int, Unit>

  val lambda_127: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1847406369,
      false, ComposableSingletonsMainActivityKt32) as Function3<RowScope, Composer, Int, Unit>

  val lambda_128: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-662643522,
      false, ComposableSingletonsMainActivityKt33) as Function3<RowScope, Composer, Int, Unit>

  val lambda_129: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1565365841,
      false, ComposableSingletonsMainActivityKt34) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_13 sits at 35, so this first extension, lambda_130, takes 36.
   */
  val lambda_130: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1987020095,
      false, ComposableSingletonsMainActivityKt36) as Function3<RowScope, Composer, Int, Unit>

  val lambda_131: Function2<Composer, Int, Unit> = composableLambdaInstance(1232036340,
      false, ComposableSingletonsMainActivityKt37) as Function2<Composer, Int, Unit>

  val lambda_132: Function2<Composer, Int, Unit> = composableLambdaInstance(-447440873,
      false, ComposableSingletonsMainActivityKt38) as Function2<Composer, Int, Unit>

  val lambda_133: Function2<Composer, Int, Unit> = composableLambdaInstance(-679523313,
      false, ComposableSingletonsMainActivityKt39) as Function2<Composer, Int, Unit>

  val lambda_134: Function2<Composer, Int, Unit> = composableLambdaInstance(1330995026,
      false, ComposableSingletonsMainActivityKt40) as Function2<Composer, Int, Unit>

  val lambda_135: Function2<Composer, Int, Unit> = composableLambdaInstance(545447434,
      false, ComposableSingletonsMainActivityKt41) as Function2<Composer, Int, Unit>

  val lambda_136: Function2<Composer, Int, Unit> = composableLambdaInstance(-1219769087,
      false, ComposableSingletonsMainActivityKt42) as Function2<Composer, Int, Unit>

  val lambda_137: Function2<Composer, Int, Unit> = composableLambdaInstance(-886704156,
      false, ComposableSingletonsMainActivityKt43) as Function2<Composer, Int, Unit>

  val lambda_138: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(644777022,
      false, ComposableSingletonsMainActivityKt44) as Function3<RowScope, Composer, Int, Unit>

  val lambda_139: Function2<Composer, Int, Unit> = composableLambdaInstance(1938820638,
      false, ComposableSingletonsMainActivityKt45) as Function2<Composer, Int, Unit>

  val lambda_140: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1779652747,
      false, ComposableSingletonsMainActivityKt47) as Function3<RowScope, Composer, Int, Unit>

  val lambda_141: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1059934243,
      false, ComposableSingletonsMainActivityKt48) as Function3<RowScope, Composer, Int, Unit>

  val lambda_142: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1327977392,
      false, ComposableSingletonsMainActivityKt49) as Function3<RowScope, Composer, Int, Unit>

  val lambda_143: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-599004993,
      false, ComposableSingletonsMainActivityKt50) as Function3<RowScope, Composer, Int, Unit>

  val lambda_144: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1113119706,
      false, ComposableSingletonsMainActivityKt51) as Function3<RowScope, Composer, Int, Unit>

  val lambda_145: Function2<Composer, Int, Unit> = composableLambdaInstance(563627997,
      false, ComposableSingletonsMainActivityKt52) as Function2<Composer, Int, Unit>

  val lambda_146: Function2<Composer, Int, Unit> = composableLambdaInstance(-267128890,
      false, ComposableSingletonsMainActivityKt53) as Function2<Composer, Int, Unit>

  val lambda_147: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(331259865,
      false, ComposableSingletonsMainActivityKt54) as Function3<RowScope, Composer, Int, Unit>

  val lambda_148: Function2<Composer, Int, Unit> = composableLambdaInstance(1950472537,
      false, ComposableSingletonsMainActivityKt55) as Function2<Composer, Int, Unit>

  val lambda_149: Function2<Composer, Int, Unit> = composableLambdaInstance(466776161,
      false, ComposableSingletonsMainActivityKt56) as Function2<Composer, Int, Unit>

  /**
   * lambda_15 at 57 is followed immediately by this field. The two-digit name's block plus one
   * gives its first extension, here 57 + 1 = 58.
   */
  val lambda_150: Function2<Composer, Int, Unit> = composableLambdaInstance(-1641488796,
      false, ComposableSingletonsMainActivityKt58) as Function2<Composer, Int, Unit>

  val lambda_151: Function2<Composer, Int, Unit> = composableLambdaInstance(-1966955240,
      false, ComposableSingletonsMainActivityKt59) as Function2<Composer, Int, Unit>

  val lambda_152: Function2<Composer, Int, Unit> = composableLambdaInstance(-785015205,
      false, ComposableSingletonsMainActivityKt60) as Function2<Composer, Int, Unit>

  val lambda_153: Function2<Composer, Int, Unit> = composableLambdaInstance(-923167271,
      false, ComposableSingletonsMainActivityKt61) as Function2<Composer, Int, Unit>

  val lambda_154: Function2<Composer, Int, Unit> = composableLambdaInstance(258772764,
      false, ComposableSingletonsMainActivityKt62) as Function2<Composer, Int, Unit>

  val lambda_155: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(11219512,
      false, ComposableSingletonsMainActivityKt63) as Function3<RowScope, Composer, Int, Unit>

  val lambda_156: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(231033320,
      false, ComposableSingletonsMainActivityKt64) as Function3<RowScope, Composer, Int, Unit>

  val lambda_157: Function2<Composer, Int, Unit> = composableLambdaInstance(-310505997,
      false, ComposableSingletonsMainActivityKt65) as Function2<Composer, Int, Unit>

  val lambda_158: Function2<Composer, Int, Unit> = composableLambdaInstance(1067219356,
      false, ComposableSingletonsMainActivityKt66) as Function2<Composer, Int, Unit>

  val lambda_159: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1398357306,
      false, ComposableSingletonsMainActivityKt67) as Function3<RowScope, Composer, Int, Unit>

  val lambda_160: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1912385028,
      false, ComposableSingletonsMainActivityKt69) as Function3<RowScope, Composer, Int, Unit>

  val lambda_161: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1835328125,
      false, ComposableSingletonsMainActivityKt70) as Function3<RowScope, Composer, Int, Unit>

  val lambda_162: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1678231322,
      false, ComposableSingletonsMainActivityKt71) as Function3<RowScope, Composer, Int, Unit>

  val lambda_163: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1202301856,
      false, ComposableSingletonsMainActivityKt72) as Function3<RowScope, Composer, Int, Unit>

  val lambda_164: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2011440055,
      false, ComposableSingletonsMainActivityKt73) as Function3<RowScope, Composer, Int, Unit>

  val lambda_165: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(155283149,
      false, ComposableSingletonsMainActivityKt74) as Function3<RowScope, Composer, Int, Unit>

  val lambda_166: Function2<Composer, Int, Unit> = composableLambdaInstance(-211145119,
      false, ComposableSingletonsMainActivityKt75) as Function2<Composer, Int, Unit>

  val lambda_167: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1737087070,
      false, ComposableSingletonsMainActivityKt76) as Function3<RowScope, Composer, Int, Unit>

  val lambda_168: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1554645359,
      false, ComposableSingletonsMainActivityKt77) as Function3<RowScope, Composer, Int, Unit>

  val lambda_169: Function2<Composer, Int, Unit> = composableLambdaInstance(-1425977398,
      false, ComposableSingletonsMainActivityKt78) as Function2<Composer, Int, Unit>

  val lambda_170: Function2<Composer, Int, Unit> = composableLambdaInstance(427648153,
      false, ComposableSingletonsMainActivityKt80) as Function2<Composer, Int, Unit>

  val lambda_171: Function2<Composer, Int, Unit> = composableLambdaInstance(-1522947774,
      false, ComposableSingletonsMainActivityKt81) as Function2<Composer, Int, Unit>

  val lambda_172: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1993859416,
      false, ComposableSingletonsMainActivityKt82) as Function3<RowScope, Composer, Int, Unit>

  val lambda_173: Function2<Composer, Int, Unit> = composableLambdaInstance(2125395329,
      false, ComposableSingletonsMainActivityKt83) as Function2<Composer, Int, Unit>

  val lambda_174: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1550625621,
      false, ComposableSingletonsMainActivityKt84) as Function3<RowScope, Composer, Int, Unit>

  val lambda_175: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2091055127,
      false, ComposableSingletonsMainActivityKt85) as Function3<RowScope, Composer, Int, Unit>

  val lambda_176: Function2<Composer, Int, Unit> = composableLambdaInstance(-1726338172,
      false, ComposableSingletonsMainActivityKt86) as Function2<Composer, Int, Unit>

  val lambda_177: Function2<Composer, Int, Unit> = composableLambdaInstance(150930723,
      false, ComposableSingletonsMainActivityKt87) as Function2<Composer, Int, Unit>

  val lambda_178: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1880597157,
      false, ComposableSingletonsMainActivityKt88) as Function3<RowScope, Composer, Int, Unit>

  val lambda_179: Function2<Composer, Int, Unit> = composableLambdaInstance(130385396,
      false, ComposableSingletonsMainActivityKt89) as Function2<Composer, Int, Unit>

  /**
   * By the same rule, lambda_18 holds 90, so lambda_180 takes 91 and lambda_189 ends that run at
   * 100, just before lambda_19 at 101.
   */
  val lambda_180: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-203834240,
      false, ComposableSingletonsMainActivityKt91) as Function3<RowScope, Composer, Int, Unit>

  val lambda_181: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1780664205,
      false, ComposableSingletonsMainActivityKt92) as Function3<RowScope, Composer, Int, Unit>

  val lambda_182: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2087748593,
      false, ComposableSingletonsMainActivityKt93) as Function3<RowScope, Composer, Int, Unit>

  val lambda_183: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1348325956,
      false, ComposableSingletonsMainActivityKt94) as Function3<RowScope, Composer, Int, Unit>

  val lambda_184: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(290274948,
      false, ComposableSingletonsMainActivityKt95) as Function3<RowScope, Composer, Int, Unit>

  val lambda_185: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-808829250,
      false, ComposableSingletonsMainActivityKt96) as Function3<RowScope, Composer, Int, Unit>

  val lambda_186: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-908341916,
      false, ComposableSingletonsMainActivityKt97) as Function3<RowScope, Composer, Int, Unit>

  val lambda_187: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1819804197,
      false, ComposableSingletonsMainActivityKt98) as Function3<RowScope, Composer, Int, Unit>

  val lambda_188: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-192404747,
      false, ComposableSingletonsMainActivityKt99) as Function3<RowScope, Composer, Int, Unit>

  val lambda_189: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(456188023,
      false, ComposableSingletonsMainActivityKt100) as Function3<RowScope, Composer, Int, Unit>

  val lambda_190: Function2<Composer, Int, Unit> = composableLambdaInstance(1911219581,
      false, ComposableSingletonsMainActivityKt102) as Function2<Composer, Int, Unit>

  val lambda_191: Function2<Composer, Int, Unit> = composableLambdaInstance(1155129472,
      false, ComposableSingletonsMainActivityKt103) as Function2<Composer, Int, Unit>

  val lambda_192: Function2<Composer, Int, Unit> = composableLambdaInstance(-147469182,
      false, ComposableSingletonsMainActivityKt104) as Function2<Composer, Int, Unit>

  val lambda_193: Function2<Composer, Int, Unit> = composableLambdaInstance(28161240,
      false, ComposableSingletonsMainActivityKt105) as Function2<Composer, Int, Unit>

  val lambda_194: Function2<Composer, Int, Unit> = composableLambdaInstance(648875787,
      false, ComposableSingletonsMainActivityKt106) as Function2<Composer, Int, Unit>

  /**
   * lambda_195 and lambda_196 are the last LazyItemScope fields, on blocks 107 and 108. Their
   * places among lambda_190 to lambda_199 are 102 to 111.
   */
  val lambda_195: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(918116132,
      false, ComposableSingletonsMainActivityKt107) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_196: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-40577075,
      false, ComposableSingletonsMainActivityKt108) as Function3<LazyItemScope, Composer, Int, Unit>

  val lambda_197: Function2<Composer, Int, Unit> = composableLambdaInstance(984873832,
      false, ComposableSingletonsMainActivityKt109) as Function2<Composer, Int, Unit>

  val lambda_198: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-858183687,
      false, ComposableSingletonsMainActivityKt110) as Function3<RowScope, Composer, Int, Unit>

  val lambda_199: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1930901782,
      false, ComposableSingletonsMainActivityKt111) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The 200s follow the same layout as the 100s and differ only in where they start. lambda_2
   * holds 112, lambda_20 holds 113, and this field holds 114.
   */
  val lambda_200: Function2<Composer, Int, Unit> = composableLambdaInstance(1077516463,
      false, ComposableSingletonsMainActivityKt114) as Function2<Composer, Int, Unit>

  val lambda_201: Function2<Composer, Int, Unit> = composableLambdaInstance(-697182336,
      false, ComposableSingletonsMainActivityKt115) as Function2<Composer, Int, Unit>

  val lambda_202: Function2<Composer, Int, Unit> = composableLambdaInstance(-1774912457,
      false, ComposableSingletonsMainActivityKt116) as Function2<Composer, Int, Unit>

  val lambda_203: Function2<Composer, Int, Unit> = composableLambdaInstance(-1228519816,
      false, ComposableSingletonsMainActivityKt117) as Function2<Composer, Int, Unit>

  val lambda_204: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-316891954,
      false, ComposableSingletonsMainActivityKt118) as Function3<RowScope, Composer, Int, Unit>

  val lambda_205: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-218512457,
      false, ComposableSingletonsMainActivityKt119) as Function3<RowScope, Composer, Int, Unit>

  val lambda_206: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1113011200,
      false, ComposableSingletonsMainActivityKt120) as Function3<RowScope, Composer, Int, Unit>

  val lambda_207: Function2<Composer, Int, Unit> = composableLambdaInstance(-1874349861,
      false, ComposableSingletonsMainActivityKt121) as Function2<Composer, Int, Unit>

  val lambda_208: Function2<Composer, Int, Unit> = composableLambdaInstance(-169142304,
      false, ComposableSingletonsMainActivityKt122) as Function2<Composer, Int, Unit>

  val lambda_209: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2078574017,
      false, ComposableSingletonsMainActivityKt123) as Function3<RowScope, Composer, Int, Unit>

  val lambda_210: Function2<Composer, Int, Unit> = composableLambdaInstance(-1416946709,
      false, ComposableSingletonsMainActivityKt125) as Function2<Composer, Int, Unit>

  val lambda_211: Function2<Composer, Int, Unit> = composableLambdaInstance(-1757413356,
      false, ComposableSingletonsMainActivityKt126) as Function2<Composer, Int, Unit>

  val lambda_212: Function2<Composer, Int, Unit> = composableLambdaInstance(1970641907,
      false, ComposableSingletonsMainActivityKt127) as Function2<Composer, Int, Unit>

  val lambda_213: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1856605244,
      false, ComposableSingletonsMainActivityKt128) as Function3<RowScope, Composer, Int, Unit>

  val lambda_214: Function2<Composer, Int, Unit> = composableLambdaInstance(56775773,
      false, ComposableSingletonsMainActivityKt129) as Function2<Composer, Int, Unit>

  val lambda_215: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(775475502,
      false, ComposableSingletonsMainActivityKt130) as Function3<RowScope, Composer, Int, Unit>

  val lambda_216: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2138068669,
      false, ComposableSingletonsMainActivityKt131) as Function3<RowScope, Composer, Int, Unit>

  val lambda_217: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-720966924,
      false, ComposableSingletonsMainActivityKt132) as Function3<RowScope, Composer, Int, Unit>

  val lambda_218: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(986937031,
      false, ComposableSingletonsMainActivityKt133) as Function3<RowScope, Composer, Int, Unit>

  val lambda_219: Function2<Composer, Int, Unit> = composableLambdaInstance(-579236394,
      false, ComposableSingletonsMainActivityKt134) as Function2<Composer, Int, Unit>

  /**
   * lambda_22 sits at 135, eleven above lambda_21 at 124, so this field is 136.
   */
  val lambda_220: Function2<Composer, Int, Unit> = composableLambdaInstance(372595445,
      false, ComposableSingletonsMainActivityKt136) as Function2<Composer, Int, Unit>

  val lambda_221: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(444454465,
      false, ComposableSingletonsMainActivityKt137) as Function3<RowScope, Composer, Int, Unit>

  val lambda_222: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-947188613,
      false, ComposableSingletonsMainActivityKt138) as Function3<RowScope, Composer, Int, Unit>

  val lambda_223: Function2<Composer, Int, Unit> = composableLambdaInstance(20474349,
      false, ComposableSingletonsMainActivityKt139) as Function2<Composer, Int, Unit>

  val lambda_224: Function2<Composer, Int, Unit> = composableLambdaInstance(223490632,
      false, ComposableSingletonsMainActivityKt140) as Function2<Composer, Int, Unit>

  val lambda_225: Function2<Composer, Int, Unit> = composableLambdaInstance(-1319695425,
      false, ComposableSingletonsMainActivityKt141) as Function2<Composer, Int, Unit>

  val lambda_226: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-130032849,
      false, ComposableSingletonsMainActivityKt142) as Function3<RowScope, Composer, Int, Unit>

  val lambda_227: Function2<Composer, Int, Unit> = composableLambdaInstance(1389959156,
      false, ComposableSingletonsMainActivityKt143) as Function2<Composer, Int, Unit>

  val lambda_228: Function2<Composer, Int, Unit> = composableLambdaInstance(-2079154540,
      false, ComposableSingletonsMainActivityKt144) as Function2<Composer, Int, Unit>

  val lambda_229: Function2<Composer, Int, Unit> = composableLambdaInstance(-70913539,
      false, ComposableSingletonsMainActivityKt145) as Function2<Composer, Int, Unit>

  val lambda_230: Function2<Composer, Int, Unit> = composableLambdaInstance(-1038874468,
      false, ComposableSingletonsMainActivityKt147) as Function2<Composer, Int, Unit>

  val lambda_231: Function2<Composer, Int, Unit> = composableLambdaInstance(-492481827,
      false, ComposableSingletonsMainActivityKt148) as Function2<Composer, Int, Unit>

  val lambda_232: Function2<Composer, Int, Unit> = composableLambdaInstance(-1254083970,
      false, ComposableSingletonsMainActivityKt149) as Function2<Composer, Int, Unit>

  val lambda_233: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(668809323,
      false, ComposableSingletonsMainActivityKt150) as Function3<RowScope, Composer, Int, Unit>

  val lambda_234: Function2<Composer, Int, Unit> = composableLambdaInstance(-1615175420,
      false, ComposableSingletonsMainActivityKt151) as Function2<Composer, Int, Unit>

  val lambda_235: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1791715756,
      false, ComposableSingletonsMainActivityKt152) as Function3<RowScope, Composer, Int, Unit>

  val lambda_236: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1282936942,
      false, ComposableSingletonsMainActivityKt153) as Function3<RowScope, Composer, Int, Unit>

  val lambda_237: Function2<Composer, Int, Unit> = composableLambdaInstance(1175106093,
      false, ComposableSingletonsMainActivityKt154) as Function2<Composer, Int, Unit>

  val lambda_238: Function2<Composer, Int, Unit> = composableLambdaInstance(1429495500,
      false, ComposableSingletonsMainActivityKt155) as Function2<Composer, Int, Unit>

  val lambda_239: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(292978652,
      false, ComposableSingletonsMainActivityKt156) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_24 holds 157, the end of the LazyItemScope run, and this field begins its extensions at
   * 158.
   */
  val lambda_240: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(422843230,
      false, ComposableSingletonsMainActivityKt158) as Function3<RowScope, Composer, Int, Unit>

  val lambda_241: Function2<Composer, Int, Unit> = composableLambdaInstance(-1767419741,
      false, ComposableSingletonsMainActivityKt159) as Function2<Composer, Int, Unit>

  val lambda_242: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(276334475,
      false, ComposableSingletonsMainActivityKt160) as Function3<RowScope, Composer, Int, Unit>

  val lambda_243: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(273124389,
      false, ComposableSingletonsMainActivityKt161) as Function3<RowScope, Composer, Int, Unit>

  val lambda_244: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1834487602,
      false, ComposableSingletonsMainActivityKt162) as Function3<RowScope, Composer, Int, Unit>

  val lambda_245: Function2<Composer, Int, Unit> = composableLambdaInstance(-466153180,
      false, ComposableSingletonsMainActivityKt163) as Function2<Composer, Int, Unit>

  val lambda_246: Function2<Composer, Int, Unit> = composableLambdaInstance(-811068925,
      false, ComposableSingletonsMainActivityKt164) as Function2<Composer, Int, Unit>

  val lambda_247: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-617600436,
      false, ComposableSingletonsMainActivityKt165) as Function3<RowScope, Composer, Int, Unit>

  val lambda_248: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1307431926,
      false, ComposableSingletonsMainActivityKt166) as Function3<RowScope, Composer, Int, Unit>

  val lambda_249: Function2<Composer, Int, Unit> = composableLambdaInstance(-1360088091,
      false, ComposableSingletonsMainActivityKt167) as Function2<Composer, Int, Unit>

  /**
   * lambda_25, a RowScope field at 168, sorts just before this one. lambda_259 ends the run at
   * 178.
   */
  val lambda_250: Function2<Composer, Int, Unit> = composableLambdaInstance(-1705003836,
      false, ComposableSingletonsMainActivityKt169) as Function2<Composer, Int, Unit>

  val lambda_251: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1511535347,
      false, ComposableSingletonsMainActivityKt170) as Function3<RowScope, Composer, Int, Unit>

  val lambda_252: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2093600459,
      false, ComposableSingletonsMainActivityKt171) as Function3<RowScope, Composer, Int, Unit>

  val lambda_253: Function2<Composer, Int, Unit> = composableLambdaInstance(2040944294,
      false, ComposableSingletonsMainActivityKt172) as Function2<Composer, Int, Unit>

  val lambda_254: Function2<Composer, Int, Unit> = composableLambdaInstance(1696028549,
      false, ComposableSingletonsMainActivityKt173) as Function2<Composer, Int, Unit>

  val lambda_255: Function2<Composer, Int, Unit> = composableLambdaInstance(2147367044,
      false, ComposableSingletonsMainActivityKt174) as Function2<Composer, Int, Unit>

  val lambda_256: Function2<Composer, Int, Unit> = composableLambdaInstance(893355643,
      false, ComposableSingletonsMainActivityKt175) as Function2<Composer, Int, Unit>

  val lambda_257: Function2<Composer, Int, Unit> = composableLambdaInstance(-1160543363,
      false, ComposableSingletonsMainActivityKt176) as Function2<Composer, Int, Unit>

  val lambda_258: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1214893101,
      false, ComposableSingletonsMainActivityKt177) as Function3<RowScope, Composer, Int, Unit>

  val lambda_259: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-871459276,
      false, ComposableSingletonsMainActivityKt178) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Only three names, lambda_260 to lambda_262, follow lambda_26 at 179. Their run is 180 to 182,
   * and lambda_27 resumes at 183.
   */
  val lambda_260: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(478649921,
      false, ComposableSingletonsMainActivityKt180) as Function3<RowScope, Composer, Int, Unit>

  val lambda_261: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1865307230,
      false, ComposableSingletonsMainActivityKt181) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The last declared field holds block 182 by the rule above. A new field must reference a block
   * object not used by another field. Its declared FunctionN type must match both that block's
   * parameter shape and the receiver its slot expects, because the erased cast cannot detect a
   * mismatch.
   */
  val lambda_262: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(120825053,
      false, ComposableSingletonsMainActivityKt182) as Function3<RowScope, Composer, Int, Unit>
}
