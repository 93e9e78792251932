/*
 * Calls the scanner activity's result handler directly with a decoded QR result. It checks that
 * the activity finishes with RESULT_OK and returns the decoded text unchanged under the
 * SCAN_RESULT extra.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CidQRCodeScannerActivityTest {

    @Test
    public void decodedCodeIsReturnedAsText() {
        // setupActivity runs the activity through create, start and resume, so handleResult is
        // called on a fully started activity.
        CidQRCodeScannerActivity activity = Robolectric.setupActivity(CidQRCodeScannerActivity.class);
        // What the scanner view hands its result handler once the decoder has read a code.
        activity.handleResult(new Result("CIDQR?A=sponsor&RP=x&SC=42", null, null, BarcodeFormat.QR_CODE));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra must equal the decoded text exactly, query string included, so the handler
        // passes the text through without parsing it.
        assertEquals("CIDQR?A=sponsor&RP=x&SC=42",
                shadowOf(activity).getResultIntent().getStringExtra(CidQRCodeScannerActivity.SCAN_RESULT));
    }
}
