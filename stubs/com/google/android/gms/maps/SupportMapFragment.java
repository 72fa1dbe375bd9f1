/* Stand-in for the map library's fragment: a plain solid area where the map would be drawn, and a
 * GoogleMap stand-in that keeps what the app puts on it. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    /** The fragment's map, made on the first k() call. */
    public GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(getActivity());
        area.setBackgroundColor(0xFFD7E8CF);
        return area;
    }

    /** Hands the callback this fragment's map once the main thread gets to it. */
    public void k(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(getActivity());
        new Handler(Looper.getMainLooper()).post(() -> callback.bg(map));
    }
}
