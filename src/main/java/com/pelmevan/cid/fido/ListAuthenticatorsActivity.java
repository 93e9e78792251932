/*
 * Decodes the array passed in, keeps only the entries that this device's FIDO client can match to
 * a registration, and shows them in a single-choice list. The kept entries and the adapter rows
 * are built together, so list position i always belongs to authenticators[i]. A row tap stores
 * that entry in chosen and enables both buttons. Either button then serialises chosen and returns
 * with the operation's string value.
 */
package com.pelmevan.cid.fido;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the authenticators that AuthenticatorsActivity hands over in "authenticators" (JSON of
 * TransferAuthenticator[]). The user picks one and re-enrols or unlocks it: the screen returns
 * RESULT_OK with "chosenAuthenticator" (JSON of its TransferAuthenticator) and "operation".
 */
public class ListAuthenticatorsActivity extends LoggedInActivity {

    /**
     * Intent keys shared with the calling screen, for the input and for the two result extras.
     */
    public static final String EXTRA_AUTHENTICATORS = "authenticators";
    public static final String EXTRA_CHOSEN_AUTHENTICATOR = "chosenAuthenticator";
    public static final String EXTRA_OPERATION = "operation";

    /** What the caller is asked to do with the chosen authenticator. */
    public enum Operation {
        REENROL("reenrol"),
        UNLOCK("unlock");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Reverses getValue: "reenrol" gives REENROL and "unlock" gives UNLOCK. Any other string,
         * null included, gives null, so a caller must check for it.
         */
        public static Operation getByValue(String value) {
            for (Operation operation : values()) {
                if (operation.value.equals(value)) {
                    return operation;
                }
            }
            return null;
        }
    }

    /**
     * One Gson instance decodes the input array and encodes the chosen entry, so both use the same
     * JSON form.
     */
    private final Gson gson = new Gson();
    /**
     * The filtered entries, in the same order as the list rows, so a click position can index them
     * directly.
     */
    private TransferAuthenticator[] authenticators;
    /**
     * Set only by a row click; finishWith serialises whatever it holds at that moment.
     */
    private TransferAuthenticator chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_authenticators);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_top_1));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

        TransferAuthenticator[] given = gson.fromJson(getIntent().getStringExtra(EXTRA_AUTHENTICATORS),
                TransferAuthenticator[].class);
        // Rows for the authenticators this device's FIDO client has.
        List<TransferAuthenticator> shown = new ArrayList<TransferAuthenticator>();
        List<AuthenticatorReg> rows = new ArrayList<AuthenticatorReg>();
        for (TransferAuthenticator authenticator : given) {
            // A null reg means this device's client has no such authenticator, and the entry is
            // dropped from both lists. For example, with three entries given and the middle one
            // unknown, two rows are shown and position 1 is the third entry.
            AuthenticatorReg reg = (AuthenticatorReg) UIHelper.getAuthenticatorReg(authenticator.aaid, authenticator.isRegistered);
            if (reg != null) {
                shown.add(authenticator);
                rows.add(reg);
            }
        }
        // Replaces the decoded array with the filtered one, so that positions match the rows
        // rather than the input.
        authenticators = shown.toArray(new TransferAuthenticator[shown.size()]);

        final Button reenrol = findViewById(R.id.reenrol_authenticator_button);
        final Button unlock = findViewById(R.id.unlock_authenticator_button);
        ListView list = findViewById(R.id.list_view_matching_authenticators);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSelector(R.drawable.listitem_background);
        list.setAdapter(new AuthenticatorRegAdapter(this, rows.toArray(new AuthenticatorReg[rows.size()])));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Safe to index by position because authenticators and the adapter's rows have the
                // same length and order.
                chosen = authenticators[position];
                reenrol.setEnabled(true);
                unlock.setEnabled(true);
            }
        });
        reenrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(Operation.REENROL);
            }
        });
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(Operation.UNLOCK);
            }
        });
    }

    /**
     * The result holds the chosen entry as JSON plus the operation's value string ("reenrol" or
     * "unlock"), which the caller can map back with Operation.getByValue.
     */
    private void finishWith(Operation operation) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CHOSEN_AUTHENTICATOR, gson.toJson(chosen));
        data.putExtra(EXTRA_OPERATION, operation.getValue());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so the caller sees RESULT_CANCELED and no extras.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
