/*
 * Extends a given module comparator by breaking its ties with the module key.
 */
package com.selnenix.vl.home

internal class ModuleKeyThenComparator(
    private val previous: Comparator<HomeModuleDto>,
) : Comparator<HomeModuleDto> {
    override fun compare(a: HomeModuleDto, b: HomeModuleDto): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // This line is reached only on a tie: for example, two modules that both have order 2 are
        // then ordered by key.
        return compareValues(a.key, b.key)
    }
}
