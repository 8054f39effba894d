/*
 * Hosts the Compose form in which a food seller creates a product (product id 0) or edits one
 * passed in the launching intent. createIntent flattens the category and the optional product into
 * intent extras, using sentinel values for absent fields, and parseArgs turns them back into
 * ProductFormArgs for the view model factory. Gallery picks are validated here, and both gallery
 * picks and camera shots are handed to the view model. The view model's event flow drives toasts
 * and finishing with RESULT_OK. The pending camera URI is kept across recreation through the saved
 * instance state.
 */
package com.selnenix.vl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.selnenix.vl.food_seller.products.form.FoodSellerProductFormScreen
import com.selnenix.vl.food_seller.products.form.FoodSellerProductFormViewModel
import com.selnenix.vl.food_seller.products.form.ProductFormArgs
import com.selnenix.vl.food_seller.products.form.ProductFormEvent
import com.selnenix.vl.food_seller.products.form.ProductImagePipeline
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.File

class FoodSellerProductFormActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_CATEGORY_ID = "extra_category_id"
        private const val EXTRA_CATEGORY_NAME = "extra_category_name"
        const val EXTRA_PRODUCT_ID = "extra_product_id"
        private const val EXTRA_PRODUCT_NAME = "extra_product_name"
        private const val EXTRA_PRODUCT_DESCRIPTION = "extra_product_description"
        private const val EXTRA_PRODUCT_IMAGE_URL = "extra_product_image_url"
        private const val EXTRA_PRODUCT_PRICE = "extra_product_price"
        private const val EXTRA_PRODUCT_OLD_PRICE = "extra_product_old_price"
        private const val EXTRA_PRODUCT_SORT_ORDER = "extra_product_sort_order"
        private const val EXTRA_PRODUCT_IS_ACTIVE = "extra_product_is_active"
        private const val EXTRA_PRODUCT_INGREDIENTS = "extra_product_ingredients"
        private const val EXTRA_PRODUCT_CALORIES = "extra_product_calories"
        private const val EXTRA_PRODUCT_PROTEINS = "extra_product_proteins"
        private const val EXTRA_PRODUCT_FATS = "extra_product_fats"
        private const val EXTRA_PRODUCT_CARBS = "extra_product_carbs"
        private const val EXTRA_PRODUCT_EXTRA_IMAGES = "extra_product_extra_images"
        private const val EXTRA_PRODUCT_SELLER_PRICE_MODE = "extra_product_seller_price_mode"
        private const val EXTRA_PRODUCT_SELLER_NET_TARGET_AMOUNT = "extra_product_seller_net_target_amount"
        private const val EXTRA_USER_ID = "extra_user_id"
        private const val EXTRA_ORGANIZATION_ID = "extra_organization_id"
        private const val EXTRA_ORGANIZATION_NAME = "extra_organization_name"
        private const val EXTRA_STOREFRONT_ID = "extra_storefront_id"

        /**
         * Builds the launch intent. Omitting product opens an empty form: product id 0, blank
         * texts, isActive true and sentinel numbers.
         */
        fun createIntent(
            activity: AppCompatActivity,
            userId: Int,
            organizationId: Int,
            organizationName: String,
            category: FoodSellerCategoryDto,
            product: FoodSellerProductDto? = null
        ): Intent {
            return Intent(activity, FoodSellerProductFormActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_ORGANIZATION_ID, organizationId)
                putExtra(EXTRA_ORGANIZATION_NAME, organizationName)
                // The product's own storefront id wins over the category's when a product is being
                // edited.
                putExtra(EXTRA_STOREFRONT_ID, product?.storefrontId ?: category.storefrontId)
                putExtra(EXTRA_CATEGORY_ID, category.id)
                putExtra(EXTRA_CATEGORY_NAME, category.name)
                putExtra(EXTRA_PRODUCT_ID, product?.id ?: 0)
                putExtra(EXTRA_PRODUCT_NAME, product?.name ?: "")
                putExtra(EXTRA_PRODUCT_DESCRIPTION, product?.description ?: "")
                putExtra(EXTRA_PRODUCT_IMAGE_URL, product?.imageUrl)
                // Int extras cannot hold null, so Int.MIN_VALUE marks a missing price. parseArgs
                // maps that value back to null.
                putExtra(EXTRA_PRODUCT_PRICE, product?.price ?: Int.MIN_VALUE)
                putExtra(EXTRA_PRODUCT_OLD_PRICE, product?.oldPrice ?: Int.MIN_VALUE)
                putExtra(EXTRA_PRODUCT_SORT_ORDER, product?.sortOrder ?: 0)
                putExtra(EXTRA_PRODUCT_IS_ACTIVE, product?.isActive ?: true)
                putExtra(EXTRA_PRODUCT_INGREDIENTS, product?.ingredients ?: "")
                // Float.NaN marks missing nutrition values, and getFloatNullable turns NaN back
                // into null. The values travel as Float, so they are narrowed to float precision
                // on the way.
                putExtra(EXTRA_PRODUCT_CALORIES, product?.calories?.toFloat() ?: Float.NaN)
                putExtra(EXTRA_PRODUCT_PROTEINS, product?.proteins?.toFloat() ?: Float.NaN)
                putExtra(EXTRA_PRODUCT_FATS, product?.fats?.toFloat() ?: Float.NaN)
                putExtra(EXTRA_PRODUCT_CARBS, product?.carbs?.toFloat() ?: Float.NaN)
                val extras = product?.extraImages
                // Extra image URLs travel as one JSON array string. An empty string stands for no
                // images, and parseArgs treats a blank string the same way.
                putExtra(EXTRA_PRODUCT_EXTRA_IMAGES, if (extras.isNullOrEmpty()) "" else JSONArray(extras).toString())
                // Falls back to "client_price" when the product has no mode. parseArgs applies the
                // same default to a blank value.
                putExtra(EXTRA_PRODUCT_SELLER_PRICE_MODE, product?.sellerPriceMode ?: "client_price")
                putExtra(EXTRA_PRODUCT_SELLER_NET_TARGET_AMOUNT, product?.sellerNetTargetAmount ?: Int.MIN_VALUE)
            }
        }
    }

    /**
     * Assigned in onCreate. The launcher callbacks and validatePhoto depend on it, so they must
     * not run before that.
     */
    private lateinit var viewModel: FoodSellerProductFormViewModel

    /**
     * The launchers are registered as property initializers, before onCreate, which the Activity
     * Result API requires (registration has to happen before the activity reaches STARTED).
     */
    private val pickMainLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // On a rejected image, validatePhoto has already reported the reason, so the callback only
        // stops here.
        if (!validatePhoto(uri)) return@registerForActivityResult
        viewModel.setMainImage(uri)
    }

    private val pickExtraLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        if (!validatePhoto(uri)) return@registerForActivityResult
        viewModel.addExtra(uri)
    }

    /**
     * Set by launchCamera and consumed by the TakePicture callback. It is saved in
     * onSaveInstanceState so that a result delivered to a recreated activity still knows which
     * file was written.
     */
    private var pendingCameraUri: Uri? = null

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraUri
        // Cleared before the success check, so a later capture never sees a stale URI.
        pendingCameraUri = null
        if (!success) {
            // Remove the unused capture file when the camera was cancelled.
            uri?.let { runCatching { contentResolver.delete(it, null, null) } }
            return@registerForActivityResult
        }
        // A camera shot goes straight to the view model without passing through validatePhoto.
        uri?.let { viewModel.setMainImage(it) }
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchCamera()
        } else {
            // If permission is denied, the camera is not opened and only this toast is shown.
            Toast.makeText(
                this,
                getString(R.string.food_seller_product_camera_permission_denied),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored first, before the capture result can be delivered to the new instance.
        savedInstanceState?.getString("pendingCameraUri")?.let { pendingCameraUri = Uri.parse(it) }
        enableEdgeToEdge()
        val args = parseArgs()
        val factory = FoodSellerProductFormViewModel.Factory(application, args)
        // ViewModelProvider returns the existing instance after a configuration change, so the
        // factory and its args matter only on first creation.
        viewModel = ViewModelProvider(this, factory)[FoodSellerProductFormViewModel::class.java]
        // lifecycleScope cancels this collection when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.events.collect { event ->
                when (event) {
                    is ProductFormEvent.Toast ->
                        Toast.makeText(this@FoodSellerProductFormActivity, event.message, Toast.LENGTH_SHORT).show()
                    ProductFormEvent.Finished -> {
                        // Reports success to the launching activity before closing.
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
        setContent {
            FoodSellerProductFormScreen(
                viewModel = viewModel,
                onBack = ::finish,
                onPickMainFromGallery = {
                    pickMainLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                onCaptureMainFromCamera = ::openCamera,
                onPickExtraFromGallery = {
                    pickExtraLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
            )
        }
    }

    // Returns true when the URI is a supported image type and the source size
    // is allowed; otherwise reports the invalid photo to the view model.
    private fun validatePhoto(uri: Uri): Boolean {
        // wrongType true means an unsupported format. False, below, means the source file exceeds
        // the size limit of ProductImagePipeline.
        if (!ProductImagePipeline.isSupportedType(contentResolver, uri)) {
            viewModel.showInvalidPhoto(wrongType = true)
            return false
        }
        if (!ProductImagePipeline.isSourceSizeAllowed(contentResolver, uri)) {
            viewModel.showInvalidPhoto(wrongType = false)
            return false
        }
        return true
    }

    /**
     * Launches the camera directly when CAMERA is already granted. Otherwise it asks first, and
     * cameraPermissionLauncher continues with launchCamera if the user grants it.
     */
    fun openCamera() {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only while a capture is in flight. After the callback clears it, nothing is
        // written.
        pendingCameraUri?.let { outState.putString("pendingCameraUri", it.toString()) }
    }

    private fun launchCamera() {
        // Point the camera output at a file in the app's cache.
        val file = File(cacheDir, "food_product_${System.currentTimeMillis()}.jpg").apply {
            parentFile?.mkdirs()
        }
        // getUriForFile throws IllegalArgumentException if this authority's FileProvider does not
        // cover cacheDir. This yields a content URI the camera app can write to.
        val uri = FileProvider.getUriForFile(this, "com.selnenix.vl.fileprovider", file)
        // Stored before launching, because the callback reads the URI from this field rather than
        // from its result.
        pendingCameraUri = uri
        takePictureLauncher.launch(uri)
    }

    /**
     * Reverses createIntent's encoding. The user, organization, category and product ids and the
     * sort order are clamped to at least 0, while the storefront id is taken as is. A negative
     * price such as -5 stays -5. A negative old price or seller net target instead becomes null,
     * just like the Int.MIN_VALUE sentinel.
     */
    private fun parseArgs(): ProductFormArgs {
        val priceInt = intent.getIntExtra(EXTRA_PRODUCT_PRICE, Int.MIN_VALUE)
        val oldPriceInt = intent.getIntExtra(EXTRA_PRODUCT_OLD_PRICE, Int.MIN_VALUE)
        val extraImagesRaw = intent.getStringExtra(EXTRA_PRODUCT_EXTRA_IMAGES).orEmpty()
        return ProductFormArgs(
            userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0),
            organizationId = intent.getIntExtra(EXTRA_ORGANIZATION_ID, 0).coerceAtLeast(0),
            organizationName = intent.getStringExtra(EXTRA_ORGANIZATION_NAME).orEmpty(),
            storefrontId = intent.getIntExtra(EXTRA_STOREFRONT_ID, 0),
            categoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0).coerceAtLeast(0),
            categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME).orEmpty(),
            productId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0).coerceAtLeast(0),
            name = intent.getStringExtra(EXTRA_PRODUCT_NAME).orEmpty(),
            description = intent.getStringExtra(EXTRA_PRODUCT_DESCRIPTION).orEmpty(),
            imageUrl = intent.getStringExtra(EXTRA_PRODUCT_IMAGE_URL),
            price = priceInt.takeIf { it != Int.MIN_VALUE },
            oldPrice = oldPriceInt.takeIf { it != Int.MIN_VALUE && it >= 0 },
            sortOrder = intent.getIntExtra(EXTRA_PRODUCT_SORT_ORDER, 0).coerceAtLeast(0),
            isActive = intent.getBooleanExtra(EXTRA_PRODUCT_IS_ACTIVE, true),
            ingredients = intent.getStringExtra(EXTRA_PRODUCT_INGREDIENTS).orEmpty(),
            calories = getFloatNullable(EXTRA_PRODUCT_CALORIES),
            proteins = getFloatNullable(EXTRA_PRODUCT_PROTEINS),
            fats = getFloatNullable(EXTRA_PRODUCT_FATS),
            carbs = getFloatNullable(EXTRA_PRODUCT_CARBS),
            extraImages = buildList {
                if (extraImagesRaw.isNotBlank()) {
                    runCatching {
                        val arr = JSONArray(extraImagesRaw)
                        // A bad JSON string throws in the JSONArray constructor before anything is
                        // added, so runCatching leaves the list empty. Otherwise each entry is
                        // trimmed and blank ones are skipped. For example, ["a.jpg", " ", "
                        // b.jpg"] gives [a.jpg, b.jpg].
                        for (i in 0 until arr.length()) arr.optString(i, "").trim().takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
            },
            sellerPriceMode = intent.getStringExtra(EXTRA_PRODUCT_SELLER_PRICE_MODE).orEmpty().ifBlank { "client_price" },
            sellerNetTargetAmount = intent.getIntExtra(EXTRA_PRODUCT_SELLER_NET_TARGET_AMOUNT, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it >= 0 }
        )
    }

    /**
     * Reads a float extra with NaN as the default, so both a missing key and a stored NaN sentinel
     * give null. Any other value is widened to Double.
     */
    private fun getFloatNullable(key: String): Double? {
        val value = intent.getFloatExtra(key, Float.NaN)
        return if (value.isNaN()) null else value.toDouble()
    }
}
