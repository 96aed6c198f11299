/*
 * Orders EventStatItem values by totalLength, smallest first. Equal lengths compare as 0.
 */
package com.bytedance.applog.devtools

class TotalLengthComparator : Comparator<EventStatItem> {

    override fun compare(a: EventStatItem, b: EventStatItem): Int {
        return compareValues(
            a.totalLength,
            b.totalLength
        )
    }

}
