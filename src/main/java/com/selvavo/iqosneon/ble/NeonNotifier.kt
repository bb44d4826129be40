package com.selvavo.iqosneon.ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.selvavo.iqosneon.MainActivity

/** 通知：冷静倒计时结束、意外断连提醒；各自的通知渠道在首次使用时创建。 */
object NeonNotifier {

    const val CHANNEL_ALERT = "neon_alert"
    const val CHANNEL_GUARD = "neon_guard"
    private const val ID_COOLDOWN = 1001
    private const val ID_LOST = 1002

    fun notifyCooldownFinished(context: Context) {
        post(context, ID_COOLDOWN, "冷静倒计时结束", "现在可以解锁设备了")
    }

    /** The link dropped without the user asking; the last RSSI is shown when known. */
    fun notifyDeviceLost(context: Context, deviceName: String, lastRssi: Int?) {
        val rssiTxt = lastRssi?.let { " · 最后信号 ${it}dBm" } ?: ""
        post(context, ID_LOST, "设备已断开：$deviceName", "请确认设备是否遗落$rssiTxt")
    }

    internal fun builder(context: Context, channelId: String): Notification.Builder {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(channelId) == null) {
            val (name, importance) = if (channelId == CHANNEL_GUARD) "防丢守护" to NotificationManager.IMPORTANCE_LOW
            else "设备提醒" to NotificationManager.IMPORTANCE_HIGH
            nm.createNotificationChannel(NotificationChannel(channelId, name, importance))
        }
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(open)
    }

    private fun post(context: Context, id: Int, title: String, text: String) {
        val n = builder(context, CHANNEL_ALERT).setContentTitle(title).setContentText(text).setAutoCancel(true).build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, n)
    }
}
