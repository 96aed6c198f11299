package com.bytedance.applog.devtools

class CountComparator<T> : Comparator<T> {

    /**
     * Orders by totalLength ascending only. The count field plays no part.
     */
    override fun compare(a: T, b: T): Int {
        val first = a as EventStatItem
        val second = b as EventStatItem
        return compareValues(
            first.totalLength,
            second.totalLength
        )
    }

}
