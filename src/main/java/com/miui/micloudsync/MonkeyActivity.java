/*
 * Empty Activity subclass that adds no behavior to Activity.
 */
package com.miui.micloudsync;

import android.app.Activity;

public class MonkeyActivity extends Activity {
}
