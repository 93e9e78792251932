/*
 * Shows a camera QR scanner and returns the decoded text to the activity that started it. onCreate
 * styles the action bar and asks for camera permission, and onRequestPermissionsResult closes the
 * screen on any denial. onPostCreate builds the ZXing scanner view with a custom viewfinder.
 * onResume and onPause start and stop the camera. handleResult returns the text under SCAN_RESULT
 * with RESULT_OK and finishes, while the Up button finishes without setting a result, so the
 * caller sees RESULT_CANCELED.
 */
package com.pelmevan.cid.fido;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

public class CidQRCodeScannerActivity extends AppCompatActivity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {

    /**
     * Request code passed by both permission helpers and matched in onRequestPermissionsResult to
     * tell these requests apart from others.
     */
    private static final int cameraPermissionReqCode = 250;
    /**
     * The scan result key name
     */
    public static final String SCAN_RESULT = "qrcode_scan_result";

    private me.dm7.barcodescanner.zxing.ZXingScannerView mScannerView;

    /**
     * Set to true whenever a permission request dialog is sent.
     */
    private boolean askedPermission = false;

    /**
     * Requests camera, audio, phone state and storage together as soon as any one of them is
     * missing. If all four are already granted, no dialog appears and onRequestPermissionsResult
     * is not called.
     */
    @TargetApi(23)
    private void AskCameraPermission() {

        String[] reqPermissions;

        reqPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        int cameraPermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(CidQRCodeScannerActivity.this,
                Manifest.permission.CAMERA);
        int recordAudioPermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(CidQRCodeScannerActivity.this,
                Manifest.permission.RECORD_AUDIO);
        int phoneStatePermissionCheck = android.support.v4.content.ContextCompat
                .checkSelfPermission(CidQRCodeScannerActivity.this, Manifest.permission.READ_PHONE_STATE);
        int writeExternalStoragePermissionCheck = android.support.v4.content.ContextCompat
                .checkSelfPermission(CidQRCodeScannerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED
                || recordAudioPermissionCheck != PackageManager.PERMISSION_GRANTED
                || phoneStatePermissionCheck != PackageManager.PERMISSION_GRANTED
                || writeExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(CidQRCodeScannerActivity.this, reqPermissions,
                    cameraPermissionReqCode);
            askedPermission = true;
        }


    }

    /**
     * Only the camera check controls this branch, and only CAMERA is requested. When CAMERA is
     * already granted, nothing is requested.
     */
    private void AskCameraPermission1() {

        String[] reqPermissions;

        reqPermissions = new String[]{Manifest.permission.CAMERA};

        int cameraPermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(CidQRCodeScannerActivity.this,
                Manifest.permission.CAMERA);
        int recordAudioPermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(CidQRCodeScannerActivity.this,
                Manifest.permission.RECORD_AUDIO);
        int phoneStatePermissionCheck = android.support.v4.content.ContextCompat
                .checkSelfPermission(CidQRCodeScannerActivity.this, Manifest.permission.READ_PHONE_STATE);
        int writeExternalStoragePermissionCheck = android.support.v4.content.ContextCompat
                .checkSelfPermission(CidQRCodeScannerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(CidQRCodeScannerActivity.this, reqPermissions,
                    cameraPermissionReqCode);
            askedPermission = true;
        }


    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_simple_scanner);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(R.string.app_subtitle);


        Drawable silverlable = getResources().getDrawable(R.drawable.silver_top_1);
        getSupportActionBar().setBackgroundDrawable(silverlable);

        // The request is asynchronous. onResume still starts the camera while the dialog is
        // showing, and a denial is handled later in onRequestPermissionsResult.
        AskCameraPermission1();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case cameraPermissionReqCode: {
                // The loop keeps running after a denial, so each denied permission gets its own
                // toast. Repeated finish() calls are harmless. When the user dismisses the dialog,
                // Android delivers an empty grantResults, so nothing happens and the scanner stays
                // open.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, permissions[i] + " Access Denied", Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and before onResume, so mScannerView exists before
        // onResume uses it.
        ViewGroup contentFrame = findViewById(R.id.content_frame);

        // This anonymous subclass overrides createViewFinderView so the library draws
        // CustomViewFinderView instead of its default frame.
        mScannerView = new me.dm7.barcodescanner.zxing.ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        contentFrame.addView(mScannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop camera on stop
        mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        // The handler must be set before startCamera. Otherwise decoded frames would have no
        // receiver and handleResult would never be called.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        super.onResume();
    }


    @Override
    public void handleResult(Result result) {
        // Prepare intent which is sent back to the caller
        Intent data = new Intent();

        // Add scan result to intent
        data.putExtra(SCAN_RESULT, result.getText().toString());

        // Activty finished ok, return the data
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Extends the library viewfinder with a white mask and a black prompt drawn just above the
     * framing rectangle.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        public static final String TRADE_MARK_TEXT = "ConfidentID";
        public static final int TRADE_MARK_TEXT_SIZE_SP = 16;
        /**
         * One Paint is shared by both draw helpers. Each helper sets its own colour before
         * drawing, so the colour left over from the last draw does not leak into the next.
         */
        public final Paint PAINT = new Paint();

        public CustomViewFinderView(Context context) {
            super(context);
            init();
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            PAINT.setColor(Color.RED);
            PAINT.setAntiAlias(true);
            // Converts 16sp to pixels using the display's scaled density. For example, a scaled
            // density of 2.0 gives 32px. The label positions below are offset by this size.
            float textPixelSize = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_SP, TRADE_MARK_TEXT_SIZE_SP,
                            getResources().getDisplayMetrics());
            PAINT.setTextSize(textPixelSize);
            setMaskColor(Color.parseColor("#FFFFFF"));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The library draws the mask and frame first, so the prompt is painted on top of them.
            drawGuideInfo(canvas);
        }

        private void drawTradeMark(Canvas canvas) {
            Rect framingRect = getFramingRect();
            float tradeMarkTop;
            float tradeMarkLeft;
            if (framingRect != null) {
                // The y value is the text baseline, so adding the text size plus 10 places the
                // text fully below the frame. For example, a bottom of 800 with 32px text gives
                // 842.
                tradeMarkTop = framingRect.bottom + PAINT.getTextSize() + 10;
                tradeMarkLeft = framingRect.left;
            } else {
                // Without a framing rect, the baseline is fixed at 10, and the x position is
                // derived from the canvas height.
                tradeMarkTop = 10;
                tradeMarkLeft = canvas.getHeight() - PAINT.getTextSize() - 10;
            }
            PAINT.setColor(Color.RED);
            canvas.drawText(TRADE_MARK_TEXT, tradeMarkLeft, tradeMarkTop, PAINT);
        }

        private void drawGuideInfo(Canvas canvas) {

            float tradeMarkTop;
            float tradeMarkLeft;

            Rect framingRect = getFramingRect();
            if (framingRect != null) {
                // The baseline sits the text size plus 10 above the frame's top edge. For example,
                // a top of 300 with 32px text gives 258, which puts the prompt just above the scan
                // area.
                tradeMarkTop = framingRect.top - PAINT.getTextSize() - 10;
                tradeMarkLeft = framingRect.left;
            } else {
                tradeMarkTop = 10;
                tradeMarkLeft = canvas.getHeight() - PAINT.getTextSize() - 10;
            }
            PAINT.setColor(Color.BLACK);

            // The prompt text is read from resources on every draw, so it follows the device
            // language.
            canvas.drawText(getResources().getString(R.string.scanQR), tradeMarkLeft, tradeMarkTop,
                    PAINT);
        }

    }
}
