/*
 * Registers the directory feature's destinations on a Compose navigation graph. Each destination
 * decodes a typed route and feeds its arguments to a ViewModel factory built with the Application
 * context. Navigation runs from categories to a category's listings, then to a listing's detail,
 * and from either of those into a create/edit form; the user's own listings and a moderation queue
 * with its detail are separate destinations. Listings, my listings and the moderation queue
 * refresh through resume callbacks, while Detail reloads when a Boolean under KEY_LISTING_CHANGED
 * turns true in its saved state. The create screen chains a media picker, validation helpers and a
 * crop activity, handing accepted image URIs to its ViewModel.
 */
package com.selnenix.vl.directory

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.yalantis.ucrop.UCrop
import com.selnenix.vl.DirectoryCategoryDto
import com.selnenix.vl.DirectoryImageUtils
import com.selnenix.vl.R
import com.selnenix.vl.directory.components.DirectoryCategoriesScreen
import com.selnenix.vl.directory.components.DirectoryDetailScreen
import com.selnenix.vl.directory.components.DirectoryListingsScreen
import com.selnenix.vl.directory.components.DirectoryMyListingsScreen
import com.selnenix.vl.directory.create.DirectoryCreateListingScreen
import com.selnenix.vl.directory.create.DirectoryCreateListingUiState
import com.selnenix.vl.directory.create.DirectoryCreateListingViewModel
import com.selnenix.vl.directory.moderation.DirectoryModerationDetailViewModel
import com.selnenix.vl.directory.moderation.DirectoryModerationQueueViewModel
import com.selnenix.vl.directory.moderation.components.DirectoryModerationDetailScreen
import com.selnenix.vl.directory.moderation.components.DirectoryModerationQueueScreen
import com.selnenix.vl.ui.LifecycleResumePause
import java.io.File

/**
 * Key of a Boolean in a back-stack entry's saved state handle; the Detail destination observes it
 * and sets it back to false after reloading.
 */
private const val KEY_LISTING_CHANGED = "directory_listing_changed"

/**
 * onExitDomain is reached only through the shared onBack, when popBackStack reports that nothing
 * was popped.
 */
fun NavGraphBuilder.directoryGraph(
    navController: NavHostController,
    onExitDomain: () -> Unit,
) {
    // Leaves the directory domain when there is nothing left to pop.
    val onBack = {
        if (!navController.popBackStack()) {
            onExitDomain()
        }
    }
    composable<DirectoryRoute.Categories> {
        // viewModel() scopes the instance to this back-stack entry, so it survives recomposition
        // and is cleared when the entry is popped.
        val vm: DirectoryCategoriesViewModel = viewModel(factory = DirectoryCategoriesViewModel.factory(LocalContext.current.applicationContext as Application))
        // Keyed on navController so the screen gets the same lambda instance across
        // recompositions. The category's name, official flag and edit right travel in the route,
        // so Listings can use them without fetching the category again.
        val onOpenCategory = remember(navController) {
            { category: DirectoryCategoryDto ->
                navController.navigate(
                    DirectoryRoute.Listings(
                        categoryId = category.id,
                        categoryName = category.name,
                        isOfficial = category.isOfficial,
                        canEdit = category.canEdit,
                    ),
                )
            }
        }
        val onMyListings = remember(navController) {
            { navController.navigate(DirectoryRoute.MyListings) }
        }
        DirectoryCategoriesScreen(
            vm = vm,
            onBack = onBack,
            onCategory = onOpenCategory,
            onNavClick = onMyListings,
        )
    }
    composable<DirectoryRoute.MyListings> {
        val vm: DirectoryMyListingsViewModel = viewModel(factory = DirectoryMyListingsViewModel.factory(LocalContext.current.applicationContext as Application))
        // vm.load is handed to LifecycleResumePause as its resume callback, so coming back to this
        // screen from Detail refreshes the list.
        val onResume = remember(vm) { { vm.load() } }
        LifecycleResumePause(onResume = onResume)
        val onOpenListing = remember(navController) {
            { listingId: Int, viewerUserId: Int ->
                navController.navigate(DirectoryRoute.Detail(listingId = listingId, viewerUserId = viewerUserId))
            }
        }
        DirectoryMyListingsScreen(vm = vm, onBack = onBack, onOpen = onOpenListing)
    }
    composable<DirectoryRoute.Listings> { entry ->
        val route = entry.toRoute<DirectoryRoute.Listings>()
        val vm: DirectoryListingsViewModel = viewModel(
            factory = DirectoryListingsViewModel.Factory(
                application = LocalContext.current.applicationContext as Application,
                categoryId = route.categoryId,
            ),
        )
        val onResume = remember(vm) { { vm.reload() } }
        LifecycleResumePause(onResume = onResume)
        val context = LocalContext.current
        // Creating is offered everywhere but in official categories the viewer cannot edit.
        val showSellerContact = !route.isOfficial || route.canEdit
        val onOpenListing = remember(navController) {
            { listingId: Int, viewerUserId: Int ->
                navController.navigate(DirectoryRoute.Detail(listingId = listingId, viewerUserId = viewerUserId))
            }
        }
        // Keyed on route and context as well, so the lambda never captures a stale category or
        // context.
        val onCreate = remember(vm, navController, route, context) {
            {
                // The state is read at click time rather than captured, so the current user and
                // selected subcategory are used; while the state is not Content, userId is null
                // and only the toast appears.
                val state = vm.uiState.value as? DirectoryListingsUiState.Content
                val userId = state?.currentUserId
                // Falls back to 0 when no subcategory is selected or the state is not Content.
                val subcategoryId = state?.selectedSubcategoryId ?: 0
                // A null, zero or negative user id shows a toast instead of navigating.
                if (userId == null || userId <= 0) {
                    Toast.makeText(context, context.getString(R.string.directory_create_requires_auth), Toast.LENGTH_SHORT).show()
                } else {
                    // editListingId 0 is passed for a new listing, whereas the Detail edit path
                    // passes the listing's own id.
                    navController.navigate(
                        DirectoryRoute.CreateListing(
                            categoryId = route.categoryId,
                            subcategoryId = subcategoryId,
                            userId = userId,
                            editListingId = 0,
                            isOfficial = route.isOfficial,
                        ),
                    )
                }
            }
        }
        DirectoryListingsScreen(
            vm = vm,
            categoryName = route.categoryName,
            showCreate = showSellerContact,
            onBack = onBack,
            onListing = onOpenListing,
            onCreateListing = onCreate,
        )
    }
    composable<DirectoryRoute.Detail> { entry ->
        val route = entry.toRoute<DirectoryRoute.Detail>()
        val vm: DirectoryDetailViewModel = viewModel(
            factory = DirectoryDetailViewModel.Factory(
                application = LocalContext.current.applicationContext as Application,
                listingId = route.listingId,
                initialViewerUserId = route.viewerUserId,
            ),
        )
        val context = LocalContext.current
        // The flag is read from this entry's own handle with a default of false; collecting it as
        // state lets a write made while the create screen is on top trigger the effect below once
        // Detail is back.
        val changed by entry.savedStateHandle
            .getStateFlow(KEY_LISTING_CHANGED, false)
            .collectAsState()
        // The effect restarts whenever the value changes. Resetting to false before reloading
        // means each true leads to one reload: true runs a reload, the reset restarts the effect
        // with false, which does nothing, and a later edit can set true again.
        LaunchedEffect(changed) {
            if (changed) {
                entry.savedStateHandle[KEY_LISTING_CHANGED] = false
                vm.reload()
            }
        }
        LaunchedEffect(vm) { collectDetailEvents(vm, context) }
        val onEdit = remember(vm, route, navController, context) {
            {
                // Read at click time, so an edit opened before loading finishes finds detail null.
                val content = vm.uiState.value as? DirectoryDetailUiState.Content
                val detail = content?.detail
                // When the state is not Content the viewer id from the route is used instead.
                val viewerUserId = content?.viewerUserId
                    ?: route.viewerUserId
                // Editing needs loaded detail and a positive viewer id; otherwise a toast is shown
                // and nothing is navigated.
                if (detail == null || viewerUserId <= 0) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.directory_edit_draft_not_found),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    navController.navigate(
                        DirectoryRoute.CreateListing(
                            categoryId = detail.categoryId,
                            subcategoryId = detail.subcategoryId ?: 0,
                            userId = viewerUserId,
                            editListingId = detail.id,
                            isOfficial = detail.isOfficial,
                        ),
                    )
                }
            }
        }
        DirectoryDetailScreen(
            vm = vm,
            onBack = onBack,
            onEdit = onEdit,
        )
    }
    composable<DirectoryRoute.CreateListing> { entry ->
        val route = entry.toRoute<DirectoryRoute.CreateListing>()
        // returnToDetail is false for both the create and the edit path.
        val vm: DirectoryCreateListingViewModel = viewModel(
            factory = DirectoryCreateListingViewModel.Factory(
                application = LocalContext.current.applicationContext as Application,
                categoryId = route.categoryId,
                subcategoryId = route.subcategoryId,
                userId = route.userId,
                editListingId = route.editListingId,
                returnToDetail = false,
                isOfficial = route.isOfficial,
            ),
        )
        val context = LocalContext.current
        // Declared before the pick launcher because a local val must exist before the pick
        // callback can launch it.
        val cropLogoLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val data = result.data
            // UCrop attaches an error to the result data only on failure, so a plain cancel
            // returns silently while a crop error shows a toast.
            if (result.resultCode != Activity.RESULT_OK) {
                if (data != null && UCrop.getError(data) != null) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.directory_logo_crop_error),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                return@rememberLauncherForActivityResult
            }
            val output = data?.let { UCrop.getOutput(it) }
            // The output URI is the cache file chosen in buildLogoCropIntent.
            if (output != null) vm.setNewLogo(output)
        }
        val pickLogoLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // Type is checked before size and the first failing check shows its toast; only an
            // image passing both reaches the cropper.
            when {
                !DirectoryImageUtils.isSupportedType(context.contentResolver, uri) ->
                    Toast.makeText(context, context.getString(R.string.directory_photo_type_error), Toast.LENGTH_SHORT).show()
                !DirectoryImageUtils.isSourceSizeAllowed(context.contentResolver, uri) ->
                    Toast.makeText(context, context.getString(R.string.directory_photo_source_size_error), Toast.LENGTH_SHORT).show()
                else -> cropLogoLauncher.launch(buildLogoCropIntent(context, uri))
            }
        }
        val pickPhotosLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(5),
        ) { uris ->
            vm.setNewPhotos(filterAndValidatePhotos(context, vm, uris))
        }
        // On success the changed flag is set on the previous entry before the pop. When editing
        // from Detail, that entry is Detail, which reloads on seeing the flag; Listings does not
        // read it and reloads on resume instead.
        LaunchedEffect(vm) { collectCreateListingEvents(vm, context, navController) }
        // Closing pops without setting the changed flag, so the previous screen is not told to
        // reload.
        val onClose: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPickLogo = remember(pickLogoLauncher) {
            {
                // ImageOnly narrows what the picker offers; the returned URIs are still checked by
                // DirectoryImageUtils in the callback.
                pickLogoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
        }
        val onPickPhotos = remember(pickPhotosLauncher) {
            {
                pickPhotosLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
        }
        DirectoryCreateListingScreen(
            vm = vm,
            onClose = onClose,
            onPickLogo = onPickLogo,
            onPickPhotos = onPickPhotos,
        )
    }
    composable<DirectoryRoute.Moderation> { entry ->
        val route = entry.toRoute<DirectoryRoute.Moderation>()
        val vm: DirectoryModerationQueueViewModel = viewModel(
            factory = DirectoryModerationQueueViewModel.Factory(
                application = LocalContext.current.applicationContext as Application,
                openListingId = route.openListingId,
            ),
        )
        // The first load; later resumes reload only once it has found the user.
        LaunchedEffect(vm) { loadModerationQueue(vm) }
        val onResume = remember(vm) {
            {
                // Resumes before the user is known do nothing, so the initial load is not
                // duplicated.
                if (vm.hasUser) {
                    vm.loadQueueAndAccess()
                }
            }
        }
        LifecycleResumePause(onResume = onResume)
        val onOpenDetail = remember(navController) {
            { listingId: Int ->
                navController.navigate(DirectoryRoute.ModerationDetail(listingId = listingId))
            }
        }
        DirectoryModerationQueueScreen(
            vm = vm,
            onBack = onBack,
            onOpenDetail = onOpenDetail,
        )
    }
    composable<DirectoryRoute.ModerationDetail> { entry ->
        val route = entry.toRoute<DirectoryRoute.ModerationDetail>()
        val vm: DirectoryModerationDetailViewModel = viewModel(
            factory = DirectoryModerationDetailViewModel.Factory(
                application = LocalContext.current.applicationContext as Application,
                listingId = route.listingId,
            ),
        )
        // Runs once per ViewModel, not on every resume.
        LaunchedEffect(vm) { loadModerationDetail(vm) }
        // Both callbacks pop a single entry, so back and done each return to the queue.
        val onBackToQueue: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onClose: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DirectoryModerationDetailScreen(
            model = vm,
            onBack = onBackToQueue,
            onDone = onClose,
        )
    }
}

/**
 * Counts which of the five photo slots are still free, then keeps distinct picked URIs that pass
 * the type and size checks until the slots fill. Example: editing with three existing photos kept
 * leaves two slots; picking four valid images keeps the first two, and the limits toast follows
 * because 2 < 4.
 */
private fun filterAndValidatePhotos(
    context: Context,
    vm: DirectoryCreateListingViewModel,
    raw: List<Uri>,
): List<Uri> {
    val current = vm.uiState.value
    val usedSlots = when {
        // Only the Editing state counts used slots; any other state leaves all five free.
        current !is DirectoryCreateListingUiState.Editing -> 0
        // When existing photos are to be deleted they free all their slots.
        current.form.deleteExistingPhotos -> 0
        else -> current.form.existingPhotoUrls.size
    }
    // If existing photos already fill five or more slots, this is zero or less, the loop stops at
    // once and nothing is kept.
    val remainingSlots = 5 - usedSlots

    val valid = mutableListOf<Uri>()
    // Duplicate URIs are dropped first, so the same image is neither added twice nor counted in
    // the comparison below.
    val distinct = raw.distinct()
    for (uri in distinct) {
        // Items past the limit are never validated, so they trigger no type or size toast.
        if (valid.size >= remainingSlots) break
        when {
            !DirectoryImageUtils.isSupportedType(context.contentResolver, uri) ->
                Toast.makeText(context, context.getString(R.string.directory_photo_type_error), Toast.LENGTH_SHORT).show()
            !DirectoryImageUtils.isSourceSizeAllowed(context.contentResolver, uri) ->
                Toast.makeText(context, context.getString(R.string.directory_photo_source_size_error), Toast.LENGTH_SHORT).show()
            else -> valid.add(uri)
        }
    }
    // Fires whenever anything was dropped, whether rejected or over the limit; three picks with
    // one bad type show the type toast and then this one.
    if (valid.size < distinct.size) {
        Toast.makeText(context, context.getString(R.string.directory_photo_limits), Toast.LENGTH_SHORT).show()
    }
    return valid
}

/**
 * Builds a UCrop intent for a square logo crop written to a new file in the app's cache directory.
 */
private fun buildLogoCropIntent(context: android.content.Context, source: Uri): Intent {
    // A millisecond timestamp in the file name gives each crop its own output file.
    val out = Uri.fromFile(File(context.cacheDir, "directory_logo_${System.currentTimeMillis()}.webp"))
    val options = UCrop.Options().apply {
        // A circular dimmed overlay previews a round logo on the square crop, with grid and frame
        // hidden.
        setCircleDimmedLayer(true)
        setShowCropGrid(false)
        setShowCropFrame(false)
        // WEBP at quality 85 matches the .webp extension of the output file.
        setCompressionFormat(Bitmap.CompressFormat.WEBP)
        setCompressionQuality(85)
    }
    // The 1:1 ratio and the 512×512 cap mean a larger crop is scaled down to at most 512 pixels
    // per side.
    return UCrop.of(source, out)
        .withAspectRatio(1f, 1f)
        .withMaxResultSize(512, 512)
        .withOptions(options)
        .getIntent(context)
}
