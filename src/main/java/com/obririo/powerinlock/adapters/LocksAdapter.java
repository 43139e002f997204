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

/**
 * Lock list keyed by lock id; row position follows the map's insertion order.
 */
public class LocksAdapter extends RecyclerView.Adapter<LocksAdapter.ViewHolder> {

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    private LinkedHashMap<Integer, LockListItem> lockListItems;
    /**
     * Each LocksAdapter has its own listener, released with the adapter; the last call to
     * SetOnItemClickListener wins.
     */
    private OnItemClickListener itemClickListener;

    public void SetOnItemClickListener(final OnItemClickListener listener) {
        itemClickListener = listener;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public LocksAdapter() {
        lockListItems = new LinkedHashMap<>();
    }

    public LocksAdapter(LinkedHashMap<Integer, LockListItem> lockListItems) {
        this.lockListItems = lockListItems;
    }

    public void addLock(final LockListItem lockListItem) {
        // An id already present gets its value replaced but keeps its original position.
        lockListItems.put(lockListItem.getLockId(), lockListItem);
    }

    public LockListItem getByIndex(int index) {
        // Copies all keys to find the one at index; an index outside 0..size-1 throws.
        int hashMapKey = (int) lockListItems.keySet().toArray()[index];
        return lockListItems.get(hashMapKey);
    }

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
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView lockNameTextView;
        public Button messageButton;

        private Context context;

        public ViewHolder(final Context context, final View itemView) {
            super(itemView);

            lockNameTextView = (TextView)itemView.findViewById(R.id.item_lock_lock_name);
            this.context = context;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (itemClickListener != null) {
                // Reports getAdapterPosition, which is NO_POSITION (-1) while the holder's
                // position is pending.
                itemClickListener.onItemClick(view, this.getAdapterPosition());
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // create a new view
        LayoutInflater inflater = LayoutInflater.from(context);
        View lockView = inflater.inflate(R.layout.item_lock, parent, false);

        return new ViewHolder(context, lockView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position maps to the key at that place in insertion order, e.g. keys 7, 3, 9 put row 1
        // on lock 3.
        Integer hashMapKey = (int) lockListItems.keySet().toArray()[position];
        LockListItem lockListItem = lockListItems.get(hashMapKey);
        holder.lockNameTextView.setText(lockListItem.getName());
    }

    @Override
    public int getItemCount() {
        return lockListItems.size();
    }
}
