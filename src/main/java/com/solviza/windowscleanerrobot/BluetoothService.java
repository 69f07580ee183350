/*
 * Owns one BLE GATT connection to a device picked by address and hands it to clients in the same
 * process through a local binder. A client calls initialize, then connect; the GATT callback
 * starts service discovery once connected, enables notifications on the data characteristic by
 * writing its client configuration descriptor, and sends ACTION_ROBOT_READY when that write
 * completes. Incoming notifications, write results and descriptor reads are turned into broadcast
 * intents whose EXTRA_DATA carries the value as text. sendCommand writes 13-byte frames to the
 * command characteristic on the same bluetoothGatt that connect creates and closeGatt releases.
 */
package com.solviza.windowscleanerrobot;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

public class BluetoothService extends Service {
    /**
     * The tag comes from MainActivity's class name, so this service logs under the same tag as
     * that activity.
     */
    private final static String TAG = MainActivity.class.getName();
    /**
     * Set to CONNECTING by connect and to CONNECTED or DISCONNECTED by onConnectionStateChange.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    // data tracking
    public boolean autoReconnect = false;
    /**
     * Gates onDescriptorWrite: only while this is true does a completed descriptor write advance
     * the step and call enableNextSensor again; connect resets it to false.
     */
    public boolean notifyingSensors = false;
    /**
     * Updated on every connect call before any check, so it holds the last requested address even
     * when connect returned false.
     */
    public String deviceAddress = "";
    public String lastData = "";
    public boolean isNewConnection = false;
    public boolean ready = false;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only when connect creates a new gatt; connect compares it with the requested address to
     * decide whether the existing gatt can be reused.
     */
    private String bluetoothAddress;
    /**
     * Created in connect and released only by closeGatt, which also nulls it so no closed object
     * is reused.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * The single binder returned by every onBind call.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Parsed once and compared with each changed characteristic's UUID in broadcastCharacteristic
     * to pick how its value is formatted.
     */
    public static final UUID heartRateUuid = UUID.fromString(GattConstants.heartRateMeasurementUuid);
    public static final UUID sensorDataUuid = UUID.fromString(GattConstants.dataCharacteristicUuid);
    /**
     * Sends an intent carrying only the action, used for connection and readiness events that have
     * no payload.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
        Log.w(TAG, "Service.broadcastUpdate 1: " + action);
    }

    /**
     * Chooses one of three formats by characteristic UUID and puts the result in EXTRA_DATA, then
     * always broadcasts under the given action, even when no extra could be added.
     */
    private void broadcastCharacteristic(final String action,
                                         final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // This is special handling for the Heart Rate Measurement profile. Data parsing is
        // carried out as per profile specifications.
        if (heartRateUuid.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format;
            // Bit 0 of the flags byte, the value's first byte, selects a 16-bit or an 8-bit
            // reading. The value is read from offset 1, after the flags byte.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.w(TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.w(TAG, "Heart rate format UINT8.");
            }
            // Example: bytes 01 48 00 give flags 0x01, so UINT16 little-endian from offset 1
            // yields 72; bytes 00 48 give flags 0x00 and UINT8 yields 72 too.
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.w(TAG, String.format("Received heart rate: %d", heartRate));
            intent.putExtra("EXTRA_DATA", String.valueOf(heartRate));
        } else if (sensorDataUuid.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                // Each byte becomes two uppercase hex digits plus a space; a negative byte prints
                // as its unsigned value, so {0x0A, -1} gives "0A FF ". The builder's size argument
                // is only its starting capacity.
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // The UUID in EXTRA_DATA_SENSOR lets receivers tell sensor packets apart from
                // other ACTION_DATA_AVAILABLE broadcasts.
                intent.putExtra("EXTRA_DATA_SENSOR", sensorDataUuid.toString());
                intent.putExtra("EXTRA_DATA", stringBuilder.toString());
            } else {
                Log.w(TAG, "Datos recibidos son nulos.");
            }
        } else {
            // Any other characteristic is only logged as an integer and a float at offset 1, then
            // sent as raw text plus hex.
            int format = getCharacteristicFormat(characteristic);
            // obtiene valores en formato entero
            try {
                // getIntValue and getFloatValue return a boxed value that is null when the format
                // is unknown or the value is too short; unboxing it throws, and the catch turns
                // that into a log line.
                int valor = characteristic.getIntValue(format, 1);
                Log.w(TAG, "Valor entero = " + valor);
            } catch (Exception e) {
                Log.w(TAG, "Valor entero = nulo");
            }
            // obtiene valores en formato float
            try {
                float valor = characteristic.getFloatValue(format, 1);
                Log.w(TAG, "Valor float = " + valor);
            } catch (Exception e) {
                Log.w(TAG, "Valor flotante = nulo");
            }
            // obtiene los datos en bruto
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // Text uses the platform default charset; example: bytes 41 42 give "AB\n41 42 ".
                intent.putExtra("EXTRA_DATA", new String(data) + "\n" + stringBuilder.toString());
                Log.w(TAG, "Datos recibidos = " + new String(data) + "\n" + stringBuilder.toString());
            } else {
                Log.w(TAG, "Datos recibidos son nulos.");
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Used for results that carry one string, such as a write status or descriptor contents.
     */
    private void broadcastExtra(final String action, String data) {
        final Intent intent = new Intent(action);
        intent.putExtra("EXTRA_DATA", data);
        sendBroadcast(intent);
        Log.w(TAG, "Service.broadcastUpdate 3 : " + action);
    }

    /**
     * Tests the characteristic's property bits against each format constant in the order written,
     * so the first one that shares a bit wins; if none does, the result is 0.
     */
    public int getCharacteristicFormat(BluetoothGattCharacteristic characteristic) {
        int format = 0;
        int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.FORMAT_FLOAT) != 0) format = BluetoothGattCharacteristic.FORMAT_FLOAT;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_SFLOAT) != 0) format = BluetoothGattCharacteristic.FORMAT_SFLOAT;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_SINT16) != 0) format = BluetoothGattCharacteristic.FORMAT_SINT16;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_SINT32) != 0) format = BluetoothGattCharacteristic.FORMAT_SINT32;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_SINT8) != 0) format = BluetoothGattCharacteristic.FORMAT_SINT8;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_UINT16) != 0) format = BluetoothGattCharacteristic.FORMAT_UINT16;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_UINT32) != 0) format = BluetoothGattCharacteristic.FORMAT_UINT32;
        else if ((properties & BluetoothGattCharacteristic.FORMAT_UINT8) != 0) format = BluetoothGattCharacteristic.FORMAT_UINT8;
        return format;
    }

    /**
     * Safe to call repeatedly: after the first call the null check skips the work.
     */
    public void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Bound clients run in this process, so getService hands them the service object to call
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public void sendCommand(byte direccion, byte velocidad) {
        Log.i(TAG, "Service.enviaDatos() " + direccion + " " + velocidad);
        // Byte 0 and byte 12 hold fixed values, byte 2 the speed and byte 3 the direction; bytes 1
        // and 4 to 11 stay zero.
        byte[] frame = new byte[13];
        frame[0] = (byte)0xf5;
        frame[2] = velocidad;
        frame[3] = direccion;
        frame[12] = (byte)0x5f;
        // Service discovery on the current connection must have found the custom service and its
        // command characteristic; until then nothing is written. The result of the write arrives
        // in onCharacteristicWrite.
        if (bluetoothGatt != null) {
            BluetoothGattService bgs = bluetoothGatt.getService(UUID.fromString(GattConstants.customServiceUuid));
            BluetoothGattCharacteristic commandCharact = bgs == null ? null : bgs.getCharacteristic(UUID.fromString(GattConstants.commandCharacteristicUuid));
            if (commandCharact != null) {
                commandCharact.setValue(frame);
                bluetoothGatt.writeCharacteristic(commandCharact);
            }
        } else
            Log.e(TAG, "GAT nulo");
    }

    /**
     * Returns true only when a connection attempt was started; the outcome arrives later in
     * onConnectionStateChange.
     */
    public boolean connect(final String address, boolean isNew) {
        Log.d(TAG, "Service.connect() => " + address + " - nuevo = " + isNew);
        deviceAddress = address;
        isNewConnection = isNew;
        // A new connection starts with auto-reconnect off; a repeat call for a known device turns
        // it on. Sensor notification stepping is off in both cases.
        if (isNew) {
            autoReconnect = false;
            notifyingSensors = false;
        } else {
            autoReconnect = true;
            notifyingSensors = false;
        }
        // initialize must have succeeded first, or bluetoothAdapter is still null and this returns
        // false.
        if (bluetoothAdapter == null || address == null) {
            Log.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device. Try to reconnect.
        if (bluetoothAddress != null && address.equals(bluetoothAddress) && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false. A gatt still open to another address is closed first.
        closeGatt();
        // All later events for this connection reach gattCallback; bluetoothAddress is recorded
        // only after the gatt exists.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Estableciendo una conexion directamente.");
        bluetoothAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Leaves bluetoothGatt open, so a later connect to the same address can take the reuse path;
     * the result arrives as a disconnected state change.
     */
    public void disconnect() {
        if (bluetoothGatt != null)
	    bluetoothGatt.disconnect();
    }

    /**
     * The manager is cached after the first success, but the adapter is fetched again on every
     * call.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.w(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        closeGatt();
        // Service.onUnbind returns false by default, so a later bind gets onBind rather than
        // onRebind.
        return super.onUnbind(intent);
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.w(TAG, "onConnectionStateChange() Estado : " + GattConstants.statusMessage(status) + " - Nuevo Estado : " + newState);
            // Discovery is started on the field bluetoothGatt before the connected broadcast goes
            // out; its result comes back in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate("ACTION_GATT_CONNECTED");
                Log.v(TAG, "Connected to GATT server.  ");
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("ACTION_GATT_DISCONNECTED");
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.w(TAG, "Disconnected from GATT server.");
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_DISCONNECTED");
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.w(TAG, "Disconnected from GATT server 2.");
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "Service onServicesDiscovered() = " + GattConstants.statusMessage(status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
            }
            // Called even when discovery failed; step 0 then finds no custom service and writes
            // nothing.
            enableNextSensor(gatt);
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Service onCharacteristicRead() status : GATT_SUCCESS");
            } else {
                Log.w(TAG, "Service onCharacteristicRead() estado : " + GattConstants.statusMessage(status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "Service onCharacteristicWrite() estado: " + GattConstants.statusMessage(status));
            // The numeric GATT status is sent as its decimal string, so 0 means the write
            // succeeded.
            broadcastExtra("ACTION_CHARACTERISTIC_WRITE", String.valueOf(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification or indication goes through broadcastCharacteristic under one
            // action.
            broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "Service onDescriptorRead() estado: " + GattConstants.statusMessage(status));
            // The value is logged as hex and broadcast as text decoded with the default charset.
            byte[] data = descriptor.getValue();
            final StringBuilder stringBuilder = new StringBuilder();
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            String datosRecibidos = new String(data);
            Log.w(TAG, stringBuilder.toString() + " =  " + datosRecibidos);
            broadcastExtra("ACTION_DESCRIPTOR_READ", datosRecibidos);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "Service onDescriptorWrite() estado: " + GattConstants.statusMessage(status));
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // Only a descriptor write on the data characteristic signals readiness, since that
            // completes the notification setup done in enableNextSensor.
            if (characteristic.getUuid().toString().equals(GattConstants.dataCharacteristicUuid))
                broadcastUpdate("ACTION_ROBOT_READY");
            if (notifyingSensors) {
                advanceStep();
                enableNextSensor(gatt);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.w(TAG, "Service onReliableWriteCompleted() onReadRemoteRssi: " + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.w(TAG, "Service onMtuChanged() onReadRemoteRssi: " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.w(TAG, "Service onMtuChanged() received: " + mtu);
        }
        // Lives as long as this callback object, so it is not reset between connections; only
        // advanceStep changes it, and only by adding one.
        private int step = 0;
        private void advanceStep() {
            step++;
        }
        // Runs one setup step per call: step 0 enables data notifications, and any later step ends
        // the stepping by clearing notifyingSensors.
        private void enableNextSensor(BluetoothGatt gatt) {
            Log.w(TAG, "setNotifyNextSensor() + mState : " + step);
            switch (step) {
                case 0:
                    BluetoothGattService service = gatt.getService(UUID.fromString(GattConstants.customServiceUuid));
                    BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(GattConstants.dataCharacteristicUuid));
                    if (characteristic != null) {
                        // Local enabling alone routes notifications to onCharacteristicChanged;
                        // the descriptor write is what asks the device to send them.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattConstants.clientConfigUuid));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Completion comes back in onDescriptorWrite, which sends
                        // ACTION_ROBOT_READY and may advance to the next step.
                        gatt.writeDescriptor(descriptor);
                    }
                    break;
                default:
                    // Past the last step, clearing the flag stops onDescriptorWrite from calling
                    // back into this method.
                    notifyingSensors = false;
            }
        }
    };
    /**
     * Parsed form of the client configuration descriptor UUID from GattConstants.
     */
    private final UUID clientConfigUuid = UUID.fromString(GattConstants.clientConfigUuid);
}
