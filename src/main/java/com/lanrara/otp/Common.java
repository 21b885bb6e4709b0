/*
 * Holds the intent extra key for a token ID and a helper that underlines a TextView.
 */
package com.lanrara.otp;

import android.graphics.Paint;
import android.widget.TextView;

public class Common {

    public static final String INTENT_EXTRA_TOKEN_ID = "tokenId";

    public static void enableUnderlining(TextView textView) {
        // ORs in the underline flag, keeping the paint flags already set.
        textView.setPaintFlags(textView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
    }
}
