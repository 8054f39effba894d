/*
 * Orders home modules by ascending order value, with no tie-break of its own.
 */
package com.selnenix.vl.home

internal class ModuleOrderComparator : Comparator<HomeModuleDto> {
    override fun compare(a: HomeModuleDto, b: HomeModuleDto): Int = compareValues(a.order, b.order)
}
