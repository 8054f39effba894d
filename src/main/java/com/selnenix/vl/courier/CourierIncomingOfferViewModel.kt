/*
 * Runs the screen for one incoming courier offer. A response deadline is fixed at construction,
 * and a countdown runs toward it while the user may accept or decline. The first state comes from
 * the notification title and body. Once the offer details are fetched, fields are replaced one by
 * one. The countdown, the detail load and the submit all write into one state flow, and a
 * successful accept or decline is sent once as an event. The factory passes its constructor
 * arguments through unchanged.
 */
package com.selnenix.vl.courier

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierOfferDetailDto
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.R
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CourierIncomingOfferViewModel(
  application: Application,
  val userId: Int,
  private val requestId: Int,
  timeoutSeconds: Int,
  expiresAtIso: String?,
  fallbackTitle: String?,
  fallbackBody: String,
) : AndroidViewModel(application) {
  private val app get() = getApplication<Application>()
  private val offerDateFormatter = DateTimeFormatter.ofPattern("dd.MM", Locale.forLanguageTag("ru-RU"))
  private val offerTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru-RU"))
  /**
   * The deadline is computed once here, and every expiry check compares the wall clock against it.
   */
  private val deadlineMs = resolveDeadlineMs(expiresAtIso, timeoutSeconds)
  /**
   * Rounds up and never drops below 1, so a deadline 12.3 s away gives 13, and one already past
   * gives 1.
   */
  private val totalSeconds =
    ceil((deadlineMs - System.currentTimeMillis()).coerceAtLeast(0L) / 1000.0).toInt().coerceAtLeast(1)
  /**
   * The job is kept so that startCountdown can cancel an earlier loop before it starts another.
   */
  private var countdownJob: Job? = null

  /**
   * buildInitialState reads totalSeconds, so totalSeconds must be declared above this line.
   * Otherwise it would still hold 0 when it is read.
   */
  private val _state = MutableStateFlow(buildInitialState(fallbackTitle, fallbackBody))
  val state: StateFlow<CourierIncomingOfferUiState> = _state
  /**
   * The last result is replayed, so an emit while nothing collects reaches the next collector. The
   * one-slot buffer lets emit return without waiting for a slow collector.
   */
  private val _events = MutableSharedFlow<OfferActionResult>(replay = 1, extraBufferCapacity = 1)
  val events: SharedFlow<OfferActionResult> = _events

  /**
   * An offer that is already expired skips both the countdown and the detail fetch, so its
   * fallback state is never replaced.
   */
  init {
    if (deadlineMs <= System.currentTimeMillis()) {
      _state.update { it.copy(isExpired = true, remainingSeconds = 0) }
    } else {
      startCountdown()
      loadDetails()
    }
  }

  fun accept() = submit(accept = true)
  fun decline() = submit(accept = false)

  private fun startCountdown() {
    countdownJob?.cancel()
    // Each tick recomputes the time left from the clock instead of subtracting from a counter, so
    // late ticks cause no drift. For example, 1200 ms left shows 2, and the loop stops once
    // nothing is left.
    countdownJob = viewModelScope.launch {
      while (isActive) {
        val leftMs = deadlineMs - System.currentTimeMillis()
        val left = ceil(leftMs / 1000.0).toInt().coerceAtLeast(0)
        if (leftMs <= 0L) {
          _state.update { it.copy(isExpired = true, remainingSeconds = 0) }
          break
        }
        _state.update { it.copy(remainingSeconds = left) }
        delay(250)
      }
    }
  }

  /**
   * The guards run in order. Taps during a submit or after expiry are ignored. The deadline is
   * checked again because the countdown can lag by up to 250 ms. A non-positive userId shows an
   * auth error without any network call.
   */
  private fun submit(accept: Boolean) {
    val s = _state.value
    if (s.isSubmitting || s.isExpired) return
    if (deadlineMs <= System.currentTimeMillis()) {
      _state.update { it.copy(isExpired = true, remainingSeconds = 0) }
      return
    }
    if (userId <= 0) {
      _state.update { it.copy(errorMessage = app.getString(R.string.courier_auth_required)) }
      return
    }
    // isSubmitting is set before the launch, so a second tap returns at the guard above.
    _state.update { it.copy(isSubmitting = true, errorMessage = null) }
    viewModelScope.launch(Dispatchers.IO) {
      runCatching {
        if (accept) CourierMobileApi.acceptOffer(userId, requestId) else CourierMobileApi.declineOffer(userId, requestId)
      }.onSuccess {
        _events.emit(if (accept) OfferActionResult.AcceptedNavigateToJob(requestId) else OfferActionResult.Declined)
      }.onFailure { e ->
        _state.update {
          it.copy(
            isSubmitting = false,
            errorMessage = CourierErrorUi.message(app, e),
          )
        }
      }
    }
  }

  private fun loadDetails() {
    if (userId <= 0) return
    viewModelScope.launch(Dispatchers.IO) {
      // A failed or null fetch ends quietly and leaves the fallback values on screen.
      val offer = runCatching { CourierMobileApi.fetchOfferByRequestId(userId, requestId) }.getOrNull() ?: return@launch
      applyOffer(offer)
    }
  }

  private fun applyOffer(offer: CourierOfferDetailDto) {
    val req = offer.request
    val serviceTz = req?.pickupPoint?.serviceCityTimezone
    val point = req?.pickupPoint?.title?.trim().orEmpty()
    val address = req?.deliveryAddress?.trim().orEmpty()
    val comment = req?.customerComment?.trim().orEmpty().takeIf { it.isNotBlank() }
      ?: app.getString(R.string.courier_incoming_offer_comment_empty)
    // The total uses the first non-null of the offer reward, the request's courier reward and the
    // charged tokens. The base prefers a positive offer base, then a positive courier reward, and
    // otherwise falls back to the total.
    val totalFromOffer = offer.offerRewardTokens ?: req?.courierRewardTokens ?: req?.chargedTokens
    val base = (offer.offerBaseRewardTokens?.takeIf { it > 0 })
      ?: (req?.courierRewardTokens?.takeIf { it > 0 })
      ?: totalFromOffer
    val reward = computeRewardBreakdown(totalReward = totalFromOffer, baseReward = base, bonusPercentBps = offer.offerBonusPercentBps)
    // Blank or missing texts keep the previous value, and null flags become false. The pickup time
    // and comment are always overwritten.
    _state.update { prev ->
      prev.copy(
        subtitle = req?.publicCode?.takeIf { it.isNotBlank() } ?: prev.subtitle,
        pickupTimeText = formatPickupTime(req?.scheduledFor, serviceTz),
        comment = comment,
        pointTitle = point.ifBlank { prev.pointTitle },
        deliveryAddress = address.ifBlank { prev.deliveryAddress },
        deliveryToDoor = req?.deliveryToDoor == true,
        containsEnergyDrinks18Plus = req?.containsEnergyDrinks18Plus == true,
        customerPaymentMethod = req?.customerPayment?.expectedMethod,
        customerPaymentAmountKopecks = req?.customerPayment?.amountKopecks ?: 0,
        totalReward = reward.total,
        baseReward = reward.base,
        bonusReward = reward.bonus,
        hasBonus = reward.hasBonus,
        detailsLoaded = true,
      )
    }
  }

  // Until details load, point, address and reward are taken from the notification text.
  private fun buildInitialState(fallbackTitle: String?, fallbackBody: String): CourierIncomingOfferUiState {
    // The point capture stops at the first period or at the end of the text. The address capture
    // runs to the end of the body.
    val pointFromBody = Regex("Точка\\s*:\\s*(.+?)(?:\\.|$)", RegexOption.IGNORE_CASE)
      .find(fallbackBody)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    val addressFromBody = Regex("Адрес\\s*доставки\\s*:\\s*(.+)$", RegexOption.IGNORE_CASE)
      .find(fallbackBody)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    // The first number of one to six digits followed by a unit word is taken as the reward. It
    // counts as both total and base, so the bonus is 0.
    val rewardFromBody = Regex(
      "(\\d{1,6})\\s*(кристалл|кристалла|кристаллов|токен|токена|токенов|token|tokens)",
      RegexOption.IGNORE_CASE,
    ).find(fallbackBody)?.groupValues?.getOrNull(1)?.toIntOrNull()
    val reward = computeRewardBreakdown(totalReward = rewardFromBody, baseReward = rewardFromBody, bonusPercentBps = null)
    return CourierIncomingOfferUiState(
      title = fallbackTitle?.trim().orEmpty().ifBlank { app.getString(R.string.courier_incoming_offer_title) },
      subtitle = app.getString(R.string.courier_incoming_offer_subtitle),
      pickupTimeText = app.getString(R.string.courier_incoming_offer_pickup_loading),
      comment = app.getString(R.string.courier_incoming_offer_comment_loading),
      pointTitle = pointFromBody.ifBlank { app.getString(R.string.courier_incoming_offer_point_unknown) },
      deliveryAddress = addressFromBody.ifBlank { app.getString(R.string.courier_incoming_offer_address_unknown) },
      deliveryToDoor = false,
      customerPaymentMethod = null,
      customerPaymentAmountKopecks = 0,
      totalReward = reward.total,
      baseReward = reward.base,
      bonusReward = reward.bonus,
      hasBonus = reward.hasBonus,
      remainingSeconds = totalSeconds,
      totalSeconds = totalSeconds,
    )
  }

  private data class RewardBreakdown(
    val total: Int?,
    val base: Int?,
    val bonus: Int,
    val hasBonus: Boolean,
  )

  /**
   * Non-positive inputs count as absent. The bonus is total minus base, clamped at 0, so total 120
   * with base 100 gives 20, while total 100 with base 120 gives 0. hasBonus needs a base and
   * either a positive bonus or a positive percent.
   */
  private fun computeRewardBreakdown(totalReward: Int?, baseReward: Int?, bonusPercentBps: Int?): RewardBreakdown {
    val total = totalReward?.takeIf { it > 0 }
    val base = baseReward?.takeIf { it > 0 }
    val computedBonus = if (total != null && base != null) (total - base).coerceAtLeast(0) else 0
    val hasBonus = (computedBonus > 0 || (bonusPercentBps ?: 0) > 0) && base != null
    return RewardBreakdown(total = total, base = base, bonus = computedBonus, hasBonus = hasBonus)
  }

  /**
   * An unparseable time shows the unknown text. Otherwise, today and tomorrow are judged by the
   * date in the service zone, and other days are shown as day.month.
   */
  private fun formatPickupTime(raw: String?, serviceTimezoneRaw: String?): String {
    val instant = FoodDateTime.parseToInstant(raw, serviceTimezoneRaw)
      ?: return app.getString(R.string.courier_incoming_offer_pickup_unknown)
    val zone = FoodDateTime.resolveZoneId(serviceTimezoneRaw)
    val z = instant.atZone(zone).toLocalDateTime()
    val today = LocalDate.now(zone)
    val day = when {
      z.toLocalDate() == today -> app.getString(R.string.courier_incoming_offer_pickup_today)
      z.toLocalDate() == today.plusDays(1) -> app.getString(R.string.courier_incoming_offer_pickup_tomorrow)
      else -> z.toLocalDate().format(offerDateFormatter)
    }
    return app.getString(R.string.courier_incoming_offer_pickup_value, day, z.toLocalTime().format(offerTimeFormatter))
  }

  /**
   * An explicit expiry wins. Otherwise the timeout is clamped to 15–300 seconds from construction,
   * so 5 becomes 15 and 600 becomes 300.
   */
  private fun resolveDeadlineMs(expiresAtIso: String?, timeoutSeconds: Int): Long {
    return parseIsoToEpochMs(expiresAtIso)
      ?: (System.currentTimeMillis() + timeoutSeconds.coerceIn(15, 300) * 1000L)
  }

  /**
   * Three parsers are tried in turn: an instant, then an offset date-time, then a zoned date-time.
   * A failure falls through to the next one, and null is returned only if all three fail.
   */
  private fun parseIsoToEpochMs(raw: String?): Long? {
    val s = raw?.trim().orEmpty()
    if (s.isBlank()) return null
    return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
      ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
      ?: runCatching { ZonedDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
  }

  class Factory(
    private val application: Application,
    private val userId: Int,
    private val requestId: Int,
    private val timeoutSeconds: Int,
    private val expiresAtIso: String?,
    private val fallbackTitle: String?,
    private val fallbackBody: String,
  ) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: this always builds CourierIncomingOfferViewModel, whatever modelClass
     * was asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
      CourierIncomingOfferViewModel(application, userId, requestId, timeoutSeconds, expiresAtIso, fallbackTitle, fallbackBody) as T
  }
}
