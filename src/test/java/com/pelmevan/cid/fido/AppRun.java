package com.pelmevan.cid.fido;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric the way a user's device would: starts an intent's activity, lets
 * the main looper and the app's background tasks run, and follows each activity that the screen
 * on top starts, until the app settles. Used by the start command (AppStart) and the job tests.
 */
final class AppRun {

    static final int PORT = Integer.getInteger("stub.server.port", 8085);
    static final String RP_URL = "http://127.0.0.1:" + PORT + "/cid";

    /** The screen on top. */
    Activity top;
    final List<Activity> screens = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();

    /** The launcher intent of the app, as the device's home screen sends it. */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    AppRun start(Intent intent) throws Exception {
        open(intent);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        started.add(intent);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        top = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        screens.add(top);
    }

    /** Runs the app until nothing new happens for a second (or 30 s pass). */
    AppRun settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = nextStarted();
            if (next != null) {
                open(next);
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
        }
        return this;
    }

    private Intent nextStarted() {
        for (Activity a : screens) {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) {
                return i;
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The text that the user sees: the screen on top, then a dialog over it. */
    String visibleText() {
        StringBuilder out = new StringBuilder();
        collect(top.getWindow().getDecorView(), out);
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen on top, and a dialog over it, into a PNG file. */
    void screenshot(String file) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
