/*
 * Keeps a started service in the foreground to host the floating bubble, and on every start
 * command pushes one location sync. Each start rereads KdPrefs. When background running is off, it
 * hides the bubble and stops itself. Otherwise it calls startForeground, then either refreshes the
 * coefficients or hides the bubble, and may launch a sync thread.
 */
package ru.calbelix.kd.plugin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Фоновый виджет: держит плавающее окно КФ и раз за старт отправляет геолокацию. Runs in the
 * foreground only while KdPrefs.shouldRunBackground holds; otherwise it hides the bubble and stops.
 */
class KdWidgetService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY keeps the system from recreating a service that has just chosen to
        // stop.
        if (!KdPrefs.shouldRunBackground(this)) {
            OverlayManager.hide(this)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(
            KdNotificationHelper.NOTIF_FOREGROUND_ID,
            KdNotificationHelper.buildForegroundServiceNotification(this),
        )
        if (KdPrefs.overlayEnabled(this)) {
            OverlayManager.updateCoeffs(this, KdPrefs.overlayNearest(this), KdPrefs.overlayMax(this))
        } else {
            OverlayManager.hide(this)
        }
        if (KdPrefs.locationSharingActive(this)) {
            // Prefs are read on the calling thread, and only the captured values and the
            // application context reach the worker thread, so that thread holds no reference to
            // the service.
            val app = applicationContext
            val session = KdPrefs.session(app)
            val server = KdPrefs.server(app)
            Thread { LocationSyncHelper.syncNow(app, session, server) }.start()
        }
        // START_STICKY lets the system restart the service after it is killed; that restart runs
        // onStartCommand again and so repeats the prefs check.
        return START_STICKY
    }

    override fun onDestroy() {
        OverlayManager.hide(this)
        super.onDestroy()
    }

    companion object {
        /** The service itself decides whether to stay; callers run while the app is in front. */
        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, KdWidgetService::class.java))
        }
    }
}
