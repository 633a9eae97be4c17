package com.dradavia.coodiag.core.report

// Orders pairs by the special group order of their first component.
class `PdfReportGenerator$generate$$inlined$sortedBy$1`<T> : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        // compareValues ranks a null order before any other; ties return 0.
        return compareValues(specialGroupOrder(a.first), specialGroupOrder(b.first))
    }
}
