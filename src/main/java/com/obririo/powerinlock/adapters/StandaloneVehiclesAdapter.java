package com.obririo.powerinlock.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.models.VehicleListItem;

import java.util.LinkedHashMap;

/**
 * Vehicle list keyed by vehicle id; row position follows insertion order.
 */
public class StandaloneVehiclesAdapter extends RecyclerView.Adapter<StandaloneVehiclesAdapter.ViewHolder> {

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    private LinkedHashMap<Integer, VehicleListItem> mVehicleListItems;
    /**
     * Static, so all instances share one listener; the last SetOnItemClickListener call wins.
     */
    private static OnItemClickListener mItemClickListener;

    public void SetOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public StandaloneVehiclesAdapter() {
        mVehicleListItems = new LinkedHashMap<>();
    }

    public StandaloneVehiclesAdapter(LinkedHashMap<Integer, VehicleListItem> vehicleListItems) {
        mVehicleListItems = vehicleListItems;
    }

    public void addVehicle(final VehicleListItem vehicleListItem) {
        // The list index is the map size before the put: 0 for the first vehicle, 1 for the
        // second. A re-added id keeps its old position and that position's index.
        VehicleListItem existing = mVehicleListItems.get(vehicleListItem.getVehicleId());
        vehicleListItem.setListIndex(existing != null ? existing.getListIndex() : mVehicleListItems.size());
        mVehicleListItems.put(vehicleListItem.getVehicleId(), vehicleListItem);
    }

    public VehicleListItem getByIndex(int index) {
        // Copies all keys to find the one at index; an index outside 0..size-1 throws.
        int hashMapKey = (int) mVehicleListItems.keySet().toArray()[index];
        return mVehicleListItems.get(hashMapKey);
    }

    public VehicleListItem getByVehicleId(int vehicleId) {
        if (mVehicleListItems.containsKey(vehicleId)) {
            return mVehicleListItems.get(vehicleId);
        }

        return null;
    }

    public Boolean containsVehicle(int vehicleId) {
        return mVehicleListItems.containsKey(vehicleId);
    }

    public void clear() {
        mVehicleListItems.clear();
        // Notifies at once so the emptied list is redrawn.
        this.notifyDataSetChanged();
    }

    @Override
    public StandaloneVehiclesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // create a new view
        LayoutInflater inflater = LayoutInflater.from(context);
        View vehicleView = inflater.inflate(R.layout.item_standalone_vehicle, parent, false);

        return new StandaloneVehiclesAdapter.ViewHolder(context, vehicleView);
    }

    @Override
    public void onBindViewHolder(StandaloneVehiclesAdapter.ViewHolder holder, int position) {
        // Row position picks the key at that place in insertion order: keys 4, 2 put row 1 on
        // vehicle 2.
        Integer hashMapKey = (int) mVehicleListItems.keySet().toArray()[position];
        VehicleListItem vehicleListItem = mVehicleListItems.get(hashMapKey);
        holder.vehicleNameTextView.setText(vehicleListItem.getName());
    }

    @Override
    public int getItemCount() {
        return mVehicleListItems.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // each data item is just a string in this case
        public TextView vehicleNameTextView;

        private Context context;

        public ViewHolder(final Context context, final View itemView) {
            super(itemView);

            vehicleNameTextView = (TextView) itemView.findViewById(R.id.vehicleNameTextView);
            this.context = context;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (mItemClickListener != null) {
                // Position may be NO_POSITION (-1) while the holder's position is pending.
                mItemClickListener.onItemClick(view, this.getAdapterPosition());
            }
        }
    }
}
