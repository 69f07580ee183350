/*
 * Drives the robot remote screen. On each resume it loads the saved robot from preferences and
 * checks that Bluetooth is on. It then binds BluetoothService and registers gattReceiver, and
 * either connects to the saved address or runs a 5000 ms LE scan. Scan hits pass through
 * RobotHelper.isRobotDevice into two parallel lists, and the chosen row becomes deviceName and
 * deviceAddress before connectRobot runs. Service broadcasts drive the connection icon, the static
 * bluetoothEnabled flag and the dialogs, and a disconnect schedules a reconnect. Button handlers
 * send a command through the service only while bluetoothEnabled is true.
 */
package com.solviza.windowscleanerrobot;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public String logTag = getClass().getName();
    BluetoothService bluetoothService;
    /**
     * Static, so it outlives this instance. Only updateConnectionIcon and reconnect write it, and
     * evento and eventoAutomatico read it to decide whether a command is sent or a toast shown
     * instead.
     */
    public static boolean bluetoothEnabled = false;

    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so their
     * delayed tasks run there and may touch views and dialogs; onDestroy clears both queues.
     */
    private Handler scanHandler = new Handler();
    private Handler reconnectHandler = new Handler();
    /**
     * Serves both as the scan length and as the delay before a reconnect attempt: 5000 ms each.
     */
    private final long scanPeriod = 5000;
    /**
     * foundDevices and foundDeviceNames are appended together, and only for a device not yet
     * listed, so index i in one matches index i in the other; showFoundDevicesDialog relies on
     * this to map a clicked row back to a device.
     */
    private ArrayList<BluetoothDevice> foundDevices;
    private ArrayList<String> foundDeviceNames;

    ImageView bluetoothIcon;
    TextView modeText;

    SharedPreferences prefs;
    /**
     * Replaced with a new instance on every initViews call.
     */
    public static RobotHelper robotHelper;

    /**
     * initViews overwrites the loaded value with hasSavedDevice(), so a saved name and address
     * alone decide whether the activity connects directly or scans.
     */
    private Boolean paired = false;
    private String deviceName = "";
    private String deviceAddress = "";

    // Dialogs
    AlertDialog scanDialog;
    AlertDialog pairingDialog;
    AlertDialog connectingDialog;
    AlertDialog processingDialog;

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Results are handed to the UI thread, so the two device lists are only changed on the
            // main thread, the same thread where the dialog code reads them.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "Dispositivo Encontrado : " + device.getName() + " Dir : " + device.getAddress() + " Tipo = " + device.getType() + " Senal =" + rssi);
                    // A null name becomes "", so a nameless device simply fails the lookup.
                    if (RobotHelper.isRobotDevice(device.getName() == null ? "" : device.getName(), device.getType())) {
                        // contains uses BluetoothDevice.equals, which compares addresses, so
                        // repeated advertisements from one robot add it only once.
                        if (!foundDevices.contains(device)) {
                            foundDevices.add(device);
                            foundDeviceNames.add(device.getName());
                        }
                        Log.d(logTag, "Dispositivo adicionado " + device.getName() + " Dir : " + device.getAddress());
                    }
                }
            });
        }
    };

    /**
     * Stays -1 until a row in the device list dialog is clicked.
     */
    private int selectedIndex = -1;

    /**
     * Actions are matched as plain strings, so they must match what BluetoothService broadcasts
     * and what buildGattFilter registers.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionIcon(true);
                invalidateOptionsMenu();
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Each disconnect broadcast schedules one more connection attempt through
                // reconnect.
                updateConnectionIcon(false);
                invalidateOptionsMenu();
                // Reconecta el robot
                reconnect();
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                String tipo = intent.getStringExtra("EXTRA_DATA_SENSOR");
                String data = intent.getStringExtra("EXTRA_DATA");
                if (BluetoothService.sensorDataUuid.toString().equals(tipo)) {
                }
            } else if ("ACTION_DESCRIPTOR_READ".equals(action)) {

            } else if ("ACTION_CHARACTERISTIC_WRITE".equals(action)) {
                // A completed characteristic write closes the processing dialog.
                hideProcessingDialog();
            } else if ("ACTION_ROBOT_READY".equals(action)) {
                // El dispositvo esta listo
                hideConnectingDialog();
                // The icon is set on again here as well as on ACTION_GATT_CONNECTED.
                updateConnectionIcon(true);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(logTag, "Servicio iniciado");
            // The cast works only because BluetoothService is bound in-process and returns its
            // LocalBinder.
            bluetoothService = ((BluetoothService.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.w(logTag, "Unable to initialize Bluetooth");
                finish();
            }
            Log.w(logTag, "Dispositivo Asociado = " + paired);
            // Automatically connects to the device upon successful start-up initialization.
            if (paired) {
                // Inicia el dialogo de conexion
                showConnectingDialog();
                // conecta el dispositivo
                connectRobot(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes connectRobot, evento and eventoAutomatico skip the
            // service until it binds again.
            bluetoothService = null;
        }
    };

    private void hidePairingDialog() {
        pairingDialog.hide();
    }

    private void clearStatus() {
    }

    /**
     * True only when both the name and the address are non-empty.
     */
    private Boolean hasSavedDevice() {
        return !deviceName.equals("") && !deviceAddress.equals("");
    }

    /**
     * Missing keys load as "" and false, so a first run counts as unpaired and starts a scan.
     */
    private void loadPreferences() {
        deviceAddress = prefs.getString("direccion", "");
        deviceName = prefs.getString("nombre", "");
        paired = prefs.getBoolean("asociado", false);
        Log.i(logTag, "Pref cargadas : nombre =  " + deviceName + " dir = " + deviceAddress);
    }

    /**
     * apply() writes in the background. This method is only called from onBackPressed, so a device
     * chosen from the list is stored only when the user leaves with back.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nombre", deviceName);
        editor.putString("direccion", deviceAddress);
        editor.putBoolean("asociado", paired);
        editor.apply();
    }

    /**
     * Precondition: selectedIndex is a valid index into foundDevices. The name and address are
     * kept only in fields here until savePreferences runs.
     */
    private void selectDevice() {
        // Muestra el dialogo de emparejamiento
        showPairingDialog();
        // Obtiene el nombre y la direccion elegida
        deviceName = foundDevices.get(selectedIndex).getName();
        deviceAddress = foundDevices.get(selectedIndex).getAddress();
        paired = true;
        robotHelper.showLongToast(getString(R.string.lbAsociadoOk));
        hidePairingDialog();
    }

    /**
     * Updates both the icon and the static flag, so the icon and the command gate stay in step.
     */
    private void updateConnectionIcon(Boolean enabled) {
        bluetoothEnabled = enabled;
        if (enabled) {
            // Icono on
            bluetoothIcon.setImageResource(R.mipmap.bluetooth_on);
        } else {
            // Icono off
            bluetoothIcon.setImageResource(R.mipmap.bluetooth_off);
        }
    }
    private void afterAutoCommand(int id) {
        clearStatus();
        resetMode(1);
        switch (id) {
            case R.id.ivModo1:
                break;
            case R.id.ivModo2:
                break;
            case R.id.ivModo3:
                break;
        }
    }

    /**
     * With enable true it shows the scan dialog, posts a stop task for scanPeriod, then starts the
     * LE scan. With false it stops the scan at once; onDestroy clears scanHandler before calling
     * it that way.
     */
    private void scanDevices(boolean enable) {
        Log.d(logTag, "escanearDispositivos()");
        if (enable) {
            // Mustra el dialogo de escaneo
            showScanDialog();
            // Programa el tiempo de finalizacion
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scan is stopped before onScanFinished reads the lists, so no late result
                    // is added while the dialog is being built.
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);
                    // Oculta el dialogo
                    hideScanDialog();
                    invalidateOptionsMenu();
                    // Resultado del escaneo
                    onScanFinished();
                }
            }, scanPeriod);

            // Inicia el escaneo
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        // Rebuilds the options menu so it reflects the new scanning state.
        invalidateOptionsMenu();
    }

    private void resetMode(int modo) {
    }

    private void setModeText(int modo) {
        // 1 selects the automatic text, and every other value, such as the 2 passed by evento,
        // selects the manual text.
        if (modo == 1) {
            modeText.setText(getString(R.string.lbModoAutomatico));
        } else {
            modeText.setText(getString(R.string.lbModoManual));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        // On Android 6 and later, BLE scans return results only when location permission is
        // granted, so it is requested with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
    }

    /**
     * Runs on every onResume, so views, lists and preferences are rebuilt each time the activity
     * returns; the dialogs are built on the first call only.
     */
    private void initialize() {
        Log.d(logTag, "inicio()");
        initViews();
        initBluetooth();
    }

    private void initViews() {
        Log.i(logTag, "seteaVariables()");
        // Preferences live in a private file named "glassrobot".
        prefs = getSharedPreferences("glassrobot", Context.MODE_PRIVATE);
        loadPreferences();
        // Built on the base context rather than on the activity.
        robotHelper = new RobotHelper(getBaseContext(), logTag);

        // New lists on each resume drop the results of any earlier scan.
        foundDevices = new ArrayList<BluetoothDevice>();
        foundDeviceNames = new ArrayList<String>();

        bluetoothIcon = findViewById(R.id.ivConectado);
        modeText = findViewById(R.id.tvModo);

        paired = hasSavedDevice();

        // Inicia los Dialogos una sola vez, para poder ocultar tras una pausa el que estaba visible
        if (connectingDialog != null) {
            // Returning early keeps one set of dialogs per activity instance, so later hide() and
            // show() calls act on the same objects.
            return;
        }
        // The connecting dialog is cancelable, and cancelling it starts another connection attempt
        // instead of closing anything.
        connectingDialog = DialogFactory.createWaitDialog(this, R.layout.ventana_loading_conectando);
        connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                connectRobot(false);
            }
        });
        pairingDialog = DialogFactory.createDismissableDialog(this, R.layout.ventana_loading_2);
        // The scan dialog cannot be cancelled; only the stop task or a result dialog hides it.
        scanDialog = DialogFactory.createFixedDialog(this, R.layout.ventana_loading);
        processingDialog = DialogFactory.createProcessDialog(this, R.layout.ventana_loading_procesando);
    }

    private void initBluetooth() {
        Log.d(logTag, "inicioBluetooth()");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_no_soportado, Toast.LENGTH_SHORT).show();
            Log.d(logTag, getString(R.string.ble_no_soportado));
            finish();
        }
        // From Lollipop the adapter comes from BluetoothManager, and earlier versions use the
        // default adapter.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Inicia el BluetoothAdapter
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_no_soportado, Toast.LENGTH_SHORT).show();
            Log.d(logTag, getString(R.string.bluetooth_no_soportado));
            finish();
        }
    }

    /**
     * Lists every action that gattReceiver handles, plus ACTION_NOMBRE_WRITE.
     */
    private IntentFilter buildGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_DESCRIPTOR_READ");
        intentFilter.addAction("ACTION_CHARACTERISTIC_WRITE");
        intentFilter.addAction("ACTION_NOMBRE_WRITE");
        intentFilter.addAction("ACTION_ROBOT_READY");
        return intentFilter;
    }

    private void showScanDialog() {
        scanDialog.show();
    }

    private void clearCommandState() {

    }

    private void showConnectingDialog() {
        connectingDialog.show();
    }

    private void showPairingDialog() {
        pairingDialog.show();
    }

    private void hideScanDialog() {
        scanDialog.hide();
    }

    private void hideProcessingDialog() {
        processingDialog.hide();
    }

    private void hideConnectingDialog() {
        connectingDialog.hide();
    }

    /**
     * Returns false without trying when the service is not bound yet; isNew is passed through
     * unchanged.
     */
    public boolean connectRobot(boolean isNew) {
        Log.i(logTag, "conectaRobot()");
        boolean result = false;
        if (bluetoothService != null) {
            // Se realiza la conexion
            result = bluetoothService.connect(deviceAddress, isNew);
        } else {
            Log.i(logTag, "El servicio es nulo en la conexion ");
        }
        return result;
    }

    /**
     * Manejador de los eventos manuales
     */
    public void evento(View v) {
        // Ids not in the switch leave command at 0. btPause and btStop send the same value.
        Log.i(logTag, "evento()");

        setModeText(2);
        resetMode(2);

        int id = v.getId();
        int command = 0;

        Log.i(logTag, "Id =  " + id);
        switch (id) {
            case R.id.btLeft:
                command = 7;
                break;
            case R.id.btDown:
                command = 24;
                break;
            case R.id.btUp:
                command = 5;
                break;
            case R.id.btRight:
                command = 9;
                break;
            case R.id.btPlay:
                command = 8;
                break;
            case R.id.btPause:
                command = 1;
                break;
            case R.id.btStop:
                command = 1;
                break;
        }

        // With no bound service, nothing happens and no message is shown; with the service bound
        // but the flag false, the user gets a short toast.
        if(bluetoothService != null) {
            if(bluetoothEnabled) {
                clearCommandState();
                // The first byte is always 1, and every command value here fits in a signed byte.
                bluetoothService.sendCommand((byte) 1, (byte)command);
            } else {
                robotHelper.showShortToast(getString(R.string.lbDispositivoApagado));
            }
        }
    }

    /**
     * Sends the same command frame as evento, but with the mode-button codes, and calls
     * afterAutoCommand only after the send.
     */
    public void eventoAutomatico(View v) {
        Log.i(logTag, "eventoAutomatico()");

        setModeText(1);
        resetMode(1);

        int id = v.getId();
        int command = 0;

        switch (id) {
            case R.id.ivModo1:
                command = 26;
                break;
            case R.id.ivModo2:
                command = 30;
                break;
            case R.id.ivModo3:
                command = 18;
                break;
        }

        if(bluetoothService != null) {
            if(bluetoothEnabled) {
                clearCommandState();
                bluetoothService.sendCommand((byte) 1, (byte)command);
                afterAutoCommand(id);
            } else {
                robotHelper.showShortToast(getString(R.string.lbDispositivoApagado));
            }
        }
    }

    public void bindRobotService() {
        Log.d(logTag, "inicioServicio()");
        Intent gattServiceIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected then picks
        // up the binder.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // The receiver is registered here, so onDestroy must tolerate an unregister when this
        // never ran.
        registerReceiver(gattReceiver, buildGattFilter());
    }

    public void onScanFinished() {
        Log.d(logTag, "resultadoEscaneo()");

        // If a classic discovery is in progress, neither result dialog is shown.
        if (!bluetoothAdapter.isDiscovering()) {
            if (foundDevices.isEmpty()) {
                Toast.makeText(getBaseContext(), getString(R.string.lbToast1),
                        Toast.LENGTH_LONG).show();
                // Muestra el dialogo de error
                showScanFailedDialog();
            } else {
                // Muestra el dialogo de dispositivos encontrados
                showFoundDevicesDialog();
            }
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick a row, retry or cancel; cancel closes
     * the activity.
     */
    public void showFoundDevicesDialog() {
        Log.d(logTag, "muestraVentanaDispositivosEncontrados()");

        // Oculta el dialogo de escaneo
        hideScanDialog();

        // Muestra el listado de dispositivos
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] devicesArray = foundDeviceNames.toArray(new String[foundDeviceNames.size()]);
        builder.setCancelable(false);
        builder.setItems(devicesArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // id is the clicked row index, which matches foundDevices because the two lists
                // are filled in step.
                selectedIndex = id;
                dialog.dismiss();
                if (selectedIndex == -1) {
                    retryScan();
                } else {
                    // Selecciona el dispositivo
                    selectDevice();
                    // Conecta el dispositivo
                    connectRobot(false);
                }
            }
        });
        builder.setPositiveButton(R.string.lbReintentar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        retryScan();
                    }
                });
        builder.setNegativeButton(R.string.lbCancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.setTitle(R.string.title_ventana_dispositivos);
        builder.create().show();
    }

    public void showScanFailedDialog() {
        Log.d(logTag, "muestraVentanaEscaneoFallido()");

        // Oculta el dialogo de escaneo
        hideScanDialog();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        alertDialog.setMessage(getString(R.string.lbMensajeVentanaNoEncontrado));
        alertDialog.setTitle(getString(R.string.title_ventana_dispositivos_2));
        // Boton para hacer reintentar la busqueda
        alertDialog.setPositiveButton(R.string.lbReintentar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        retryScan();
                    }
                });

        // Boton para cancelar el dialogo
        alertDialog.setNegativeButton(R.string.lbCancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }
    /**
     * The guard stops a second scan, and a second stop task, from starting while one is running.
     */
    public void retryScan() {
        Log.d(logTag, "reintentarEscaneo()");
        if (!scanning) {
            scanDevices(true);
        }
    }

    /**
     * Expects bluetoothService to be bound. The flag is cleared before the delay, so commands are
     * blocked until the next connected broadcast.
     */
    public void reconnect() {
        Log.d(logTag, "reconectar()");
        // Oculta el dialogo de conexion
        hideConnectingDialog();
        // Cierra la conexion
        bluetoothService.disconnect();
        bluetoothEnabled = false;
        // Intenta reconexion en 5 segundos
        if(reconnectHandler != null) {
            // The attempt runs scanPeriod (5000 ms) later, showing the connecting dialog again
            // first.
            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConnectingDialog();
                    connectRobot(false);
                }
            }, scanPeriod);
        }
    }

    @Override
    public void onBackPressed () {
        // Leaving with back is the only place the selected device is saved.
        savePreferences();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; views, preferences and Bluetooth are set up in onResume.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy()");
        super.onDestroy();

        if (bluetoothService != null) {
            // The GATT connection is closed before the service is unbound.
            bluetoothService.closeGatt();
            bluetoothService = null;
        }

        // Desregistra el receiver
        try {
            Log.d(logTag, "Se desregistra el receiver");
            // Throws IllegalArgumentException when bindRobotService never ran, for example when
            // Bluetooth stayed off.
            unregisterReceiver(gattReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "aún sin registrar el receiver");
        }

        // Desvincula el servicio
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d(logTag, "onDestroy() Exception : " + e.getMessage());
        }

        // Detiene el escaneo en curso y las tareas pendientes de escaneo y reconexion
        scanHandler.removeCallbacksAndMessages(null);
        reconnectHandler.removeCallbacksAndMessages(null);
        if (scanning) {
            scanDevices(false);
        }

        // Oculta todos los dialogos
        connectingDialog.dismiss();
        pairingDialog.dismiss();
        scanDialog.dismiss();
        processingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume()");

        // After initialize, bluetoothAdapter is null only when no adapter exists, and finish() has
        // already been called.
        initialize();
        // Sin adaptador Bluetooth la actividad ya se esta cerrando
        if (bluetoothAdapter == null) {
            return;
        }

        // Verifica si el bluetooth esta habilidado
        if (!bluetoothAdapter.isEnabled()) {
            // Muestra un dialogo para habilitarlo
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // When the user returns from the enable prompt, onResume runs again and takes the
            // other branch if Bluetooth is now on.
            startActivityForResult(enableBtIntent, 1);
        } else {
            // Vincula al servicio
            bindRobotService();
            // When paired, the connect itself starts from onServiceConnected once the service
            // binds; a service still bound from before gets no new onServiceConnected.
            if (paired) {
                showConnectingDialog();
                if (bluetoothService != null) {
                    connectRobot(false);
                }
            } else if(!scanning) {
                scanDevices(true);
            }
        }
        // Valida si el permiso para usar la localizacion es otorgado
        if (android.os.Build.VERSION.SDK_INT >= 6.0) {
            requestLocationPermission();
        }
    }
}
