/*
 * Reports battery state to a callback: once right away from the sticky battery intent returned at
 * registration, then on each battery change or power connect/disconnect. Each intent is turned
 * into a BatteryInfo by getBatteryInfo. The caller owns the returned receiver and must unregister
 * it.
 */
package kit.ext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

fun Context.registerReceiverBattery(block: (BatteryInfo) -> Unit): BroadcastReceiver {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Plugging in or out carries no battery extras, so the sticky battery state is read.
            getBatteryInfo(block, intent?.takeIf { it.action == Intent.ACTION_BATTERY_CHANGED }
                ?: registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
        }
    }
    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
    intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
    // The return value is the current sticky battery intent, so the first report doesn't wait for
    // a broadcast.
    val batteryStatus = registerReceiver(receiver, intentFilter)
    getBatteryInfo(block, batteryStatus)
    return receiver
}

/**
 * Missing extras or a null intent default to -1, so every flag becomes false and the percentage
 * becomes 0.
 */
private fun getBatteryInfo(block: (BatteryInfo) -> Unit, batteryStatus: Intent?) {
    val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    // A full battery counts as charging.
    val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

    val chargePlug: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
    val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
    val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

    val batteryPct: Float? = batteryStatus?.let { intent ->
        val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level is scaled to a percentage: level 45 on scale 100 gives 45.0, and level 3 on scale
        // 4 gives 75.0.
        level * 100 / scale.toFloat()
    }
    // The percentage is truncated to an Int, so 99.6 reports as 99.
    block(BatteryInfo(isCharging, usbCharge, acCharge, batteryPct?.toInt() ?: 0))
}
