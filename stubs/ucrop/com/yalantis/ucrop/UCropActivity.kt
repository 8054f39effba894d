/*
 * Stands in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity): a toolbar and a photo box
 * that shows the source image under a frame of the asked aspect ratio (dimmed outside, as a circle
 * when asked, with the grid and frame lines the options leave on). cropAndSaveImage cuts the
 * largest centred part of that ratio, scales it down to fit the asked largest size, writes it to
 * the output Uri in the asked format and answers as uCrop does: RESULT_OK with the output Uri and
 * the result size, or UCrop.RESULT_ERROR with the error. The toolbar's "Готово" crops as uCrop's
 * own action does; back or the toolbar's close cancels.
 */
package com.yalantis.ucrop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

open class UCropActivity : AppCompatActivity() {
    private var source: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = runCatching {
            val bytes = uri(UCrop.EXTRA_INPUT_URI)?.let { u -> contentResolver.openInputStream(u)?.use { it.readBytes() } }
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }.getOrNull()
        val toolbar = Toolbar(this).apply {
            id = R.id.toolbar
            title = "Обрезка"
            setTitleTextColor(Color.WHITE)
            setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
            setNavigationOnClickListener { finish() }
            menu.add("Готово").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener { cropAndSaveImage(); true }
        }
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(source) }
        val photoBox = RelativeLayout(this).apply {
            id = R.id.ucrop_photobox
            addView(image, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(FrameView(), RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
            addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(photoBox, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
    }

    protected fun cropAndSaveImage() {
        runCatching {
            val bitmap = source ?: error("Не удалось прочитать изображение")
            val output = uri(UCrop.EXTRA_OUTPUT_URI) ?: error("Не указан файл результата")
            val rect = cropRect(bitmap.width, bitmap.height)
            val maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0).takeIf { it > 0 } ?: rect.width()
            val maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0).takeIf { it > 0 } ?: rect.height()
            val scale = min(1f, min(maxWidth.toFloat() / rect.width(), maxHeight.toFloat() / rect.height()))
            val width = (rect.width() * scale).roundToInt().coerceAtLeast(1)
            val height = (rect.height() * scale).roundToInt().coerceAtLeast(1)
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(result).drawBitmap(bitmap, rect, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
            val format = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME)?.let(Bitmap.CompressFormat::valueOf)
                ?: Bitmap.CompressFormat.JPEG
            val quality = intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90)
            val encoded = ByteArrayOutputStream().also { result.compress(format, quality, it) }.toByteArray()
            contentResolver.openOutputStream(output)?.use { it.write(encoded) } ?: error("Не удалось сохранить изображение")
            Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, width)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, height)
        }.onSuccess { setResult(RESULT_OK, it) }
            .onFailure { setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, it)) }
        finish()
    }

    @Suppress("DEPRECATION")
    private fun uri(name: String): Uri? = intent.getParcelableExtra(name)

    /** The largest centred rectangle of the asked aspect ratio; the whole image without one. */
    private fun cropRect(width: Int, height: Int): Rect {
        val x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        if (x <= 0f || y <= 0f) return Rect(0, 0, width, height)
        val cropWidth = min(width.toFloat(), height * x / y).roundToInt().coerceIn(1, width)
        val cropHeight = min(height.toFloat(), width * y / x).roundToInt().coerceIn(1, height)
        val left = (width - cropWidth) / 2
        val top = (height - cropHeight) / 2
        return Rect(left, top, left + cropWidth, top + cropHeight)
    }

    /** Dims the image outside the part that will be kept (a circle with setCircleDimmedLayer), with grid and frame lines unless turned off. */
    private inner class FrameView : View(this@UCropActivity) {
        private val dim = Paint().apply { color = Color.argb(140, 0, 0, 0) }
        private val line = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }
        private val grid = Paint().apply { color = Color.argb(160, 255, 255, 255); strokeWidth = 1f }

        override fun onDraw(canvas: Canvas) {
            val bitmap = source ?: return
            val fit = min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val left = (width - bitmap.width * fit) / 2
            val top = (height - bitmap.height * fit) / 2
            val crop = cropRect(bitmap.width, bitmap.height)
            val frame = RectF(left + crop.left * fit, top + crop.top * fit, left + crop.right * fit, top + crop.bottom * fit)
            if (intent.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, false)) {
                // Dims everything outside the circle inscribed in the frame.
                val path = Path().apply { fillType = Path.FillType.EVEN_ODD; addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW); addOval(frame, Path.Direction.CW) }
                canvas.drawPath(path, dim)
            } else {
                canvas.drawRect(0f, 0f, width.toFloat(), frame.top, dim)
                canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), dim)
                canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dim)
                canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, dim)
            }
            if (intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_GRID, true)) {
                for (i in 1..2) {
                    val x = frame.left + frame.width() * i / 3
                    val y = frame.top + frame.height() * i / 3
                    canvas.drawLine(x, frame.top, x, frame.bottom, grid)
                    canvas.drawLine(frame.left, y, frame.right, y, grid)
                }
            }
            if (intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_FRAME, true)) canvas.drawRect(frame, line)
        }
    }
}
