// Stand-in for the Tapdaq SDK's TMServiceAdapter: one row per network with its state.
package com.tapdaq.sdk.debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tapdaq.sdk.common.TMAdapter;

import java.util.List;

public class TMServiceAdapter extends ArrayAdapter<TMAdapter> {
    private final View.OnClickListener mListener;

    public TMServiceAdapter(Context context, List<TMAdapter> adapters, View.OnClickListener listener) {
        super(context, android.R.layout.simple_list_item_2, adapters);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        row.setPadding(24, 16, 24, 16);
        TMAdapter adapter = getItem(position);
        String state = adapter.getState() == TMAdapter.ADAPTER_STATUS.EMPTY ? "Not initialised"
                : adapter.getState() + " " + adapter.getAdapterVersion();
        row.setText(adapter.getName() + "\n" + state);
        row.setOnClickListener(mListener);
        return row;
    }
}
