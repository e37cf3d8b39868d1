// Stand-in for the Tapdaq SDK's TMDebugAdapater: the debug screen's log lines.
package com.tapdaq.sdk.debug;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class TMDebugAdapater extends ArrayAdapter<String> {
    public TMDebugAdapater(Context context, List<String> lines) {
        super(context, android.R.layout.simple_list_item_1, lines);
    }

    public List<String> getItems() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            items.add(getItem(i));
        }
        return items;
    }
}
