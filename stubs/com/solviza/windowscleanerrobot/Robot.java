/*
 * Stand-in for the window-cleaning robot, a Bluetooth LE device that is not rebuilt here: a
 * peripheral on Robolectric's Bluetooth shadows with only what the app uses. It reports itself to
 * the app's LE scan, serves the service fff0 (fff1 notifies data, fff2 takes command frames) to each
 * GATT that the app opens to it, keeps the frames written to fff2, and can notify or drop the link.
 */
package com.solviza.windowscleanerrobot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Robot {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString(GattConstants.customServiceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
            UUID.fromString(GattConstants.dataCharacteristicUuid),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(
            UUID.fromString(GattConstants.clientConfigUuid),
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

    public Robot(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(RobotHelper.robotName);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        data.addDescriptor(clientConfig);
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(GattConstants.commandCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Answers a new GATT once the app holds it, as a real link answers after connectGatt returns.
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            link(gatt).addDiscoverableService(service);
            link(gatt).allowCharacteristicNotification(data);
            link(gatt).notifyConnection(ADDRESS);
        }));
    }

    /** Reports the robot to every LE scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Signal strength is fixed at -60 and the scan record is empty, unlike a real scan.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Sends the bytes on fff1 to each connected GATT whose client switched notifications on. */
    public void notifyData(byte[] bytes) {
        data.setValue(bytes);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            // One descriptor value serves every GATT here, unlike a real peripheral, which keeps
            // the client configuration per connection.
            if (link(gatt).isConnected()
                    && Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                link(gatt).getGattCallback().onCharacteristicChanged(gatt, data, bytes);
            }
        }
    }

    /** Drops every connected link, as when the robot goes out of range. */
    public void dropLink() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (link(gatt).isConnected()) link(gatt).notifyDisconnection(ADDRESS);
        }
    }

    /** The frames written to fff2 over all the app's GATTs, oldest first. */
    public List<byte[]> frames() {
        List<byte[]> frames = new ArrayList<>();
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) frames.addAll(link(gatt).frames);
        return frames;
    }

    private static Link link(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    /** The robot's end of a GATT link (robolectric.properties installs it): it keeps each written frame. */
    @Implements(BluetoothGatt.class)
    public static class Link extends ShadowBluetoothGatt {
        final List<byte[]> frames = new ArrayList<>();

        @Override
        public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().equals(GattConstants.commandCharacteristicUuid)) {
                frames.add(characteristic.getValue().clone());
            }
            return super.writeIncomingCharacteristic(characteristic);
        }
    }
}
