// Stand-in for Android Maps Extensions' SupportMapFragment: an empty view and a stand-in
// GoogleMap. The real library needs Google Play services, which no machine here has.
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    /**
     * Ready before onCreateView runs; the library's map can still be null then.
     */
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Created with the fragment, so never null. */
    public GoogleMap getExtendedMap() {
        return map;
    }
}
