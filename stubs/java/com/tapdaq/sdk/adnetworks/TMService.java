// Stand-in for the Tapdaq SDK's TMService: the registry of initialised network adapters.
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.common.TMAdapter;

import java.util.ArrayList;
import java.util.List;

public class TMService {
    private static TMService sInstance;

    private final List<TMAdapter> mAdapters = new ArrayList<>();

    public static synchronized TMService getInstance() {
        if (sInstance == null) {
            sInstance = new TMService();
        }
        return sInstance;
    }

    /** Registers an adapter, replacing any earlier one of the same network. */
    public synchronized void register(TMAdapter adapter) {
        TMAdapter old = getAdapter(adapter.getID());
        if (old != null) {
            mAdapters.remove(old);
        }
        mAdapters.add(adapter);
    }

    public synchronized void clear() {
        mAdapters.clear();
    }

    public synchronized TMAdapter getAdapter(int id) {
        for (TMAdapter adapter : mAdapters) {
            if (adapter.getID() == id) {
                return adapter;
            }
        }
        return null;
    }

    /** A new list each call, so callers may add to it. */
    public synchronized List<TMAdapter> getAllAdapters() {
        return new ArrayList<>(mAdapters);
    }
}
