package com.pridevio.jxqy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.talrivik.sdk.KintSDK;
import com.talrivik.sdk.callback.KintSDKCallback;
import com.talrivik.sdk.callback.KintSDKLogoutCallback;
import com.talrivik.sdk.callback.KintSDKSwitchAccountCallback;
import com.renrolix.sdk.Yx3xSDK;

import org.json.JSONObject;

/**
 * Stand-in for the Unity game's activity (the one GAME_ACTIVITY_NAME names): it does what a game
 * does with this SDK and no more. It forwards its lifecycle to KintSDK (back and rotation, which
 * KintSDK lacks, to Yx3xSDK), sets the login, logout,
 * switch-account and exit callbacks, printing what each receives, then starts the SDK and logs in.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set, so the activity shows no game. Unity's UnityPlayerActivity makes
        // a UnityPlayer view its content.
        super.onCreate(savedInstanceState);
        KintSDK sdk = KintSDK.getInstance();
        sdk.setLoginCallback(print("login"));
        sdk.setExitAppCallback(print("exit"));
        sdk.setLogoutCallBack(new KintSDKLogoutCallback() {
            @Override
            public void logout() {
                System.out.println("[game] logout");
            }
        });
        sdk.setSwitchAccountCallback(new KintSDKSwitchAccountCallback() {
            @Override
            public void switchAccount() {
                System.out.println("[game] switch account");
            }
        });
        sdk.onCreate(this);
        sdk.login();
    }

    /** The callback the game hands in for one kind of result, printing what it receives. */
    public static KintSDKCallback print(final String name) {
        return new KintSDKCallback() {
            @Override
            public void onStart() {
                System.out.println("[game] " + name + " onStart");
            }

            @Override
            public void onFailure(JSONObject json) {
                System.out.println("[game] " + name + " onFailure " + json);
            }

            @Override
            public void onSuccess(JSONObject json) {
                System.out.println("[game] " + name + " onSuccess " + json);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        KintSDK.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        KintSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KintSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KintSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KintSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KintSDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KintSDK.getInstance().onNewIntent(intent);
    }

    /** KintSDK has no back or rotation entry; Yx3xSDK, also public, has. */
    @Override
    public void onBackPressed() {
        Yx3xSDK.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Yx3xSDK.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KintSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        KintSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
