/*
 * Listens for detail view model events and reacts only to OpenPhotoViewer, launching the photo
 * viewer activity with the photos under "photos" and the starting position under "initial_index".
 */
package com.selnenix.vl.directory

import android.content.Context
import android.content.Intent
import com.selnenix.vl.DirectoryPhotoViewerActivity

internal suspend fun collectDetailEvents(vm: DirectoryDetailViewModel, context: Context) {
    vm.event.collect { event ->
        if (event is DirectoryDetailEvent.OpenPhotoViewer) {
            context.startActivity(
                Intent(context, DirectoryPhotoViewerActivity::class.java)
                    .putStringArrayListExtra(
                        "photos",
                        ArrayList(event.photos)
                    )
                    .putExtra("initial_index", event.initialIndex)
            )
        }
    }
}
