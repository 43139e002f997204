/*
 * Supplies navigation items to a list view, one row per item showing its title and icon. The view
 * asks getCount for the number of rows and getView for each row. getView reuses a recycled row
 * when one is passed and inflates a new one otherwise. The item list is held by reference and read
 * on every call, so changes to it appear only once the list redraws.
 */
package com.obririo.powerinlock.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.models.NavigationItem;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

    /****************************************************************************************
     *******************************************************         *************************
     *******************************************************  Fields *************************
     *******************************************************         *************************
     ****************************************************************************************/

    private Context context;
    /**
     * This is the caller's list, not a copy. Its order is the row order and its size is the row
     * count.
     */
    private ArrayList<NavigationItem> navItems;

    /****************************************************************************************
     *******************************************************        **************************
     *******************************************************  Ctors **************************
     *******************************************************        **************************
     ****************************************************************************************/

    public DrawerListAdapter(Context context, ArrayList<NavigationItem> navItems) {
        this.context = context;
        this.navItems = navItems;
    }

    /****************************************************************************************
     *******************************************************                ***********************
     *******************************************************   Overrides    ***********************
     *******************************************************                ***********************
     ****************************************************************************************/
    @Override
    public int getCount() {
        return navItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions follow the list's own bounds, so one outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return navItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a row the list is reusing, and a new row is inflated only when
        // none is offered. Either way the inner views are looked up again and the current item
        // overwrites the old text and icon.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent passed, the layout's root layout parameters are not resolved against
            // the list.
            convertView = inflater.inflate(R.layout.drawer_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

        title.setText(navItems.get(position).getTitle());
        // getIcon is used as a drawable resource id.
        icon.setImageResource(navItems.get(position).getIcon());

        return convertView;
    }
}
