/*
 * Holds UUID strings for GATT services, characteristics and descriptors, and turns BluetoothGatt
 * status codes into short Spanish messages for display. The fields are public, static and not
 * final, so any code can read or reassign them and every user of the class sees the same values.
 */
package com.solviza.windowscleanerrobot;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;

public class GattConstants {

    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String userDescriptionUuid = "00002901-0000-1000-8000-00805f9b34fb";

    public static String genericAccessServiceUuid = "00001800-0000-1000-8000-00805f9b34fb";
    public static String deviceNameUuid = "00002a00-0000-1000-8000-00805f9b34fb";

    public static String genericAttributeServiceUuid = "00001801-0000-1000-8000-00805f9b34fb";
    public static String serviceChangedUuid = "00002a05-0000-1000-8000-00805f9b34fb";

    /**
     * These three strings identify the custom service and its command and data characteristics;
     * they share the base suffix of the other UUIDs and differ only in the leading short value.
     */
    public static String customServiceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String commandCharacteristicUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String dataCharacteristicUuid = "0000fff1-0000-1000-8000-00805f9b34fb";

    private static HashMap<String, String> lookup = new HashMap<>();

    /**
     * Maps each listed BluetoothGatt status constant to a fixed message through the switch. A
     * status with no case, for example 200, falls through to the default and comes back as the
     * decimal text "200", so the method never returns null.
     */
    public static String statusMessage(int status) {
        String message;

        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                message = "Operacion exitosa";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                message = "Lectura no permitida";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                message = "Escritura no permitida";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                message = "Autenticacion insuficiente";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                message = "Peticion no soportada";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                message = "Offset inválido";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                message = "Longitud inválida";
                break;
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                message = "Conexion congestionada";
                break;
            case BluetoothGatt.GATT_FAILURE:
                message = "Fallo general";
                break;
            default:
                message = String.valueOf(status);
                break;
        }
        return message;
    }
}
