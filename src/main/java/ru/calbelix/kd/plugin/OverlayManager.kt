/*
 * Owns the single view drawn over other apps and switches it between a coefficients block and an
 * order block. root and orderMode are shared state: bubble creates and caches the view on first
 * use, setMode flips the visible block and reapplies opacity, and hide removes the view and resets
 * both. Every show call goes through bubble, so each one quietly does nothing without the overlay
 * permission. updateCoeffs keeps the current mode, which is why forceCoeffMode and
 * recoverCoeffModeIfStuck clear orderMode first to bring the coefficients back.
 */
package ru.calbelix.kd.plugin

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * Плавающее окно КД поверх других приложений: КФ (ближайший / максимум) или заказ (расчёт, итог).
 * Only touched on the main thread; callers from other threads go through runOnMain.
 */
object OverlayManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var root: View? = null
    private var orderMode = false

    fun runOnMain(block: () -> Unit) {
        // On the main looper the block runs inline and takes effect before runOnMain returns; from
        // any other thread it is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun isShowing(): Boolean = root != null

    /** Adds the bubble once; without the overlay permission nothing is added and null is returned. */
    private fun bubble(ctx: Context): View? {
        // Returning the cached view keeps a second addView from stacking another bubble on screen.
        root?.let { return it }
        // The view is inflated and added with the application context, so the bubble keeps no
        // reference to the service or activity that asked for it.
        val app = ctx.applicationContext
        if (!Settings.canDrawOverlays(app)) return null
        val view = LayoutInflater.from(app).inflate(R.layout.overlay_bubble, null)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            y = 160
        }
        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        // root is set only after addView returns, so an add that throws leaves no cached view and
        // the next call tries again.
        root = view
        return view
    }

    private fun setMode(view: View, order: Boolean) {
        orderMode = order
        view.findViewById<View>(R.id.overlay_coeff_block)?.visibility = if (order) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.overlay_order_block)?.visibility = if (order) View.VISIBLE else View.GONE
        applyOpacity(view.context)
    }

    /** Shows the coefficients; while an order is shown only the stored texts change. */
    fun updateCoeffs(ctx: Context, nearest: String, max: String) {
        val view = bubble(ctx) ?: return
        view.findViewById<TextView>(R.id.overlay_nearest)?.text = "Ближ. $nearest"
        view.findViewById<TextView>(R.id.overlay_max)?.text = "Макс. $max"
        setMode(view, orderMode)
    }

    fun forceCoeffMode(ctx: Context, nearest: String, max: String) {
        // Clearing the flag before updateCoeffs is what makes setMode show the coefficient block
        // instead of keeping the order.
        orderMode = false
        updateCoeffs(ctx, nearest, max)
    }

    /** Back to the coefficients when the bubble still shows an order that is no longer active. */
    fun recoverCoeffModeIfStuck(ctx: Context, nearest: String, max: String) {
        // All three checks are needed: with no bubble there is nothing to recover, and coefficient
        // mode or a still-active offer means nothing is stuck.
        if (root != null && orderMode && !OrderOfferState.isActive) forceCoeffMode(ctx, nearest, max)
    }

    fun showOrderLoading(ctx: Context) = showOrder(ctx, "…", "Считаем итог заказа")

    /** A null total means no estimate could be made. */
    fun showOrderPrice(ctx: Context, total: Int?) =
        if (total != null) showOrder(ctx, "$total ₽", "Итог заказа") else showOrder(ctx, "—", "Нет оценки")

    private fun showOrder(ctx: Context, price: String, hint: String) {
        val view = bubble(ctx) ?: return
        view.findViewById<TextView>(R.id.overlay_price)?.text = price
        view.findViewById<TextView>(R.id.overlay_price_hint)?.text = hint
        setMode(view, true)
    }

    fun applyOpacity(ctx: Context) {
        // Does nothing until the bubble exists; setMode calls it, so every mode change picks up
        // the saved opacity.
        root?.findViewById<View>(R.id.overlay_root)?.alpha = KdPrefs.overlayOpacity(ctx)
    }

    fun hide(ctx: Context) {
        // root and orderMode are reset before removeView, so the next bubble call starts fresh in
        // coefficient mode even if removal throws.
        val view = root ?: return
        root = null
        orderMode = false
        (ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
    }
}
