package com.dalnevik.admin.ui.reports

// Orders pairs by their first value, highest first; a missing value counts as 0.
class LatestYearFirst<T> : Comparator<Pair<Int?, T>> {
    /**
     * Equal firsts compare as 0, so null and 0 tie.
     */
    override fun compare(a: Pair<Int?, T>, b: Pair<Int?, T>): Int = compareValues(b.first ?: 0, a.first ?: 0)
}
