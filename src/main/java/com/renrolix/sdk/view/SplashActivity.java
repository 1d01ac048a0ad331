/*
 * Shows a timed slideshow of raw image resources numbered from 0 upward, choosing the horizontal
 * or vertical set from the current orientation, then calls onSplashFinish, which each subclass
 * defines. A handler drives the slides: each message number is compared with the switcher's child
 * count, so every image stays about two seconds and the message that reaches the count ends the
 * sequence.
 */
package com.renrolix.sdk.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.renrolix.sdk.ResourceLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

abstract class SplashActivity extends Activity {
    private static final String PIC_VERTICAL_NAME = "vsg_sdk_vertical_";
    private static final String PIC_HORIZONTAL_NAME = "vsg_sdk_horizontal_";
    private static final int FIRST = 0x0001;
    private static final long DURATION = 2000;

    private ViewSwitcher mViewSwitcher;
    private Handler mHandler = new SplashHandler(this);
    private List<ImageView> mImageViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Comes before setContentView, as window features must.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLookup.getResourceId(this, "layout", "yx3x_sdk_2_activity_splash"));
        mViewSwitcher = findViewById(ResourceLookup.getResourceId(this, "id", "yx3x_sdk_splash"));
        mViewSwitcher.setInAnimation(this, ResourceLookup.getResourceId(this, "anim", "yx3x_sdk_splash_in"));
        mViewSwitcher.setOutAnimation(this, ResourceLookup.getResourceId(this, "anim", "yx3x_sdk_splash_out"));

        boolean isHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isHorizontal) {
            mImageViews.clear();
            // The list was just cleared, so the first name tried ends in 0, as in
            // vsg_sdk_horizontal_0.
            mImageViews = initSplash(PIC_HORIZONTAL_NAME + mImageViews.size(), PIC_HORIZONTAL_NAME);
        } else {
            mImageViews.clear();
            mImageViews = initSplash(PIC_VERTICAL_NAME + mImageViews.size(), PIC_VERTICAL_NAME);
        }

        if (mImageViews.size() > 0) {
            for (ImageView imageView : mImageViews) {
                mViewSwitcher.addView(imageView);
            }
            // Trace with three images: at 2 s message 1 shows the second, at 4 s message 2 shows
            // the third, at 6 s message 3 equals the count and ends.
            mHandler.sendEmptyMessageDelayed(FIRST, DURATION);
        } else {
            // With no images, message 1 is not below a count of 0, so onSplashFinish runs at once.
            mHandler.sendEmptyMessage(FIRST);
        }

    }

    @Override
    protected void onDestroy() {
        // A splash left early does not go on to the next screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity activity) {
            // A weak reference lets a finished activity be collected; messages arriving after that
            // are ignored.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what < activity.mViewSwitcher.getChildCount()){
                    activity.mViewSwitcher.showNext();
                    activity.mHandler.sendEmptyMessageDelayed(msg.what + 1, DURATION);
                } else {
                    activity.mImageViews.clear();
                    activity.onSplashFinish();
                }
            }
        }
    }


    public abstract void onSplashFinish();

    /**
     * Adds an image for each consecutive raw resource prefix+N until a lookup returns 0, recursing
     * once per image, and returns the same list field it fills.
     */
    private List<ImageView> initSplash(String name, String prefix) {
        ImageView imageView = new ImageView(this);
        int id = ResourceLookup.getResourceId(this, "raw", name);
        if (id == 0) {
            return mImageViews;
        } else {
            imageView.setBackgroundResource(id);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageViews.add(imageView);
            return initSplash(prefix + mImageViews.size(), prefix);
        }
    }

}
