/*
 * Activity subclass with no members of its own.
 */
package com.lanrara.otp.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
