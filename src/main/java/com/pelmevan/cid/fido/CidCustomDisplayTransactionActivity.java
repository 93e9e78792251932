/*
 * Shows a transaction handed over as JSON in the "transaction" extra, as text or as a PNG image,
 * and returns the user's answer to the caller. A countdown over the sign timeout updates a seconds
 * label and a progress bar once a second, and when it runs out it takes the same path as the
 * cancel button. Every answer finishes with RESULT_OK and carries the transaction, serialised
 * again as JSON, plus a "status" extra that CidCustomTransactionDisplayer reads to decide what to
 * report.
 */
package com.pelmevan.cid.fido;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionContent;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.qualevik.fido.client.sdk.ui.BaseUIActivity;
import com.qualevik.sdk.authenticator.data.StorageUtils;

/**
 * 自定义的交易展示页面。
 */
public class CidCustomDisplayTransactionActivity extends BaseUIActivity {

    /**
     * Bundle extra for Display Transaction results.
     */
    public static final String EXTRA_TRANSACTION = "transaction";
    /**
     * Parsed from the intent in onCreate and serialised again into each result, so the caller gets
     * back the transaction it sent.
     */
    Transaction trans;
    private Gson gson = new Gson();
    ProgressBar  mProgressBar;
    /**
     * Seconds elapsed so far, used to work out the progress bar percentage.
     */
    int progressTicks=0;
    TextView tvTimeLimit;
    /**
     * Seconds left, shown in tvTimeLimit; it starts at the timeout in whole seconds and drops by
     * one per tick.
     */
    int timemax;
    CountDownTimer mCountDownTimer;

    /**
     * Reads the sign timeout in milliseconds from the SDK's default storage under a fixed key,
     * falling back to 30000 ms if the read throws. It is called again on every tick, so the bar's
     * divisor follows the stored value.
     */
    protected int getSignTimeout(){
        try {
            return StorageUtils.getDefaultStorage(this).getSignTimeout("f152a4f9-20c0-48e5-83a8-4b844317e99c");
        } catch (Exception e) {
            e.printStackTrace();
            return 30000;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_display_transaction);
        Drawable drawable=this.getResources().getDrawable(R.drawable.silver_top_1);
        getSupportActionBar().setBackgroundDrawable(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        //  设置对话框无法用返回键和触屏关闭。
        setFinishOnTouchOutside(false);


        // Expects the extra that CidCustomTransactionDisplayer puts in before starting this
        // screen.
        trans = gson.fromJson(getIntent().getExtras().getString("transaction"), Transaction.class);

        TextView textView =  findViewById(R.id.textView_transaction);
        ImageView imageView = findViewById(R.id.imageView_transaction);

        TransactionContent transactionContent = TransactionUtils.getTransactionContent(trans);

        // 计时器显示
        tvTimeLimit = findViewById(R.id.timelimit);
        // Integer division drops the remainder, so 30000 ms gives 30 and 2500 ms gives 2.
        timemax = getSignTimeout()/1000;
        tvTimeLimit.setText(String.valueOf(timemax)+"s");
        mProgressBar = findViewById(R.id.timeprogressbar);
        mProgressBar.setProgress(progressTicks);
        // 倒计时按照时间取消操作。
        mCountDownTimer = new CountDownTimer(getSignTimeout(),1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("Log_tag", "Tick of Progress"+ progressTicks + millisUntilFinished);
                progressTicks ++ ;
                // Turns elapsed seconds into a percentage of the timeout: with 30000 ms, the third
                // tick gives 3*100/30 = 10.
                int ticks = progressTicks*100 / (getSignTimeout()/1000);
                mProgressBar.setProgress(ticks);
                timemax--;
                tvTimeLimit.setText(String.valueOf(timemax)+"s");
            }
            @Override
            public void onFinish() {
                progressTicks ++ ;
                // Sets the bar to full whatever the last tick reached, then answers with CANCEL.
                mProgressBar.setProgress(100);
                trCancel();
            }
        };
        mCountDownTimer.start();



        // Invalid content ends onCreate with an exception carrying the SDK's error message.
        if (!transactionContent.isValid()) {
            throw new RuntimeException("Transaction content error: " + transactionContent.getErrorMessage());
        }
        TransactionContent.Type type = transactionContent.getType();

        switch (type) {
            case Text:
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(transactionContent.getText());
                break;
            case PngImage:
                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(transactionContent.getImage());
                break;
        }
        // This button reports FRAUD, which the displayer passes on as a null transaction.
        Button okButton = findViewById(R.id.transaction_fraud);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trFraud();
            }
        });
        Button cancelButton = findViewById(R.id.transaction_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trCancel();
            }
        });
        Button confirmButton = findViewById(R.id.transaction_ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trOK();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Finishing here sets no result, so the caller receives RESULT_CANCELED and the displayer
        // reports a failure.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With nothing done here, the answer comes only from the three buttons, the countdown or the
     * home item.
     */
    @Override
    public void onBackPressed(){

    }

    /**
     * The countdown ends with the screen, so it cannot answer again for a finished screen.
     */
    @Override
    protected void onDestroy() {
        mCountDownTimer.cancel();
        super.onDestroy();
    }


    /**
     * CANCEL comes from the cancel button and from the countdown's end; the displayer turns it
     * into a null transaction. finish() then runs onDestroy, which stops the timer.
     */
    void trCancel(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSACTION, gson.toJson(trans));
        intent.putExtra("status","CANCEL");
        setResult(RESULT_OK, intent);
        finish();
    }
    void trCancel_Timeout(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSACTION, gson.toJson(trans));
        intent.putExtra("status","TIMEOUT_CANCEL");
        setResult(RESULT_OK, intent);
        finish();
    }
    void trFraud(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSACTION, gson.toJson(trans));
        intent.putExtra("status","FRAUD");
        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * ACCEPT is the status that makes the displayer return the parsed transaction.
     */
    void trOK(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSACTION, gson.toJson(trans));
        intent.putExtra("status","ACCEPT");
        setResult(RESULT_OK, intent);
        finish();
    }

}
