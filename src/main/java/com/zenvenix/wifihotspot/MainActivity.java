/*
 * Launcher activity that hands itself and the app's tracker id to Core.init when it is created.
 */
package com.zenvenix.wifihotspot;

import android.app.Activity;
import android.os.Bundle;

import com.fasterxml.jackson.core.util.Core;

public class MainActivity extends Activity {

    /**
     * The app's id in the launch tracker.
     */
    public static final int APP_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tests compare app_id with the string '1', not the integer.
        Core.init(this, APP_ID);
    }
}
