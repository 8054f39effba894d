package com.selnenix.vl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Dims the camera preview outside a centred document frame (ID-card proportions, 1.58:1); the
 * frame (in this view's coordinates) is what the captured photo is cropped to.
 */
class DocumentFrameOverlayView(context: Context) : View(context) {
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    /** The frame takes 90% of the width, centred. */
    val frameRectInView: RectF
        get() {
            val w = width * 0.9f
            val h = w / 1.58f
            val left = (width - w) / 2f
            val top = (height - h) / 2f
            return RectF(left, top, left + w, top + h)
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = frameRectInView
        val hole = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(hole, dim)
        canvas.drawRect(frame, border)
    }
}
