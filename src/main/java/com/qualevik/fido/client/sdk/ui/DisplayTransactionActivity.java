/*
 * Builds its layout in code from the transaction passed as a JSON extra, decoded through
 * TransactionUtils. Invalid content shows its error message and leaves the confirm button
 * disabled, so reject or Back is the only way out.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionContent;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;

/**
 * The SDK's transaction screen: the text or image of the transaction with a confirm button
 * (RESULT_OK) and a reject button (RESULT_CANCELED, as Back).
 */
public class DisplayTransactionActivity extends BaseUIActivity {
    public static final String EXTRA_TRANSACTION = "transaction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Confirm the transaction");
        // Gson returns null for a missing extra, which getTransactionContent reports as "No
        // transaction content".
        Transaction transaction = new Gson().fromJson(getIntent().getStringExtra(EXTRA_TRANSACTION), Transaction.class);
        TransactionContent content = TransactionUtils.getTransactionContent(transaction);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (content.getType() == TransactionContent.Type.PngImage && content.isValid()) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(content.getImage());
            layout.addView(image);
        } else {
            TextView text = new TextView(this);
            text.setText(content.isValid() ? content.getText() : content.getErrorMessage());
            layout.addView(text);
        }
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setEnabled(content.isValid());
        confirm.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(confirm);
        Button reject = new Button(this);
        reject.setText(android.R.string.cancel);
        // Reject sets no result, so the caller receives RESULT_CANCELED, the same as pressing
        // Back.
        reject.setOnClickListener(v -> finish());
        layout.addView(reject);
        setContentView(layout);
    }
}
