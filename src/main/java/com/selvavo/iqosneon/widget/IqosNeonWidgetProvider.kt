/*
 * Renders home-screen widgets from the last stored snapshot of device state. Both the system's
 * onUpdate and app code calling updateAll go through updateOne, which reads the snapshot from
 * NeonStorage, fills the layout's text views, and sets a tap action that opens MainActivity.
 * Nothing is cached between calls, so every update rereads storage.
 */
package com.selvavo.iqosneon.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.selvavo.iqosneon.MainActivity
import com.selvavo.iqosneon.R
import com.selvavo.iqosneon.data.NeonStorage
import com.selvavo.iqosneon.data.WidgetSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IqosNeonWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        appWidgetIds.forEach { widgetId ->
            updateOne(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val cn = ComponentName(context, IqosNeonWidgetProvider::class.java)
            val ids = mgr.getAppWidgetIds(cn)
            // Returns early when no widget of this provider is placed.
            if (ids.isEmpty()) return
            ids.forEach { id -> updateOne(context, mgr, id) }
        }

        private fun updateOne(context: Context, mgr: AppWidgetManager, widgetId: Int) {
            // The snapshot is loaded once per widget id.
            val snap: WidgetSnapshot = NeonStorage(context).loadWidgetSnapshot()
            val v = RemoteViews(context.packageName, R.layout.widget_iqos_neon)
            v.setTextColor(R.id.widgetBrand, snap.accentColorArgb)

            val statusText = buildString {
                // The first matching case wins: locked outranks holder charging, which outranks
                // connected; locked is compared with true, so null counts as not locked.
                when {
                    snap.locked == true -> append("已锁定")
                    snap.holderCharging -> append("烟杆回充中")
                    snap.connected -> append("在线")
                    else -> append("离线快照")
                }
                // A timestamp of zero or less adds no time; otherwise it is shown in local time,
                // e.g. "在线 · 14:05".
                if (snap.updatedAtMs > 0) {
                    val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(Date(snap.updatedAtMs))
                    append(" · ").append(hm)
                }
            }
            v.setTextViewText(R.id.widgetStatus, statusText)
            // A null battery level shows "--%"; 82 shows "82%".
            v.setTextViewText(R.id.widgetCharger, snap.chargerBattery?.let { "$it%" } ?: "--%")
            v.setTextViewText(R.id.widgetHolder, snap.holderBattery?.let { "$it%" } ?: "--%")
            // A null total shows "--", e.g. "12 / --".
            v.setTextViewText(R.id.widgetPuffs, "${snap.todayPuffs} / ${snap.totalPuffs ?: "--"}")

            val launch = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP reuses an
                // existing MainActivity instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using widgetId as the request code gives each widget its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a new one.
            val pi = PendingIntent.getActivity(
                context,
                widgetId,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            v.setOnClickPendingIntent(R.id.widgetRoot, pi)
            // The pushed RemoteViews replaces the widget's whole previous view.
            mgr.updateAppWidget(widgetId, v)
        }
    }
}
