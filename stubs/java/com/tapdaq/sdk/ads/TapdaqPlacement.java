// Stand-in for the Tapdaq SDK's TapdaqPlacement: a placement tag and its native creative types.
package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.List;

public class TapdaqPlacement {
    private final String mTag;
    private final List<CreativeType> mCreativeTypes;

    public TapdaqPlacement(String tag, List<CreativeType> creativeTypes) {
        mTag = tag;
        mCreativeTypes = creativeTypes;
    }

    public String getTag() {
        return mTag;
    }

    public List<CreativeType> getCreativeTypes() {
        return mCreativeTypes;
    }
}
