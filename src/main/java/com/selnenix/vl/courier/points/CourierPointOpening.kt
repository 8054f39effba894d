/*
 * Builds the denial text from the title, adding a call-time line when the note, or else the label,
 * has a sentence starting with "Доступно"; the text after it, minus trailing periods, becomes the
 * time.
 */
package com.selnenix.vl.courier.points

fun courierUnavailableMessage(
    title: String,
    note: String?,
    label: String? = null
): String {
    val base = "Сейчас вызвать курьера из $title невозможно."
    val callTime = listOfNotNull(note, label)
        .firstNotNullOfOrNull { source ->
            Regex(
                "(?:^|[.!?]\\s*)Доступно\\s+(.+)",
                RegexOption.IGNORE_CASE
            ).find(source.trim())?.groupValues?.get(1)?.trim()?.trimEnd('.')
        }
    return if (callTime.isNullOrBlank()) {
        base
    } else {
        "$base\n\nБлижайшее время вызова — $callTime."
    }
}
