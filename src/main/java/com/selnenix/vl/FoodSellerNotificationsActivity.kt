/*
 * Shows a food seller's notification inbox for the organization and user named in the launching
 * intent. load() cancels any fetch still running, fetches on the IO dispatcher and writes page,
 * error and loading back on the main thread. Those Compose state fields drive
 * NotificationsContent, which picks a spinner, an error with retry, an empty message or the list.
 * The filter chips, refresh, retry and mark-all controls all end by calling load(), and onResume
 * reloads only once a page exists.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FoodSellerNotificationsActivity : AppCompatActivity() {
  /**
   * Zero when the intent lacks the extra; the value is still sent to the API as is.
   */
  internal var userId: Int = 0
  internal var organizationId: Int = 0
  internal var organizationName: String = ""

  /**
   * Keeps the last successful result, so a failed reload leaves it in place.
   */
  internal var page by mutableStateOf<FoodSellerNotificationsPageDto?>(null)
  internal var loading by mutableStateOf(true)
  internal var error by mutableStateOf<String?>(null)
  /**
   * Only the chips change this, and each change is followed by load(), so the shown page matches
   * the filter.
   */
  private var unreadOnly by mutableStateOf(false)
  /**
   * Holds the running fetch so the next load() can cancel it.
   */
  private var loadJob: Job? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    userId = intent.getIntExtra("food_user_id", 0)
    organizationId = intent.getIntExtra("food_organization_id", 0)
    // A missing name becomes empty, and the top bar then hides the subtitle because it is blank.
    organizationName = intent.getStringExtra("food_organization_name").orEmpty()
    // Called before setContent and load(), so the first fetch starts after this sync.
    FoodSellerApi.syncSignedAuth(AuthRepositoryImpl(this))
    setContent { NotificationsContent() }
    load()
  }

  override fun onResume() {
    super.onResume()
    // Skipped while page is null, so a resume before any page has arrived does not start a second
    // fetch next to onCreate's. Returning from another screen does refresh the list.
    if (page != null) load()
  }

  internal fun load() {
    loading = true
    // Cleared up front, so a retry leaves the error branch and can show the list or the spinner.
    error = null
    // Cancelling the older fetch stops a slow response for the previous filter from replacing the
    // newer result.
    loadJob?.cancel()
    loadJob = lifecycleScope.launch(Dispatchers.IO) {
      val result = runCatching {
        FoodSellerApi.fetchNotifications(organizationId, userId, unreadOnly)
      }
      // The state fields are read by composition, so they are written on the main thread.
      withContext(Dispatchers.Main) {
        result.onSuccess {
          page = it
        }.onFailure {
          error = humanError(it)
        }
        // Reset on both outcomes, so the spinner never outlives a finished request.
        loading = false
      }
    }
  }

  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  private fun NotificationsContent() {
    StorefrontTheme {
      Scaffold(
        topBar = {
          KupolTopBar(
            title = "Уведомления",
            subtitle = organizationName.takeIf { it.isNotBlank() },
            onBack = { finish() },
            actions = {
              IconButton(onClick = { load() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Обновить")
              }
            },
          )
        },
      ) { padding ->
        Column(
          modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
        ) {
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
          ) {
            FilterChip(
              selected = !unreadOnly,
              onClick = {
                unreadOnly = false
                load()
              },
              label = { Text("Все") },
            )
            FilterChip(
              selected = unreadOnly,
              onClick = {
                unreadOnly = true
                load()
              },
              label = { Text("Непрочитанные") },
            )
            // A null page counts as zero unread, so the button stays disabled until a page with
            // unreadCount above 0 has loaded.
            TextButton(
              onClick = { markAll() },
              enabled = (page?.unreadCount ?: 0) > 0,
            ) {
              Text("Прочитать все")
            }
          }

          when {
            // The spinner shows only before the first page arrives. On a later reload (loading
            // true, page set) the old list stays visible until new data replaces it.
            loading && page == null -> {
              Box(modifier = Modifier.fillMaxSize()) {
                CircularProgressIndicator(modifier = Modifier.padding(32.dp))
              }
            }
            // Checked before the list, so a failed reload shows the message even though an older
            // page is still held.
            error != null -> {
              Column(modifier = Modifier.padding(24.dp)) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
                Button(onClick = { load() }) { Text("Повторить") }
              }
            }
            page?.items.isNullOrEmpty() -> {
              Text(
                text = "Здесь пока нет уведомлений",
                modifier = Modifier.padding(24.dp),
              )
            }
            else -> {
              LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
              ) {
                // The non-null assertion holds because the previous branch has already excluded a
                // null page and null or empty items. Keying by id keeps each row's identity across
                // reloads.
                items(page!!.items, key = { it.id }) { item ->
                  notificationItem(item) { open(item) }
                }
              }
            }
          }
        }
      }
    }
  }

  internal fun markAll(): Job = lifecycleScope.launch(Dispatchers.IO) {
    // A failure here is discarded. The reload below still runs, so the counts shown come from the
    // server either way.
    runCatching {
      FoodSellerApi.markAllNotificationsRead(organizationId, userId)
    }
    withContext(Dispatchers.Main) {
      load()
    }
  }

  /**
   * The launch is on the IO dispatcher, so openNotification starts off the main thread. The
   * returned Job lets a caller wait on it or cancel it.
   */
  internal fun open(item: FoodSellerNotificationDto): Job = lifecycleScope.launch(Dispatchers.IO) {
    openNotification(item) { load() }
  }

  /**
   * Marks the item read and opens its order or catalog; openNotificationTarget then reloads the
   * list itself, which is the reload the caller asks for.
   */
  @Suppress("UNUSED_PARAMETER")
  private suspend fun openNotification(item: FoodSellerNotificationDto, reload: () -> Unit) = markReadAndOpen(item)

  /** One inbox card; its tap runs open(item) through openNotification(activity, item). */
  @Suppress("UNUSED_PARAMETER")
  @Composable
  private fun LazyItemScope.notificationItem(item: FoodSellerNotificationDto, onOpen: () -> Unit) =
    NotificationItemContent(listOf(item), this@FoodSellerNotificationsActivity, 0)

  /**
   * Only an FoodSellerApiHttpException with code 403 or 404 gets a fixed message. For example, a
   * 500 response or a network exception falls through to its own message, and the generic text is
   * used only when that message is null.
   */
  internal fun humanError(error: Throwable): String {
    val httpError = error as? FoodSellerApiHttpException
    return when (httpError?.code) {
      403 -> "Доступ к уведомлениям отозван"
      404 -> "Контекст продавца не найден"
      else -> error.message ?: "Не удалось загрузить уведомления"
    }
  }
}
