// Stand-in for the Tapdaq SDK's TMNativeAdsAdapter: one button per native creative type.
package com.tapdaq.sdk.debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.List;

public class TMNativeAdsAdapter extends ArrayAdapter<CreativeType> {
    private final List<TapdaqPlacement> mPlacements;
    private final View.OnClickListener mListener;

    public TMNativeAdsAdapter(Context context, List<CreativeType> types, List<TapdaqPlacement> placements, View.OnClickListener listener) {
        super(context, android.R.layout.simple_list_item_1, types);
        mPlacements = placements;
        mListener = listener;
    }

    /** The first registered placement that takes this creative type, else "default". */
    public String getPlacement(String creativeType) {
        for (TapdaqPlacement placement : mPlacements) {
            for (CreativeType type : placement.getCreativeTypes()) {
                if (type.toString().equalsIgnoreCase(creativeType)) {
                    return placement.getTag();
                }
            }
        }
        return "default";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Button row = convertView instanceof Button ? (Button) convertView : new Button(getContext());
        row.setText(getItem(position).toString());
        row.setOnClickListener(mListener);
        return row;
    }
}
