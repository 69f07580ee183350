/*
 * The start: stands in for the phone. It runs the app under Robolectric as Android would on a phone
 * with Bluetooth LE switched on, with the robot stand-in (Robot) in range unless -Drobot=off. It
 * launches SplashScreen, opens what the splash starts, lets the scan run, then carries out the taps
 * in -Dtaps, in order: a view id (btUp, ivModo2 ...), a text shown in the open dialog (CleanRobot,
 * Reintentar, Cancelar ...), back, or relaunch. After each step it prints what the screen shows; at
 * the end it saves a PNG of the screen under target/.
 */
package com.solviza.windowscleanerrobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private Robot robot;
    private ActivityController<? extends Activity> screen;

    @Test
    public void run() throws Exception {
        // Robolectric prints each broadcast on standard error; only the screen is shown.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        robot = prepare(!"off".equals(System.getProperty("robot")));
        screen = launch();
        settle(robot);
        show("inicio");
        for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            tap(step);
            settle(robot);
            show(step);
        }
        System.out.println("pantalla: " + screenshot(screen.get()).getAbsolutePath());
    }

    /** Gives the phone Bluetooth LE, switched on, and binds the app's BluetoothService when the app binds it. */
    static Robot prepare(boolean robotInRange) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
        return robotInRange ? new Robot(adapter) : null;
    }

    /** Starts SplashScreen, the launcher activity, and opens the activity that it starts (its timer runs for real). */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Lets the robot answer and the phone's clock run past the app's 5 s timers. */
    static void settle(Robot robot) {
        shadowOf(Looper.getMainLooper()).idle();
        if (robot != null) robot.advertise();
        // The clock here is Robolectric's, so six seconds pass at once, whereas on a phone
        // settling would take real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** The dialog on top of the screen, or null. */
    static AlertDialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** Taps a list item or a button of the open dialog by its text. */
    static void tapDialog(String text) {
        AlertDialog dialog = openDialog();
        ListView list = dialog == null ? null : dialog.getListView();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // The row view is passed as null, unlike a touch on a ListView, which passes the
                // tapped row's view to the listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog != null && dialog.getButton(which) != null && text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalArgumentException("Nada que tocar: " + text);
    }

    private void tap(String step) throws Exception {
        Activity activity = screen.get();
        int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
        if (step.equals("back")) {
            if (openDialog() != null) openDialog().onBackPressed();
            else activity.onBackPressed();
        } else if (step.equals("relaunch")) {
            if (!activity.isDestroyed()) screen.pause().stop().destroy();
            screen = launch();
        } else if (id != 0) {
            activity.findViewById(id).performClick();
        } else {
            tapDialog(step);
        }
        if (screen.get().isFinishing() && !screen.get().isDestroyed()) screen.pause().stop().destroy();
    }

    private void show(String step) {
        Activity activity = screen.get();
        System.out.println("== " + step);
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            ListView list = dialog.getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) texts.add("- " + list.getItemAtPosition(i));
            System.out.println("dialogo: " + String.join(" | ", texts));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("modo: " + ((TextView) activity.findViewById(R.id.tvModo)).getText());
        ImageView icon = activity.findViewById(R.id.ivConectado);
        System.out.println("enlace: " + (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.bluetooth_on ? "on" : "off"));
        for (byte[] frame : robot == null ? new ArrayList<byte[]>() : robot.frames()) {
            StringBuilder hex = new StringBuilder("trama:");
            for (byte b : frame) hex.append(String.format(" %02x", b));
            System.out.println(hex);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || view instanceof AdapterView) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/pantalla.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
