/* Stand-in for the support library's FragmentActivity: a plain Activity with the one member that
 * CellTracker calls. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** The activity's fragment manager. */
    public FragmentManager m() {
        return new FragmentManager(getFragmentManager());
    }
}
