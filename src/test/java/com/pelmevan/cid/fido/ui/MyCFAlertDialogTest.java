/*
 * Builds the custom alert dialog with an account list on a plain themed activity and taps the
 * second row. It then checks that the listener receives that row's index and can dismiss the
 * dialog.
 */
package com.pelmevan.cid.fido.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pelmevan.cid.fido.R;
import com.pelmevan.cid.fido.db.CidAccount;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCFAlertDialogTest {

    @Test
    public void accountListHandsBackThePickedIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The app theme is set before the builder creates the dialog, so the dialog is built with
        // the app's styles.
        activity.setTheme(R.style.AppTheme);
        List<CidAccount> accounts = Arrays.asList(
                new CidAccount("p1", "ann", "ENV1", "https://one.example", "app1"),
                new CidAccount("p2", "bob", "ENV2", "https://two.example", "app2"));
        // A one-element array lets the lambda write the result; -1 means the listener never ran.
        final int[] picked = {-1};

        AlertDialog dialog = new MyCFAlertDialog.Builder(activity)
                .setTitle("Select Account")
                .setAccountItems(accounts, (d, which) -> {
                    picked[0] = which;
                    d.dismiss();
                })
                .show();
        // Idling the main looper runs posted work, so the list and its adapter are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = dialog.getListView();
        // Row text is the account's login id followed by its environment id in brackets.
        assertEquals("bob (ENV2)", list.getAdapter().getItem(1).toString());
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, picked[0]);
        assertFalse(dialog.isShowing());
    }
}
