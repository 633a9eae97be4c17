package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.LiveDataPid
import com.dradavia.coodiag.ui.theme.TextBlack

import java.util.Locale

import unnamed.a5
import unnamed.ba0
import unnamed.c3
import unnamed.dl0
import unnamed.e10
import unnamed.el
import unnamed.g01
import unnamed.hm1
import unnamed.je1
import unnamed.m90
import unnamed.o2
import unnamed.p10
import unnamed.pb0
import unnamed.tk
import unnamed.v10
import unnamed.vg1
import unnamed.x00
import unnamed.xk
import unnamed.yk
import unnamed.z61
import unnamed.zi0

class PidListItem(
    private val items: List<LiveDataPid>,
    private val tempSelectionDelegate: dl0,
    private val isEnglish: Boolean
) : v10<pb0, Int, yk, Int, Unit> {
    override fun invoke(scope: pb0, index: Int, composer: yk, changed: Int) {
        val composer2 = composer as el
        var n3 = changed
        if ((changed and 6) == 0) {
            n3 = changed or if (composer2.f(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            n3 = n3 or if (composer2.d(index)) 32 else 16
        }
        // The body runs only when this gate passes; otherwise the else branch skips the group and
        // keeps the previous output.
        val shouldCompose = (n3 and 147) != 146
        if (composer2.O(n3 and 1, shouldCompose)) {
            val pid = items.get(index)
            composer2.W(1402874281)
            val locale = Locale.US
            // A fixed Locale.US keeps the key independent of the device locale; checked means the
            // key is in the pending selection.
            val pidKey = o2.n(locale, pid.pid, locale)
            val checked = liveDataSelectionDialogSelection(tempSelectionDelegate).contains(pidKey)
            val modifier = zi0.a
            val fillWidth = z61.b(modifier, 1.0f)
            // PidToggleAction captures both checked and pidKey, so a change in either replaces the
            // remembered instance; otherwise it is reused.
            val toggleInvalid = composer2.g(checked) or composer2.f(pidKey)
            var toggle = composer2.L()
            val empty = xk.a
            if (toggleInvalid || toggle === empty) {
                toggle = PidToggleAction(checked, pidKey, tempSelectionDelegate)
                composer2.g0(toggle)
            }
            @Suppress("UNCHECKED_CAST")
            val rowModifier = a5.M(vg1.n(fillWidth, false, null, toggle as e10<Unit>, 15), 0.0f, 3.0f, 1)

            // Row layout: measure policy, then node creation or reuse, then node properties.
            val verticalAlignment = c3.o
            val measurePolicy = g01.a(vg1.a, verticalAlignment, composer2, 48)
            val compositeKeyHash = composer2.T.hashCode()
            val localMap = composer2.l()
            val materialized = a5.E(composer2, rowModifier)
            val constructor = tk.b
            composer2.Z()
            // While inserting, a new row node is created; otherwise the existing node is reused.
            if (composer2.S) {
                composer2.k(constructor)
            } else {
                composer2.j0()
            }
            m90.D(composer2, tk.e, measurePolicy)
            m90.D(composer2, tk.d, localMap)
            m90.u(composer2, compositeKeyHash, tk.f)
            m90.y(composer2, tk.g)
            m90.D(composer2, tk.c, materialized)

            // The checkbox action captures only pidKey, so only a key change replaces it.
            val keyChanged = composer2.f(pidKey)
            var onCheckedChange = composer2.L()
            if (keyChanged || onCheckedChange === empty) {
                onCheckedChange = PidCheckedChangeAction(pidKey, tempSelectionDelegate)
                composer2.g0(onCheckedChange)
            }
            @Suppress("UNCHECKED_CAST")
            hm1.b(checked, onCheckedChange as p10<Boolean, Unit>, z61.g(modifier, 34.0f), false, null, composer2, 384, 56)
            ba0.d(composer2, z61.j(8.0f))
            je1.b(
                pid.localizedPidName(isEnglish),
                null,
                TextBlack,
                ba0.B(13),
                x00.g,
                AppFont,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer2,
                14180736,
                0,
                261930
            )
            // Closes the row, then the group opened before it; this order must mirror the openings
            // above.
            composer2.p(true)
            composer2.p(false)
        } else {
            composer2.R()
        }
    }
}
