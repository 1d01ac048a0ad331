/*
 * Application subclass that stores a static reference to itself and its package name in onCreate,
 * writes a fixed version entry into a private SharedPreferences file, and logs its own start
 * through AchievementReporter.
 */
package com.renrolix.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 管理最初始的全局数据
 *
 */
public class Yx3xApplication extends Application {

    /**
     * 用来表示应用的最大的上下文,运行的整个生命周期只有一个实例。
     */
    public static Yx3xApplication context;

    public static String packageName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        packageName = getPackageName();
        // 保存SDK版本信息
        SharedPreferences preferences = getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cc675edd83", "v1.0.1");
        editor.commit();
        AchievementReporter.logEvent(1, "KintApplication");
    }

}
