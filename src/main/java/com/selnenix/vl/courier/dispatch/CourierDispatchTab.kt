package com.selnenix.vl.courier.dispatch

/** Три вкладки экрана диспетчерской курьеров. */
enum class CourierDispatchTab { VOLUNTEERS, PLANNED, PHOTO_CHECKS }
