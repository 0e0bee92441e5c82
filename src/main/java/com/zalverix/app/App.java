/*
 * Application subclass that, at process start, initialises OneSignal with IDs from Config, then
 * passes itself to UpgradeReceiver.initAppVersion.
 */
package com.zalverix.app;

import android.app.Application;

import com.zalverix.app.config.Config;
import com.zalverix.app.receiver.UpgradeReceiver;
import com.onesignal.OneSignal;

public class App extends Application {

    @Override
    public void onCreate(){
        super.onCreate();

        OneSignal.init(this, Config.getOnesignalGoogleProjectNumber(), Config.getOnesignalAppId());
        UpgradeReceiver.initAppVersion(this);

    }

}
