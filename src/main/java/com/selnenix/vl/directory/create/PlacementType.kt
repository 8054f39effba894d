/*
 * Enumerates the two placement kinds: individual or organization.
 */
package com.selnenix.vl.directory.create

enum class PlacementType { INDIVIDUAL, ORGANIZATION }
