/*
 * A launch activity whose whole content view is the launcher icon; the receiver test expects push
 * notifications to open it.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        setContentView(logo);
    }
}
