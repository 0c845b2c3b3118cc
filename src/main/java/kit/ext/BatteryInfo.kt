/*
 * Snapshot of charging state, plug type and whole-number charge percentage built by the battery
 * receiver.
 */
package kit.ext

data class BatteryInfo(
    val isCharging: Boolean,
    val usbCharge: Boolean,
    val acCharge: Boolean,
    val batteryPct: Int,
)
