/*
 * Compresses the image at the URI, uploads it for the errand's chat, then sends a message with the
 * caption and that file. The returned chat comes from the send.
 */
package com.selnenix.vl.errands

import android.app.Application
import android.net.Uri
import com.selnenix.vl.ui.ImageUploadUtils

/** Фоновый вызов из ErrandsViewModel.sendPhoto: сжатие, загрузка фото и отправка сообщения. */
internal class SendPhotoCall(
    private val model: ErrandsViewModel,
    private val uri: Uri,
    private val item: ErrandDto,
    private val caption: String,
) {
    suspend operator fun invoke(): ErrandChatDto {
        val fileBytes = ImageUploadUtils.compressForUpload(
            model.getApplication<Application>(),
            uri,
        )
        // The upload has to finish first because its result is attached to the message.
        val file = ErrandsApi.uploadChatPhoto(item.id, "errand_photo.jpg", "image/jpeg", fileBytes)
        return ErrandsApi.send(item.id, caption, file)
    }
}
