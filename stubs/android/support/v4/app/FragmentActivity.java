// Stand-in for the support library's FragmentActivity (com.android.support:support-v4 is not served here),
// which ZXing's IntentIntegrator names: the JVM needs the class to load it.
package android.support.v4.app;

/**
 * Empty, unlike the support library's FragmentActivity.
 */
public class FragmentActivity extends android.app.Activity {
}
