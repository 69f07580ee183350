/*
 * Recognises the robot by its advertised name and device type, and wraps toast display for a
 * stored context. Name matching goes through a static map that holds only robotName, so the check
 * is exact and case-sensitive.
 */
package com.solviza.windowscleanerrobot;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

public class RobotHelper {

    public static String robotName = "CleanRobot";
    private static HashMap<String, Integer> knownDevices = new HashMap<>();

    Context context;
    String tag;

    static {
        // The integer value is never read; only key presence matters.
        knownDevices.put(robotName, 1);
    }

    public RobotHelper(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * Only BluetoothDevice.DEVICE_TYPE_LE passes; any other type, including dual mode, is
     * rejected even when the name matches exactly.
     */
    public static boolean isRobotDevice(String name, int type) {
        // For example, "CleanRobot" gives true, while "cleanrobot" or "CleanRobot2" gives false.
        boolean robotDevice = knownDevices.containsKey(name);
        if(type == BluetoothDevice.DEVICE_TYPE_LE) {
            return robotDevice;
        } else
            return false;
    }

    public void showShortToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
