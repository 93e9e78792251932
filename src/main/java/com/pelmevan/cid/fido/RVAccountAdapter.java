package com.pelmevan.cid.fido;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmevan.cid.fido.db.CidAccount;

import java.util.List;

/**
 * Holds the caller's list rather than a copy, so changes to it show only after the matching notify
 * call.
 */
public class RVAccountAdapter extends RecyclerView.Adapter<RVAccountAdapter.AccountView> {

    //this list stores all account items displayed in the cardview
    List<CidAccount> acctList;
    //interface for passing info between View triggering the onClick and the listener
    private RecyclerViewClickListener mListener;
    //variable to captire and pass out info about the currently seleted row
    int selectedIndex;

    /**
     * Caches the three views of one row so binding needn't look them up again.
     */
    public static class AccountView extends RecyclerView.ViewHolder {

        private RecyclerViewClickListener mListener;
        CardView cv;
        TextView userId;
        TextView clientId;

        //holds the views of one account row; when the row is clicked
        //the listener's onClick is executed.
        AccountView(final View itemView, RecyclerViewClickListener listener, final RVAccountAdapter adapter){
            super(itemView);
            mListener = listener;

            //cv is variable in the AccountView subclass, this is for reference for viewing cardview in rv_account_item.xml
            cv = itemView.findViewById(R.id.cv);
            //userId is variable in the AccountView subclass, this is for reference to viewing account item user in rv_account_item.xml
            userId = itemView.findViewById(R.id.account_userid);
            //clientId is variable in the AccountView subclass, this is for reference to viewing account item client in rv_account_item.xml
            clientId = itemView.findViewById(R.id.account_clientid);

            //implement OnClickListener on itemView
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is NO_POSITION (-1) while the row is not in the
                    // adapter. That value is stored as-is, and getSelectedItem then returns null.
                    int apos = getAdapterPosition();
                    Log.d("apos=", String.valueOf(apos));
                    // The selection is stored before the listener runs, so the listener can
                    // already read it through getSelectedItem().
                    adapter.selectedIndex = apos;

                    //here is interface
                    if (mListener != null) {
                        mListener.onClick(v, apos, true);
                    }
                }
            });


        }

        //method to change interface color for currently selected account
        public void updateItem(boolean isSelected) {
            if (isSelected) {
                itemView.setBackgroundColor(Color.YELLOW);
            } else {
                itemView.setBackgroundColor(Color.WHITE);
            }
        }

    }

    //interface for click cardview
    public interface RecyclerViewClickListener
    {
        /**
         * position may be RecyclerView.NO_POSITION.
         */
        public void onClick(View v, int position, boolean isLongClick);
    }

    RVAccountAdapter(List<CidAccount> acctList, RecyclerViewClickListener listener) {
        this.acctList = acctList;
        this.mListener = listener;
    }

    /**
     * Without a listener a row click only records the selection.
     */
    RVAccountAdapter(List<CidAccount> acctList){
        this.acctList = acctList;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public AccountView onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_account_item, parent, false);
        return new AccountView(v, mListener, this);
    }

    @Override
    public void onBindViewHolder(AccountView accountView, int i) {
        accountView.userId.setText(acctList.get(i).getClientLoginId());
        accountView.clientId.setText(acctList.get(i).getClientEnvId());
    }



    @Override
    public int getItemCount() {
        return acctList.size();
    }

        /**
         * selectedIndex starts at 0, so before any click this returns the first account (null while
         * the list is empty or shorter than the stored index).
         */
        CidAccount getSelectedItem () {
        if (this.selectedIndex != RecyclerView.NO_POSITION && this.selectedIndex < acctList.size()) {
            return acctList.get(selectedIndex);

        } else {
            return null;
        }
    }
}
