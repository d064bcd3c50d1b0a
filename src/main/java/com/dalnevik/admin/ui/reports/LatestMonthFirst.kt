package com.dalnevik.admin.ui.reports

// Orders pairs by their first value, highest first; a missing value counts as 0.
class LatestMonthFirst<T> : Comparator<Pair<Int?, T>> {
    /**
     * Operands swapped to reverse order: (5, x) precedes (null, y) as 5 > 0.
     */
    override fun compare(a: Pair<Int?, T>, b: Pair<Int?, T>): Int = compareValues(b.first ?: 0, a.first ?: 0)
}
