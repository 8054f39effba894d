/*
 * Renders one entry of a lazily built courier candidate list. Given an item scope and an index, it
 * reads the courier from the captured list and draws its dispatch row followed by a divider. The
 * constructor captures the list, the timezone, the screen state and the view model. The state
 * tells which courier, if any, is being assigned, and the view model is bound into a click handler
 * remembered per courier.
 */
package com.selnenix.vl.courier.dispatch.components;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.selnenix.vl.CourierDispatchCourierDto;
import com.selnenix.vl.courier.components.CourierColors;
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestState;
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class CourierDispatchRequestScreenKt$CandidatesSheet$lambda$61$lambda$60$lambda$59$lambda$58$$inlined$items$default$4
        extends Lambda implements Function4 {
    final CourierDispatchRequestState $state;
    final String $timezone;
    final CourierDispatchRequestViewModel $vm;
    final List $items$inlined;

    public CourierDispatchRequestScreenKt$CandidatesSheet$lambda$61$lambda$60$lambda$59$lambda$58$$inlined$items$default$4(List list, String str, CourierDispatchRequestState courierDispatchRequestState, CourierDispatchRequestViewModel courierDispatchRequestViewModel) {
        super(4);
        this.$items$inlined = list;
        this.$timezone = str;
        this.$state = courierDispatchRequestState;
        this.$vm = courierDispatchRequestViewModel;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope items, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Bits 6 describe the scope: 4 means it changed, 2 means it did not.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(items) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Bits 48 do the same for the index, with 32 meaning changed and 16 meaning unchanged.
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Example: changed 128 with both arguments unchanged gives dirty 128|2|16 = 146, so the
        // body is skipped whenever the composer allows skipping.
        if ((dirty & 147) != 146 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
            }
            // The index must lie inside the list, and every element must be a
            // CourierDispatchCourierDto, or the cast throws.
            CourierDispatchCourierDto courier = (CourierDispatchCourierDto) $items$inlined.get(index);
            composer.startReplaceGroup(-339549494);
            ComposerKt.sourceInformation(composer, "C*289@14072L25,284@13752L372,291@14189L10,291@14149L51:CourierDispatchRequestScreen.kt#v9kwr5");
            String timezone = $timezone;
            Integer assigningUserId = $state.getAssigningUserId();
            int courierUserId = courier.getCourierUserId();
            // Example: assigningUserId 42 and courier 42 give true; a null id gives false for
            // every row.
            boolean isAssigning = assigningUserId != null && assigningUserId.intValue() == courierUserId;
            boolean noneAssigning = $state.getAssigningUserId() == null;
            // Click handler is remembered per view model and courier
            ComposerKt.sourceInformationMarkerStart(composer, -1534964046, "CC(remember):CourierDispatchRequestScreen.kt#9igjgp");
            // A new handler is built only when the view model instance or the courier changes, so
            // the row keeps receiving the same onClick otherwise.
            boolean invalid = composer.changedInstance($vm) | composer.changed(courier);
            Object rememberedValue = composer.rememberedValue();
            // The empty slot on first composition also forces creation.
            if (invalid || rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = (Function0) new CourierDispatchRequestScreenKt$CandidatesSheet$1$3$1$1$2$1$1($vm, courier);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            ComposerKt.sourceInformationMarkerEnd(composer);
            CourierDispatchCommonKt.DispatchCourierRow(courier, timezone, isAssigning, noneAssigning, onClick, null, composer, 0, 32);
            DividerKt.HorizontalDivider_9IZ8Weo(null, 0.0f, CourierColors.INSTANCE.getCardBorder(composer, 6), composer, 0, 3);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // The previously composed output is kept unchanged.
        composer.skipToGroupEnd();
    }
}
