/*
 * Screen that loads the current session's transaction history and shows it as cards in a
 * RecyclerView. onCreate sets up the list and starts GetTransHistoryTask. The task shows a
 * progress view, fetches the history in the background and then fills the adapter, shows a message
 * or handles an error. Each record is rendered as one formatted text line with a colour based on
 * its status.
 */
package com.pelmevan.cid.fido;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.GetTransHistoryResponse;
import com.pelmevan.cid.fido.model.TransHistRecord;
import com.pelmevan.cid.fido.ui.CTextView;

import java.util.List;

public class TransHistoryActivity extends LoggedInActivity {
    protected View mProgressView;

    private RecyclerView rv;

    /**
     * Each call starts a new task, so repeated calls issue repeated server requests.
     */
    void listTransHistory() {
        GetTransHistoryTask getTransHistoryTask = new GetTransHistoryTask();
        getTransHistoryTask.execute((Void) null);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);

        Drawable d = getResources().getDrawable(R.drawable.silver_top_1);
        getSupportActionBar().setBackgroundDrawable(d);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // set home button enabled
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

        // Progress view shown while the task runs and hidden when it finishes.
        mProgressView = findViewById(R.id.transaction_progress);

        rv = findViewById(R.id.transhist_rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);

        rv.setLayoutManager(llm);

        listTransHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up button simply closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the history for the current session id. Server and communication errors are both
     * wrapped into the result so onPostExecute can branch on it.
     */
    public class GetTransHistoryTask extends AsyncTask<Void, Void, ServerOperationResult<GetTransHistoryResponse>> {

        @Override
        protected void onPreExecute() {
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServerOperationResult<GetTransHistoryResponse> doInBackground(Void... unUsed) {
            ServerOperationResult<GetTransHistoryResponse> result;
            try {
                GetTransHistoryResponse response = getRelyingPartyComms().getTransactionHistory(CoreApplication.getSessionId());
                result = new ServerOperationResult<>(response);
            } catch (ServerError e) {
                result = new ServerOperationResult<>(e.getError());
            }
            catch (CommunicationsException e) {
                result = new ServerOperationResult<>(e.getError());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServerOperationResult<GetTransHistoryResponse> result) {
            // The progress view is hidden before branching, so it disappears on every outcome.
            mProgressView.setVisibility(View.GONE);

            if (result.isSuccessful()) {
                // A null or empty list shows a message and leaves the RecyclerView without an
                // adapter.
                if (result.getResponse().getTransHistory() == null ||
                        result.getResponse().getTransHistory().size() <= 0) {
                    displayMessage("No transaction found.");
                } else {
                    initializeAdapter(result.getResponse().getTransHistory());
                }
            } else if (result.getError().getCode() == com.pelmevan.cid.fido.model.Error.EXPIRED_SESSION.getCode()) {
                returnToIntro(false);
                finish();
            }
            else {
                displayErrorExit(result.getError().getMessage());
            }
        }
    }


    /**
     * Each call replaces any previous adapter with a new one over the given list.
     */
    private void initializeAdapter(List<TransHistRecord> items) {
        TransHistRVAdapter adapter = new TransHistRVAdapter(items);
        rv.setAdapter(adapter);
    }

    /**
     * Adapter over the list it is given, without copying it. Changes to that list need a notify
     * call to appear.
     */
    public class TransHistRVAdapter extends RecyclerView.Adapter<TransHistRVAdapter.TransHistViewHolder> {

        public class TransHistViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            CTextView tv_description;

            TransHistViewHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.transhist_cv);
                tv_description = itemView.findViewById(R.id.th_description);
            }
        }

        List<TransHistRecord> histItems;

        public TransHistRVAdapter(List<TransHistRecord> items) {
            this.histItems = items;
        }

        @Override
        public int getItemCount() {
            return histItems.size();
        }

        @Override
        public void onBindViewHolder(TransHistViewHolder transHistViewHolder, int i) {
            // Colour is picked by substring match. For example, a status "SUCCESSFUL" gives blue
            // and "FAILED" gives red.
            TransHistRecord thr = histItems.get(i);

            String color;
            if (thr.getStatus().contains("SUCCESSFUL")) {
                color = "blue";
            } else {
                color = "red";
            }

            // The row text is built as HTML-style markup using &nbsp;, <br> and <font> tags. The
            // created value is inserted through its toString().
            String description = String.format(
                    "Description:&nbsp;<font color=black><b>%s</b></font><br>" +
                            "Created:&nbsp;%s<br>" +
                            "Status:&nbsp;<font color=%s>%s</font>",
                    thr.getDescription(), thr.getCreated().toString(), color,thr.getStatus());
            transHistViewHolder.tv_description.setText(description);
        }

        @Override
        public TransHistViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.transhist_rv_item, viewGroup, false);
            return new TransHistViewHolder(v);
        }

    }
}
