/*
 * Orders float arrays by their first element, largest first, for descending sorts.
 */
package com.bradelin.coldchainracer.render

class PickupSortComparator : Comparator<FloatArray> {
    override fun compare(a: FloatArray, b: FloatArray) = b[0].compareTo(a[0])
}
