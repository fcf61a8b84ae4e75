/*
 * Exposes native Android features to the Capacitor web layer as the KdNative plugin. Each
 * @PluginMethod reads its arguments from the PluginCall, using defaults when they are absent,
 * passes them to KdPrefs or a helper object, and then resolves the call. Settings are written
 * through KdPrefs before any side effect, so later service-start checks and overlay updates read
 * the new values. Order events travel the other way: code outside the plugin pushes JSON into the
 * shared orderBridge, and load() connects that bridge to notifyListeners. Location and activity
 * posts run on new threads, and overlay view work runs on the main thread through
 * OverlayManager.runOnMain.
 */
package ru.calbelix.kd.plugin

import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import ru.calbelix.kd.KdRuStoreRegistrar

/**
 * Нативные функции КД для веб-слоя: авторизация, overlay, геолокация, уведомления, авиарежим,
 * медиа. Each method hands on to the helper that does the work.
 */
@CapacitorPlugin(name = "KdNative")
class KdNativePlugin : Plugin() {

    /**
     * As a companion val there is one bridge per process. Each load() overwrites its handler, so
     * events reach the most recently loaded plugin instance.
     */
    companion object {
        /** Reached by the notification listener, which runs outside the plugin. */
        val orderBridge = KdNativePluginBridge()
    }

    override fun load() {
        // Until this runs, the bridge has no handler and emitOrderDetected drops its data. After
        // it runs, each order JSONObject becomes an "orderDetected" event for JS listeners.
        orderBridge.setOrderHandler { data -> notifyListeners("orderDetected", JSObject.fromJSONObject(data)) }
    }

    // ---- Авторизация ----

    @PluginMethod
    fun saveAuth(call: PluginCall) {
        // Missing arguments become empty strings, and tariff falls back to "express". The server
        // value is normalized inside KdPrefs.save.
        KdPrefs.save(
            context,
            call.getString("session", "")!!,
            call.getString("server", "")!!,
            call.getString("city", "")!!,
            call.getString("tariff", "express")!!,
        )
        KdRuStoreRegistrar.scheduleAfterLogin(context)
        // This runs after save because shouldRunBackground reads the session just written. apply()
        // updates the in-memory prefs at once, so the check sees the new value. With a blank
        // session, no service is started.
        if (KdPrefs.shouldRunBackground(context)) KdWidgetService.start(context)
        call.resolve()
    }

    // ---- Overlay (plugin methods run on Capacitor's thread; views are touched on the main one) ----

    @PluginMethod
    fun setOverlayEnabled(call: PluginCall) {
        KdPrefs.setOverlayEnabled(context, call.getBoolean("enabled", false)!!)
        // The service is started whether the flag was turned on or off.
        KdWidgetService.start(context)
        call.resolve()
    }

    @PluginMethod
    fun setOverlayOpacity(call: PluginCall) {
        // Opacity is clamped to 0.25..1 when stored, and the call resolves with the value read
        // back. For example, sending 0.1 resolves with 0.25.
        KdPrefs.setOverlayOpacity(context, call.getFloat("opacity", 0.85f)!!)
        // The call resolves inside the main-thread block, after the overlay has applied the new
        // opacity.
        OverlayManager.runOnMain {
            OverlayManager.applyOpacity(context)
            call.resolve(JSObject().put("opacity", KdPrefs.overlayOpacity(context).toDouble()))
        }
    }

    @PluginMethod
    fun updateOverlayCoeffs(call: PluginCall) {
        val nearest = call.getString("nearest", "—")!!
        val max = call.getString("max", "—")!!
        // The values are saved even when no overlay is showing. Only a visible overlay receives
        // them directly; the default for each is "—".
        KdPrefs.saveOverlayCoeffs(context, nearest, max)
        OverlayManager.runOnMain {
            if (OverlayManager.isShowing()) OverlayManager.updateCoeffs(context, nearest, max)
            call.resolve()
        }
    }

    // ---- Геолокация и активность ----

    @PluginMethod
    fun setLocationSharing(call: PluginCall) {
        KdPrefs.setLocationSharingActive(context, call.getBoolean("active", false)!!)
        // As in saveAuth, the service start depends on the combined shouldRunBackground check.
        // Turning sharing off neither starts nor stops anything here.
        if (KdPrefs.shouldRunBackground(context)) KdWidgetService.start(context)
        call.resolve()
    }

    @PluginMethod
    fun syncLocation(call: PluginCall) {
        // The application context, not the plugin's context, is captured for the worker thread.
        val ctx = context.applicationContext
        // A new thread is started for each call. The call resolves with no data once syncNow
        // returns.
        Thread {
            LocationSyncHelper.syncNow(ctx, KdPrefs.session(ctx), KdPrefs.server(ctx))
            call.resolve()
        }.start()
    }

    @PluginMethod
    fun postActivity(call: PluginCall) {
        val ctx = context.applicationContext
        val type = call.getString("type", "")!!
        Thread {
            // Argument order differs from syncNow: postActivity takes server before session.
            LocationSyncHelper.postActivity(ctx, KdPrefs.server(ctx), KdPrefs.session(ctx), type)
            call.resolve()
        }.start()
    }

    // ---- Уведомления ----

    @PluginMethod
    fun showCoeffNotification(call: PluginCall) {
        // A missing id becomes 0, and showing again with the same id replaces the earlier
        // notification. bigText may be null.
        KdNotificationHelper.showCoeffNotification(
            context, call.getInt("id", 0)!!, call.getString("title", "")!!,
            call.getString("body", "")!!, call.getString("bigText"),
        )
        call.resolve()
    }

    @PluginMethod
    fun showDmNotification(call: PluginCall) {
        KdNotificationHelper.showDmNotification(
            context, call.getInt("id", 0)!!, call.getString("title", "")!!, call.getString("body", "")!!,
        )
        call.resolve()
    }

    @PluginMethod
    fun showMessageNotification(call: PluginCall) {
        KdNotificationHelper.showMessageNotification(
            context, call.getInt("id", 0)!!, call.getString("title", "")!!, call.getString("body", "")!!,
        )
        call.resolve()
    }

    // ---- Авиарежим ----

    @PluginMethod
    fun isAirplaneModeOn(call: PluginCall) {
        call.resolve(JSObject().put("enabled", AirplaneModeHelper.isEnabled(context)))
    }

    @PluginMethod
    fun toggleAirplaneMode(call: PluginCall) {
        // ok carries toggle's own result. enabled is read afterwards, so it reflects the state
        // after the attempt.
        val done = AirplaneModeHelper.toggle(context)
        call.resolve(JSObject().put("ok", done).put("enabled", AirplaneModeHelper.isEnabled(context)))
    }

    // ---- Медиа ----

    @PluginMethod
    fun takePhoto(call: PluginCall) = MediaHelper.takePhoto(this, call)

    @PluginMethod
    fun pickGallery(call: PluginCall) = MediaHelper.pickGallery(this, call)

    @PluginMethod
    fun recordAudio(call: PluginCall) = MediaHelper.recordAudio(this, call)

    @PluginMethod
    fun startAudioRecording(call: PluginCall) = MediaHelper.startAudioRecording(this, call)

    /**
     * The stop methods receive only the call, not the plugin instance, unlike the start methods.
     */
    @PluginMethod
    fun stopAudioRecording(call: PluginCall) = MediaHelper.stopAudioRecording(call)

    @PluginMethod
    fun startVideoRecording(call: PluginCall) = MediaHelper.startVideoRecording(this, call)

    @PluginMethod
    fun stopVideoRecording(call: PluginCall) = MediaHelper.stopVideoRecording(call)

    /**
     * The call argument is ignored; only the ActivityResult is passed to MediaHelper.
     */
    @ActivityCallback
    fun onPhotoResult(call: PluginCall?, result: ActivityResult) = MediaHelper.handlePhotoResult(result)

    @ActivityCallback
    fun onGalleryResult(call: PluginCall?, result: ActivityResult) = MediaHelper.handleGalleryResult(result)
}
