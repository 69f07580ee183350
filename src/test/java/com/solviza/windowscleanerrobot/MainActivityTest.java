package com.solviza.windowscleanerrobot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private Robot robot;

    @Before
    public void setUp() {
        MainActivity.bluetoothEnabled = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Turns Bluetooth LE on, binds a real BluetoothService and puts the robot in range.
        robot = Phone.prepare(true);
    }

    private ActivityController<MainActivity> start() {
        // setup runs create, start and resume; the idle then runs whatever those steps posted to
        // the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ActivityController<MainActivity> startConnected() {
        ActivityController<MainActivity> controller = start();
        connect();
        return controller;
    }

    /**
     * The first settle lets the robot answer the scan and runs past the scan time, so the dialog
     * lists the robot. Tapping its name starts the connection, and the second settle lets the
     * robot's posted answer connect the GATT.
     */
    private void connect() {
        Phone.settle(robot);
        Phone.tapDialog(RobotHelper.robotName);
        Phone.settle(robot);
    }

    /**
     * The icon counts as on only when its drawable was created from the bluetooth_on resource.
     */
    private static boolean linkIconOn(MainActivity activity) {
        return shadowOf(activity.bluetoothIcon.getDrawable()).getCreatedFromResId() == R.mipmap.bluetooth_on;
    }

    @Test
    public void withoutBluetoothLeShowsToastAndFinishes() {
        // Without the LE feature, the activity must toast and finish.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity activity = start().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ble_no_soportado)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBluetoothOffAsksToSwitchItOnAndDoesNotScan() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = start().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanListsTheRobotOnceAndLeavesOtherDevicesOut() {
        start();
        // A dual-mode device with the robot's name and an LE device with another name are both
        // reported. The robot itself is reported twice, by advertise and again inside settle, yet
        // the list must hold a single entry.
        BluetoothDevice dualMode = adapter.getRemoteDevice("C0:FF:EE:00:00:02");
        shadowOf(dualMode).setName(RobotHelper.robotName);
        shadowOf(dualMode).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:03");
        shadowOf(other).setName("OtroRobot");
        shadowOf(other).setType(BluetoothDevice.DEVICE_TYPE_LE);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(dualMode, -50, new byte[0]);
            callback.onLeScan(other, -50, new byte[0]);
        }
        robot.advertise();
        Phone.settle(robot);
        ListView list = Phone.openDialog().getListView();
        assertEquals(1, list.getCount());
        assertEquals(RobotHelper.robotName, list.getItemAtPosition(0));
    }

    @Test
    public void scanFindingNothingShowsToastAndRetryScansAgain() {
        start();
        // With no robot, the scan runs out unanswered: a toast shows and the scan stops.
        Phone.settle(null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.lbToast1)));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Tapping Reintentar starts a new scan, which the robot now answers.
        Phone.tapDialog(app.getString(R.string.lbReintentar));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        Phone.settle(robot);
        assertEquals(RobotHelper.robotName, Phone.openDialog().getListView().getItemAtPosition(0));
    }

    @Test
    public void pickingTheRobotPairsConnectsAndGetsReady() {
        MainActivity activity = startConnected().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.lbAsociadoOk)));
        assertEquals(1, shadowOf(robot.device).getBluetoothGatts().size());
        assertTrue(linkIconOn(activity));
        assertTrue(MainActivity.bluetoothEnabled);
    }

    @Test
    public void backSavesTheRobotAndTheNextStartConnectsWithoutScanning() {
        ActivityController<MainActivity> first = startConnected();
        // Back saves the robot, so the next start skips the scan and opens a second GATT directly,
        // leaving no connecting dialog showing.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        MainActivity activity = start().get();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(2, shadowOf(robot.device).getBluetoothGatts().size());
        assertTrue(linkIconOn(activity));
        assertFalse(activity.connectingDialog.isShowing());
    }

    @Test
    public void manualButtonsSendFramesOnlyWhileConnected() {
        MainActivity activity = start().get();
        // Before any connection, a manual button only toasts and no frame reaches the robot.
        activity.findViewById(R.id.btUp).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.lbDispositivoApagado)));
        assertTrue(robot.frames().isEmpty());

        connect();
        activity.findViewById(R.id.btUp).performClick();
        // frames() gathers frames across all GATTs, so index 0 is the first one written: 13 bytes
        // framed by 0xf5 and 0x5f, with 5 at index 2 for btUp.
        assertArrayEquals(new byte[] {(byte) 0xf5, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x5f}, robot.frames().get(0));
        assertEquals(app.getString(R.string.lbModoManual), activity.modeText.getText().toString());
    }

    @Test
    public void automaticModesSendTheirCommands() {
        MainActivity activity = startConnected().get();
        activity.findViewById(R.id.ivModo1).performClick();
        activity.findViewById(R.id.ivModo2).performClick();
        activity.findViewById(R.id.ivModo3).performClick();
        List<byte[]> frames = robot.frames();
        // Byte 2 carries each mode's command: 26, 30 and 18, in click order.
        assertEquals(26, frames.get(0)[2]);
        assertEquals(30, frames.get(1)[2]);
        assertEquals(18, frames.get(2)[2]);
        assertEquals(app.getString(R.string.lbModoAutomatico), activity.modeText.getText().toString());
    }

    @Test
    public void robotDataReachesTheAppAndAnEmptyNotificationIsHarmless() {
        MainActivity activity = startConnected().get();
        // The robot notifies only GATTs whose client config holds the enable value, so this
        // broadcast also proves the app switched notifications on.
        robot.notifyData(new byte[] {0x0A, (byte) 0xFF});
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent data = sent.get(sent.size() - 1);
        assertEquals("ACTION_DATA_AVAILABLE", data.getAction());
        assertEquals("0A FF ", data.getStringExtra("EXTRA_DATA"));
        assertEquals(GattConstants.dataCharacteristicUuid, data.getStringExtra("EXTRA_DATA_SENSOR"));
        // An empty notification must not finish the activity.
        robot.notifyData(new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lostLinkTurnsTheIconOffAndReconnectsAfterFiveSeconds() {
        MainActivity activity = startConnected().get();
        robot.dropLink();
        // idle runs only what is due now, so the icon turns off before the five-second reconnect
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(linkIconOn(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(linkIconOn(activity));
        assertFalse(activity.connectingDialog.isShowing());
    }

    @Test
    public void leavingStopsTheScanAndTheReconnectClosesTheGattAndUnregistersTheReceiver() {
        // Destroying the activity during the scan must stop the scan.
        start().pause().stop().destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ActivityController<MainActivity> controller = startConnected();
        robot.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed after the drop but before the reconnect is due. The GATT must
        // be closed and the receiver gone, and six seconds later no dialog may have opened.
        controller.pause().stop().destroy();
        BluetoothGatt gatt = shadowOf(robot.device).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("ACTION_GATT_CONNECTED")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(Phone.openDialog());
    }

    @Test
    public void pausingDuringTheScanLeavesNoScanDialogBehind() {
        ActivityController<MainActivity> controller = start();
        // The dialog shown at start is held from before the pause, and it must be gone once the
        // scan settles.
        AlertDialog scanDialog = controller.get().scanDialog;
        controller.pause().resume();
        Phone.settle(robot);
        assertFalse(scanDialog.isShowing());
    }
}
