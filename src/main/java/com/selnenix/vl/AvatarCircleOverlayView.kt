package com.selnenix.vl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Dims the camera preview outside a centred circle; the circle's bounds (in this view's
 * coordinates) are the square the avatar is cropped to.
 */
class AvatarCircleOverlayView(context: Context) : View(context) {
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    /** The circle takes 80% of the shorter side. */
    fun getFrameBoundsInView(): RectF {
        val radius = min(width, height) * 0.4f
        val cx = width / 2f
        val cy = height / 2f
        return RectF(cx - radius, cy - radius, cx + radius, cy + radius)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = getFrameBoundsInView()
        val hole = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addOval(frame, Path.Direction.CW)
        }
        canvas.drawPath(hole, dim)
        canvas.drawOval(frame, ring)
    }
}
