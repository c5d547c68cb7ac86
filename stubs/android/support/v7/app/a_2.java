// Stand-in for the minified support-library action bar wrapper returned by d.i().
package android.support.v7.app;

import android.app.ActionBar;

public class a_2 {

    private ActionBar actionBar;

    public a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Hides the action bar.
     */
    public void i() {
        actionBar.hide();
    }
}
