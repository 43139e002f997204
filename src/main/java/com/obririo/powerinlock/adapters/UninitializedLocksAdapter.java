/*
 * Shows locks in a RecyclerView, each row with its name and serial number, from a map keyed by
 * lock id. The map's insertion order is the row order. getByIndex and onBindViewHolder turn a
 * position into a key by copying the key set to an array and indexing it. Taps report the adapter
 * position to one listener shared by every instance of the class.
 */
package com.obririo.powerinlock.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.models.LockListItem;

import java.util.LinkedHashMap;

public class UninitializedLocksAdapter extends RecyclerView.Adapter<UninitializedLocksAdapter.ViewHolder> {

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Insertion-ordered: putting an existing id replaces the item but keeps its row.
     */
    private LinkedHashMap<Integer, LockListItem> lockListItems;
    /**
     * Static, so setting it on any instance replaces the listener for all of them, and the last
     * call wins.
     */
    private static OnItemClickListener itemClickListener;

    public void SetOnItemClickListener(final OnItemClickListener listener) {
        itemClickListener = listener;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public UninitializedLocksAdapter() {
        lockListItems = new LinkedHashMap<>();
    }

    public UninitializedLocksAdapter(LinkedHashMap<Integer, LockListItem> lockListItems) {
        this.lockListItems = lockListItems;
    }

    /**
     * No notification is sent here or in clear, so the caller must notify the adapter after adding
     * or clearing.
     */
    public void addLock(final LockListItem lockListItem) {
        lockListItems.put(lockListItem.getLockId(), lockListItem);
    }

    public LockListItem getByIndex(int index) {
        // Builds an array of the keys on every call, which costs time linear in the item count.
        // With locks added as ids 42, 7 and 19, index 1 gives key 7. An index outside 0 to size
        // minus 1 throws ArrayIndexOutOfBoundsException.
        int hashMapKey = (int) lockListItems.keySet().toArray()[index];
        return lockListItems.get(hashMapKey);
    }

    /**
     * Returns null when no lock has this id.
     */
    public LockListItem getByLockId(int lockId) {
        if (lockListItems.containsKey(lockId)) {
            return lockListItems.get(lockId);
        }

        return null;
    }

    public Boolean containsLock(int lockId) {
        return lockListItems.containsKey(lockId);
    }

    public void clear() {
        lockListItems.clear();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView lockNameTextView;
        public TextView lockSerialTextView;
        public Button messageButton;

        private Context context;

        public ViewHolder(final Context context, final View itemView) {
            super(itemView);

            lockNameTextView = (TextView)itemView.findViewById(R.id.item_lock_lock_name);
            lockSerialTextView = (TextView)itemView.findViewById(R.id.item_lock_lock_serial);
            this.context = context;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can return NO_POSITION (-1) while the layout is changing, and
                // the listener receives that value as is.
                itemClickListener.onItemClick(view, this.getAdapterPosition());
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // create a new view
        LayoutInflater inflater = LayoutInflater.from(context);
        View lockView = inflater.inflate(R.layout.item_lock_with_serial, parent, false);

        return new ViewHolder(context, lockView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Uses the same key-by-position lookup as getByIndex, repeated for each bound row.
        Integer hashMapKey = (int) lockListItems.keySet().toArray()[position];
        LockListItem lockListItem = lockListItems.get(hashMapKey);
        holder.lockNameTextView.setText(lockListItem.getName());
        holder.lockSerialTextView.setText(lockListItem.getSerialNumber());
    }

    @Override
    public int getItemCount() {
        return lockListItems.size();
    }
}
