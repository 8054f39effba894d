package com.selnenix.vl.food_seller.call

/** Что именно удалось распознать в буфере обмена. */
enum class ClipboardCoordKind {
    /** Чистые координаты «lat,lng» — распарсены сразу. */
    DIRECT,

    /** Полная ссылка Яндекс.Карт с координатами в параметрах — распарсена сразу. */
    FULL_URL,

    /** Ссылка `yandex.ru/maps/...` без координат в параметрах. */
    SHORT_LINK,

    /** Ничего полезного. */
    NONE,
}
