/* Stand-in for the support library's fragment manager: finds the fragments of the layout. */
package android.support.v4.app;

import android.app.Fragment;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment that the layout placed under this id. */
    public Fragment c(int id) {
        return manager.findFragmentById(id);
    }
}
