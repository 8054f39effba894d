/*
 * Adds the customer food-ordering screens to a Navigation Compose graph, using type-safe route
 * classes. Each destination takes the Application from the composition, reads its arguments with
 * toRoute, and builds a ViewModel through a Factory that gets the shared userId plus route values.
 * Screen callbacks either push the next route or call pop(). The main path is storefronts, then
 * catalog, then product or bundle detail or cart, then checkout, then order detail, with an orders
 * list that also leads to order detail. Product and bundle DTOs travel inside the route as
 * URI-encoded JSON through the two custom NavTypes.
 */
package com.selnenix.vl.food_customer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.selnenix.vl.FoodProductConfigurator
import com.selnenix.vl.FoodProductSelection
import com.selnenix.vl.FoodPublicBundleDto
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.ProfileActivity
import com.selnenix.vl.food_customer.bundle_detail.FoodCustomerBundleDetailScreen
import com.selnenix.vl.food_customer.bundle_detail.FoodCustomerBundleDetailViewModel
import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel
import com.selnenix.vl.food_customer.cart.components.FoodCustomerCartScreen
import com.selnenix.vl.food_customer.cart.components.FoodCustomerCheckoutScreen
import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogViewModel
import com.selnenix.vl.food_customer.catalog.components.FoodCustomerCatalogScreen
import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailViewModel
import com.selnenix.vl.food_customer.order_detail.components.FoodCustomerOrderDetailScreen
import com.selnenix.vl.food_customer.orders.FoodCustomerOrdersViewModel
import com.selnenix.vl.food_customer.orders.components.FoodCustomerOrdersScreen
import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailUiState
import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailViewModel
import com.selnenix.vl.food_customer.product_detail.components.FoodCustomerProductDetailScreen
import com.selnenix.vl.food_customer.storefronts.FoodCustomerStorefrontsViewModel
import com.selnenix.vl.food_customer.storefronts.components.FoodCustomerStorefrontsScreen
import com.selnenix.vl.ui.LifecycleResumePause
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

/**
 * Carries a whole product DTO as a route argument: put stores plain JSON in the Bundle, and
 * serializeAsValue URI-encodes that JSON for the route string. isNullableAllowed is false, so the
 * argument cannot be null. get returns null only when the key is absent. Malformed JSON makes
 * decodeFromString throw instead of returning null.
 */
val FoodPublicProductDtoNavType: NavType<FoodPublicProductDto> = object : NavType<FoodPublicProductDto>(isNullableAllowed = false) {
    private val serializer = FoodPublicProductDto.serializer()

    // Reads back the unencoded JSON string that put wrote under the same key.
    override fun get(bundle: Bundle, key: String): FoodPublicProductDto? =
        bundle.getString(key)?.let { Json.decodeFromString(serializer, it) }

    override fun parseValue(value: String): FoodPublicProductDto =
        Json.decodeFromString(serializer, value)

    override fun put(bundle: Bundle, key: String, value: FoodPublicProductDto) {
        bundle.putString(key, Json.encodeToString(serializer, value))
    }

    // Uri.encode escapes characters such as '/', '?' and '&' in the JSON, so the value cannot
    // break the route's path or query structure.
    override fun serializeAsValue(value: FoodPublicProductDto): String =
        Uri.encode(Json.encodeToString(serializer, value))
}

/**
 * Same scheme as the product NavType, applied to bundle DTOs; any change to one should be mirrored
 * in the other.
 */
val FoodPublicBundleDtoNavType: NavType<FoodPublicBundleDto> = object : NavType<FoodPublicBundleDto>(isNullableAllowed = false) {
    private val serializer = FoodPublicBundleDto.serializer()

    override fun get(bundle: Bundle, key: String): FoodPublicBundleDto? =
        bundle.getString(key)?.let { Json.decodeFromString(serializer, it) }

    override fun parseValue(value: String): FoodPublicBundleDto =
        Json.decodeFromString(serializer, value)

    override fun put(bundle: Bundle, key: String, value: FoodPublicBundleDto) {
        bundle.putString(key, Json.encodeToString(serializer, value))
    }

    override fun serializeAsValue(value: FoodPublicBundleDto): String =
        Uri.encode(Json.encodeToString(serializer, value))
}

/**
 * userId is captured by every destination and passed to each ViewModel factory. onBack is the
 * caller's exit hook for when this graph has nothing left to pop.
 */
fun NavGraphBuilder.foodCustomerGraph(
    nav: NavHostController,
    userId: Int,
    onBack: () -> Unit,
) {
    val navController = nav
    // popBackStack returns false when no entry could be popped, and in that case control goes to
    // onBack, so a back press on the last entry still leaves the graph.
    fun pop() {
        if (!navController.popBackStack()) onBack()
    }

    composable<FoodCustomerRoute.Storefronts> {
        val application = LocalContext.current.applicationContext as android.app.Application
        // viewModel() is scoped to this back stack entry, so the Factory runs only when the
        // ViewModel is first created; recompositions reuse the same instance.
        val vm = viewModel<FoodCustomerStorefrontsViewModel>(
            factory = FoodCustomerStorefrontsViewModel.Factory(application, userId)
        )
        FoodCustomerStorefrontsScreen(
            viewModel = vm,
            onBack = { pop() },
            onOpenCatalog = { id, name ->
                navController.navigate(FoodCustomerRoute.Catalog(id, name))
            },
            onOpenOrders = {
                if (userId > 0) navController.navigate(FoodCustomerRoute.Orders)
            },
        )
    }

    composable<FoodCustomerRoute.Catalog> { backStackEntry ->
        val application = LocalContext.current.applicationContext as android.app.Application
        // toRoute rebuilds the Catalog route object from the entry's arguments, giving the
        // storefront id and title used by the factory and by every onward route.
        val args = backStackEntry.toRoute<FoodCustomerRoute.Catalog>()
        val vm = viewModel<FoodCustomerCatalogViewModel>(
            factory = FoodCustomerCatalogViewModel.Factory(
                application = application,
                userId = userId,
                storefrontId = args.storefrontId,
                storefrontTitle = args.storefrontTitle,
            )
        )
        // Passes the entry's resume and pause events to the ViewModel as method references.
        LifecycleResumePause(onResume = vm::onResume, onPause = vm::onPause)
        // Product, bundle and cart routes all repeat the storefront id and title, so those screens
        // never need to look them up again. The open flag comes from the catalog screen at tap
        // time, not from the route.
        FoodCustomerCatalogScreen(
            viewModel = vm,
            onBack = { pop() },
            onOpenProduct = { product, isOpen ->
                navController.navigate(
                    FoodCustomerRoute.ProductDetail(
                        product = product,
                        storefrontId = args.storefrontId,
                        storefrontTitle = args.storefrontTitle,
                        isStorefrontOpen = isOpen,
                    )
                )
            },
            onOpenBundle = { bundle, isOpen ->
                navController.navigate(
                    FoodCustomerRoute.BundleDetail(
                        bundle = bundle,
                        storefrontId = args.storefrontId,
                        storefrontTitle = args.storefrontTitle,
                        isStorefrontOpen = isOpen,
                    )
                )
            },
            onOpenCart = {
                navController.navigate(
                    FoodCustomerRoute.Cart(args.storefrontId, args.storefrontTitle)
                )
            },
            onOpenOrders = {
                navController.navigate(FoodCustomerRoute.Orders)
            },
        )
    }

    // The typeMap is required because the route holds a FoodPublicProductDto; without it, the
    // route and toRoute could not turn that field into an argument.
    composable<FoodCustomerRoute.ProductDetail>(
        typeMap = mapOf(typeOf<FoodPublicProductDto>() to FoodPublicProductDtoNavType)
    ) { backStackEntry ->
        val application = LocalContext.current.applicationContext as android.app.Application
        val context = LocalContext.current
        val args = backStackEntry.toRoute<FoodCustomerRoute.ProductDetail>()
        val product = args.product
        // Builds the initial UI state once per product id and storefront pair; a new pair rebuilds
        // it. Absent optional values become sentinels: oldPrice null becomes -1, nutrition values
        // become -1.0, text fields become empty. A negative price is raised to 0, so -50 becomes
        // 0. Media URLs are resolved, and extra images that fail to resolve or are blank are
        // dropped. The starting selection is validated right away, so the screen opens with a
        // validation result.
        val state = remember(product.id, args.storefrontId) {
            val product = args.product
            val selection: FoodProductSelection = FoodProductConfigurator.initialSelection(product.advancedConfiguration)
            FoodCustomerProductDetailUiState(
                productId = product.id,
                product = product,
                storefrontId = args.storefrontId,
                storefrontTitle = args.storefrontTitle,
                userId = userId,
                productCategoryId = product.categoryId,
                name = product.name,
                description = product.description.orEmpty(),
                imageUrl = NewsApi.resolveMediaUrl(product.imageUrl ?: "").orEmpty(),
                extraImages = product.extraImages.mapNotNull(NewsApi::resolveMediaUrl).filter { it.isNotBlank() },
                price = product.price.coerceAtLeast(0),
                oldPrice = product.oldPrice ?: -1,
                ingredients = product.ingredients.orEmpty(),
                calories = product.calories ?: -1.0,
                proteins = product.proteins ?: -1.0,
                fats = product.fats ?: -1.0,
                carbs = product.carbs ?: -1.0,
                isStorefrontOpen = args.isStorefrontOpen,
                selectedQty = 1,
                selection = selection,
                selectionValidation = FoodProductConfigurator.validate(
                    product.advancedConfiguration,
                    selection,
                ),
            )
        }
        // The factory receives the prebuilt state. Because the ViewModel lives as long as the
        // entry, a rebuilt state does not reach an existing ViewModel.
        val vm = viewModel<FoodCustomerProductDetailViewModel>(
            factory = FoodCustomerProductDetailViewModel.Factory(application, state)
        )
        FoodCustomerProductDetailScreen(
            viewModel = vm,
            onBack = { pop() },
            onAddToCart = {
                if (vm.addToCart()) navController.popBackStack()
            },
            onOpenLinkedProduct = { linked ->
                navController.navigate(
                    FoodCustomerRoute.ProductDetail(
                        product = linked,
                        storefrontId = args.storefrontId,
                        storefrontTitle = args.storefrontTitle,
                        isStorefrontOpen = args.isStorefrontOpen,
                    )
                )
            },
        )
    }

    composable<FoodCustomerRoute.BundleDetail>(
        typeMap = mapOf(typeOf<FoodPublicBundleDto>() to FoodPublicBundleDtoNavType)
    ) { backStackEntry ->
        val application = LocalContext.current.applicationContext as android.app.Application
        val args = backStackEntry.toRoute<FoodCustomerRoute.BundleDetail>()
        // The bundle DTO decoded from the route goes straight into the factory; unlike the product
        // screen, no UI state is prepared here.
        val vm = viewModel<FoodCustomerBundleDetailViewModel>(
            factory = FoodCustomerBundleDetailViewModel.Factory(
                app = application,
                userId = userId,
                storefrontId = args.storefrontId,
                bundle = args.bundle,
            )
        )
        FoodCustomerBundleDetailScreen(
            vm = vm,
            onBack = { pop() },
            onAdded = {
                navController.popBackStack()
            },
        )
    }

    composable<FoodCustomerRoute.Cart> { backStackEntry ->
        val application = LocalContext.current.applicationContext as android.app.Application
        val args = backStackEntry.toRoute<FoodCustomerRoute.Cart>()
        val vm = viewModel<FoodCustomerCartViewModel>(
            factory = FoodCustomerCartViewModel.Factory(
                application = application,
                userId = userId,
                storefrontId = args.storefrontId,
                storefrontTitle = args.storefrontTitle,
            )
        )
        // Only resume is forwarded, so the cart can reload its contents each time it becomes
        // visible again.
        LifecycleResumePause(onResume = vm::onResume)
        FoodCustomerCartScreen(
            vm = vm,
            onBack = { pop() },
            onCheckout = {
                navController.navigate(
                    FoodCustomerRoute.Checkout(args.storefrontId, args.storefrontTitle)
                )
            },
        )
    }

    composable<FoodCustomerRoute.Checkout> { backStackEntry ->
        val application = LocalContext.current.applicationContext as android.app.Application
        val context = LocalContext.current
        val args = backStackEntry.toRoute<FoodCustomerRoute.Checkout>()
        // This FoodCustomerCartViewModel is scoped to the Checkout entry, so it is a separate
        // instance from the Cart screen's, built with the same arguments. Anything shared between
        // the two screens must come from what the ViewModel loads itself.
        val vm = viewModel<FoodCustomerCartViewModel>(
            factory = FoodCustomerCartViewModel.Factory(
                application = application,
                userId = userId,
                storefrontId = args.storefrontId,
                storefrontTitle = args.storefrontTitle,
            )
        )
        LifecycleResumePause(onResume = vm::onResume)
        FoodCustomerCheckoutScreen(
            vm = vm,
            onBack = { pop() },
            onOrderPlaced = { orderId ->
                navController.navigate(FoodCustomerRoute.Order(orderId)) {
                    // Removing Cart and everything above it, Cart included, means back from the
                    // order skips the spent cart and checkout. For example, a stack of
                    // Storefronts, Catalog, Cart, Checkout becomes Storefronts, Catalog,
                    // Order(id).
                    popUpTo<FoodCustomerRoute.Cart> { inclusive = true }
                }
            },
            onOpenProfile = {
                context.startActivity(Intent(context, ProfileActivity::class.java))
            },
            onLoginRequired = {
                context.startActivity(Intent(context, ProfileActivity::class.java))
            },
        )
    }

    composable<FoodCustomerRoute.Orders> {
        val application = LocalContext.current.applicationContext as android.app.Application
        // Built only from userId; orders are not tied to a storefront, unlike the catalog and cart
        // ViewModels.
        val vm = viewModel<FoodCustomerOrdersViewModel>(
            factory = FoodCustomerOrdersViewModel.Factory(application, userId)
        )
        LifecycleResumePause(onResume = vm::onResume, onPause = vm::onPause)
        FoodCustomerOrdersScreen(
            vm = vm,
            onBack = { pop() },
            onOpenOrder = { orderId ->
                navController.navigate(FoodCustomerRoute.Order(orderId))
            },
        )
    }

    composable<FoodCustomerRoute.Order> { backStackEntry ->
        val application = LocalContext.current.applicationContext as android.app.Application
        val context = LocalContext.current
        val args = backStackEntry.toRoute<FoodCustomerRoute.Order>()
        // The order id from the route selects which order the ViewModel loads for this user.
        val vm = viewModel<FoodCustomerOrderDetailViewModel>(
            factory = FoodCustomerOrderDetailViewModel.Factory(application, userId, args.orderId)
        )
        LifecycleResumePause(onResume = vm::onResume, onPause = vm::onPause)
        FoodCustomerOrderDetailScreen(
            viewModel = vm,
            onBack = { pop() },
            onOpenChat = { orderId ->
                context.startActivity(
                    Intent(context, com.selnenix.vl.FoodOrderChatActivity::class.java)
                        .putExtra("food_order_chat_user_id", userId)
                        .putExtra("food_order_chat_order_id", orderId)
                        .putExtra("food_order_chat_mode", "customer")
                )
            },
        )
    }
}
