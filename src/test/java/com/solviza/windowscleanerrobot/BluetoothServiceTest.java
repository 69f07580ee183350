package com.solviza.windowscleanerrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own service; setupService
     * also runs its onCreate.
     */
    private final BluetoothService service = Robolectric.setupService(BluetoothService.class);

    /**
     * Throws if nothing has been broadcast yet, so call it only after a callback that broadcasts.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void characteristicFormatTakesTheFirstMatchInItsOrder() {
        // Each row holds one property bit and its expected format; every characteristic gets only
        // that bit, so a write-only characteristic expects 0.
        int[][] propertiesToFormat = {
            {BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.FORMAT_FLOAT},
            {BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.FORMAT_SFLOAT},
            {BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.FORMAT_SINT8},
            {BluetoothGattCharacteristic.PROPERTY_WRITE, 0},
        };
        for (int[] pair : propertiesToFormat) {
            assertEquals(pair[1], service.getCharacteristicFormat(new BluetoothGattCharacteristic(UUID.randomUUID(), pair[0], 0)));
        }
    }

    @Test
    public void connectNeedsAnAdapterAndAnAddressReusesTheOpenGattAndClosesItForAnother() {
        // Before initialize there is no adapter, so connect fails even for the robot's address.
        assertFalse(service.connect(Robot.ADDRESS, true));
        assertTrue(service.initialize());
        assertFalse(service.connect(null, true));
        assertTrue(service.connect(Robot.ADDRESS, false));
        // A second connect to the same address must reuse the open GATT, leaving exactly one on
        // the device.
        assertTrue(service.connect(Robot.ADDRESS, false));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.ADDRESS)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        assertTrue(service.connect("C0:FF:EE:00:00:02", false));
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void notificationsOfOtherCharacteristicsAreBroadcastByTheirOwnRules() {
        service.initialize();
        service.connect(Robot.ADDRESS, true);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.ADDRESS)).getBluetoothGatts().get(0);

        BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(BluetoothService.heartRateUuid, 0, 0);
        // A first byte of 0 and a second of 72 must come out as the text 72, with no sensor extra.
        heartRate.setValue(new byte[] {0, 72});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate);
        assertEquals("72", lastBroadcast().getStringExtra("EXTRA_DATA"));
        assertNull(lastBroadcast().getStringExtra("EXTRA_DATA_SENSOR"));

        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        other.setValue("ok".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, other);
        // The expected string is the bytes as text, a newline, then each byte as two hex digits
        // and a space: o is 6F and k is 6B.
        assertEquals("ok\n6F 6B ", lastBroadcast().getStringExtra("EXTRA_DATA"));
    }

    @Test
    public void aDeviceWithoutTheRobotServiceCrashesNeitherDiscoveryNorCommands() {
        service.initialize();
        service.connect(Robot.ADDRESS, false);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.ADDRESS)).getBluetoothGatts().get(0);
        // The GATT has no services, yet discovery reports success.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        service.sendCommand((byte) 1, (byte) 5);
        // Both calls returned without throwing, and the discovery broadcast is still the last one,
        // so sendCommand broadcast nothing.
        assertEquals("ACTION_GATT_SERVICES_DISCOVERED", lastBroadcast().getAction());
    }
}
