/*
 * Draws one row of the live-data PID selection list for the lazy list item at a given index. The
 * row checks whether the PID's uppercase key is in the pending selection, then emits a full-width
 * clickable Row holding a checkbox, a spacer and the PID's localized name. The row click and the
 * checkbox both edit that same selection state through action objects kept in the composer's
 * remembered slots, so recompositions reuse them until their inputs change.
 */
@file:OptIn(InternalComposeApi::class)

package com.dradavia.coodiag.ui.screens.livedata

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradavia.coodiag.core.livedata.LiveDataPid
import com.dradavia.coodiag.ui.theme.TextBlack
import java.util.Locale
import unnamed.Composables
import unnamed.ModifierSupport
import unnamed.NodeOps
import unnamed.NodeUpdater
import unnamed.RowLayout
import unnamed.TextComposable
import unnamed.UnitSupport

class PidListItem(
    private val items: List<LiveDataPid>,
    private val tempSelectionDelegate: MutableState<Any?>,
    private val isEnglish: Boolean
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var n3 = changed
        // Bits 2 and 4 say whether scope is unchanged or changed; when the caller left both unset,
        // the composer is asked and 4 (changed) or 2 (same) is filled in.
        if ((changed and 6) == 0) {
            n3 = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same scheme for index, in bits 16 (same) and 32 (changed).
        if ((changed and 48) == 0) {
            n3 = n3 or if (composer.changed(index)) 32 else 16
        }
        // 147 keeps bit 0 and the flags 2, 16 and 128, and the body is skipped only when they read
        // exactly 146; for example, scope and index unchanged give 18, so without 128 from the
        // caller the row still composes.
        val shouldCompose = (n3 and 147) != 146
        if (composer.shouldExecute(shouldCompose, n3 and 1)) {
            val pid = items.get(index)
            composer.startReplaceGroup(1402874281)
            val locale = Locale.US
            // Upper case under Locale.US keeps the key independent of the device locale, so the
            // lookup and both edit actions use one spelling.
            val pidKey = pid.pid.uppercase(locale)
            val checked = liveDataSelectionDialogSelection(tempSelectionDelegate).contains(pidKey)
            val modifier = Modifier
            val fillWidth = modifier.fillMaxWidth(1.0f)
            // PidToggleAction captures checked when built, so it is rebuilt whenever checked or
            // pidKey changes; a stale one would toggle in the wrong direction.
            val toggleInvalid = composer.changed(checked) or composer.changed(pidKey)
            var toggle = composer.rememberedValue()
            val empty = Composer.Empty
            if (toggleInvalid || toggle === empty) {
                toggle = PidToggleAction(checked, pidKey, tempSelectionDelegate)
                composer.updateRememberedValue(toggle)
            }
            @Suppress("UNCHECKED_CAST")
            val rowModifier = fillWidth.clickable(onClick = toggle as () -> Unit).padding(vertical = 3.dp)

            // Row layout: measure policy, then node creation or reuse, then node properties.
            val verticalAlignment = Alignment.CenterVertically
            val measurePolicy = RowLayout.rowMeasurePolicy(Arrangement.Start, verticalAlignment, composer)
            val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalMap
            val materialized = ModifierSupport.materialize(composer, rowModifier)
            val constructor = NodeOps.constructor
            // A new node is created on first insertion and the existing one is reused otherwise;
            // the setters below then apply policy, locals, key hash and modifier to it.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            NodeUpdater.set(composer, NodeOps.measurePolicySetter, measurePolicy)
            NodeUpdater.set(composer, NodeOps.localsSetter, localMap)
            NodeUpdater.setKeyHash(composer, compositeKeyHash, NodeOps.keyHashSetter)
            NodeUpdater.applyCallback(composer, NodeOps.attachCallback)
            NodeUpdater.set(composer, NodeOps.modifierSetter, materialized)

            val keyChanged = composer.changed(pidKey)
            var onCheckedChange = composer.rememberedValue()
            // The checkbox callback receives the new checked state as its argument, so only pidKey
            // decides when it is rebuilt.
            if (keyChanged || onCheckedChange === empty) {
                onCheckedChange = PidCheckedChangeAction(pidKey, tempSelectionDelegate)
                composer.updateRememberedValue(onCheckedChange)
            }
            @Suppress("UNCHECKED_CAST")
            Composables.checkbox(checked, onCheckedChange as (Boolean) -> Unit, modifier.size(34.dp), false, composer, 56)
            UnitSupport.spacer(composer, Modifier.width(8.dp))
            TextComposable.text(
                pid.localizedPidName(isEnglish),
                null,
                TextBlack,
                UnitSupport.sp(13),
                FontWeight.Bold,
                AppFont,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                14180736,
                0,
                261930
            )
            // Closes the Row node and then the replace group, in reverse of the order they were
            // opened.
            composer.endNode()
            composer.endReplaceGroup()
        } else {
            // When skipped, the previously emitted row stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
