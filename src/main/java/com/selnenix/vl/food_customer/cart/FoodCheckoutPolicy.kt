/*
 * Checkout helpers for the cart: user-facing Russian message constants, a Result wrapper for
 * suspend calls, a string key built from every delivery address field, a door-delivery eligibility
 * check, and the mapping of quote failures to messages. Quote errors are classified in a fixed
 * order: the delivery-unavailable business error, then any other HTTP 400, then everything else.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodMobileApiHttpException
import java.util.concurrent.CancellationException

const val DELIVERY_ADDRESS_REQUIRED_MESSAGE = "Укажите адрес доставки"
const val DELIVERY_COORDINATES_REQUIRED_MESSAGE = "Подтвердите адрес на карте"
const val DELIVERY_RECALCULATING_MESSAGE = "Уточняем стоимость"
const val DELIVERY_UNAVAILABLE_MESSAGE =
    "К сожалению, доставка по этому адресу недоступна. Измените адрес или выберите самовывоз."

/** Выполняет блок и оборачивает результат в [Result]; отмена корутины пробрасывается дальше. */
suspend fun <T> runCheckoutSafely(block: suspend () -> T): Result<T> =
    try {
        // Any exception from block becomes Result.failure, so callers branch on the result instead
        // of wrapping each checkout call in try/catch.
        Result.success(block())
    } catch (ce: CancellationException) {
        // Cancellation is rethrown because the Throwable catch below would otherwise turn a
        // cancelled coroutine into an ordinary failed checkout step.
        throw ce
    } catch (e: Throwable) {
        Result.failure(e)
    }

/** Ключ адреса доставки из всех его полей, разделённых «|». */
fun deliveryAddressKey(
    address: String?,
    lat: Double?,
    lng: Double?,
    addressType: String?,
    apartment: String?,
    entrance: String?,
    floor: String?,
): String =
    listOf(
        address.orEmpty().trim(),
        lat?.toString().orEmpty(),
        lng?.toString().orEmpty(),
        addressType.orEmpty(),
        apartment.orEmpty(),
        entrance.orEmpty(),
        floor.orEmpty(),
    ).joinToString("|")

/** Дом не получает field-level requirement по квартире. */
fun isDoorDeliveryEligibleProfile(addressType: String?, apartment: String?): Boolean =
    addressType != "private_house" && !apartment.isNullOrBlank()

/**
 * Отличает business-ошибку «доставка недоступна» от прочих 400.
 */
fun isDeliveryUnavailableError(error: Throwable): Boolean {
    // Errors other than the API HTTP exception, such as network failures, never count as this
    // business case.
    val httpError = error as? FoodMobileApiHttpException ?: return false
    if (httpError.code != 400) return false
    // A null body is treated as empty and yields false; the marker may appear anywhere in the body
    // text.
    return httpError.responseBody.orEmpty().contains("DELIVERY_UNAVAILABLE")
}

/**
 * Сообщение пользователю для ошибки quote.
 */
fun checkoutQuoteErrorMessage(error: Throwable): String {
    // Checked before the generic 400 branch because this error is itself a 400 and would otherwise
    // get the address-check message.
    if (isDeliveryUnavailableError(error)) {
        return DELIVERY_UNAVAILABLE_MESSAGE
    }
    if (error is FoodMobileApiHttpException && error.code == 400) {
        return "Не удалось рассчитать доставку. Проверьте адрес и повторите попытку."
    }
    // Non-HTTP failures and HTTP codes other than 400 share this connectivity message.
    return "Не удалось рассчитать стоимость. Проверьте подключение и повторите попытку."
}
