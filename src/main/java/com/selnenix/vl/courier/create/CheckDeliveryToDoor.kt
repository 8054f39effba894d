package com.selnenix.vl.courier.create

/** Запускает проверку сценария внешнего заказа при выборе доставки до двери. */
suspend fun checkDeliveryToDoor(engine: ExternalOrderWizard) {
    // Suspends until the wizard's check finishes; any exception reaches the caller.
    engine.check()
}
