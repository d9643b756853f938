package base;

import android.app.Activity;

/**
 * Base of the app's activities: a plain Activity.
 */
public class BaseActivity extends Activity {
}
