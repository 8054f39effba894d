/*
 * What the device and the outside apps answer when the app leaves itself, for AppHost(system = true):
 * the photo picker, gallery and camera hand back plain generated pictures (a few hundred pixels, a
 * distinct colour and a number each; the picker's as content:// addresses of its provider, which
 * gives them as image/jpeg; pickPictures hands a test with the system off the same answer), and the
 * MAX messenger, given the app's link, confirms it as its user would there (its server posts the
 * bridge's webhook to the stand-in, MaxBackend).
 */
package com.selnenix.vl.launch

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

internal object Pictures {
    private val colours = intArrayOf(0xFFD32F2F.toInt(), 0xFF1976D2.toInt(), 0xFF388E3C.toInt(), 0xFFF9A825.toInt(), 0xFF7B1FA2.toInt(), 0xFFEF6C00.toInt())
    private var made = 0
    private val pickActions = setOf(
        Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT,
        "android.provider.action.PICK_IMAGES", "androidx.activity.result.contract.action.PICK_IMAGES",
    )

    /** The request itself, out of a chooser; null when [intent] asks for no picture. */
    fun request(intent: Intent): Intent? {
        @Suppress("DEPRECATION")
        if (intent.action == Intent.ACTION_CHOOSER) return intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let(::request)
        if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) return intent
        if (intent.action !in pickActions) return null
        val types = listOfNotNull(intent.type) + intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).orEmpty()
        return intent.takeIf { types.isEmpty() || types.any { it.startsWith("image/") || it == "*/*" } }
    }

    /** The picker's or camera's answer to [request]: the result code and the data it returns. */
    @Suppress("DEPRECATION")
    fun answer(context: Context, request: Intent): Pair<Int, Intent?> {
        if (request.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: return Activity.RESULT_OK to Intent().putExtra("data", bitmap(160, 120))
            context.contentResolver.openOutputStream(output)!!.use { bitmap(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return Activity.RESULT_OK to null
        }
        val several = request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) || request.getIntExtra("android.provider.extra.PICK_IMAGES_MAX", 1) > 1
        Robolectric.setupContentProvider(PickedPictures::class.java, PickedPictures.AUTHORITY)
        val uris = (1..if (several) 3 else 1).map { picture(context) }
        val data = Intent().setData(uris.first())
        if (several) data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        return Activity.RESULT_OK to data
    }

    private fun picture(context: Context): Uri {
        val number = made + 1
        PickedPictures.file(context, number).outputStream().use { bitmap(480, 360).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return PickedPictures.uri(number)
    }

    fun bitmap(width: Int, height: Int): Bitmap {
        val number = ++made
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(colours[(number - 1) % colours.size])
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawCircle(width / 2f, height / 2f, height / 3f, paint)
        paint.color = Color.BLACK
        paint.textSize = height / 3f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("$number", width / 2f, height / 2f + height / 9f, paint)
        return bitmap
    }
}

/**
 * The user picks in the system's picker the app has just opened (for tests whose host leaves the
 * system off): the picker's answer reaches the app's result callback, and what it starts opens.
 */
fun AppHost.pickPictures(): String {
    val request = outside.removeLast()
    val (code, data) = Pictures.answer(app, Pictures.request(request) ?: throw AssertionError("Не выбор картинки: $request"))
    shadowOf(activity).receiveResult(request, code, data)
    return wait(0)
}

/** The photo picker's provider: the picked picture N at content://media/picker/0/com.android.providers.media.photopicker/media/N, as image/jpeg. */
class PickedPictures : ContentProvider() {
    companion object {
        const val AUTHORITY = "media"
        fun uri(number: Int): Uri = Uri.parse("content://$AUTHORITY/picker/0/com.android.providers.media.photopicker/media/$number")
        fun file(context: Context, number: Int) = File(File(context.cacheDir, "picker").apply { mkdirs() }, "photo-$number.jpg")
    }

    private fun file(uri: Uri) = uri.lastPathSegment?.toIntOrNull()?.let { file(context!!, it) }?.takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString())

    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}

internal object MaxApp {
    /** True for a link that the MAX messenger opens. */
    fun handles(intent: Intent) = intent.action == Intent.ACTION_VIEW && intent.data?.let { it.scheme == "https" && (it.host == "max.ru" || it.host.orEmpty().endsWith(".max.ru")) } == true

    /**
     * The MAX user [phone] opens [link] and confirms there, picking [matchCode] (the code the app
     * shows for a sign-in); MAX's server tells the bridge through its webhook. Returns its answer.
     */
    fun confirm(link: Uri, phone: String, matchCode: String?): String {
        val body = JSONObject().put("start", link.getQueryParameter("start").orEmpty()).put("phone", phone)
        matchCode?.let { body.put("match_code", it) }
        val connection = URL("https://backend.example/api/integrations/max-customer/webhook").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        val answer = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        connection.disconnect()
        return "$status $answer"
    }
}
