/*
 * Reads the three extras, falls back to the current server environment when no environment id was
 * passed, and fills in the token and expiry text at once. The QR text is built by URL-encoding
 * each field into CidQRParser.FORMAT. GenerateQRTask renders it off the UI thread, and its
 * onPostExecute puts the bitmap in the image view. The Up button simply finishes the screen.
 */
package com.pelmevan.cid.fido;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmevan.cid.fido.util.CidQRParser;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the add-device code that a NEWDEVICECODE step-up returned (extras "deviceToken",
 * "expiryDate", "deviceTokenCidEnv"): the token, its expiry, and the token as a QR code in the
 * CidQRParser form (action "device") that "Add this device" scans on the other device.
 */
public class DeviceCodeActivity extends LoggedInActivity {

    /**
     * Width and height of the QR bitmap, in pixels.
     */
    private static final int QR_SIZE = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_code);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_top_1));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.device_code_title);
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

        String deviceToken = getIntent().getStringExtra("deviceToken");
        String expiryDate = getIntent().getStringExtra("expiryDate");
        String envId = getIntent().getStringExtra("deviceTokenCidEnv");
        if (envId == null) {
            envId = CoreApplication.getCidServerEnv();
        }

        ((TextView) findViewById(R.id.device_code_token)).setText(deviceToken);
        ((TextView) findViewById(R.id.device_code_expiry)).setText(getString(R.string.device_code_expiry, displayDate(expiryDate)));

        try {
            // Fields go to CidQRParser.FORMAT in this order: action "device", RP URL, token, login
            // uid, environment id; a failure here is only logged and leaves the QR image empty.
            String qrText = String.format(CidQRParser.FORMAT, encode("device"), encode(CoreApplication.getCidServerRPUrl()),
                    encode(deviceToken), encode(CoreApplication.getLoginUid()), encode(envId));
            new GenerateQRTask().execute(qrText);
        } catch (Exception e) {
            Log.e("CidFido", "Device code QR: " + e);
        }
    }

    private static String encode(String value) throws Exception {
        // A null value becomes an empty field instead of the text "null"; URL-encoding escapes
        // reserved characters in each value.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /** The server's date in the user's form; the text as it came when it is not a server date. */
    private static String displayDate(String serverDate) {
        try {
            // Parses with RelyingPartyComms.DATE_FORMAT in the US locale, then formats date and
            // time in the device's default locale; a null or unparsable text lands in the catch
            // and is shown unchanged.
            return DateFormat.getDateTimeInstance().format(
                    new SimpleDateFormat(RelyingPartyComms.DATE_FORMAT, Locale.US).parse(serverDate));
        } catch (Exception e) {
            return serverDate;
        }
    }

    /** GenerateQR may not run on the UI thread. */
    private class GenerateQRTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... text) {
            try {
                // A failed render yields null, which clears the image view instead of crashing.
                return GenerateQR.generateBitmap(text[0], QR_SIZE, QR_SIZE, GenerateQR.MARGIN_AUTOMATIC, Color.BLACK, Color.WHITE);
            } catch (Exception e) {
                Log.e("CidFido", "Device code QR: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap qr) {
            ((ImageView) findViewById(R.id.device_code_qr)).setImageBitmap(qr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the previous screen by finishing this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
