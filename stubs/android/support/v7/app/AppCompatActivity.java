/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 is not served in a version
 * that fits this build): a platform Activity with the one FragmentActivity hook the screens use.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the object unwrapped, unlike FragmentActivity, which wraps it with its own
        // state.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called while the activity is being rebuilt for a configuration change; the object it returns
     * is kept for the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
