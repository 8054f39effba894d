/*
 * A form screen for creating a carpool ride. It collects the origin and destination, a departure
 * date and time in the Europe/Moscow zone, a seat count, an optional fuel or coffee compensation
 * and paid promotion options, then validates them and sends a JSON payload through
 * CarpoolApi.createRide. onCreate binds the views and listeners and renders the starting values,
 * then loadCompensationSettings fetches server settings on a background thread. Those settings
 * flow through applyCompensationSettings and applyPromotionSettings, which enable or disable
 * options before updateCompensationControls and updatePromotionControls redraw dependent views.
 * The activity's mutable fields hold the chosen values and the loaded settings, and publishRide
 * reads them on the UI thread before the request runs on a plain Thread.
 */
package com.selnenix.vl

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolCompensationSettingsDto
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.carpool.CarpoolPromotionSettingsDto
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class CreateRideActivity : BaseCarpoolFormActivity() {
    private val authRepository: AuthRepositoryImpl by lazy { AuthRepositoryImpl(applicationContext) }
    /**
     * This must stay declared above selectedDate and selectedTime, because property initializers
     * run in order and currentMoscowTime reads this zone; moving it below them would leave it null
     * during initialization.
     */
    private val moscowZone = ZoneId.of("Europe/Moscow")
    private var seatsCount: Int = 1
    /**
     * Defaults are the current Moscow date and minute, whatever zone the device is set to.
     */
    private var selectedDate: LocalDate = LocalDate.now(moscowZone)
    private var selectedTime: LocalTime = currentMoscowTime()

    /**
     * Default-constructed settings are in effect until loadCompensationSettings succeeds, and they
     * stay in effect if it fails.
     */
    private var compensationSettings: CarpoolCompensationSettingsDto = CarpoolCompensationSettingsDto()
    private var promotionSettings: CarpoolPromotionSettingsDto = CarpoolPromotionSettingsDto()

    private lateinit var fromField: TextInputEditText
    private lateinit var toField: TextInputEditText
    private lateinit var dateCard: View
    private lateinit var timeCard: View
    private lateinit var dateField: TextView
    private lateinit var timeField: TextView
    private lateinit var commentField: TextInputEditText
    private lateinit var compensationGroup: RadioGroup
    private lateinit var compTypeNone: RadioButton
    private lateinit var compTypeFuel: RadioButton
    private lateinit var compTypeCoffee: RadioButton
    private lateinit var compensationAmountLayout: TextInputLayout
    private lateinit var compensationAmountField: TextInputEditText
    private lateinit var promoContent: View
    private lateinit var promoPushOption: LinearLayout
    private lateinit var promoPushSwitch: SwitchMaterial
    private lateinit var promoPushPrice: TextView
    private lateinit var promoHighlightOption: LinearLayout
    private lateinit var promoHighlightSwitch: SwitchMaterial
    private lateinit var promoHighlightPrice: TextView
    private lateinit var promoBalanceText: TextView
    private lateinit var promoTotalText: TextView
    private lateinit var promoVerificationOverlay: TextView
    private lateinit var publishBtn: Button
    private lateinit var seatsValue: TextView

    /**
     * Russian becomes the default Locale for the whole process and the locale of this activity's
     * resources, so getString and formatting use it before onCreate runs.
     */
    override fun attachBaseContext(newBase: Context) {
        val ruLocale = Locale.forLanguageTag("ru-RU")
        Locale.setDefault(ruLocale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(ruLocale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_create_ride)
        WindowInsetsHelper.applyToContentRoot(this, true)
        findViewById<View>(R.id.createRideBack).setOnClickListener { finish() }
        fromField = findViewById(R.id.createRideFrom)
        toField = findViewById(R.id.createRideTo)
        dateField = findViewById(R.id.createRideDate)
        timeField = findViewById(R.id.createRideTime)
        dateCard = findViewById(R.id.createRideDateCard)
        timeCard = findViewById(R.id.createRideTimeCard)
        commentField = findViewById(R.id.createRideComment)
        compensationGroup = findViewById(R.id.createRideCompTypeGroup)
        compTypeNone = findViewById(R.id.createRideCompTypeNone)
        compTypeFuel = findViewById(R.id.createRideCompTypeFuel)
        compTypeCoffee = findViewById(R.id.createRideCompTypeCoffee)
        compensationAmountLayout = findViewById(R.id.createRideCompAmountLayout)
        compensationAmountField = findViewById(R.id.createRideCompAmount)
        promoContent = findViewById(R.id.createRidePromoContent)
        promoPushOption = findViewById(R.id.createRidePromoPushOption)
        promoPushSwitch = findViewById(R.id.createRidePromoPushSwitch)
        promoPushPrice = findViewById(R.id.createRidePromoPushPrice)
        promoHighlightOption = findViewById(R.id.createRidePromoHighlightOption)
        promoHighlightSwitch = findViewById(R.id.createRidePromoHighlightSwitch)
        promoHighlightPrice = findViewById(R.id.createRidePromoHighlightPrice)
        promoBalanceText = findViewById(R.id.createRidePromoBalanceText)
        promoTotalText = findViewById(R.id.createRidePromoTotalText)
        promoVerificationOverlay = findViewById(R.id.createRidePromoVerificationOverlay)
        publishBtn = findViewById(R.id.createRidePublishBtn)
        seatsValue = findViewById(R.id.createRideSeatsValue)

        // Each chip overwrites the destination field with a fixed string resource and leaves the
        // origin untouched.
        findViewById<TextView>(R.id.createRideChipMoscow).setOnClickListener { toField.setText(getString(R.string.carpool_chip_moscow)) }
        findViewById<TextView>(R.id.createRideChipOdintsovo).setOnClickListener { toField.setText(getString(R.string.carpool_chip_odintsovo)) }
        findViewById<TextView>(R.id.createRideChipAirport).setOnClickListener { toField.setText(getString(R.string.carpool_chip_airport)) }

        dateCard.setOnClickListener { openDatePicker() }
        timeCard.setOnClickListener { openTimePicker() }
        dateField.setOnClickListener { openDatePicker() }
        timeField.setOnClickListener { openTimePicker() }

        // The seat count is kept within 1 to 4, so taps at either limit change nothing and skip
        // the re-render.
        findViewById<View>(R.id.createRideMinusBtn).setOnClickListener {
            if (seatsCount > 1) {
                seatsCount -= 1
                renderSeats()
            }
        }
        findViewById<View>(R.id.createRidePlusBtn).setOnClickListener {
            if (seatsCount < 4) {
                seatsCount += 1
                renderSeats()
            }
        }

        publishBtn.setOnClickListener { publishRide() }
        compensationGroup.setOnCheckedChangeListener { _, _ -> updateCompensationControls() }
        promoPushSwitch.setOnCheckedChangeListener { _, _ -> updatePromotionControls() }
        promoHighlightSwitch.setOnCheckedChangeListener { _, _ -> updatePromotionControls() }
        // Tapping the whole row flips the switch only while it is enabled, so a promotion disabled
        // by applyPromotionSettings cannot be turned on this way; the flip fires the switch
        // listener, which refreshes the totals and backgrounds.
        promoPushOption.setOnClickListener {
            if (promoPushSwitch.isEnabled) {
                promoPushSwitch.isChecked = !promoPushSwitch.isChecked
            }
        }
        promoHighlightOption.setOnClickListener {
            if (promoHighlightSwitch.isEnabled) {
                promoHighlightSwitch.isChecked = !promoHighlightSwitch.isChecked
            }
        }

        // This first pass renders with the default settings DTOs; loadCompensationSettings goes
        // last because its callback touches every view bound above.
        renderDate()
        renderTime()
        renderSeats()
        updateCompensationControls()
        updatePromotionControls()
        loadCompensationSettings()
    }

    /**
     * MaterialDatePicker expects UTC-midnight milliseconds, so both directions convert through UTC
     * to keep the same calendar day. Converting through the Moscow zone would move midnight into
     * the previous UTC day and show the wrong date.
     */
    private fun openDatePicker() {
        val initialSelection = selectedDate
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText(getString(R.string.carpool_pick_date_title))
            .setSelection(initialSelection)
            .build()
        picker.addOnPositiveButtonClickListener { selectionMillis ->
            selectedDate = Instant.ofEpochMilli(selectionMillis)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
            renderDate()
        }
        picker.show(supportFragmentManager, "createRideDatePicker")
    }

    /**
     * The picker uses a 24-hour clock and opens on the current selection; only hour and minute
     * come back, so the stored time stays whole-minute.
     */
    private fun openTimePicker() {
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(selectedTime.hour)
            .setMinute(selectedTime.minute)
            .setTitleText(getString(R.string.carpool_pick_time_title))
            .build()
        picker.addOnPositiveButtonClickListener {
            selectedTime = LocalTime.of(picker.hour, picker.minute)
            renderTime()
        }
        picker.show(supportFragmentManager, "createRideTimePicker")
    }

    private fun renderDate() {
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        dateField.text = selectedDate.format(formatter)
    }

    private fun renderTime() {
        val formatter = DateTimeFormatter.ofPattern("HH:mm")
        // The HH:mm value, for example 07:05, is placed into a format resource that labels it as
        // Moscow time.
        timeField.text = getString(R.string.carpool_time_msk_format, selectedTime.format(formatter))
    }

    /**
     * Clearing seconds and nanos keeps the default time on a whole minute, matching what the time
     * picker can produce.
     */
    private fun currentMoscowTime(): LocalTime {
        return LocalTime.now(moscowZone).withSecond(0).withNano(0)
    }

    private fun renderSeats() {
        seatsValue.text = seatsCount.toString()
    }

    /**
     * Checks run in this order: destination, compensation amount, session cookie, profile id. Any
     * failure shows a toast and returns before the button is disabled. Every message string is
     * resolved here on the UI thread so the background callback can use them directly.
     */
    private fun publishRide() {
        val from = fromField.text?.toString()?.trim().orEmpty()
        val to = toField.text?.toString()?.trim().orEmpty()
        val comment = commentField.text?.toString()?.trim().orEmpty()
        val compensationType = selectedCompensationType()
        val compensationAmountText = compensationAmountField.text?.toString()?.trim().orEmpty()
        val promotionPush = promoPushSwitch.isEnabled && promoPushSwitch.isChecked
        val promotionHighlight = promoHighlightSwitch.isEnabled && promoHighlightSwitch.isChecked
        val destinationValidationError = getString(R.string.carpool_validation_destination)
        val authRequiredMessage = getString(R.string.carpool_auth_required)
        val publishErrorMessage = getString(R.string.carpool_publish_ride_error)
        val publishSuccessMessage = getString(R.string.carpool_ride_published_done)
        val invalidCompAmount = getString(R.string.carpool_compensation_validation_number)

        // Only the destination is required; an empty origin is sent as an empty string.
        if (to.isBlank()) {
            Toast.makeText(this, destinationValidationError, Toast.LENGTH_SHORT).show()
            return
        }
        if (compensationType != null) {
            // toIntOrNull rejects blank text, decimals, non-digits and values beyond Int range.
            // Both bounds are inclusive: with a range of 100 to 500, "50" fails the minimum check,
            // while "100" and "500" pass.
            val amount = compensationAmountText.toIntOrNull()
            if (amount == null) {
                Toast.makeText(this, invalidCompAmount, Toast.LENGTH_SHORT).show()
                return
            }
            val minAmount = compensationSettings.minRub
            val maxAmount = compensationSettings.maxRub
            if (amount < minAmount) {
                Toast.makeText(
                    this,
                    getString(R.string.carpool_compensation_validation_min, minAmount),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (amount > maxAmount) {
                Toast.makeText(
                    this,
                    getString(R.string.carpool_compensation_validation_max, maxAmount),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        val cookie = resolveSessionCookie()
        if (cookie.isNullOrBlank()) {
            Toast.makeText(this, authRequiredMessage, Toast.LENGTH_SHORT).show()
            return
        }

        // An id of zero or below counts the same as having no profile, and the user gets the
        // auth-required message.
        val profileId = authRepository.currentProfile?.id?.takeIf { it > 0L }
        if (profileId == null) {
            Toast.makeText(this, authRequiredMessage, Toast.LENGTH_SHORT).show()
            return
        }

        // The date and time are joined in the Moscow zone. ISO_OFFSET_DATE_TIME writes a picked
        // 08:30 as 08:30:00 plus the zone's offset, with no fraction because the nanos are zero.
        val localDateTime = ZonedDateTime.of(
            selectedDate,
            selectedTime.withSecond(0).withNano(0),
            ZoneId.of("Europe/Moscow")
        )
        val departAt = localDateTime
            .toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        // A blank comment is sent as JSON null. Compensation type and amount are both null or both
        // set, and toInt reparses text that already passed toIntOrNull above, so it does not throw
        // here.
        val payload = JSONObject().apply {
            put("fromCity", from)
            put("toCity", to)
            put("departAt", departAt)
            put("seats", seatsCount)
            put("comment", if (comment.isBlank()) JSONObject.NULL else comment)
            if (compensationType == null) {
                put("compensationType", JSONObject.NULL)
                put("compensationAmount", JSONObject.NULL)
            } else {
                put("compensationType", compensationType)
                put("compensationAmount", compensationAmountText.toInt())
            }
            // Each promotion flag is true only when its switch is both enabled and checked, the
            // same rule selectedPromotionTotalCost uses.
            put("promotionPush", promotionPush)
            put("promotionHighlight", promotionHighlight)
        }
        // The button stays disabled while the request runs, which blocks duplicate submissions. It
        // is re-enabled only on failure, since success finishes the activity.
        publishBtn.isEnabled = false
        Thread {
            // runCatching turns any exception from createRide, including network errors, into a
            // failed Result that is handled on the UI thread.
            val result = runCatching { CarpoolApi.createRide(cookie, payload, profileId) }
            runOnUiThread {
                result.onSuccess {
                    // applicationContext is used because the activity finishes right after showing
                    // this toast.
                    Toast.makeText(applicationContext, publishSuccessMessage, Toast.LENGTH_SHORT).show()
                    finish()
                }.onFailure { error ->
                    publishBtn.isEnabled = true
                    val message = CarpoolErrorMessage.toUserMessage(
                        error,
                        publishErrorMessage,
                        authRequiredMessage
                    )
                    // If the error reads as a lack of tokens, both promotions are unchecked and an
                    // extra notice is shown before the error itself, so a second tap can publish
                    // without paid options.
                    if (isInsufficientBalanceMessage(message)) {
                        clearPromotionSelection()
                        Toast.makeText(
                            this,
                            getString(R.string.carpool_promotion_auto_unchecked),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * A checked "none" button, or no checked button at all, yields null, which means no
     * compensation everywhere this is used.
     */
    private fun selectedCompensationType(): String? {
        return when (compensationGroup.checkedRadioButtonId) {
            R.id.createRideCompTypeFuel -> "fuel"
            R.id.createRideCompTypeCoffee -> "coffee"
            else -> null
        }
    }

    /**
     * Hiding the amount field also clears its text and error, so an old amount is not carried over
     * if a compensation type is chosen again.
     */
    private fun updateCompensationControls() {
        val hasCompensation = selectedCompensationType() != null
        compensationAmountLayout.visibility = if (hasCompensation) View.VISIBLE else View.GONE
        if (!hasCompensation) {
            compensationAmountField.setText("")
            compensationAmountLayout.error = null
        }
    }

    /**
     * The cookie and profile id are passed as they are, even when null or blank. The result goes
     * back to the UI thread, and on failure the defaults are applied again so the controls still
     * get their enabled states and helper text.
     */
    private fun loadCompensationSettings() {
        val cookie = resolveSessionCookie()
        val profileId = authRepository.currentProfile?.id?.takeIf { it > 0L }
        Thread {
            val result = runCatching { CarpoolApi.fetchCompensationSettings(cookie, profileId) }
            runOnUiThread {
                result.onSuccess { loaded ->
                    compensationSettings = loaded
                    promotionSettings = loaded.promotion
                    applyCompensationSettings()
                }
                result.onFailure {
                    applyCompensationSettings()
                }
            }
        }.start()
    }

    /**
     * Types the server disables are greyed out and the allowed range goes into the helper text. If
     * the current choice has just been disabled, the selection falls back to "none", which also
     * fires the group listener and updateCompensationControls.
     */
    private fun applyCompensationSettings() {
        compTypeFuel.isEnabled = compensationSettings.enableFuel
        compTypeCoffee.isEnabled = compensationSettings.enableCoffee
        compensationAmountLayout.helperText = getString(
            R.string.carpool_compensation_helper_range,
            compensationSettings.minRub,
            compensationSettings.maxRub
        )
        val selectedType = selectedCompensationType()
        if (selectedType == "fuel" && !compensationSettings.enableFuel) {
            compTypeNone.isChecked = true
        }
        if (selectedType == "coffee" && !compensationSettings.enableCoffee) {
            compTypeNone.isChecked = true
        }
        updateCompensationControls()
        applyPromotionSettings()
    }

    private fun applyPromotionSettings() {
        val profile = authRepository.currentProfile
        // Promotions unlock if either the server marks them available for verified drivers or the
        // cached profile says the driver is verified.
        val isVerified = promotionSettings.availableForVerifiedDriver || profile?.driverVerified == true
        promoPushPrice.text = getString(R.string.carpool_promotion_tokens_amount, promotionSettings.pushPriceTokens)
        promoHighlightPrice.text = getString(R.string.carpool_promotion_tokens_amount, promotionSettings.highlightPriceTokens)
        promoBalanceText.text = getString(
            R.string.carpool_promotion_tokens_amount,
            promotionSettings.currentBalanceTokens
        )
        promoPushSwitch.isEnabled = isVerified && promotionSettings.pushEnabled
        promoHighlightSwitch.isEnabled = isVerified && promotionSettings.highlightEnabled
        promoVerificationOverlay.visibility = if (isVerified) View.GONE else View.VISIBLE
        promoContent.background = getDrawable(
            if (isVerified) R.drawable.bg_carpool_promo_inner_enabled
            else R.drawable.bg_carpool_promo_inner_disabled
        )
        // Unchecking disabled switches leaves no hidden selection that publishRide or the total
        // would otherwise skip silently; each uncheck also fires the switch listener.
        if (!promoPushSwitch.isEnabled) {
            promoPushSwitch.isChecked = false
        }
        if (!promoHighlightSwitch.isEnabled) {
            promoHighlightSwitch.isChecked = false
        }
        updatePromotionControls()
    }

    /**
     * For each option row the disabled background wins over the checked state, so a disabled
     * switch never looks active.
     */
    private fun updatePromotionControls() {
        val total = selectedPromotionTotalCost()
        promoTotalText.text = getString(R.string.carpool_promotion_tokens_amount, total)
        promoPushOption.background = getDrawable(
            when {
                !promoPushSwitch.isEnabled -> R.drawable.bg_carpool_promo_option_disabled
                promoPushSwitch.isChecked -> R.drawable.bg_carpool_promo_option_active
                else -> R.drawable.bg_carpool_promo_option_idle
            }
        )
        promoHighlightOption.background = getDrawable(
            when {
                !promoHighlightSwitch.isEnabled -> R.drawable.bg_carpool_promo_option_disabled
                promoHighlightSwitch.isChecked -> R.drawable.bg_carpool_promo_option_active
                else -> R.drawable.bg_carpool_promo_option_idle
            }
        )
    }

    /**
     * With push at 10 tokens and highlight at 5, both checked and enabled, the total is 15, and
     * with only highlight checked it is 5. A sum below zero from bad settings is shown as 0.
     */
    private fun selectedPromotionTotalCost(): Int {
        val pushCost = if (promoPushSwitch.isChecked && promoPushSwitch.isEnabled) promotionSettings.pushPriceTokens else 0
        val highlightCost = if (promoHighlightSwitch.isChecked && promoHighlightSwitch.isEnabled) promotionSettings.highlightPriceTokens else 0
        return (pushCost + highlightCost).coerceAtLeast(0)
    }

    private fun clearPromotionSelection() {
        promoPushSwitch.isChecked = false
        promoHighlightSwitch.isChecked = false
        updatePromotionControls()
    }

    // Detects server errors about lacking promotion balance
    private fun isInsufficientBalanceMessage(message: String): Boolean {
        // A message matches only if it has an insufficiency stem and a token or crystal stem, in
        // Russian or English. The stems match any word ending, so "Недостаточно токенов"
        // lowercases to a string containing both "недостат" and "токен" and returns true.
        val normalized = message.lowercase(Locale.ROOT)
        val hasInsufficient = normalized.contains("недостат") || normalized.contains("insufficient")
        val hasTokenContext = normalized.contains("кристалл") || normalized.contains("токен") || normalized.contains("token")
        return hasInsufficient && hasTokenContext
    }

    /**
     * Delegates to resolveWebSessionCookie with this screen's repository. publishRide treats a
     * null or blank result as not signed in, while loadCompensationSettings passes it on
     * unchanged.
     */
    private fun resolveSessionCookie(): String? = resolveWebSessionCookie(authRepository)
}
