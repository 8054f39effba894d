/*
 * Builds, validates, compares and serializes ConfirmedPickerPoint selections.
 * manualAddressSelection assembles a point from form input, toJson writes it, and
 * readAddressSelection parses it back using the same snake_case keys. isRefined and matches check
 * a stored point.
 */
package com.selnenix.vl.addresspicker

import org.json.JSONObject

// Extracts the house number: first after a "д"/"дом"/"соор"/"сооружение" marker, else a trailing number after a comma.
fun addressHouse(address: String): String {
    // The marker must be followed by whitespace, so "ул Мира, д. 7к1" yields "7к1" but "д.7" does
    // not match here.
    Regex("""(?:^|[,\s])(?:(?:д(?:ом)?|соор(?:ужение)?)\.?\s+)(\d+[\p{L}\d/\-]*)""", RegexOption.IGNORE_CASE)
        .find(address)?.groupValues?.get(1)?.let { return it }
    // This is the fallback for a number ending the text, e.g. "ул Мира, 12/3" yields "12/3"; with
    // no match the result is empty.
    return Regex(""",\s*(\d+[\p{L}\d/\-]*)\s*$""").find(address)?.groupValues?.get(1).orEmpty()
}

/**
 * Addresses are compared trimmed, while coordinates must be exactly equal.
 */
fun ConfirmedPickerPoint.matches(address: String, lat: Double, lng: Double) =
    this.address.trim() == address.trim() && this.lat == lat && this.lng == lng

/**
 * A house number is required unless the point is explicitly marked as having none.
 */
fun ConfirmedPickerPoint.isRefined() =
    usableAddressText(address) != null &&
        address != "Точка на карте" &&
        isUsablePickerCoordinate(lat, lng) &&
        (house.isNotBlank() || houseNumberMissing)

fun manualAddressSelection(
    address: String,
    lat: Double,
    lng: Double,
    house: String,
    corpus: String,
    building: String,
    noNumber: Boolean,
): ConfirmedPickerPoint? {
    // A null from usableAddressText rejects the input outright.
    val base = usableAddressText(address) ?: return null
    if (base == "Точка на карте" || base.contains(Regex("""\b(?:null|undefined)\b""", RegexOption.IGNORE_CASE))) return null
    if (house.isBlank() && !noNumber) return null
    val parts = buildList {
        add(base)
        // The house is appended only if the base does not already contain it: base "ул Мира, д 7"
        // with house "7" and corpus "2" gives "ул Мира, д 7, корп 2".
        if (house.isNotBlank() && !addressHouse(base).equals(house.trim(), ignoreCase = true)) add("д ${house.trim()}")
        if (corpus.isNotBlank()) add("корп ${corpus.trim()}")
        if (building.isNotBlank()) add("стр ${building.trim()}")
    }.joinToString(", ")
    // The joined text is checked again, because appended parts may introduce null/undefined tokens
    // or push the length past 500.
    if (parts.length > 500 || parts.contains(Regex("""\b(?:null|undefined)\b""", RegexOption.IGNORE_CASE))) return null
    return ConfirmedPickerPoint(
        address = parts,
        lat = lat,
        lng = lng,
        house = house.trim(),
        corpus = corpus.trim(),
        building = building.trim(),
        source = "manual",
        precision = "manual",
        confirmedByUser = false,
        verifiedByProvider = false,
        houseNumberMissing = noNumber,
    )
}

fun ConfirmedPickerPoint.toJson(): JSONObject = JSONObject()
    .put("address", address)
    .put("lat", lat)
    .put("lng", lng)
    .put("house", house)
    .put("corpus", corpus)
    .put("building", building)
    .put("source", source)
    .put("precision", precision)
    .put("confirmed_by_user", confirmedByUser)
    .put("verified_by_provider", verifiedByProvider)
    .put("house_number_missing", houseNumberMissing)
    .apply { fiasId?.let { put("fias_id", it) } }

/**
 * Malformed JSON or a missing lat/lng throws, and runCatching turns that into null. Absent
 * confirmed_by_user reads as false, unlike the constructor default of true.
 */
fun readAddressSelection(raw: String?): ConfirmedPickerPoint? = runCatching {
    val json = JSONObject(raw ?: return null)
    ConfirmedPickerPoint(
        address = usableAddressText(json.optString("address")) ?: return null,
        lat = json.getDouble("lat"),
        lng = json.getDouble("lng"),
        house = usableAddressText(json.optString("house", "")).orEmpty(),
        corpus = usableAddressText(json.optString("corpus", "")).orEmpty(),
        building = usableAddressText(json.optString("building", "")).orEmpty(),
        source = json.optString("source", "legacy"),
        precision = json.optString("precision", "manual"),
        confirmedByUser = json.optBoolean("confirmed_by_user"),
        verifiedByProvider = json.optBoolean("verified_by_provider"),
        fiasId = if (json.isNull("fias_id")) null else json.optString("fias_id").takeIf(String::isNotBlank),
        houseNumberMissing = json.optBoolean("house_number_missing"),
    )
}.getOrNull()
