/*
 * Checks with Robolectric that the privacy-policy screen loads its bundled HTML page into the web
 * view, and that each of its two buttons finishes the activity with its own result code.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    /**
     * Each call sets up a fresh activity, so the second click in the test never sees the first
     * activity's finished state. It returns the result code the clicked button set.
     */
    private int resultAfterClick(int buttonId) {
        Activity activity = Robolectric.setupActivity(PrivacyPolicyActivity.class);
        assertEquals("file:///android_asset/privacy.htm",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview_pol)).getLastLoadedUrl());
        activity.findViewById(buttonId).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void readGivesOkAndCancelGivesCanceled() {
        assertEquals(Activity.RESULT_OK, resultAfterClick(R.id.privacy_read));
        assertEquals(Activity.RESULT_CANCELED, resultAfterClick(R.id.privacy_cancel));
    }
}
