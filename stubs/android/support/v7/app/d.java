// Stand-in for the minified support-library activity base (AppCompatActivity) that MainActivity extends.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class d extends Activity {

    /**
     * The action bar of this activity, or null when the window has none.
     */
    public a_2 i() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        return new a_2(actionBar);
    }
}
