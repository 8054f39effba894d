package com.selnenix.vl.directory

/**
 * Page size for listing requests; private, so only this file sees it.
 */
private const val PAGE_LIMIT = 20
