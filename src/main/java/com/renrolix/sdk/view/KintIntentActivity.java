/*
 * Once the splash slides end, reads the activity class named by GAME_ACTIVITY_NAME in this
 * activity's own manifest meta-data, starts it with the splash enter and exit animations, and
 * closes itself; if the lookup fails it only prints the error.
 */
package com.renrolix.sdk.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.renrolix.sdk.ResourceLookup;

public class KintIntentActivity extends SplashActivity {

    @Override
    public void onSplashFinish() {
        try {
            ActivityInfo info = getApplicationContext().getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // A missing key yields the text "null" from String.valueOf.
            String gameActivityName = String.valueOf(info.metaData.get("GAME_ACTIVITY_NAME"));
            Intent intent = new Intent();
            intent.setClassName(this, gameActivityName);
            startActivity(intent);
            overridePendingTransition(ResourceLookup.getResourceId(this, "anim", "yx3x_sdk_splash_in"),
                    ResourceLookup.getResourceId(this, "anim", "yx3x_sdk_splash_out"));
            finish();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
