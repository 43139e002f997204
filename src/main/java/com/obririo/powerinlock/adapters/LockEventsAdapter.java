/*
 * Shows a paged list of lock events, with a spinner row at the end while more events load. A null
 * entry in the list stands for the spinner: getItemViewType maps it to VIEW_LOADING, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills each event row with
 * type, user, date and time. Callers add the spinner with addProgressItem and must drop it with
 * removeProgressItem before calling appendItems, then notify the adapter themselves. A tap on an
 * event row passes that row's event to the listener.
 */
package com.obririo.powerinlock.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.webservices.models.LockEventDto;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LockEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view type ids are returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public final static int VIEW_LOADING = 0;
    public final static int VIEW_ITEM = 1;

    /**
     * This is the caller's list, kept by reference. It must accept additions and null elements,
     * because the progress row is a null appended to it.
     */
    private final List<LockEventDto> lockEvents;
    private OnListFragmentInteractionListener mListener;

    public interface OnListFragmentInteractionListener
    {
        void onLockEventListFragmentInteraction(LockEventDto lockEvent);
    }

    public LockEventsAdapter(final List<LockEventDto> lockEvents) {
        this.lockEvents = lockEvents;
    }

    /**
     * Holders copy the listener when they are created, so set it before rows are first built.
     * Holders that already exist keep the earlier value.
     */
    public void setOnItemClickListener(OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View view;
        public final TextView eventTypeTextView;
        public final TextView userTextView;
        public final TextView timeTextView;
        public final TextView dateTextView;
        public final ImageView eventTypeIconImageView;
        /**
         * Reassigned on every bind, so a tap reports the event currently shown rather than the one
         * the recycled holder first displayed.
         */
        public LockEventDto lockEvent;

        private OnListFragmentInteractionListener mListener;

        public ItemViewHolder(View view, OnListFragmentInteractionListener listener) {
            super(view);
            this.view = view;
            eventTypeTextView = (TextView)view.findViewById(R.id.item_lockevent_type_text);
            userTextView = (TextView)view.findViewById(R.id.item_lockevent_user_text);
            timeTextView = (TextView)view.findViewById(R.id.item_lockevent_time_text);
            dateTextView = (TextView)view.findViewById(R.id.item_lockevent_date_text);
            eventTypeIconImageView = (ImageView)view.findViewById(R.id.item_lockevent_type_icon);

            mListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored.
            if (mListener != null) {
                mListener.onLockEventListFragmentInteraction(lockEvent);
            }
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ProgressBar progressBar;
        public ProgressViewHolder(View view) {
            super(view);
            this.view = view;
            progressBar = (ProgressBar)this.view.findViewById(R.id.item_loading_progressbar);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only yields VIEW_ITEM or VIEW_LOADING, so one of the cases below assigns
        // vh.
        RecyclerView.ViewHolder vh = null;

        switch(viewType) {
            case VIEW_ITEM:
                // Inflated against the parent with attachToRoot false, so the row gets the
                // RecyclerView's layout parameters while RecyclerView adds the view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lockevent, parent, false);
                vh = new ItemViewHolder(view, mListener);
                break;
            case VIEW_LOADING:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                vh = new ProgressViewHolder(loadingView);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type follows the position's view type and decides whether this row is an
        // event or the loading spinner.
        if (holder instanceof ItemViewHolder) {
            final LockEventDto lockEvent = lockEvents.get(position);
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.lockEvent = lockEvent;
            // The user's first and last name follow "By ": first name "A" and last name "B" give
            // "By A B".
            itemViewHolder.userTextView.setText(String.format("By %s %s",
                    lockEvent.getUser().getFirstName(),
                    lockEvent.getUser().getLastName()));

            // Door-open locks reuse the locked icon and manual unlock authorizations reuse the
            // unlocked icon, so only the text tells them apart.
            switch (lockEvent.getLockEventType()) {
                case UNLOCK:
                    itemViewHolder.eventTypeIconImageView.setImageResource(R.drawable.unlocked_icon);
                    itemViewHolder.eventTypeTextView.setText(R.string.frag_lock_events_unlock);
                    break;
                case LOCK:
                    itemViewHolder.eventTypeIconImageView.setImageResource(R.drawable.locked_icon);
                    itemViewHolder.eventTypeTextView.setText(R.string.frag_lock_events_lock);
                    break;
                case CONFIGURATION_UPDATE:
                    itemViewHolder.eventTypeIconImageView.setImageResource(R.drawable.configuration_icon);
                    itemViewHolder.eventTypeTextView.setText(R.string.frag_lock_events_configuration_update);
                    break;
                case LOCK_DOOR_OPEN:
                    itemViewHolder.eventTypeIconImageView.setImageResource(R.drawable.locked_icon);
                    itemViewHolder.eventTypeTextView.setText(R.string.frag_lock_events_lock_door_open);
                    break;
                case MANUAL_UNLOCK_AUTHORIZATION:
                    itemViewHolder.eventTypeIconImageView.setImageResource(R.drawable.unlocked_icon);
                    itemViewHolder.eventTypeTextView.setText(R.string.frag_lock_events_manual_unlock_authorization);
                    break;
            }

            try
            {
                // The stored timestamp is read as UTC in a fixed pattern with the US locale, so
                // parsing does not depend on the device's language.
                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = dtFormat.parse(lockEvent.getTimestamp());

                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", java.util.Locale.US);
                DateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", java.util.Locale.US);

                // Output uses the device's time zone. A UTC time of 14:05:00 on a device five
                // hours behind UTC shows as 9:05:00 AM, and near midnight the shown date can
                // differ from the UTC date.
                dateFormat.setTimeZone(TimeZone.getDefault());
                timeFormat.setTimeZone(TimeZone.getDefault());

                itemViewHolder.dateTextView.setText(dateFormat.format(date));
                itemViewHolder.timeTextView.setText(timeFormat.format(date));
            }
            catch (ParseException ex) {
                // A timestamp that does not match the pattern only logs the stack trace, and the
                // type and user already set on the row stay in place.
                ex.printStackTrace();
            }
        }
        else {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the loading placeholder added by addProgressItem.
        return (lockEvents.get(position) != null) ? VIEW_ITEM : VIEW_LOADING;
    }

    @Override
    public int getItemCount() {
        return lockEvents.size();
    }

    public void appendItems(List<LockEventDto> items) {
        // No change notification is sent here, so the caller must notify the adapter of the new
        // range.
        lockEvents.addAll(items);
    }

    public void addProgressItem() {
        // Appends the null placeholder and announces it at the last index: a list of 10 events
        // grows to 11 and index 10 is reported as inserted.
        lockEvents.add(null);
        notifyItemInserted(lockEvents.size() - 1);
    }

    public void removeProgressItem() {
        // Assumes the placeholder is the last element. On a list of 11 it removes index 10, and
        // the new size, 10, is the index reported as removed. On an empty list the removal throws.
        lockEvents.remove(lockEvents.size() - 1);
        notifyItemRemoved(lockEvents.size());
    }
}
