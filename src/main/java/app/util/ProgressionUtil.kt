/*
 * Finds the last value a stepped Int progression actually reaches, trimming the misaligned
 * remainder from end with a non-negative modulus.
 */
package app.util

fun getProgressionLast(start: Int, end: Int, step: Int): Int {

    return if (step > 0) {

        // For start 1, end 10 and step 4, the difference is (10 − 1) mod 4 = 1, so the result is
        // 9.
        if (start >= end) end else end - modularDifference(end, start, step)
    } else if (step < 0) {

        if (start <= end) end else end + modularDifference(start, end, -step)
    } else {
        throw IllegalArgumentException("Step is zero.")
    }
}

private fun modularDifference(value: Int, other: Int, modulus: Int): Int {
    return floorMod(floorMod(value, modulus) - floorMod(other, modulus), modulus)
}

private fun floorMod(value: Int, modulus: Int): Int {
    val floorMod = value % modulus
    return if (floorMod < 0) floorMod + modulus else floorMod
}
