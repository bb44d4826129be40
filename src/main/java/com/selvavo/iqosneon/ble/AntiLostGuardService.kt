package com.selvavo.iqosneon.ble

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** 防丢守护：连接期间的前台服务，常驻通知显示设备电量与信号。 */
class AntiLostGuardService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
        val n = NeonNotifier.builder(this, NeonNotifier.CHANNEL_GUARD)
            .setContentTitle("防丢守护中")
            .setContentText(text)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_TEXT = "text"
        private const val NOTIFICATION_ID = 1003

        /** Starts the guard, or updates its notification text when it already runs. */
        fun startOrUpdate(context: Context, text: String) {
            context.startForegroundService(Intent(context, AntiLostGuardService::class.java).putExtra(EXTRA_TEXT, text))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AntiLostGuardService::class.java))
        }
    }
}
