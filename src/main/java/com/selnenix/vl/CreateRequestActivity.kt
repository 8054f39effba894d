/*
 * Builds and submits a carpool ride request from a form, with departure date and time kept in
 * Moscow time. onCreate binds the views, wires chips, pickers, seat buttons and the compensation
 * radio group, then renders the defaults and starts loading compensation settings in the
 * background. Those settings decide which compensation types can be chosen and the allowed amount
 * range, which publishRequest checks later. Publishing validates the form, requires a session
 * cookie and a positive profile id, builds a JSON body and sends it on a worker thread. Results
 * come back on the UI thread, where the screen either closes or shows an error and turns the
 * button back on.
 */
package com.selnenix.vl

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolCompensationSettingsDto
import com.selnenix.vl.carpool.CarpoolErrorMessage
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Form state lives in the fields below and is sent only when publishRequest runs; nothing is saved
 * across recreation.
 */
class CreateRequestActivity : BaseCarpoolFormActivity() {
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }
    /**
     * Used for the initial date and time, so the defaults follow Moscow time whatever zone the
     * device is set to.
     */
    private val moscowZone: ZoneId = ZoneId.of("Europe/Moscow")

    private lateinit var fromField: TextInputEditText
    private lateinit var toField: TextInputEditText
    private lateinit var dateField: TextView
    private lateinit var timeField: TextView
    private lateinit var commentField: TextInputEditText
    private lateinit var compensationGroup: RadioGroup
    private lateinit var compensationAmountField: TextInputEditText
    private lateinit var compensationAmountLayout: TextInputLayout
    private lateinit var publishBtn: Button
    private lateinit var seatsValue: TextView
    private lateinit var dateCard: View
    private lateinit var timeCard: View
    private lateinit var compTypeNone: RadioButton
    private lateinit var compTypeFuel: RadioButton
    private lateinit var compTypeCoffee: RadioButton

    private var seatsCount: Int = 1
    /**
     * Both defaults read moscowZone, which works because it is declared and set above them.
     */
    private var selectedDate: LocalDate = LocalDate.now(moscowZone)
    private var selectedTime: LocalTime = currentMoscowTime()
    /**
     * Starts as a default-constructed DTO; it is replaced only when the network fetch succeeds.
     */
    private var compensationSettings: CarpoolCompensationSettingsDto = CarpoolCompensationSettingsDto()

    /**
     * Forces ru-RU both for this context's resources and, through Locale.setDefault, for the whole
     * process, so strings and formatters use Russian settings.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale.forLanguageTag("ru-RU")
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_create_request)
        WindowInsetsHelper.applyToContentRoot(this, true)

        findViewById<View>(R.id.createRequestBack).setOnClickListener { finish() }
        fromField = findViewById(R.id.createRequestFrom)
        toField = findViewById(R.id.createRequestTo)
        dateCard = findViewById(R.id.createRequestDateCard)
        timeCard = findViewById(R.id.createRequestTimeCard)
        dateField = findViewById(R.id.createRequestDate)
        timeField = findViewById(R.id.createRequestTime)
        commentField = findViewById(R.id.createRequestComment)
        compensationGroup = findViewById(R.id.createRequestCompTypeGroup)
        compTypeNone = findViewById(R.id.createRequestCompTypeNone)
        compTypeFuel = findViewById(R.id.createRequestCompTypeFuel)
        compTypeCoffee = findViewById(R.id.createRequestCompTypeCoffee)
        compensationAmountField = findViewById(R.id.createRequestCompAmount)
        compensationAmountLayout = findViewById(R.id.createRequestCompAmountLayout)
        publishBtn = findViewById(R.id.createRequestPublishBtn)
        seatsValue = findViewById(R.id.createRequestSeatsValue)

        // Each chip replaces whatever is already in the destination field instead of adding to it.
        findViewById<TextView>(R.id.createRequestChipMoscow).setOnClickListener {
            toField.setText(getString(R.string.carpool_chip_moscow))
        }
        findViewById<TextView>(R.id.createRequestChipOdintsovo).setOnClickListener {
            toField.setText(getString(R.string.carpool_chip_odintsovo))
        }
        findViewById<TextView>(R.id.createRequestChipAirport).setOnClickListener {
            toField.setText(getString(R.string.carpool_chip_airport))
        }

        // The cards and their text views open the same picker, so a tap anywhere on the card
        // works.
        dateCard.setOnClickListener { openDatePicker() }
        timeCard.setOnClickListener { openTimePicker() }
        dateField.setOnClickListener { openDatePicker() }
        timeField.setOnClickListener { openTimePicker() }

        // The two buttons keep the seat count between 1 and 3; presses past either end do nothing.
        findViewById<View>(R.id.createRequestMinusBtn).setOnClickListener {
            if (seatsCount > 1) {
                seatsCount -= 1
                renderSeats()
            }
        }
        findViewById<View>(R.id.createRequestPlusBtn).setOnClickListener {
            if (seatsCount < 3) {
                seatsCount += 1
                renderSeats()
            }
        }

        publishBtn.setOnClickListener { publishRequest() }
        compensationGroup.setOnCheckedChangeListener { _, _ -> updateCompensationControls() }

        // The defaults are drawn before the settings fetch ends, so the form can be used right
        // away with the default DTO's limits.
        renderDate()
        renderTime()
        renderSeats()
        updateCompensationControls()
        loadCompensationSettings()
    }

    private fun openDatePicker() {
        // The picker works with UTC midnight timestamps
        val startMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText(getString(R.string.carpool_pick_date_title))
            .setSelection(startMillis)
            .build()

        // Reading the selection back in UTC matches the UTC start used above, so the chosen
        // calendar date comes back unchanged.
        picker.addOnPositiveButtonClickListener { selection ->
            selectedDate = Instant.ofEpochMilli(selection)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
            renderDate()
        }
        picker.show(supportFragmentManager, "createRequestDatePicker")
    }

    private fun openTimePicker() {
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(selectedTime.hour)
            .setMinute(selectedTime.minute)
            .setTitleText(getString(R.string.carpool_pick_time_title))
            .build()

        picker.addOnPositiveButtonClickListener {
            // Only hour and minute are kept; seconds stay at zero, as in the default.
            selectedTime = LocalTime.of(picker.hour, picker.minute)
            renderTime()
        }
        picker.show(supportFragmentManager, "createRequestTimePicker")
    }

    private fun renderDate() {
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        dateField.text = selectedDate.format(formatter)
    }

    private fun renderTime() {
        val formatter = DateTimeFormatter.ofPattern("HH:mm")
        // The HH:mm text is placed into a localized template instead of being shown on its own.
        timeField.text = getString(R.string.carpool_time_msk_format, selectedTime.format(formatter))
    }

    // Half an hour from now in Moscow, rounded up to the next 10 minutes
    private fun currentMoscowTime(): LocalTime {
        // Example: at 15:22 the time becomes 15:52, then (52+9)/10*10 = 60, so it rolls to 16:00.
        // At 14:43 it becomes 15:13 and rounds to 15:20. A minute of 0 stays 0.
        return LocalTime.now(moscowZone)
            .plusMinutes(30)
            .let { value ->
                val rounded = ((value.minute + 9) / 10) * 10
                if (rounded >= 60) value.plusHours(1).withMinute(0) else value.withMinute(rounded)
            }
            .withSecond(0)
            .withNano(0)
    }

    private fun renderSeats() {
        seatsValue.text = seatsCount.toString()
    }

    /**
     * Returns the values sent to the server; the "none" button, or no checked button at all, gives
     * null.
     */
    private fun selectedCompensationType(): String? {
        return when (compensationGroup.checkedRadioButtonId) {
            R.id.createRequestCompTypeFuel -> "fuel"
            R.id.createRequestCompTypeCoffee -> "coffee"
            else -> null
        }
    }

    /**
     * With no type chosen, the amount field is hidden and its text and error are cleared.
     * publishRequest checks the amount only when a type is set.
     */
    private fun updateCompensationControls() {
        val type = selectedCompensationType()
        compensationAmountLayout.visibility = if (type == null) View.GONE else View.VISIBLE
        if (type == null) {
            compensationAmountField.setText("")
            compensationAmountLayout.error = null
        }
    }

    /**
     * The cookie and profile are read on the UI thread before the worker starts; only the network
     * call runs off it.
     */
    private fun loadCompensationSettings() {
        val sessionCookie = resolveSessionCookie()
        val currentProfile = authRepository.getCurrentProfile()
        val userId = currentProfile?.id?.takeIf { it > 0L }
        Thread {
            val result = runCatching {
                CarpoolApi.fetchCompensationSettings(sessionCookie, userId)
            }
            result.onSuccess { settings ->
                runOnUiThread {
                    compensationSettings = settings
                    applyCompensationSettings()
                }
            }
            // On failure the stored settings stay as they were, but the controls are still applied
            // so the helper range and enabled states are shown.
            result.onFailure {
                runOnUiThread { applyCompensationSettings() }
            }
        }.start()
    }

    /**
     * Must run on the UI thread, since it changes views; both callers post it through
     * runOnUiThread.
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
        // If the server has turned off the chosen type, the choice falls back to "none" so a
        // disabled option can't stay selected.
        if (selectedType == "fuel" && !compensationSettings.enableFuel) {
            compTypeNone.isChecked = true
        }
        if (selectedType == "coffee" && !compensationSettings.enableCoffee) {
            compTypeNone.isChecked = true
        }
        // Brings the amount field's visibility in line with whatever choice is left after the
        // fallback above.
        updateCompensationControls()
    }

    private fun publishRequest() {
        val from = fromField.text?.toString()?.trim().orEmpty()
        val to = toField.text?.toString()?.trim().orEmpty()
        val comment = commentField.text?.toString()?.trim().orEmpty()
        val compensationType = selectedCompensationType()
        val compensationAmount = compensationAmountField.text?.toString()?.trim().orEmpty()

        // Only the destination is required; an empty origin is sent as an empty string.
        if (to.isBlank()) {
            Toast.makeText(this, getString(R.string.carpool_validation_destination), Toast.LENGTH_SHORT).show()
            return
        }
        // The bounds are inclusive: with a range of 100 to 500, "50" is rejected and "500"
        // accepted. Input such as "12.5" or "abc" fails toIntOrNull and shows the number message.
        if (compensationType != null) {
            val amountValue = compensationAmount.toIntOrNull()
            if (amountValue == null) {
                Toast.makeText(
                    this,
                    getString(R.string.carpool_compensation_validation_number),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (amountValue < compensationSettings.minRub) {
                Toast.makeText(
                    this,
                    getString(R.string.carpool_compensation_validation_min, compensationSettings.minRub),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (amountValue > compensationSettings.maxRub) {
                Toast.makeText(
                    this,
                    getString(R.string.carpool_compensation_validation_max, compensationSettings.maxRub),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        val sessionCookie = resolveSessionCookie()
        // A null or blank cookie skips this whole block and ends at the auth message at the
        // bottom.
        if (!sessionCookie.isNullOrBlank()) {
            val currentProfile = authRepository.getCurrentProfile()
            val userId = currentProfile?.id?.takeIf { it > 0L }
            // A missing profile, or an id of zero or less, counts as not signed in.
            if (userId == null) {
                Toast.makeText(this, getString(R.string.carpool_auth_required), Toast.LENGTH_SHORT).show()
                return
            }

            val body = JSONObject().apply {
                put("fromCity", from)
                put("toCity", to)
                put("date", selectedDate.format(DateTimeFormatter.ISO_LOCAL_DATE))
                put("timeAfter", selectedTime.format(DateTimeFormatter.ofPattern("HH:mm")))
                put("seatsNeeded", seatsCount)
                // A blank comment goes out as JSON null, not as an empty string.
                put("comment", if (comment.isBlank()) JSONObject.NULL else comment)
                if (compensationType == null) {
                    put("compensationType", JSONObject.NULL)
                    put("compensationAmount", JSONObject.NULL)
                } else {
                    put("compensationType", compensationType)
                    // This parse can't throw here, because the same trimmed text already passed
                    // toIntOrNull above.
                    put("compensationAmount", compensationAmount.toInt())
                }
            }

            // Turning the button off while the request runs stops repeat taps from sending
            // duplicates; it is turned back on only on failure.
            publishBtn.isEnabled = false
            Thread {
                runCatching {
                    CarpoolApi.createRequest(sessionCookie, body, userId)
                }.onSuccess {
                    runOnUiThread {
                        // The application context is used because the activity finishes right
                        // after showing this toast.
                        Toast.makeText(applicationContext, getString(R.string.carpool_request_published_done), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }.onFailure { error ->
                    runOnUiThread {
                        publishBtn.isEnabled = true
                        // The error is turned into a user message, with a generic publish error
                        // and an auth message given as the two fallback texts.
                        val message = CarpoolErrorMessage.toUserMessage(
                            error,
                            getString(R.string.carpool_publish_request_error),
                            getString(R.string.carpool_auth_required)
                        )
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
            // Returns so the auth message below is shown only when there is no cookie.
            return
        }

        Toast.makeText(this, getString(R.string.carpool_auth_required), Toast.LENGTH_SHORT).show()
    }

    /**
     * The same lookup serves both the settings fetch and publishing, so both send the same
     * session.
     */
    private fun resolveSessionCookie(): String? = resolveWebSessionCookie(authRepository)
}
