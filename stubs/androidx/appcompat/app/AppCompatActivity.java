// Stand-in for androidx.appcompat's AppCompatActivity, which Maven cannot put on a class path (an AAR
// needing appcompat's themes): here a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
