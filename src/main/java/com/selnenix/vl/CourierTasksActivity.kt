package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selnenix.vl.courier.CourierTaskDetailViewModel
import com.selnenix.vl.courier.CourierTasksViewModel
import com.selnenix.vl.courier.components.CourierTaskDetailScreen
import com.selnenix.vl.courier.components.CourierTasksScreen

/** The old cabinet's tasks screen: the courier's tasks and, on a tap, one task's detail. */
class CourierTasksActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_USER_ID = "extra_user_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        if (userId <= 0) {
            CourierFlowSupport.showAuthRequiredDialog(this)
            finish()
            return
        }
        val tasksVm = ViewModelProvider(this, CourierTasksViewModel.Factory(application, userId))[CourierTasksViewModel::class.java]
        setContent {
            var openTaskId by rememberSaveable { mutableStateOf<Int?>(null) }
            val taskId = openTaskId
            if (taskId == null) {
                CourierTasksScreen(viewModel = tasksVm, onBack = ::finish, onOpenTask = { openTaskId = it })
            } else {
                BackHandler { openTaskId = null }
                val detailVm = viewModel<CourierTaskDetailViewModel>(
                    key = "courier_task_$taskId",
                    factory = CourierTaskDetailViewModel.Factory(application, userId, taskId)
                )
                CourierTaskDetailScreen(viewModel = detailVm, onBack = { openTaskId = null })
            }
        }
    }
}
