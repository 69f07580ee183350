/*
 * Creates AlertDialogs whose whole content is one inflated layout resource and which have no title
 * or buttons. The four methods differ only in whether the dialog may be cancelled: the fixed
 * dialog may not, and the other three are built the same cancelable way. Callers keep the returned
 * dialog and show or hide it themselves.
 */
package com.solviza.windowscleanerrobot;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

public class DialogFactory {
    public static AlertDialog createFixedDialog(Activity activity, int layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // With cancelable false, the back key and a touch outside do not close the dialog, so only
        // code can hide or dismiss it.
        builder.setCancelable(false);
        // Inflating with a null parent means the root element's layout_ parameters are not
        // applied; the dialog lays the view out itself.
        builder.setView(inflater.inflate(layout, null));
        return builder.create();
    }

    public static AlertDialog createDismissableDialog(Activity activity, int layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setCancelable(true);
        builder.setView(inflater.inflate(layout, null));
        return builder.create();
    }

    public static AlertDialog createWaitDialog(Activity activity, int layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setCancelable(true);
        builder.setView(inflater.inflate(layout, null));
        return builder.create();
    }

    public static AlertDialog createProcessDialog(Activity activity, int layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setCancelable(true);
        builder.setView(inflater.inflate(layout, null));
        return builder.create();
    }
}
