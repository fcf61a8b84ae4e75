package ru.calbelix.kd.plugin

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

object AirplaneModeHelper {
    private const val TAG = "KdAirplane"

    /**
     * Missing or unreadable settings read as airplane mode off.
     */
    fun isEnabled(ctx: Context): Boolean = try {
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
    } catch (_: Exception) {
        false
    }

    /**
     * проверка пермисшенов для автоматического переключения
     */
    fun canToggleDirectly(ctx: Context): Boolean = try {
        val cr = ctx.contentResolver
        // Test write needs permission to write global settings. The key is left at 0 afterwards.
        Settings.Global.putInt(cr, "kd_airplane_probe", 1)
        Settings.Global.putInt(cr, "kd_airplane_probe", 0)
        true
    } catch (_: Exception) {
        false
    }

    /** Включает или выключает авиарежим, если есть право писать в глобальные настройки. */
    fun setEnabled(ctx: Context, enabled: Boolean): Boolean {
        if (!canToggleDirectly(ctx)) return false
        return try {
            Settings.Global.putInt(
                ctx.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                if (enabled) 1 else 0,
            )
            // The setting write alone does not notify listeners, so the change is broadcast with
            // the new state. Only the system may send this broadcast; a refusal leaves the written
            // setting in force.
            val intent = Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).apply {
                putExtra("state", enabled)
            }
            try {
                ctx.sendBroadcast(intent)
            } catch (e: SecurityException) {
                Log.w(TAG, "airplane broadcast denied: ${e.message}")
            }
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "airplane toggle denied: ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "airplane toggle error: ${e.message}")
            false
        }
    }

    fun toggle(ctx: Context): Boolean =
        if (canToggleDirectly(ctx)) {
            setEnabled(ctx, !isEnabled(ctx))
        } else {
            openConnectivityPanel(ctx)
        }

    /** Открывает системную панель соединения или настройки авиарежима / беспроводных сетей. */
    fun openConnectivityPanel(ctx: Context): Boolean {
        val intents = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
            } else {
                null
            },
            Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
        )
        for (intent in intents) {
            try {
                // NEW_TASK is required because `ctx` may not be an Activity. The first intent that
                // launches wins.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Exception) {
            }
        }
        return false
    }
}
