// Stand-in for AppCompat's AppCompatActivity: the served AppCompat needs the merge of about fifteen
// AARs and their resources to run; the SDK's PushActivity uses only what Activity has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AppCompat's, it has no FragmentActivity parent and none of its own methods.
 */
public class AppCompatActivity extends Activity {
}
