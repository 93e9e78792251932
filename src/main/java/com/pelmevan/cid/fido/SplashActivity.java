/*
 * Splash screen that prepares the app before handing off to IntroActivity. onCreate reads sponsor
 * values from a VIEW intent's URI, stores a default server environment on first run, asks
 * SafetyNet for an attestation and creates a notification channel. It then initialises the FIDO
 * UAF SDK once. Discovery runs on a background task that records each authenticator AAID before
 * calling startMain. The sponsor fields and bundle are filled in onCreate and read by startMain,
 * so they must be set before any path reaches it.
 */
package com.pelmevan.cid.fido;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.qualevik.custom_ui.CustomCaptureFragmentFactory;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.util.BusyIndicator;
import com.pelmevan.cid.fido.ados.CertificateAccessor;
import com.pelmevan.cid.fido.push.NotificationUtils;
import com.pelmevan.cid.fido.ui.MyCFAlertDialog;

import java.security.SecureRandom;

public class SplashActivity extends BaseActivity {

    static {
        // Runs when the class is first loaded and supplies the native code behind gsn(). If the
        // library cannot be loaded, class loading throws UnsatisfiedLinkError before any activity
        // code runs.
        System.loadLibrary("cverlib");
    }

    private static final int SPLASH_DISPLAY = 1500;
    /**
     * Set to true just before each call to startMain, on both the already-initialised path and the
     * discovery path.
     */
    boolean doneCidConfig = false;
    /**
     * Extras of the launching intent, which may be null. startMain forwards them only when the
     * full sponsor triple is absent.
     */
    Bundle bundle = null;
    /**
     * The three sponsor values are filled only from an ACTION_VIEW URI. startMain forwards them
     * only when all three are non-null.
     */
    String sponsor_sc = null;
    String sponsor_rp = null;
    String sponsor_id = null;
    /**
     * One generator kept for the life of the activity and used for every attestation nonce.
     */
    SecureRandom secureRandom = new SecureRandom();
    /**
     * AAID prefix checked during discovery. An authenticator whose AAID does not start with it
     * marks the application as having an external client.
     */
    private static final String DAON_AUTHENTICATOR_VENDOR_CODE = "D409";

    /**
     * Returns 16 fresh random bytes on each call, so every attestation request gets its own nonce.
     */
    private byte[] generateNonce() {
        byte[] nonce = new byte[16];
        secureRandom.nextBytes(nonce);
        return nonce;
    }

    /**
     * Picks the root certificate string passed to the native SDK parameter builder. The preference
     * defaults to false, so the string resource is used unless the alternate flag was stored as
     * true.
     */
    private String getAdosRootCert() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean usingAltCert = sharedPref.getBoolean("pref_alt_ados_root_cert_provided", false);
        if (usingAltCert) {
            CertificateAccessor ca = new CertificateAccessor();
            return ca.getCertificateBase64String(this);
        } else {
            return getString(R.string.default_ados_root_cert);
        }
    }

    /**
     * Notification channels exist only from API 26 (O), so older devices skip channel creation
     * entirely.
     */
    void fcmNotifChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils nu = new NotificationUtils(getApplicationContext());
            nu.createDirectNotificationChannel();
        }
    }

    /**
     * Starts the attestation and returns at once; onCreate carries on without waiting. The
     * listeners are registered with this activity, so Play Services removes them when the activity
     * stops.
     */
    void googleSafetyNetEnable() {
        byte[] nonce = generateNonce();

        // The second argument of attest is the string returned by the native gsn().
        Task<SafetyNetApi.AttestationResponse> task =
                com.google.android.gms.safetynet.SafetyNet.getClient(this)
                        .attest(nonce, gsn());

        task
                .addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                    }
                });

        task
                .addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof com.google.android.gms.common.api.ApiException) {
                            com.google.android.gms.common.api.ApiException apiException = (com.google.android.gms.common.api.ApiException) e;
                        } else {
                            // Only failures that are not ApiException instances reach the debug
                            // log.
                            Log.d("SAFETYNET", "Error: " + e.getMessage());
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CidFido", "SplashActivity.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Drawable d = getResources().getDrawable(R.drawable.silver_top_1);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

        // Kept so startMain can pass the original extras on to IntroActivity.
        this.bundle = getIntent().getExtras();

        Intent intent = getIntent();
        Uri data;
        String action = intent.getAction();
        // Parameter names are matched case-sensitively. For example, a URI ending in
        // ?SC=abc&RP=rp1&ID=user43 sets the three fields to "abc", "rp1" and "user43". A missing
        // parameter leaves its field null.
        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData();
            sponsor_sc = data.getQueryParameter("SC");
            sponsor_rp = data.getQueryParameter("RP");
            Log.i("CIDSPLASH", String.valueOf(sponsor_rp));
            sponsor_id = data.getQueryParameter("ID");
            Log.i("CIDSPLASH", String.valueOf(sponsor_id));
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String cidfidoenv = sharedPref.getString("pref_cidfidoenv", null);
        // Only a missing key is seeded; an existing value is kept as is. commit() writes
        // synchronously, so the value is stored before the SDK setup below.
        if (cidfidoenv == null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pref_cidfidoenv",getResources().getString(R.string.default_server_env));
            editor.commit();
        }

        googleSafetyNetEnable();

        fcmNotifChannel();

        // The initialised flag is shared state from the base class. Once it is true, later
        // launches skip SDK setup and go straight to startMain.
        if (!isUafInitialised()) {
            Ntvfuncs ntvfuncs = new Ntvfuncs();
            String ados_root_cert = getAdosRootCert();
            // SDK parameters come from native code, given this context and the chosen root
            // certificate string.
            Bundle sdkParams = ntvfuncs.sdkParm(this, ados_root_cert);
            CustomCaptureFragmentFactory captureFactory = new CustomCaptureFragmentFactory();
            getFidoUaf().initialise(sdkParams, captureFactory, new IUafInitialiseCallback() {
                @Override
                public void onUafInitialiseComplete() {
                    setIsUafInitialised(true);
                    // The status bundle supplies the "device" and "environment" strings tested
                    // below.
                    Bundle bundle = getFidoUaf().getStatus();
                    String deviceRooted = bundle.getString("device");
                    String environment = bundle.getString("environment");
                    // A rooted device ("NotPassed") or an emulator gets a dialog whose OK button
                    // finishes this activity. Only other devices go on to authenticator discovery,
                    // which opens IntroActivity when it is done.
                    if (deviceRooted.equals("NotPassed")) {
                        showErrorExit("Error",getResources().getString(R.string.uaf_device_rooted));
                    } else if (environment.equals("Emulator")) {
                        showErrorExit("Error",getResources().getString(R.string.uaf_device_emulator));
                    } else {
                        new FindFidoAuthenticators().execute();
                    }
                }

                @Override
                public void onUafInitialiseFailed(int code, String message) {
                    // A failure reporting that the SDK is still initialising is ignored: the flag
                    // is kept and no toast is shown. Any other code clears the flag so a later
                    // launch retries, and the splash stays on screen.
                    if (code != com.qualevik.fido.client.sdk.core.Error.SDK_INITIALISING.getCode()) {
                        setIsUafInitialised(false);
                        Toast.makeText(SplashActivity.this, R.string.error_initialising_uaf, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Clears the busy indicator here because no discovery runs on this path.
            BusyIndicator.setNotBusy(this);
            doneCidConfig = true;

            startMain();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Runs authenticator discovery off the main thread. It returns no result, and the follow-up
     * work happens inside retrieveAvailableAuthenticatorAaids itself.
     */
    public class FindFidoAuthenticators extends AsyncTask<Void, Void, Void> {
        FindFidoAuthenticators() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            retrieveAvailableAuthenticatorAaids();
            return null;
        }
    }

    /**
     * Adds each discovered AAID to the shared set and sets the external-client flag when any AAID
     * lacks the vendor prefix. The flag is never cleared here. For example, AAIDs "D409#0001" and
     * "ABCD#0002" add both entries, and the second sets the flag.
     */
    protected void retrieveAvailableAuthenticatorAaids() {
        try {
            for (Authenticator authenticator : getFidoUaf().discover().getAvailableAuthenticators()) {
                String fido_vendor_code = authenticator.getAaid();
                if (!fido_vendor_code.startsWith(DAON_AUTHENTICATOR_VENDOR_CODE)) {
                    CoreApplication.setHasExternalClient(true);
                }
                getAvailableAuthenticatorAaidsAsSet().add(fido_vendor_code);
            }
            BusyIndicator.setNotBusy(this);
            doneCidConfig = true;

            startMain();

        } catch (UafProcessingException e) {
            displayError("Failed to retrieve authenticators. Code: " + e.getError().getCode()
                + ". Reason: " + e.getError().getMessage());
        }
    }

    /**
     * Shows a blocking alert whose single OK button dismisses the dialog and then finishes this
     * activity.
     */
    void showErrorExit(final String title,String msg) {
        final MyCFAlertDialog.Builder b = new MyCFAlertDialog.Builder(this)
                .setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(title)
                .setTextTitleColor(Color.RED)
                .setMessage(msg)
                .addButton("OK", -1, -1, MyCFAlertDialog.CFAlertActionStyle.POSITIVE,
                        MyCFAlertDialog.CFAlertActionAlignment.END,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                finish();
                            }
                        });

        b.show();
    }

    /**
     * Opens IntroActivity with either the sponsor values or the original extras, never both.
     * CLEAR_TOP together with finish() keeps the splash off the back stack. Any Throwable raised
     * while starting is shown through displayError.
     */
    void startMain() {
        try {
            final Intent i = new Intent(SplashActivity.this, IntroActivity.class);
            // All three sponsor values are needed. With only SC and RP set, the original extras
            // are forwarded instead.
            if (sponsor_sc != null && sponsor_rp != null && sponsor_id != null) {
                Bundle b = new Bundle();
                b.putBoolean("scheme_sponsor",true);
                b.putString("SponsorshipToken",sponsor_sc);
                b.putString("SponsorRP",sponsor_rp);
                b.putString("SponsorLoginId",sponsor_id);
                i.putExtras(b);
            } else if (this.bundle != null) {
                i.putExtras(this.bundle);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        catch (Throwable ex) {
            displayError(ex.getMessage());
        }
    }

    /**
     * Implemented in the library loaded by the static block; its result is used only as the
     * attestation argument.
     */
    private native String gsn();
}
