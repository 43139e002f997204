/*
 * Feeds a RecyclerView with vehicles kept in an insertion-ordered map keyed by vehicle id, so map
 * order is list order. addVehicle stamps each item with its position, and getByIndex and
 * onBindViewHolder turn a position back into an item by walking the key order. Each row shows the
 * name, a pluralized lock count and one of five signal icons chosen from RSSI. Row clicks go
 * through a listener held in a static field, so setting it on any instance affects rows of every
 * instance. The methods here that change the map make no notify call on the adapter.
 */
package com.obririo.powerinlock.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.models.VehicleListItem;

import java.util.LinkedHashMap;

public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {
    /**
     * Bounds of the signal scale: an RSSI at or below MIN_RSSI is the lowest level, and one at or
     * above MAX_RSSI is the highest.
     */
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -30;
    /**
     * Keyed by vehicle id. Insertion order gives the on-screen position.
     */
    private LinkedHashMap<Integer, VehicleListItem> mVehicleListItems;

    /**
     * Static, so one listener is shared by all adapters and view holders, and the last call to
     * SetOnItemClickListener wins.
     */
    private static OnItemClickListener mItemClickListener;
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public VehiclesAdapter() {
        mVehicleListItems = new LinkedHashMap<>();
    }
    /**
     * Keeps the given map itself, so later changes through either reference are seen by both.
     */
    public VehiclesAdapter(LinkedHashMap<Integer, VehicleListItem> vehicleListItems) {
        mVehicleListItems = vehicleListItems;
    }

    // add a vehicle to the list
    public void addVehicle(VehicleListItem vehicle) {
        // A new id's index is the entry count before the put. Re-adding an existing id replaces the
        // entry at its old position without growing the map, so it keeps that position's index.
        VehicleListItem existing = mVehicleListItems.get(vehicle.getVehicleId());
        vehicle.setListIndex(existing != null ? existing.getListIndex() : mVehicleListItems.size());
        mVehicleListItems.put(vehicle.getVehicleId(), vehicle);
    }
    public VehicleListItem getByIndex(int index) {
        // Copies the key set to an array to find the key at this position, so each call takes time
        // linear in the count. An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        Integer vehicleId = (Integer)mVehicleListItems.keySet().toArray()[index];
        return mVehicleListItems.get(vehicleId);
    }
    /**
     * Returns null for an unknown id.
     */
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
    }


    @Override
    public VehiclesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View vehicleView = inflater.inflate(R.layout.item_vehicle, parent, false);

        return new ViewHolder(context,vehicleView);
    }

    @Override
    public void onBindViewHolder(VehiclesAdapter.ViewHolder viewHolder, int position) {
        // Same position-to-key lookup as getByIndex, repeated for every bound row.
        Integer vehicleId = (Integer)mVehicleListItems.keySet().toArray()[position];
        VehicleListItem vehicle = mVehicleListItems.get(vehicleId);

        viewHolder.vehicleNameTextView.setText(vehicle.getName());
        int lockCount = vehicle.lockCount();
        // Picks the singular or plural string for lockCount and passes lockCount again as the
        // format argument.
        viewHolder.lockCountTextView.setText(PowerInLockApplication.getContext().getResources().getQuantityString(R.plurals.locks_found, lockCount, lockCount));

        // Set RSSI level: levels 0..4 pick icons rssi_1..rssi_5
        switch(calculateSignalLevel(vehicle.getRssi(), 5) + 1){
            case 1:
                viewHolder.rssiIcon.setImageResource(R.drawable.rssi_1);
                break;
            case 2:
                viewHolder.rssiIcon.setImageResource(R.drawable.rssi_2);
                break;
            case 3:
                viewHolder.rssiIcon.setImageResource(R.drawable.rssi_3);
                break;
            case 4:
                viewHolder.rssiIcon.setImageResource(R.drawable.rssi_4);
                break;
            case 5:
                viewHolder.rssiIcon.setImageResource(R.drawable.rssi_5);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mVehicleListItems.size();
    }

    /**
     * Looks up the row's views once per inflated row. Its click handler reports the holder's
     * current adapter position to the shared listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
        public TextView vehicleNameTextView;
        public TextView lockCountTextView;
        public ImageView rssiIcon;
        private Context context;
        public ViewHolder(Context context, View itemView) {
            super(itemView);

            vehicleNameTextView = (TextView) itemView.findViewById(R.id.vehicleNameTextView);
            lockCountTextView = (TextView) itemView.findViewById(R.id.lockCountTextView);
            rssiIcon = (ImageView)itemView.findViewById(R.id.item_vehicle_rssi_icon);
            this.context = context;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and the listener receives that value unchanged.
                mItemClickListener.onItemClick(view,getAdapterPosition());
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Maps rssi linearly onto 0..numLevels-1 and truncates toward zero. With 5 levels, -65 gives
     * 35 * 4 / 70 = 2 and -31 gives 69 * 4 / 70 = 3.94, so 3. Values at or past the bounds give 0
     * or 4.
     */
    public int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = MAX_RSSI - MIN_RSSI;
            float outputRange = numLevels - 1;
            return (int) ((float) (rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }
}
