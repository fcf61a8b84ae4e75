/*
 * Builds and posts the app's notifications on Android notification channels. ensureChannels
 * creates six channels, each with its own importance, vibration and sound. Every public build or
 * show method calls it first, so callers need no setup step. Sounds are looked up in res/raw by
 * name and the small icon in drawables, each falling back to a system default when the resource is
 * missing. The three show methods post through NotificationManager under the caller's id, while
 * buildForegroundServiceNotification only returns a Notification without posting it.
 */
package ru.calbelix.kd.plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Канальная структура уведомлений КД.
 * Ранги (от высокого к низкому):
 *   CHANNEL_COEFF      — IMPORTANCE_HIGH    — КЭФ обновления
 *   CHANNEL_MESSAGE    — IMPORTANCE_HIGH    — сообщения в чате КД
 *   CHANNEL_DM         — IMPORTANCE_HIGH    — ЛС (стиль ICQ)
 *   CHANNEL_GENERAL    — IMPORTANCE_DEFAULT — прочие пуши
 *   CHANNEL_ORDER      — IMPORTANCE_LOW     — заказы (аналитика)
 *   CHANNEL_FOREGROUND — IMPORTANCE_MIN     — служебное уведомление виджета
 */
object KdNotificationHelper {

    /**
     * These values are channel ids on the device, and notifications name their channel by them.
     * Renaming one creates a separate channel rather than changing the existing one.
     */
    const val CHANNEL_COEFF   = "kd_coeff"
    const val CHANNEL_MESSAGE = "kd_message"
    const val CHANNEL_DM      = "kd_dm"
    const val CHANNEL_ORDER   = "kd_order"
    const val CHANNEL_GENERAL = "kd_general"
    const val CHANNEL_FOREGROUND = "kd_foreground"
    const val NOTIF_FOREGROUND_ID = 1001

    /** PendingIntent для открытия приложения по тапу */
    private fun launchIntent(ctx: Context): PendingIntent {
        // The package's launcher intent is preferred. The explicit class name is used only when
        // the package has no launch activity.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(ctx, Class.forName("ru.calbelix.kd.MainActivity"))
        // SINGLE_TOP avoids stacking a new copy when that activity is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every caller shares one PendingIntent. An
        // explicit mutability flag is required when targeting Android 12 and later.
        return PendingIntent.getActivity(
            ctx, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Uri звука из res/raw/{name}, иначе системный звук уведомления */
    private fun soundUri(ctx: Context, name: String): Uri {
        // getIdentifier returns 0 when no res/raw resource has that name. For example, if kd_coeff
        // is absent, that channel gets the default notification sound.
        val id = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
        return if (id != 0)
            Uri.parse("android.resource://${ctx.packageName}/$id")
        else
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    /** Создаёт все каналы (идемпотентно). */
    fun ensureChannels(ctx: Context) {
        // Channels exist only from API 26. Below that this method does nothing, and the builders'
        // priority settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Once a channel exists, creating it again does not reset its importance, sound or
        // vibration, and user changes are kept. So calling this before every notification is
        // cheap, but edits to those settings here reach only devices where the id is new.
        listOf(
            NotificationChannel(CHANNEL_COEFF, "Кэф и индикатор", NotificationManager.IMPORTANCE_HIGH).apply {
                description  = "Обновления коэффициента в реальном времени"
                enableVibration(true)
                // The pattern is in milliseconds: no delay, 80 vibrate, 40 pause, 80 vibrate.
                vibrationPattern = longArrayOf(0, 80, 40, 80)
                lightColor = Color.parseColor("#FFC800")
                setSound(
                    soundUri(ctx, "kd_coeff"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            },
            NotificationChannel(CHANNEL_MESSAGE, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                description  = "Ответы в чате, упоминания, лайки и комментарии (стиль iMessage)"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 60, 30, 60)
                setSound(
                    soundUri(ctx, "kd_message"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            },
            NotificationChannel(CHANNEL_DM, "Личные сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                description  = "Личные сообщения (звук ICQ)"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 70, 35, 70)
                setSound(
                    soundUri(ctx, "kd_dm"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            },
            NotificationChannel(
                CHANNEL_ORDER,
                "Заказы (аналитика)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Подтверждение записи адресов из Яндекс.Про"
                // setSound(null, null) gives this channel no sound at all.
                setSound(null, null)
            },
            NotificationChannel(CHANNEL_GENERAL, "Общие", NotificationManager.IMPORTANCE_DEFAULT).apply {
                // Unlike the other channels with sound, this one is given no AudioAttributes.
                setSound(
                    soundUri(ctx, "kd_general"),
                    null
                )
            },
            NotificationChannel(CHANNEL_FOREGROUND, "Фоновый виджет", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Служебное уведомление для обновления плавающего виджета"
                // No badge, no sound and minimum importance keep the ongoing service notification
                // as unobtrusive as the platform allows.
                setShowBadge(false)
                setSound(null, null)
            }
        ).forEach { nm.createNotificationChannel(it) }
    }

    // ── Фоновый виджет (ForegroundService) ─────────────────────────────────

    fun buildForegroundServiceNotification(ctx: Context): Notification {
        // Channels must exist first, because on API 26 and later a notification for a missing
        // channel is not shown.
        ensureChannels(ctx)
        // Ongoing stops the notification from being swiped away. Silent and alert-once stop it
        // from sounding when it is rebuilt.
        return NotificationCompat.Builder(ctx, CHANNEL_FOREGROUND)
            .setContentTitle("КД")
            .setContentText("Виджет активен")
            .setSmallIcon(iconId(ctx))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(launchIntent(ctx))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    // ── Индивидуальные уведомления ─────────────────────────────────────────

    fun showCoeffNotification(ctx: Context, id: Int, title: String, body: String, bigText: String?) {
        ensureChannels(ctx)
        // The PendingIntent request code is the notification id, so each id gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes that PendingIntent when the same id is
        // shown again.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_COEFF)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(iconId(ctx))
            .setColor(Color.parseColor("#FFC800"))
            .setAutoCancel(true)
            .setContentIntent(
                ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
                    .let { i -> PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // The expanded text style is applied only when bigText has visible content. Null, empty or
        // whitespace-only text leaves the plain collapsed form.
        if (!bigText.isNullOrBlank())
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, builder.build())
    }

    /**
     * Falls back to a built-in system icon when the app has no ic_stat_kd drawable, since every
     * notification needs a small icon.
     */
    private fun iconId(ctx: Context): Int {
        val id = ctx.resources.getIdentifier("ic_stat_kd", "drawable", ctx.packageName)
        return if (id != 0) id else android.R.drawable.ic_dialog_info
    }

    fun showDmNotification(ctx: Context, id: Int, title: String, body: String) {
        ensureChannels(ctx)
        // The title serves as both the sender's display name and key, so senders with the same
        // title count as one person. The local user has the fixed key "me".
        val person = Person.Builder().setName(title).setKey(title).build()
        val me     = Person.Builder().setName("Вы").setKey("me").build()
        // Each call builds a new style holding only this one message, timestamped now. Posting
        // again under the same id replaces the message rather than appending to it.
        val style  = NotificationCompat.MessagingStyle(me)
            .addMessage(body, System.currentTimeMillis(), person)

        val n = NotificationCompat.Builder(ctx, CHANNEL_DM)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(style)
            .setSmallIcon(iconId(ctx))
            .setColor(Color.parseColor("#FFC800"))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(
                ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
                    .let { i -> PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, n)
    }

    /**
     * Identical to showDmNotification except for the channel. The two differ only in that
     * channel's sound, vibration pattern and user settings.
     */
    fun showMessageNotification(ctx: Context, id: Int, title: String, body: String) {
        ensureChannels(ctx)
        val person = Person.Builder().setName(title).setKey(title).build()
        val me     = Person.Builder().setName("Вы").setKey("me").build()
        val style  = NotificationCompat.MessagingStyle(me)
            .addMessage(body, System.currentTimeMillis(), person)

        val n = NotificationCompat.Builder(ctx, CHANNEL_MESSAGE)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(style)
            .setSmallIcon(iconId(ctx))
            .setColor(Color.parseColor("#FFC800"))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(
                ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
                    .let { i -> PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, n)
    }
}
