package com.pelmevan.cid.fido;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app under Robolectric the way a device would: starts an intent's activity, lets the
 * main looper (with the app's clock running along the real one) and the app's background tasks
 * run, opens each activity that a screen starts, hands a finished screen's result back to the
 * screen that asked for it, until the app settles. Used by the start command (AppStart) and the
 * job tests, against the relying-party stand-in (port -Dstub.server.port, default 8085).
 */
final class AppRun {

    static final int PORT = Integer.getInteger("stub.server.port", 8085);

    /** The screen on top. */
    Activity top;
    final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, Object[]> askedBy = new HashMap<>();
    private final Map<Activity, ActivityController<Activity>> controllers = new HashMap<>();
    private final java.util.Set<Intent> opened = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The launcher intent of the app, as the device's home screen sends it. */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The operator of the stand-in sponsors a new user: {code, QR text, link}. */
    static String[] sponsor(String loginId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/operator/sponsor").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"loginId\":\"" + loginId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            return new String[] {o.get("code").getAsString(), o.get("qr").getAsString(), o.get("link").getAsString()};
        }
    }

    /** A new process: the app's process-wide state starts empty, as after a restart of the app. */
    static void newProcess() {
        CoreApplication.setContext(RuntimeEnvironment.getApplication());
        BaseActivity.setIsUafInitialised(false);
        BaseActivity.getAvailableAuthenticatorAaidsAsSet().clear();
        CoreApplication.setFidoSdk(null);
        CoreApplication.setSessionId(null);
        CoreApplication.setCidProfile(null);
    }

    AppRun start(Intent intent) throws Exception {
        // The user grants what the app asks for.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        open(intent, null, -1);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (!opened.add(intent)) {
            return; // the same start, seen again
        }
        if (info == null) {
            return; // not one of the app's screens
        }
        ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), intent).setup();
        Activity a = c.get();
        screens.add(a);
        controllers.put(a, c);
        if (requester != null) {
            askedBy.put(a, new Object[] {requester, intent, requestCode});
        }
    }

    /** Runs the app until nothing new happens for a second (or 30 s pass). */
    AppRun settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
        }
        top = null;
        for (Activity a : screens) {
            if (!a.isFinishing()) {
                top = a;
            }
        }
        return this;
    }

    private boolean step() throws Exception {
        // Robolectric keeps one list of started activities; the screen on top asked for them.
        Activity asking = null;
        for (Activity a : screens) {
            if (!a.isFinishing()) {
                asking = a;
            }
        }
        if (!screens.isEmpty()) {
            ShadowActivity.IntentForResult started = shadowOf(screens.get(0)).getNextStartedActivityForResult();
            if (started != null) {
                open(started.intent, started.requestCode >= 0 ? asking : null, started.requestCode);
                return true;
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            open(next, null, -1);
            return true;
        }
        for (Activity a : new ArrayList<>(screens)) {
            Object[] asked = askedBy.get(a);
            if (asked != null && a.isFinishing()) {
                askedBy.remove(a);
                shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
                return true;
            }
        }
        for (Activity a : screens) {
            if (a.isFinishing() && !a.isDestroyed()) {
                // A finished screen is paused, stopped and destroyed, as on a device.
                controllers.get(a).pause().stop().destroy();
                return true;
            }
        }
        return false;
    }

    /** The dialog shown last over the screen on top, if it is still showing. */
    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        Context c = d.getContext();
        while (c instanceof ContextWrapper && c != top) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c == top ? d : null;
    }

    /** Picks the item of the list on top (a list dialog or a list screen) that holds the given text, then runs on. */
    AppRun pick(String text) throws Exception {
        Dialog d = dialog();
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : d != null ? ((android.support.v7.app.AlertDialog) d).getListView() : findList(top.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return settle();
            }
        }
        // An authenticator's row shows its title: an AAID picks the row of that title.
        for (com.qualevik.fido.client.sdk.model.Authenticator a
                : CoreApplication.getFidoSdk().discover().getAvailableAuthenticators()) {
            if (a.getAaid().equals(text)) {
                return pick(a.getTitle());
            }
        }
        throw new AssertionError("No item " + text + " in " + visibleText());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Clicks the button of the screen on top that shows the text, then runs on. */
    AppRun clickText(String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        top.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return settle();
    }

    /** Back on the screen on top (or its dialog), then runs on. */
    AppRun back() throws Exception {
        if (dialog() != null) {
            dialog().cancel();
        } else {
            top.onBackPressed();
        }
        return settle();
    }

    /** Picks the item when the list on top shows it (a chooser that the client may skip). */
    AppRun pickIfShown(String text) throws Exception {
        try {
            return pick(text);
        } catch (AssertionError e) {
            return this;
        }
    }

    /** Clicks the view of the screen on top, then runs on. */
    AppRun click(int viewId) throws Exception {
        top.findViewById(viewId).performClick();
        return settle();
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
