/*
 * Binds a list of SMS history records to RecyclerView rows. onCreateViewHolder inflates the shared
 * history-item layout, and MessageHistoryViewHolder looks up its three text views once.
 * onBindViewHolder then copies each record's id, text and date into those views. The adapter keeps
 * the list reference it was given rather than a copy, so the owner of that list decides what is
 * shown, and getItemCount reads its size on every call.
 */
package com.company.pes.meterOnline.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.data.records.HistoryRecords;

import java.util.List;

public class MessageHistoryAdapter extends RecyclerView.Adapter<MessageHistoryAdapter.MessageHistoryViewHolder> {

    /**
     * This is the same list object the caller passed, so changes made to it elsewhere appear once
     * the RecyclerView is notified or the adapter is replaced.
     */
    private final List<HistoryRecords.SmsRecord> items;

    public MessageHistoryAdapter(List<HistoryRecords.SmsRecord> items){
        this.items = items;
    }


    @Override
    public MessageHistoryAdapter.MessageHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_user_history_item, parent, false);
        return new MessageHistoryAdapter.MessageHistoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(MessageHistoryViewHolder holder, int position) {
        // The bound record is kept on the holder so later code for this row can reach it without
        // indexing the list again by position.
        holder.item = items.get(position);
        holder.idText.setText(items.get(position).id);
        holder.contentText.setText(items.get(position).text);
        holder.dateTimeText.setText(items.get(position).date);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public class MessageHistoryViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView idText;
        public final TextView contentText;
        public final TextView dateTimeText;
        public HistoryRecords.SmsRecord item;

        /**
         * The view lookups happen once per holder rather than on every bind, because RecyclerView
         * reuses holders across positions.
         */
        public MessageHistoryViewHolder(View view) {
            super(view);
            itemView = view;
            idText = view.findViewById(R.id.id);
            contentText = view.findViewById(R.id.content);
            dateTimeText = view.findViewById(R.id.dateAndTime);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentText.getText() + "'";
        }
    }
}
