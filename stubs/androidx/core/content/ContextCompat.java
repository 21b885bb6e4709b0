// Stand-in for androidx.core's ContextCompat (androidx.core:core is not served here):
// hands on to the platform's Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
