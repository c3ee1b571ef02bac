/*
 * Sets up the settings singleton and the event server address once per process, before any
 * activity, service or receiver of the app runs.
 */
package com.sollavo.v2;

import android.app.Application;

import com.bralevio.v2.rc.R;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.v2.common.PreferenceSettings;

public class SollavoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceSettings.init(this);
        RecordEventRequest.setServerUrl(getString(R.string.api_server_url));
    }
}
