/*
 * Holds a fixed set of composable content lambdas, each created once when the object initialises
 * and then reused on every recomposition instead of being rebuilt. Each lambda only emits one Text
 * with a constant Russian label. Eight take a RowScope receiver and three take none, so callers
 * can pass them straight into row-scoped or plain composable slots. Every body runs the same
 * sequence: record source information, return early if the composer can skip, open an optional
 * trace section, draw the text, then close the trace section. The lambdas share no state, and
 * their integer keys must stay distinct within the object.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts at the end of each initializer narrow the returned lambda object to a plain function
 * type, which cannot be checked at runtime for a generic type, hence the suppression.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ExternalOrderWizardScreenKt` {
    /**
     * Label "Указать адрес в профиле" (point to an address in the profile). The first argument is
     * the group key the composer uses to identify this lambda, and the same number is repeated in
     * traceEventStart. The false flag marks the lambda as untracked, which fits here because it
     * captures nothing and its output never changes.
     */
    internal val `lambda$_706007442`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -706007442,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C203@13203L31:ExternalOrderWizardScreen.kt#inhkqx")
            // Skips only when the masked change bits equal exactly 0x10 and the composer reports
            // that skipping is allowed. For example, changed = 0x10 masks to 0x10 and skips, while
            // 0x11 or 0x00 fall through and redraw. Skipping must go through skipToGroupEnd so the
            // composer's record stays aligned with the group opened for this lambda.
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            // Tracing is checked separately at the start and at the end, so each traceEventStart
            // is paired with one traceEventEnd. The early return above happens before any start,
            // so a skip never leaves a section open.
            if (isTraceInProgress()) {
                traceEventStart(
                    -706007442,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-706007442.<anonymous> (ExternalOrderWizardScreen.kt:203)",
                )
            }
            // The label literal is the only argument that differs between the lambdas, and the
            // trailing integers belong to Text's parameter list. Editing the wording needs only
            // this string, but changing which Text arguments are passed means revisiting those
            // integers as well.
            Text("Указать адрес в профиле", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Заполнить или подтвердить профиль" (fill in or confirm the profile). It follows the
     * same structure and skip rule as the first lambda, with its own key.
     */
    internal val `lambda$390159904`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            390159904,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C268@18307L41:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    390159904,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$390159904.<anonymous> (ExternalOrderWizardScreen.kt:268)",
                )
            }
            Text("Заполнить или подтвердить профиль", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Повторить вызов с прежними условиями" (repeat the call with the previous terms). The
     * key matches the one in its trace call, like the others.
     */
    internal val `lambda$_794915265`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -794915265,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C269@18479L44:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -794915265,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-794915265.<anonymous> (ExternalOrderWizardScreen.kt:269)",
                )
            }
            Text("Повторить вызов с прежними условиями", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Выбрать это время" (choose this time).
     */
    internal val `lambda$_1358689403`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1358689403,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C272@18859L25:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -1358689403,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-1358689403.<anonymous> (ExternalOrderWizardScreen.kt:272)",
                )
            }
            Text("Выбрать это время", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Отказаться и начать заново" (give up and start over).
     */
    internal val `lambda$_1293603080`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1293603080,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C289@20229L34:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -1293603080,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-1293603080.<anonymous> (ExternalOrderWizardScreen.kt:289)",
                )
            }
            Text("Отказаться и начать заново", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Понятно" (understood).
     */
    internal val `lambda$_2039274293`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2039274293,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C312@21919L15:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -2039274293,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-2039274293.<anonymous> (ExternalOrderWizardScreen.kt:312)",
                )
            }
            Text("Понятно", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Условия доставки" (delivery terms). Unlike the row-scoped lambdas, this one takes
     * only the composer and the change flags, so it fits a slot typed as a plain composable
     * function.
     */
    internal val `lambda$1873890258`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1873890258,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C309@21657L24:ExternalOrderWizardScreen.kt#inhkqx")
            // With no receiver, the mask becomes 0x3 and the skip value 0x2. So changed = 2 skips
            // when the composer allows it, while 0, 1 or 3 redraw.
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    1873890258,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$1873890258.<anonymous> (ExternalOrderWizardScreen.kt:309)",
                )
            }
            Text("Условия доставки", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Label "Начать заново" (start over).
     */
    internal val `lambda$_885117260`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -885117260,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C315@22274L21:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -885117260,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-885117260.<anonymous> (ExternalOrderWizardScreen.kt:315)",
                )
            }
            Text("Начать заново", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Продолжить оформление" (continue placing the order).
     */
    internal val `lambda$_997025482`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -997025482,
            false,
        ) { it: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C316@22378L29:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -997025482,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-997025482.<anonymous> (ExternalOrderWizardScreen.kt:316)",
                )
            }
            Text("Продолжить оформление", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Отказаться от оформления?" (abandon placing the order?). Like the delivery-terms
     * label, it is a plain composable without a RowScope receiver, so it uses the 0x3 mask.
     */
    internal val `lambda$1569632251`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1569632251,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C313@22033L33:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    1569632251,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$1569632251.<anonymous> (ExternalOrderWizardScreen.kt:313)",
                )
            }
            Text("Отказаться от оформления?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Carries the longest label, a warning that saved steps will be deleted and that this action
     * does not cancel the order on the restaurant's site. It is plain composable content with the
     * same 0x3 skip rule.
     */
    internal val `lambda$_633805508`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -633805508,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C314@22087L93:ExternalOrderWizardScreen.kt#inhkqx")
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -633805508,
                    changed,
                    -1,
                    "com.selnenix.vl.courier.create.ComposableSingletons\$ExternalOrderWizardScreenKt.lambda\$-633805508.<anonymous> (ExternalOrderWizardScreen.kt:314)",
                )
            }
            Text("Сохранённые шаги будут удалены. Заказ на сайте ресторана этим действием не отменяется", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 0X1FFFE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>
}
