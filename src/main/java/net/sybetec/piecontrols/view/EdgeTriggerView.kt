package net.sybetec.piecontrols.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieConfig

/**
 * Thin strip view placed along one screen edge; a touch-down on it hands the raw screen position
 * and its edge to the callback, which is expected to open the pie menu.
 */
class EdgeTriggerView(
    context: Context,
    val edge: EdgePosition,
    private var config: PieConfig,
    private val onTriggerActivated: (rawX: Float, rawY: Float, edge: EdgePosition) -> Unit
) : View(context) {

    private val indicatorRect = RectF()
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3300A896") // 低透明度指示条填充
        style = Paint.Style.FILL
    }
    private val indicatorBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5500A896")
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(1f)
    }

    init {
        // Clickable so the view keeps receiving the gesture after ACTION_DOWN; not focusable so it
        // never takes key focus from the app underneath.
        isClickable = true
        isFocusable = false
    }

    fun updateConfig(newConfig: PieConfig) {
        this.config = newConfig
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the down event triggers; later moves and the up go to the default View handling, so
        // one gesture fires the callback once.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are screen-relative, matching the space the pie menu positions
            // itself in, not this strip's local space.
            onTriggerActivated(event.rawX, event.rawY, edge)
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!config.showEdgeIndicator) return

        val w = width.toFloat()
        val h = height.toFloat()
        
        when (edge) {
            EdgePosition.LEFT -> {
                // 绘制边缘指示条
                val margin = 0.15f * h
                val length = h - 2 * margin
                val thickness = dpToPx(3.5f)
                indicatorRect.set(0f, margin, thickness, margin + length)
                canvas.drawRoundRect(indicatorRect, thickness / 2f, thickness / 2f, indicatorPaint)
                canvas.drawRoundRect(indicatorRect, thickness / 2f, thickness / 2f, indicatorBorderPaint)
            }
            EdgePosition.RIGHT -> {
                val margin = 0.15f * h
                val length = h - 2 * margin
                val thickness = dpToPx(3.5f)
                indicatorRect.set(w - thickness, margin, w, margin + length)
                canvas.drawRoundRect(indicatorRect, thickness / 2f, thickness / 2f, indicatorPaint)
                canvas.drawRoundRect(indicatorRect, thickness / 2f, thickness / 2f, indicatorBorderPaint)
            }
            EdgePosition.BOTTOM -> {
                // The bottom indicator is shorter, spanning the middle 50% of the width.
                val margin = 0.25f * w
                val length = w - 2 * margin
                val thickness = dpToPx(3.5f)
                indicatorRect.set(margin, h - thickness, margin + length, h)
                canvas.drawRoundRect(indicatorRect, thickness / 2f, thickness / 2f, indicatorPaint)
                canvas.drawRoundRect(indicatorRect, thickness / 2f, thickness / 2f, indicatorBorderPaint)
            }
        }
    }

    private fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }
}
