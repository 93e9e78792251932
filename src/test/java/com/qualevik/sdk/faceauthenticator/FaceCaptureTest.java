/*
 * Exercises the on-device face authenticator and its server-bound variant with synthetic frames in
 * place of a real camera. setUp initialises a FaceAuthenticator. Each test registers through the
 * custom register screen, then starts an authentication whose instance id is passed to the
 * authenticate screen in its arguments. frame draws a face in luminance only, and feed pushes
 * frames one at a time into the CameraView found under the screen's preview container, running the
 * main looper after each frame. Outcomes are read from the Outcome callback and from the screen's
 * info text.
 */
package com.qualevik.sdk.faceauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.custom_ui.fragments.CustomAuthenticateFaceFragment;
import com.qualevik.custom_ui.fragments.CustomRegisterFaceFragment;
import com.qualevik.sdk.ados.faceauthenticator.authenticator.FaceAdosAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.faceauthenticator.authenticator.FaceAuthenticator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Random;

/**
 * The on-device face authenticator with the app's face screens; frames reach the screen's
 * CameraView as preview frames, as the camera hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {

    /**
     * Frame size in landscape; the server image is later expected with these swapped, 480 wide and
     * 640 tall.
     */
    private static final int W = 640;
    private static final int H = 480;
    /**
     * The fixed seed makes the noise reproducible, but every frame draws from this one generator,
     * so each frame's noise depends on how many values were drawn before it.
     */
    private static final Random noise = new Random(7);
    private FaceAuthenticator authenticator;

    /** Records what the authenticator reports. */
    private static class Outcome implements Authenticator.AuthenticatorCallback {
        String registered;
        String[] authenticated;
        Integer failedCode;
        Bundle attemptFailed;

        public void onAuthenticateComplete(Authenticator a, String[] extensions) {
            authenticated = extensions;
        }

        public void onFailed(Authenticator a, int errorCode, String errorMessage) {
            failedCode = errorCode;
        }

        public void onVerificationAttemptFailed(Authenticator a, Bundle result) {
            attemptFailed = result;
        }

        public void onRegisterComplete(Authenticator a, String instanceId) {
            registered = instanceId;
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        authenticator = new FaceAuthenticator();
        // A one-element array lets the anonymous callback set a flag; the assertion below holds
        // only if initialize calls back before it returns.
        final boolean[] ok = new boolean[1];
        authenticator.initialize(app, new Bundle(), null, new DynamicAuthenticator.InitializeCallback() {
            public void onAuthenticatorInitSuccess() {
                ok[0] = true;
            }

            public void onAuthenticatorInitFailure(Throwable t) {
            }
        });
        assertTrue(ok[0]);
    }

    /** A bright face on a dark background; its eyes lie right of the centre (up in portrait). */
    private static byte[] frame(int level, double radius, boolean eyesOpen, boolean mouth) {
        // Layout: a luminance plane of W*H bytes, then half as many again for chroma; 640*480*3/2
        // = 460800 bytes, of which the first 307200 are luminance.
        byte[] data = new byte[W * H * 3 / 2];
        // radius is a fraction of the frame height: me passes 0.3, so r = 144 px, and other passes
        // 0.22, so r = 105.6 px.
        double cx = W / 2.0, cy = H / 2.0, r = radius * H;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int v = 40;
                if (Math.hypot(x - cx, y - cy) < r) {
                    v = level;
                    // The abs mirrors one test into two eye discs of radius 0.13r centred at x =
                    // cx + 0.35r, y = cy ± 0.35r. For r = 144 the centres are near (370, 190) and
                    // (370, 290) and the radius is about 19 px. Closed eyes sit only 10 below the
                    // face level, so they nearly vanish.
                    if (Math.hypot(x - cx - 0.35 * r, Math.abs(y - cy) - 0.35 * r) < 0.13 * r) {
                        v = eyesOpen ? 30 : level - 10;
                    }
                    // A dark vertical bar 0.12r wide and 0.7r tall at x = cx - 0.5r, on the side
                    // opposite the eyes; only other draws it.
                    if (mouth && Math.abs(x - cx + 0.5 * r) < 0.06 * r && Math.abs(y - cy) < 0.35 * r) {
                        v = 60;
                    }
                }
                // Adds noise of -3 to +3 and clamps to 0..255, so the byte cast keeps the unsigned
                // pixel value; for example 170 + 2 stores 172.
                data[y * W + x] = (byte) Math.max(0, Math.min(255, v + noise.nextInt(7) - 3));
            }
        }
        // Chroma of 128 is neutral, so the frame carries brightness only.
        for (int i = W * H; i < data.length; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }

    /**
     * The registered face: dimmer and larger than other and without the mouth bar, so the two
     * differ in level, size and features.
     */
    public static byte[] me(boolean eyesOpen) {
        return frame(170, 0.3, eyesOpen, false);
    }

    public static byte[] other(boolean eyesOpen) {
        return frame(200, 0.22, eyesOpen, true);
    }

    private FragmentActivity show(Fragment fragment, String instanceId) {
        Bundle arguments = new Bundle();
        // The screen finds its operation through the instance id in its arguments, so the id has
        // to be set before the fragment is added.
        arguments.putString(AuthenticationBroker.EXTRA_INSTANCE_ID, instanceId);
        fragment.setArguments(arguments);
        // setup takes the activity through create, start and resume, so commitNow attaches the
        // fragment and builds its views at once; the idle then runs work posted during start-up.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void feed(FragmentActivity activity, byte[]... frames) {
        CameraView camera = findCamera((ViewGroup) activity.findViewById(com.qualevik.custom_ui.R.id.preview));
        assertNotNull(camera);
        for (byte[] frame : frames) {
            // Frames arrive as a preview callback with no Camera object. Idling after each frame
            // lets any main-thread work it posts finish before the next frame arrives.
            camera.onPreviewFrame(frame, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static CameraView findCamera(ViewGroup group) {
        // Depth-first search. A null group ends the loop at once and returns null, which the
        // assertNotNull in feed turns into a test failure.
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CameraView) {
                return (CameraView) child;
            }
            CameraView found = child instanceof ViewGroup ? findCamera((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String info(FragmentActivity activity) {
        return ((TextView) activity.findViewById(com.qualevik.custom_ui.R.id.info)).getText().toString();
    }

    private String register() throws Exception {
        return register(authenticator);
    }

    private String register(Authenticator authenticator) throws Exception {
        Outcome outcome = new Outcome();
        // Two frames and then 600 ms of looper time must leave the photo button enabled; otherwise
        // the assertion fails before any click.
        String id = authenticator.register("face-key", new Bundle(), outcome);
        FragmentActivity activity = show(new CustomRegisterFaceFragment(), id);
        feed(activity, me(true), me(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View takePhoto = activity.findViewById(com.qualevik.custom_ui.R.id.takePhotoButton);
        assertTrue(takePhoto.isEnabled());
        takePhoto.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // outcome.registered is checked only after the done button is clicked.
        activity.findViewById(com.qualevik.custom_ui.R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(outcome.registered);
        return id;
    }

    private FragmentActivity authenticate(Outcome outcome, Bundle params) throws Exception {
        return show(new CustomAuthenticateFaceFragment(),
                authenticator.authenticate(new Authenticator.KeyInfo[]{new Authenticator.KeyInfo("face-key")}, params, outcome));
    }

    @Test
    public void registeredFaceAuthenticatesAfterLiveness() throws Exception {
        register();
        Outcome outcome = new Outcome();
        FragmentActivity activity = authenticate(outcome, new Bundle());
        // Five open-eyed frames, two closed, then open again: a blink in the frame sequence, after
        // which the test expects success and the match-complete text.
        feed(activity, me(true), me(true), me(true), me(true), me(true), me(false), me(false), me(true));
        assertNotNull(outcome.authenticated);
        assertNull(outcome.failedCode);
        assertEquals(activity.getString(com.qualevik.custom_ui.R.string.face_match_complete), info(activity));
    }

    @Test
    public void adosRegistrationHandsTheFaceImageOnForTheServer() throws Exception {
        FaceAdosAuthenticator ados = new FaceAdosAuthenticator();
        // A failed initialisation throws and fails the test, but success itself is not asserted
        // here.
        ados.initialize(RuntimeEnvironment.getApplication(), new Bundle(), null, new DynamicAuthenticator.InitializeCallback() {
            public void onAuthenticatorInitSuccess() {
            }

            public void onAuthenticatorInitFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        String id = register(ados);
        // captureData holds JSON bytes: formatID names the encoding and image holds a Base64 JPEG.
        JSONObject payload = new JSONObject(new String(AuthenticationBroker.getInstance().getResultBundle(id).getByteArray("captureData")));
        assertEquals("jpeg", payload.getString("formatID"));
        byte[] jpeg = Base64.decode(payload.getString("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Width and height are swapped against the 640 by 480 frame, so the image is expected in
        // portrait.
        assertEquals(H, image.getWidth());
        assertEquals(W, image.getHeight());
    }

    @Test
    public void nodLivenessWithoutHeadMovementSupportFallsBackToPassive() throws Exception {
        register();
        Outcome outcome = new Outcome();
        Bundle params = new Bundle();
        params.putString("liveness.active.type", "nod");
        // Only open-eyed frames are fed while nod is requested, and the test still expects
        // success.
        feed(authenticate(outcome, params), me(true), me(true), me(true), me(true), me(true), me(true));
        assertNotNull(outcome.authenticated);
    }

    @Test
    public void anotherFaceIsRefusedAndCounted() throws Exception {
        register();
        Outcome outcome = new Outcome();
        FragmentActivity activity = authenticate(outcome, new Bundle());
        // The same blink sequence with the other face ends with no success callback and error code
        // 322 delivered through onVerificationAttemptFailed.
        feed(activity, other(true), other(true), other(true), other(true), other(true), other(false), other(false), other(true));
        assertNull(outcome.authenticated);
        assertEquals(322, outcome.attemptFailed.getInt("errorCode"));
        assertEquals(activity.getString(com.qualevik.custom_ui.R.string.face_verify_failed), info(activity));
    }

    @Test
    public void livenessThatNeverComesEndsInTheTimeoutMessage() throws Exception {
        register();
        Outcome outcome = new Outcome();
        Bundle params = new Bundle();
        // The timeout is set to 400, less than the 700 ms the test waits after feeding frames.
        params.putString("recognition.timeout", "400");
        FragmentActivity activity = authenticate(outcome, params);
        feed(activity, me(true), me(true), me(true), me(true), me(true));
        // A real sleep and then an idle: the idle runs only looper tasks already due, so the sleep
        // gives the timeout real time to pass before the failure code and text are checked.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(outcome.authenticated);
        assertEquals(Integer.valueOf(300), outcome.failedCode);
        assertEquals(activity.getString(com.qualevik.custom_ui.R.string.face_verify_timeout), info(activity));
    }
}
