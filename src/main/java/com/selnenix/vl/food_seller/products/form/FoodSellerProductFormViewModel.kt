/*
 * Holds the editable state of one food product form, create or edit, and turns the seller's input
 * into server calls through FoodSellerApi. The constructor args seed an immutable starting
 * snapshot, field handlers replace the single Compose state with copies, and price-related
 * handlers start a server finance preview. In net-target mode save() relies on that preview's
 * client price. save() runs validation, uploads new photos one by one with progress, then creates
 * or updates the product. One-off outcomes, a toast and then a finish signal, go out through a
 * buffered event channel.
 */
package com.selnenix.vl.food_seller.products.form

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.Locale

/**
 * Every server call reuses the organization, user and product ids from args, so one instance
 * serves exactly one product form.
 */
class FoodSellerProductFormViewModel(
    application: Application,
    private val args: ProductFormArgs
) : AndroidViewModel(application) {

    /**
     * Ignores modelClass and always builds this view model from the captured application and args.
     */
    class Factory(private val application: Application, private val args: ProductFormArgs) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodSellerProductFormViewModel(application, args) as T
    }

    val categoryName get() = args.categoryName

    /**
     * Each change replaces the whole state with a copy, so Compose recomposes from a single value
     * and background results must write it back on the main dispatcher.
     */
    var state by mutableStateOf(initialState())
        private set

    /** Начальное состояние формы — для проверки несохранённых изменений (isDirty). */
    private val initialSnapshot = state

    /**
     * Compares only form fields against the snapshot, so loading flags, status text and preview
     * data never count as changes. A chosen new main photo counts whenever mainUri is set, because
     * the snapshot always starts with mainUri null.
     */
    fun isDirty(): Boolean {
        val s = state
        val ini = initialSnapshot
        return s.name != ini.name || s.description != ini.description ||
            s.price != ini.price || s.oldPrice != ini.oldPrice ||
            s.sellerPriceMode != ini.sellerPriceMode ||
            s.sellerNetTarget != ini.sellerNetTarget ||
            s.isActive != ini.isActive ||
            s.ingredients != ini.ingredients || s.calories != ini.calories ||
            s.proteins != ini.proteins || s.fats != ini.fats || s.carbs != ini.carbs ||
            s.mainUri != null || s.existingImageUrl != ini.existingImageUrl ||
            s.extras != ini.extras
    }

    /**
     * A buffered channel lets trySend from the main thread succeed without suspending, and
     * receiveAsFlow hands each event to one collector only once.
     */
    private val _events = Channel<ProductFormEvent>(Channel.BUFFERED)
    val events: Flow<ProductFormEvent> = _events.receiveAsFlow()

    /** Number of the latest preview request; replies from older requests are ignored. */
    private var financePreviewRequest = 0

    /**
     * This block must stay below the fields above, because Kotlin runs initializers in textual
     * order and both calls read state and financePreviewRequest.
     */
    init {
        refreshFinancePreview()
        loadAdvancedConfiguration()
    }

    private fun stringOf(resId: Int, vararg args: Any): String {
        return getApplication<Application>().getString(resId, *args)
    }

    private fun initialState(): ProductFormState {
        // Целое число без дробной части, иначе один знак после точки
        fun Double.formatOptionalNumber(): String =
            if (this == toLong().toDouble()) toLong().toString() else String.format(Locale.ROOT, "%.1f", this)

        return ProductFormState(
            isEditing = args.productId > 0,
            categoryName = args.categoryName,
            name = args.name,
            description = args.description,
            price = args.price?.toString().orEmpty(),
            oldPrice = args.oldPrice?.takeIf { it >= 0 }?.toString().orEmpty(),
            sellerPriceMode = args.sellerPriceMode.ifBlank { "client_price" },
            sellerNetTarget = args.sellerNetTargetAmount?.toString().orEmpty(),
            isActive = args.isActive,
            ingredients = args.ingredients,
            calories = args.calories?.formatOptionalNumber().orEmpty(),
            proteins = args.proteins?.formatOptionalNumber().orEmpty(),
            fats = args.fats?.formatOptionalNumber().orEmpty(),
            carbs = args.carbs?.formatOptionalNumber().orEmpty(),
            mainUri = null,
            existingImageUrl = args.imageUrl,
            extras = args.extraImages.map { ExtraImage(url = it) }
        )
    }

    fun onName(v: String) { state = state.copy(name = v, status = null, nameError = false) }
    fun onDescription(v: String) { state = state.copy(description = v) }
    /**
     * Non-digit characters are dropped, so "1 200 ₽" becomes "1200". The change also clears the
     * price error and requests a fresh preview.
     */
    fun onPrice(v: String) {
        state = state.copy(
            price = v.filter(Char::isDigit),
            status = null,
            priceError = false
        )
        refreshFinancePreview()
    }
    fun onSellerPriceMode(v: String) {
        // Any value other than "seller_net_target" is stored as "client_price", so the state only
        // ever holds these two modes.
        state = state.copy(
            sellerPriceMode = if (v == "seller_net_target") "seller_net_target" else "client_price",
            status = null,
            priceError = false
        )
        refreshFinancePreview()
    }
    fun onSellerNetTarget(v: String) {
        state = state.copy(
            sellerNetTarget = v.filter(Char::isDigit),
            status = null,
            priceError = false
        )
        refreshFinancePreview()
    }
    /**
     * The old price is filtered to digits only and, unlike the main price, it does not trigger a
     * finance preview.
     */
    fun onOldPrice(v: String) { state = state.copy(oldPrice = v.filter(Char::isDigit)) }
    fun onActive(v: Boolean) { state = state.copy(isActive = v) }
    fun onIngredients(v: String) { state = state.copy(ingredients = v) }
    fun onCalories(v: String) { state = state.copy(calories = v) }
    fun onProteins(v: String) { state = state.copy(proteins = v) }
    fun onFats(v: String) { state = state.copy(fats = v) }
    fun onCarbs(v: String) { state = state.copy(carbs = v) }

    fun setMainImage(uri: Uri) { state = state.copy(mainUri = uri, status = null) }
    fun removeMainImage() { state = state.copy(mainUri = null, existingImageUrl = null) }
    fun addExtra(uri: Uri) {
        // The limit comes from the state's canAddExtra flag. A call past it is ignored silently,
        // without a status message.
        if (!state.canAddExtra) return
        state = state.copy(extras = state.extras + ExtraImage(uri = uri))
    }
    fun removeExtra(index: Int) {
        // An index outside the list matches no element, so the list is left unchanged.
        state = state.copy(extras = state.extras.filterIndexed { i, _ -> i != index })
    }
    /**
     * The message goes into the shared status line with the error flag set, and it is cleared by
     * the next name, price or main-photo change.
     */
    fun showInvalidPhoto(wrongType: Boolean) {
        val message = stringOf(
            if (wrongType) R.string.food_seller_product_photo_type_error else R.string.food_seller_product_photo_size_error
        )
        state = state.copy(status = message, statusIsError = true)
    }

    fun save() {
        val s = state
        val name = s.name.trim()
        val price = s.price.trim().toIntOrNull()
        // In net-target mode the server-computed client price is sent. If no current preview is
        // available, the price counts as missing.
        val displayPrice = if (s.isSellerNetTargetMode) s.financePreview?.takeIf { !s.isFinancePreviewLoading && s.financePreviewError == null }?.clientPrice else price
        val sellerNetTarget = s.sellerNetTarget.trim().toIntOrNull()
        // The checks run in a fixed order: name, then net target, then price. So only the first
        // failing field is flagged, and these checks come before the isSaving guard, so they still
        // run during an upload.
        when {
            name.isBlank() ->
                state = s.copy(
                    status = stringOf(R.string.food_seller_product_name_required),
                    statusIsError = true,
                    nameError = true
                )
            s.isSellerNetTargetMode && (sellerNetTarget == null || sellerNetTarget < 0) ->
                state = s.copy(status = "Укажите сумму к получению", statusIsError = true, priceError = true)
            displayPrice == null || displayPrice < 0 ->
                state = s.copy(
                    status = stringOf(R.string.food_seller_product_price_required),
                    statusIsError = true,
                    priceError = true
                )
            // While a save is running, a repeated tap that passes validation does nothing, which
            // prevents a second parallel upload.
            s.isSaving -> Unit
            else -> {
                state = s.copy(
                    isSaving = true,
                    status = stringOf(
                        if (s.isEditing) R.string.food_seller_product_updating else R.string.food_seller_product_saving
                    ),
                    statusIsError = false,
                    nameError = false,
                    priceError = false
                )
                // The worker reads only this snapshot, so edits made while it uploads do not
                // change the payload.
                val snapshot = state
                // Progress is uploadsDone divided by this count. It is at least 1 wherever
                // progress is reported, because each such call sits inside a branch that has a new
                // uri. With a new main photo and two new extras the steps are 0, 1/3 and 2/3.
                val totalUploads = (if (snapshot.mainUri != null) 1 else 0) +
                    snapshot.extras.count { it.uri != null }
                var uploadsDone = 0
                viewModelScope.launch(Dispatchers.IO) {
                    val resolver = getApplication<Application>().contentResolver
                    val result = runCatching {
                        val mainImage = if (snapshot.mainUri != null) {
                            setStatus(stringOf(R.string.food_seller_product_preparing_photo), uploadsDone.toFloat() / totalUploads)
                            // error() throws inside runCatching, so an image that cannot be
                            // prepared aborts the whole save, and its message becomes the status
                            // text.
                            val bytes = ProductImagePipeline.prepareForUpload(resolver, snapshot.mainUri)
                                ?: error(stringOf(R.string.food_seller_product_photo_process_error))
                            setStatus(stringOf(R.string.food_seller_product_uploading_photo), uploadsDone.toFloat() / totalUploads)
                            FoodSellerApi.uploadProductImage(
                                args.organizationId,
                                args.userId,
                                ProductImagePipeline.filename(),
                                "image/jpeg",
                                bytes
                            ).also { uploadsDone++ } ?: snapshot.existingImageUrl
                        } else {
                            snapshot.existingImageUrl
                        }

                        val extraUrls = mutableListOf<String>()
                        // New extras are uploaded and already stored extras keep their URL. An
                        // extra with neither a uri nor a non-blank url is dropped, and the list
                        // order is kept.
                        snapshot.extras.forEachIndexed { index, extra ->
                            when {
                                extra.uri != null -> {
                                    setStatus(stringOf(R.string.food_seller_product_uploading_extra, index + 1, snapshot.extras.size), uploadsDone.toFloat() / totalUploads)
                                    val bytes = ProductImagePipeline.prepareForUpload(resolver, extra.uri)
                                        ?: error(stringOf(R.string.food_seller_product_photo_process_error))
                                    extraUrls += FoodSellerApi.uploadProductImage(
                                        args.organizationId,
                                        args.userId,
                                        ProductImagePipeline.filename(),
                                        "image/jpeg",
                                        bytes
                                    )
                                    uploadsDone++
                                }
                                extra.url.isNotBlank() -> extraUrls += extra.url
                            }
                        }
                        // An empty list is sent as null rather than "[]".
                        val extraImagesJson = if (extraUrls.isEmpty()) {
                            null
                        } else {
                            JSONArray(extraUrls).toString()
                        }

                        val description = snapshot.description.trim()
                        val oldPrice = snapshot.oldPrice.trim().toIntOrNull()
                        val ingredients = snapshot.ingredients.trim().takeIf { it.isNotBlank() }
                        // A decimal comma, such as "12,5", is read as a point. Other text that
                        // does not parse as a number is sent as null rather than rejected.
                        val calories = snapshot.calories.trim().replace(',', '.').toDoubleOrNull()
                        val proteins = snapshot.proteins.trim().replace(',', '.').toDoubleOrNull()
                        val fats = snapshot.fats.trim().replace(',', '.').toDoubleOrNull()
                        val carbs = snapshot.carbs.trim().replace(',', '.').toDoubleOrNull()

                        // An update keeps the product's sortOrder from args, while a new product
                        // is created with sort order 0.
                        if (snapshot.isEditing) {
                            FoodSellerApi.updateProduct(args.productId, args.organizationId, args.userId, args.categoryId,
                                name, description, mainImage, displayPrice, oldPrice, args.sortOrder,
                                snapshot.isActive, ingredients, calories, proteins, fats, carbs, snapshot.sellerPriceMode, sellerNetTarget, extraImagesJson)
                        } else {
                            FoodSellerApi.createProduct(args.organizationId, args.userId, args.categoryId,
                                name, description, mainImage, displayPrice, oldPrice, 0,
                                snapshot.isActive, ingredients, calories, proteins, fats, carbs, snapshot.sellerPriceMode, sellerNetTarget, extraImagesJson)
                        }
                    }
                    // Results are applied on the main dispatcher so that state and the channel are
                    // touched from one thread.
                    withContext(Dispatchers.Main) {
                        result.onSuccess {
                            val message = stringOf(
                                if (snapshot.isEditing) R.string.food_seller_product_updated else R.string.food_seller_product_created
                            )
                            _events.trySend(ProductFormEvent.Toast(message))
                            // Finished is sent after the toast, so a collector that closes the
                            // screen on Finished has already received the message. isSaving stays
                            // true, which blocks further saves until the screen closes.
                            _events.trySend(ProductFormEvent.Finished)
                        }
                        result.onFailure {
                            // Resetting isSaving and the progress re-enables saving and lets the
                            // user try again with the same inputs.
                            state = state.copy(
                                isSaving = false,
                                uploadProgress = null,
                                status = it.message ?: stringOf(R.string.food_seller_network_error),
                                statusIsError = true
                            )
                        }
                    }
                }
            }
        }
    }

    private fun refreshFinancePreview() {
        // Each call takes a new number. The reply is applied only if its number is still the
        // latest, so fast typing cannot let an older, slower reply overwrite a newer one.
        val request = ++financePreviewRequest
        val mode = state.sellerPriceMode
        val clientPrice = state.price.trim().toIntOrNull()
        val netTarget = state.sellerNetTarget.trim().toIntOrNull()
        // Without a usable amount for the current mode, the preview is cleared instead of
        // requested, and the pending request is abandoned because its number is now stale.
        if (mode == "seller_net_target" && netTarget == null) {
            state = state.copy(financePreview = null, financePreviewError = null, isFinancePreviewLoading = false)
            return
        }
        if (mode != "seller_net_target" && clientPrice == null) {
            state = state.copy(financePreview = null, financePreviewError = null, isFinancePreviewLoading = false)
            return
        }
        // The old preview is kept while loading. save() still refuses to use it because
        // isFinancePreviewLoading is true.
        state = state.copy(isFinancePreviewLoading = true, financePreviewError = null)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.previewProductFinance(args.organizationId, args.userId, null, mode, clientPrice, netTarget)
            }
            withContext(Dispatchers.Main) {
                // Skips this reply if a newer request started after it was sent.
                if (request != financePreviewRequest) return@withContext
                // In net-target mode the price field is overwritten with the server's client
                // price, so the form shows the price buyers will pay.
                result.onSuccess { dto ->
                    state = state.copy(
                        price = if (mode == "seller_net_target") dto.clientPrice.toString() else state.price,
                        financePreview = dto,
                        isFinancePreviewLoading = false,
                        financePreviewError = null
                    )
                }
                result.onFailure {
                    state = state.copy(
                        isFinancePreviewLoading = false,
                        financePreviewError = it.message ?: stringOf(R.string.food_seller_network_error)
                    )
                }
            }
        }
    }

    /** Удаление товара на сервере (только при редактировании существующего товара). */
    fun delete() {
        // New products cannot be deleted, and a delete cannot overlap a running save or delete,
        // because both share the isSaving flag.
        if (!state.isEditing || state.isSaving) return
        // isSaving stays true after a successful delete, so the form stays locked until the screen
        // handles Finished.
        state = state.copy(isSaving = true, status = stringOf(R.string.food_seller_product_deleting), statusIsError = false)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.deleteProduct(args.productId, args.organizationId, args.userId)
            }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    _events.trySend(ProductFormEvent.Toast(stringOf(R.string.food_seller_product_deleted)))
                    _events.trySend(ProductFormEvent.Finished)
                }
                result.onFailure {
                    state = state.copy(
                        isSaving = false,
                        status = it.message ?: stringOf(R.string.food_seller_network_error),
                        statusIsError = true
                    )
                }
            }
        }
    }

    /**
     * Callers run on Dispatchers.IO, so the state write is moved to the main dispatcher. Each call
     * also clears the error flag.
     */
    private suspend fun setStatus(message: String, progress: Float? = null) {
        withContext(Dispatchers.Main) {
            state = state.copy(status = message, uploadProgress = progress, statusIsError = false)
        }
    }

    private fun loadAdvancedConfiguration() {
        // Runs only for an existing product that has a storefront id. Otherwise the advanced
        // fields stay at their defaults and no loading flag is shown.
        if (args.productId <= 0 || args.storefrontId <= 0) return
        state = state.copy(advancedLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.fetchAdvancedProduct(
                    productId = args.productId,
                    organizationId = args.organizationId,
                    storefrontId = args.storefrontId,
                    userId = args.userId
                )
            }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    // On failure only the error message is stored, and the rest of the form stays
                    // editable and can still be saved.
                    state = state.copy(advanced = it, advancedLoading = false)
                }.onFailure {
                    state = state.copy(
                        advancedLoading = false,
                        advancedError = it.message
                    )
                }
            }
        }
    }
}
