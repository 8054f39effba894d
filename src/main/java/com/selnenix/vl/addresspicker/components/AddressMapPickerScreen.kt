/*
 * The address picker: a search field with the address service's suggestions, the Leaflet map page
 * (AddressPickerMapHtml in a WebView, the pin fixed at its centre; a pan reports the new centre),
 * "my location", and a card with the address under the pin, the nearby houses to choose from and
 * the refinement step (house, building, structure) that confirms the point for the caller.
 */
package com.selnenix.vl.addresspicker.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.selnenix.vl.AddressPickerMapHtml
import com.selnenix.vl.R
import com.selnenix.vl.addresspicker.AddressMapPickerViewModel
import androidx.compose.ui.res.stringResource

/**
 * All picker state lives in the view model's state flow; the screen only renders it and forwards
 * input. The map is reached only through evaluateJavascript on the WebView kept in holder. Reports
 * come back the other way through the JavaScript bridge in mapView, which passes pans to
 * onMapCenterChanged. onConfirm fires only after confirmAddress accepts the refined address, with
 * the address and point read from the state that call produced.
 */
@Composable
fun AddressMapPickerScreen(
    viewModel: AddressMapPickerViewModel,
    onClose: () -> Unit,
    onConfirm: (address: String, lat: Double, lng: Double) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // remember keeps one holder across recompositions, so the effects below reach the same WebView
    // that AndroidView created once.
    val holder = remember { PickerWebHolder() }
    var aboutPoint by remember { mutableStateOf(false) }
    // A grant reads the last known location right away. A refusal tells the view model that no
    // location is available.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) moveToMyLocation(context, viewModel) else viewModel.onLocationUnavailable()
    }
    // Back first closes the refinement step if it is open. Only a second back, with refinement
    // closed, leaves the picker.
    BackHandler { if (state.refinementOpen) viewModel.closeRefinement() else onClose() }
    // Keyed on recenterVersion rather than on lat/lng, so the map moves only when that counter
    // changes, not whenever the coordinates in state change. Before the WebView exists the safe
    // call skips the update, and onPageFinished in mapView then pushes the current point, so the
    // first value is not lost.
    LaunchedEffect(state.recenterVersion) {
        holder.webView?.evaluateJavascript("window.setAddressPickerPoint({lat:${state.lat},lng:${state.lng}})", null)
    }
    // zoneGeoJson is pasted into the script as it is, so it has to be JSON text that JavaScript
    // can read directly; a missing zone sends the literal null.
    LaunchedEffect(state.zoneGeoJson) {
        holder.webView?.evaluateJavascript("window.setAddressPickerZone(${state.zoneGeoJson ?: "null"})", null)
    }
    AddressPickerTheme {
        Column(Modifier.fillMaxSize().background(AddressPickerColors.screenBackground)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = viewModel::onSearchQueryChange,
                    modifier = Modifier.weight(1f).onFocusChanged { viewModel.onSearchFocusChanged(it.isFocused) },
                    placeholder = ComposableSingletons.searchHintText,
                    leadingIcon = ComposableSingletons.searchIcon,
                    trailingIcon = if (state.searchQuery.isEmpty()) null else {
                        { IconButton(onClick = { viewModel.onSearchQueryChange("") }, content = ComposableSingletons.clearSearchIcon) }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.onSearchAction() }),
                )
            }
            // Only one status hint is shown, chosen in this order: loading, then retrying, then
            // unavailable, then empty.
            val hint = when {
                state.suggestLoading -> stringResource(R.string.address_map_picker_suggest_loading)
                state.suggestRetrying -> stringResource(R.string.address_map_picker_suggest_retrying)
                state.suggestUnavailable -> stringResource(R.string.address_map_picker_suggest_unavailable)
                state.suggestEmpty -> stringResource(R.string.address_map_picker_suggest_empty)
                else -> null
            }
            // Suggestions take the place of the hint, which appears only while the list is empty.
            if (state.suggestions.isNotEmpty()) {
                // The list is capped at 260 dp and scrolls within that height.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp).background(AddressPickerColors.cardBackground)) {
                    items(state.suggestions.size) { i -> SuggestionItem(state.suggestions, i, viewModel::onSuggestionSelected) }
                }
            } else if (hint != null) {
                Text(hint, color = AddressPickerColors.textHint, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The factory runs once per view, so the page keeps the theme it was built with.
                // Later point and zone changes travel only through the effects above and
                // onPageFinished.
                val dark = isSystemInDarkTheme()
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx -> mapView(ctx, holder, AddressPickerMapHtml.build(dark), viewModel, state.lat, state.lng) },
                )
                // When the fine-location permission is already granted, the map moves straight
                // away. Otherwise the screen asks for it, and the launcher's callback finishes the
                // move.
                SmallFloatingActionButton(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            moveToMyLocation(context, viewModel)
                        } else {
                            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    content = ComposableSingletons.myLocationIcon,
                )
            }
            // The bottom card is capped at 300 dp and scrolls, so the refinement fields and the
            // nearby list fit below the map.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 300.dp).background(AddressPickerColors.cardBackground, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ComposableSingletons.selectedPointTitle()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(state.address, color = AddressPickerColors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    // The spinner covers both a reverse lookup of the pin and a running search.
                    if (state.reverseLoading || state.isSearching) CircularProgressIndicator(Modifier.padding(start = 8.dp))
                }
                state.errorMessage?.let { Text(it, color = AddressPickerColors.errorText, fontSize = 13.sp) }
                // Outside the zone, the zone's own hint is preferred, with the generic string as
                // fallback.
                if (state.outsideZone) Text(state.zoneHint ?: stringResource(R.string.address_map_picker_outside_zone), color = AddressPickerColors.errorText, fontSize = 13.sp)
                // Next to the note, a button sets aboutPoint, which opens the dialog below with
                // the same pinNote text.
                state.pinNote?.let { note ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(note, color = AddressPickerColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { aboutPoint = true }, content = ComposableSingletons.aboutPointButtonContent)
                    }
                }
                // Nearby houses are offered only before an address is chosen, outside refinement,
                // and when there are at least two; at most five are listed. toInt truncates the
                // distance, so 12.7 m shows as "12 м".
                if (state.addressChoice == null && state.nearby.size > 1 && !state.refinementOpen) {
                    Text("Дома рядом:", color = AddressPickerColors.textSecondary, fontSize = 13.sp)
                    state.nearby.take(5).forEach { item ->
                        Text(
                            "${item.selection.address} · ${item.distanceMeters.toInt()} м",
                            color = AddressPickerColors.accent,
                            modifier = Modifier.fillMaxWidth().clickable { viewModel.chooseNearby(item) }.padding(vertical = 4.dp),
                        )
                    }
                }
                // Refinement replaces the "Уточнить адрес" button with the confirm button.
                if (state.refinementOpen) {
                    Refinement(viewModel, state.manualEntry, state.house, state.corpus, state.building, state.houseNumberMissing)
                    // After confirmAddress returns true, the values are read again from
                    // viewModel.state.value rather than from this composition's state snapshot, so
                    // onConfirm gets what confirmAddress just stored. A false return sends nothing
                    // and leaves the picker open.
                    Button(
                        onClick = {
                            if (viewModel.confirmAddress()) viewModel.state.value.let { onConfirm(it.address, it.lat, it.lng) }
                        },
                        enabled = viewModel.isResolvedAddress(),
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletons.useAddressButtonContent,
                    )
                } else {
                    // Refinement can start only when nothing is loading, the point is inside the
                    // zone, and the address is neither blank nor the map-point placeholder.
                    Button(
                        onClick = viewModel::openRefinement,
                        enabled = !state.reverseLoading && !state.isSearching && !state.outsideZone && usableAddress(state.address),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Уточнить адрес") }
                }
            }
        }
        // aboutPoint is local UI state held by remember, so it resets when the screen leaves
        // composition.
        if (aboutPoint) {
            AlertDialog(
                onDismissRequest = { aboutPoint = false },
                title = { Text("О точке") },
                text = { Text(state.pinNote.orEmpty()) },
                confirmButton = { TextButton(onClick = { aboutPoint = false }, content = ComposableSingletons.gotItButtonContent) },
            )
        }
    }
}

/**
 * Field values come from the view model's state and every edit goes back to it; nothing is held
 * here.
 */
@Composable
private fun Refinement(viewModel: AddressMapPickerViewModel, manual: Boolean, house: String, corpus: String, building: String, noNumber: Boolean) {
    // The fields edit the address by hand; the first edit turns the chosen address into a manual one.
    fun edit(block: () -> Unit) { if (!manual) viewModel.enterManualAddress(); block() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // While "У дома нет номера" is ticked, the house field is disabled and only corpus and
        // building stay editable.
        OutlinedTextField(house, { v -> edit { viewModel.editManualAddress(house = v) } }, Modifier.weight(1f), label = { Text("Дом") }, singleLine = true, enabled = !noNumber)
        OutlinedTextField(corpus, { v -> edit { viewModel.editManualAddress(corpus = v) } }, Modifier.weight(1f), label = { Text("Корпус") }, singleLine = true)
        OutlinedTextField(building, { v -> edit { viewModel.editManualAddress(building = v) } }, Modifier.weight(1f), label = { Text("Строение") }, singleLine = true)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ticking the box also goes through edit, so it too turns a chosen address into a manual
        // one first.
        Checkbox(checked = noNumber, onCheckedChange = { v -> edit { viewModel.editManualAddress(noNumber = v) } })
        Text("У дома нет номера", color = AddressPickerColors.textSecondary)
    }
}

/**
 * An address counts only when it is not blank and is not the MAP_POINT_ADDRESS text.
 */
private fun usableAddress(address: String) = address.isNotBlank() && address != com.selnenix.vl.addresspicker.MAP_POINT_ADDRESS

/**
 * JavaScript must be on for the map page to run at all, and DOM storage is enabled for the page's
 * scripts as well.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun mapView(context: Context, holder: PickerWebHolder, html: String, viewModel: AddressMapPickerViewModel, lat: Double, lng: Double): WebView =
    WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        val main = Handler(Looper.getMainLooper())
        // The page sees this bridge as AndroidAddressPicker. @JavascriptInterface methods are
        // called on a WebView background thread, so each report is posted to the main looper
        // before it reaches the view model.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun onMapCenterChanged(lat: Double, lng: Double, userGesture: Boolean) {
                main.post { viewModel.onMapCenterChanged(lat, lng, userGesture) }
            }
        }, "AndroidAddressPicker")
        webViewClient = object : android.webkit.WebViewClient() {
            // Once the page has loaded, the point and zone are read from the view model's current
            // state rather than from the factory's arguments, so changes made during loading are
            // still applied.
            override fun onPageFinished(view: WebView, url: String?) {
                val current = viewModel.state.value
                view.evaluateJavascript("window.setAddressPickerPoint({lat:${current.lat},lng:${current.lng}})", null)
                view.evaluateJavascript("window.setAddressPickerZone(${current.zoneGeoJson ?: "null"})", null)
            }
        }
        // Leaflet's script and styles are the app's assets (leaflet/), which the page names relative to this base.
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        // Stored before the view is returned so the effects in AddressMapPickerScreen can reach
        // it; loadedHtml records which page it holds.
        holder.webView = this
        holder.loadedHtml = html
    }

/**
 * Uses the newest last known location among the enabled providers and asks for no fresh fix. The
 * lint suppression relies on the callers: the button checks ACCESS_FINE_LOCATION first, and the
 * launcher calls this only after a grant.
 */
@SuppressLint("MissingPermission")
private fun moveToMyLocation(context: Context, viewModel: AddressMapPickerViewModel) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // runCatching drops any provider whose lookup throws. maxByOrNull picks the most recent fix by
    // time, or null when no provider has one.
    val location = manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    // Having no fix at all is reported the same way as a refused permission.
    if (location != null) viewModel.moveTo(location.latitude, location.longitude) else viewModel.onLocationUnavailable()
}
