package com.selnenix.vl.courier.dispatch

/** Три вкладки экрана диспетчерской курьеров. */
internal enum class CourierDispatchTab { VOLUNTEERS, PLANNED, PHOTO_CHECKS }
