/*
 * Reads the current battery state from the sticky battery-changed broadcast and packs it into a
 * PowerStatus. That status says whether the battery is charging or full, whether power comes over
 * USB or AC, and the charge level as a percentage. PowerStatus is a mutable holder whose setters
 * return the same object for chaining.
 */
package com.dranoto.common.power.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerUtils {

    private static final String TAG = "PowerUtils";

    public static PowerStatus getPowerStatus(Context context) {
        // Passing a null receiver registers nothing; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, and every extra below is read from it.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a device left plugged in at 100% still reports
        // true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only USB and AC are tested; any other plug value, or -1 when the extra is absent, leaves
        // both flags false.
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Scales the raw level to 0–100 with float division, e.g. level 45 over scale 50 gives
        // 90.0; if both extras are missing, -1 * 100 / -1 yields 100.0.
        return new PowerStatus(isCharging, usbCharge, acCharge, level * 100f / scale);
    }

    public static class PowerStatus {

        private boolean charging, usbCharge, acCharge;

        private float level;

        public PowerStatus(boolean charging, boolean usbCharge, boolean acCharge, float level) {
            this.charging = charging;
            this.usbCharge = usbCharge;
            this.acCharge = acCharge;
            this.level = level;
        }

        public boolean isCharging() {
            return charging;
        }

        public PowerStatus setCharging(boolean charging) {
            this.charging = charging;
            return this;
        }

        public boolean isUsbCharge() {
            return usbCharge;
        }

        public PowerStatus setUsbCharge(boolean usbCharge) {
            this.usbCharge = usbCharge;
            return this;
        }

        public boolean isAcCharge() {
            return acCharge;
        }

        public PowerStatus setAcCharge(boolean acCharge) {
            this.acCharge = acCharge;
            return this;
        }

        public float getLevel() {
            return level;
        }

        public PowerStatus setLevel(float level) {
            this.level = level;
            return this;
        }

        @Override
        public String toString() {
            return "PowerStatus{" +
                    "charging=" + charging +
                    ", usbCharge=" + usbCharge +
                    ", acCharge=" + acCharge +
                    ", level=" + level +
                    '}';
        }

    }

}
