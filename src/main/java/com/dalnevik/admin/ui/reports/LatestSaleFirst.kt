package com.dalnevik.admin.ui.reports

// Orders pairs by their first value, highest first; a missing value counts as 0.
class LatestSaleFirst<T> : Comparator<Pair<Int?, T>> {
    /**
     * Swapped operands give descending order; e.g. 7 sorts before 3.
     */
    override fun compare(a: Pair<Int?, T>, b: Pair<Int?, T>): Int = compareValues(b.first ?: 0, a.first ?: 0)
}
