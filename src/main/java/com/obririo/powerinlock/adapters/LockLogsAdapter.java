/*
 * Lists lock log entries in a RecyclerView, each row showing the command name with the entry's
 * date and time. lockLogs is read on every count and bind. The add and replace methods change it
 * without notifying the RecyclerView, so callers must notify after each change. Taps pass the
 * bound entry to the listener.
 */
package com.obririo.powerinlock.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.webservices.models.LockLogDto;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LockLogsAdapter extends RecyclerView.Adapter<LockLogsAdapter.ViewHolder> {

    /**
     * Holds either a fresh empty ArrayList or the caller's list kept by reference, and
     * replaceLockLogs swaps it for another caller-supplied list.
     */
    private List<LockLogDto> lockLogs;
    private LockLogsAdapter.OnListFragmentInteractionListener mListener;

    public interface OnListFragmentInteractionListener
    {
        void onLockLogListFragmentInteraction(LockLogDto item);
    }

    public LockLogsAdapter() {
        lockLogs = new ArrayList<>();
    }

    public LockLogsAdapter(final List<LockLogDto> lockLogs) {
        this.lockLogs = lockLogs;
    }

    /**
     * Holders take the listener when onCreateViewHolder builds them, so set it before rows are
     * built. Holders that already exist keep the old one.
     */
    public void setOnItemClickListener(LockLogsAdapter.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View view;
        public final TextView commandTypeTextView;
        public final TextView dateTextView;
        public final TextView timeTextView;
        /**
         * Rebound on every bind, so a click reports the entry shown now.
         */
        public LockLogDto lockLog;

        private LockLogsAdapter.OnListFragmentInteractionListener mListener;

        public ViewHolder(View view, LockLogsAdapter.OnListFragmentInteractionListener listener) {
            super(view);
            this.view = view;
            commandTypeTextView = (TextView)view.findViewById(R.id.item_locklog_command_text);
            dateTextView = (TextView)view.findViewById(R.id.item_locklog_date_text);
            timeTextView = (TextView)view.findViewById(R.id.item_locklog_time_text);

            mListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Without a listener, taps do nothing.
            if (mListener != null) {
                mListener.onLockLogListFragmentInteraction(lockLog);
            }
        }
    }

    @Override
    public LockLogsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_locklog, parent, false);
        return new LockLogsAdapter.ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final LockLogDto lockLog = lockLogs.get(position);
        holder.lockLog = lockLog;
        holder.commandTypeTextView.setText(lockLog.getCommandName());

        try {
            // Timestamps are parsed as UTC in a fixed US-locale pattern, and both output formats
            // render in the device's default zone. A UTC 23:30:00 on a device two hours ahead
            // shows as 1:30:00 AM with the next day's date.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", java.util.Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());

            DateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", java.util.Locale.US);
            timeFormat.setTimeZone(TimeZone.getDefault());

            Date date = dtFormat.parse(lockLog.getTimestamp());
            holder.dateTextView.setText(dateFormat.format(date));
            holder.timeTextView.setText(timeFormat.format(date));

            holder.commandTypeTextView.setText(lockLog.getCommandName());
        }
        catch (ParseException ex) {
            // On a bad timestamp the date and time are left blank, not kept from a recycled row.
            ex.printStackTrace();
            holder.dateTextView.setText("");
            holder.timeTextView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return lockLogs.size();
    }

    public void addLockLog(LockLogDto lockLog) {
        lockLogs.add(lockLog);
    }

    public void addLockLog(int index, LockLogDto lockLog) {
        // The index must be between 0 and the current size inclusive, as List.add requires, or an
        // IndexOutOfBoundsException is thrown.
        lockLogs.add(index, lockLog);
    }

    public void addAllLockLogs(List<LockLogDto> lockLogs) {
        this.lockLogs.addAll(lockLogs);
    }

    public void addAllLockLogs(int index, List<LockLogDto> lockLogs) {
        // Inserts the whole list starting at index and shifts later rows down. The index bounds
        // are the same as for the single insert.
        this.lockLogs.addAll(index, lockLogs);
    }

    public void replaceLockLogs(List<LockLogDto> lockLogs) {
        // The adapter now reads the given list itself, so later changes the caller makes to it
        // appear in the rows after a notify.
        this.lockLogs = lockLogs;
    }
}
