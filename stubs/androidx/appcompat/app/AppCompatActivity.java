// Stand-in for androidx.appcompat's AppCompatActivity, whose AAR can't go on a Maven class path:
// a plain Activity, nothing more.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AppCompat's class, no Theme.AppCompat check and no support action bar.
 */
public class AppCompatActivity extends Activity {
}
