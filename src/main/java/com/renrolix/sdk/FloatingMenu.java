/*
 * Shows a draggable overlay button in its own window above the app, added through the
 * WindowManager. The button snaps to the nearest screen edge when released and turns into a
 * smaller edge tab after a delay. Touch events on the big button call moveBy while it is dragged
 * and snapToEdge when it is released. A tap without a drag goes to onClick, which reports to the
 * FloatingMenuListener. One Handler carries three delayed messages: one switches to the small tab,
 * one clears a shown message, and one retries showMessage. All of them share layoutParams, gravity
 * and the attached flag, and show must add the window before showMessage or collapse does
 * anything.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

class FloatingMenu implements View.OnClickListener,View.OnTouchListener{

    /**
     * Handler message codes. MSG_DELAY is the collapse delay in milliseconds, restarted after
     * show, after a drag and after a tap on the tab.
     */
    private static final int MSG_COLLAPSE = 0;
    private static final int MSG_HIDE = 1;
    private static final int MSG_SHOW = 2;
    private static final int MSG_DELAY = 3000;

    /**
     * Must be an Activity, because createView casts it to reach the Application's WindowManager.
     */
    private Context context;

    private WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    private int minY;
    private int maxY;
    private int maxX;
    private int minX;
    /**
     * The edge the button is docked at. It starts from the constructor argument and is replaced by
     * snapToEdge, and layoutMsgView, adjustLeftButton and showMessage pick their offsets from it.
     */
    private int gravity = Gravity.LEFT;

    /**
     * With gravity LEFT|TOP, x and y are the window's top-left corner in screen pixels, which the
     * clamping and the edge arithmetic rely on.
     */
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private LinearLayout mainLayout;
    private View bigButton;
    private View leftButton;
    private View rightButton;
    private TextView msgTitle;
    private TextView msgLeft;
    private TextView msgRight;
    private TextView msgText;

    /**
     * The last raw touch point, reset after every move so each ACTION_MOVE applies only the delta
     * since the previous event.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * Becomes true only after addView succeeds. It guards updateViewLayout in layoutMsgView and
     * adjustLeftButton, and it gates showMessage, collapse and hide.
     */
    private boolean attached = false;
    /**
     * Set once a single move exceeds 3 pixels on either axis. ACTION_UP uses it to tell a tap from
     * a drag.
     */
    private boolean dragged = false;

    private FloatingMenuListener listener;

    /**
     * Uses the Looper of the thread that constructs the menu. MSG_COLLAPSE hides the big button,
     * shows the tab with no background and shifts the window. MSG_HIDE clears a message through
     * collapse. MSG_SHOW replays a deferred showMessage with the Bundle text and the drawable from
     * obj.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_COLLAPSE) {
                bigButton.setVisibility(View.GONE);
                mainLayout.setBackgroundResource(0);
                mainLayout.setVisibility(View.VISIBLE);

                // Only RIGHT and BOTTOM move the window, so half a side button hangs past that
                // edge.
                adjustLeftButton();

            } else if (msg.what == MSG_HIDE) {
                collapse();
            } else if (msg.what == MSG_SHOW) {
                showMessage(msg.getData().getString("msg"), (Drawable) msg.obj);
            }
            return false;
        }
    }
    );
    /**
     * Distances of the button centre to the left, right, top and bottom edges, as fractions of
     * screen width or height. They are recomputed by every snapToEdge call.
     */
    private double[] edgeRatios = new double[4];
    /**
     * Set by applyGravity from the window's x position; showMessage uses it to choose which side
     * of the title the icon is drawn on.
     */
    private boolean onLeftSide = true;

    /**
     * Builds and positions the view but does not add it to the window; show does that.
     */
    public FloatingMenu(Context context, int initGravity) {

        this.context = context;
        gravity = initGravity;

        createView();
    }

    private void createView() {

        Application app = ((Activity) context).getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

        // The screen size is read again in show and on every ACTION_DOWN, so a later change in
        // display size is picked up.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        layoutParams = new WindowManager.LayoutParams();

        int floatType = 0;
        // API 26 and up uses TYPE_APPLICATION_OVERLAY, 24 and 25 TYPE_PHONE, 19 to 23 TYPE_TOAST,
        // older TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            floatType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            floatType = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            floatType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            floatType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.type = floatType;

        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the app below; not touch modal, so touches
        // outside the button reach the app.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        rootView = LayoutInflater.from(context).inflate(
                ResourceLookup.getResourceId(context,"layout", "yx3x_sdk_pop_btn"), null);

        bindViews();

    }

    private void bindViews() {

        mainLayout = rootView
                .findViewById(ResourceLookup.getResourceId(context,"id", "yx3x_sdk_pop_menu_main_layout"));
        bigButton = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_btn_big"));
        leftButton = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_btn_left"));
        rightButton = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_btn_right"));

        // Starts with the big button shown and the tab hidden, as showBigButton also leaves it.
        bigButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        msgTitle = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_msg_txt"));
        msgLeft = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_msg_left"));
        msgRight = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_msg_right"));
        msgText = rootView.findViewById(ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_msg"));

        // All badges and the title start hidden; showCount and showMessage reveal them.
        msgLeft.setVisibility(View.GONE);
        msgRight.setVisibility(View.GONE);
        msgText.setVisibility(View.GONE);
        msgTitle.setVisibility(View.GONE);

        // Measured with UNSPECIFIED before the view is attached, so the measured sizes used by
        // updateBounds, applyGravity and the positioning below are the views' natural sizes.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED));

        // Only the big button takes raw touches. Its taps reach onClick(bigButton) from onTouch
        // when no drag happened, while the tab uses a normal click listener.
        bigButton.setOnTouchListener(this);
        mainLayout.setOnClickListener(this);
        // Bounds from the big button keep the whole button on screen at any position.
        updateBounds(bigButton);

        // initial positioning — left side by default
        switch (gravity) {
            // Example: on a 1080x1920 screen with a 180x180 big button, maxX is 900 and maxY is
            // 1740, so RIGHT starts at (900, 870).
            case Gravity.RIGHT:
                layoutParams.x = maxX;
                layoutParams.y = maxY / 2;
                break;
            case Gravity.TOP:
                layoutParams.x = maxX / 2;
                layoutParams.y = minY;
                break;
            case Gravity.BOTTOM:
                layoutParams.x = maxX / 2;
                layoutParams.y = maxY;
                break;
            case Gravity.LEFT:
            default:
                layoutParams.x = minX;
                layoutParams.y = maxY / 2;
                break;
        }
        // Lays out the side buttons for the starting edge; show later re-snaps to whichever edge
        // is nearest.
        applyGravity(gravity);
        showBigButton();
    }

    /**
     * Sizes both side buttons to half the big button and shows the one on the side of the window
     * given by x. It then offsets mainLayout with negative margins so it overhangs edge g.
     * Example: a 180x180 big button gives w=90 and h=90, and LEFT sets margins (-45, 45, 0, 0).
     * Any g other than RIGHT, TOP or BOTTOM is treated and stored as LEFT.
     */
    private void applyGravity(int g) {
        int w = bigButton.getMeasuredWidth() / 2;
        int h = bigButton.getMeasuredHeight() / 2;
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) leftButton.getLayoutParams();
        p.width = w;
        p.height = h;
        p = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
        p.width = w;
        p.height = h;

        FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        // The badges are capped at a third of the side button's height and kept at least a third
        // of its width; for 90 px that is 30.
        msgLeft.setMaxHeight((int) (h * 0.3333333333333333));
        msgLeft.setMinWidth((int) (w * 0.3333333333333333));
        msgRight.setMaxHeight((int) (h * 0.3333333333333333));
        msgRight.setMinWidth((int) (w * 0.3333333333333333));

        // A window exactly at half the screen width counts as the left side.
        if (layoutParams.x > screenWidth / 2) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            onLeftSide = false;
        } else {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            onLeftSide = true;
        }

        switch (g) {
            case Gravity.RIGHT:
                menuParams.setMargins(0, h / 2, -w / 2, 0);
                ((FrameLayout.LayoutParams) msgRight.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case Gravity.TOP:
                menuParams.setMargins(w / 2, -h / 2, 0, 0);
                ((FrameLayout.LayoutParams) msgLeft.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;
                ((FrameLayout.LayoutParams) msgRight.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case Gravity.BOTTOM:
                menuParams.setMargins(w / 2, 0, 0, -h / 2);
                ((FrameLayout.LayoutParams) msgLeft.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
                ((FrameLayout.LayoutParams) msgRight.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case Gravity.LEFT:
            default:
                g = Gravity.LEFT;
                menuParams.setMargins(-w / 2, h / 2, 0, 0);
                ((FrameLayout.LayoutParams) msgLeft.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        menuParams.gravity = g;
    }

    /**
     * Returns 0, so minY is 0 and dragging can reach the very top of the screen.
     */
    private int getTopInset() {
        return 0;
    }

    /**
     * Removing first keeps at most one collapse pending, so each call restarts the 3 second timer.
     */
    private void scheduleCollapse() {
        handler.removeMessages(MSG_COLLAPSE);
        handler.sendEmptyMessageDelayed(MSG_COLLAPSE, MSG_DELAY);
    }

    /**
     * A shown message is cleared after 10 seconds; each new message restarts that timer.
     */
    private void scheduleHideMessage() {
        handler.removeMessages(MSG_HIDE);
        handler.sendEmptyMessageDelayed(MSG_HIDE, 10000);
    }

    /**
     * Adds the delta, clamps into [minX, maxX] by [minY, maxY] and pushes the result to the
     * window. Example: with maxX 900, x=880 plus dx=50 gives 930, which is clamped to 900.
     */
    private void moveBy(int dx, int dy) {
        layoutParams.x += dx;
        layoutParams.y += dy;

        layoutParams.x = layoutParams.x < minX ? minX : layoutParams.x;
        layoutParams.x = layoutParams.x > maxX ? maxX : layoutParams.x;
        layoutParams.y = layoutParams.y < minY ? minY : layoutParams.y;
        layoutParams.y = layoutParams.y > maxY ? maxY : layoutParams.y;

        windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * Bounds come from the given view's measured size: the big button at setup and on touch, and
     * the whole root view in show.
     */
    private void updateBounds(View view) {
        minX = 0;
        maxX = screenWidth - view.getMeasuredWidth();
        minY = getTopInset();
        maxY = screenHeight - view.getMeasuredHeight();
    }

    /**
     * For RIGHT it puts the window flush with the right edge. For BOTTOM it moves the window one
     * big-button height below maxY. Other edges keep their position, and the window is only
     * updated once it is attached.
     */
    private void layoutMsgView() {
        msgText.setMaxHeight((int) (bigButton.getMeasuredHeight() * 0.3333333333333333));
        msgText.setMinWidth((int) (bigButton.getMeasuredHeight() * 0.3333333333333333));

        switch (gravity) {
            case Gravity.RIGHT:
                layoutParams.x = screenWidth - bigButton.getMeasuredWidth();
                break;
            case Gravity.BOTTOM:
                layoutParams.y = maxY + bigButton.getMeasuredHeight();
                break;
            case Gravity.LEFT:
            default:
                break;
        }

        if (attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Runs when the tab replaces the big button. For RIGHT, x becomes screenWidth minus half the
     * side button's width, so with a 90 px side button on a 1080 px screen x is 1035. BOTTOM does
     * the same on y.
     */
    private void adjustLeftButton() {
        switch (gravity) {
            case Gravity.RIGHT:
                layoutParams.x = screenWidth - leftButton.getMeasuredWidth() / 2;
                break;
            case Gravity.BOTTOM:
                layoutParams.y = maxY + bigButton.getMeasuredHeight()
                        - leftButton.getMeasuredHeight() / 2;
                break;
            case Gravity.LEFT:
            default:
                break;
        }
        if (attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Adds the window only if the overlay permission check passes. It then resets to the big
     * button, takes bounds from the whole root view, snaps to the nearest edge and starts the
     * collapse timer. If addView throws, attached stays false and the following steps still run;
     * anything they throw is caught and printed by the outer handler.
     */
    public void show() {
        try {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();

            if (!attached) {
                if (PermissionManager.checkOverlayPermission()) {
                    try {

                        windowManager.addView(rootView, layoutParams);
                        // Set only once the window is added, so a later show tries again.
                        attached = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mainLayout.setVisibility(View.GONE);
                    bigButton.setVisibility(View.VISIBLE);

                    updateBounds(rootView);
                    snapToEdge(bigButton);
                    scheduleCollapse();

                }
            } else {
                // Already attached: only re-snap and restart the collapse timer.
                updateBounds(rootView);
                snapToEdge(bigButton);
                scheduleCollapse();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the same number to all three badges; zero or a negative count hides them instead.
     */
    public void showCount(int n) {
        if (n <= 0) {
            hideCountViews();
            return;
        }
        msgLeft.setVisibility(View.VISIBLE);
        msgRight.setVisibility(View.VISIBLE);
        msgText.setVisibility(View.VISIBLE);

        String nText = String.valueOf(n);

        msgLeft.setText(nText);
        msgRight.setText(nText);
        msgText.setText(nText);
    }

    /**
     * Does nothing until the window is attached. The title is shown only while the tab is visible;
     * otherwise the message is deferred 5 seconds through MSG_SHOW, and a newer call replaces a
     * pending one.
     */
    public void showMessage(String msg, Drawable redIcon) {
        if (!attached) {
            return;
        }

        if (mainLayout.getVisibility() == View.VISIBLE) {
            mainLayout.setBackgroundResource(ResourceLookup.getResourceId(context,"drawable", "yx3x_sdk_bg_min"));
            msgTitle.setVisibility(View.VISIBLE);
            msgTitle.setText(msg);

            // Bounds must be set before setCompoundDrawables or the icon draws with zero size; a
            // text message whose icon is not cached yet comes without one.
            if (redIcon != null) {
                redIcon.setBounds(0, 0, redIcon.getIntrinsicWidth(),
                        redIcon.getMinimumHeight());
            }
            // On the left side the icon goes to the right of the text, and on the right side it
            // goes to the left.
            if (onLeftSide) {
                msgTitle.setCompoundDrawables(null, null, redIcon, null);
            } else {
                msgTitle.setCompoundDrawables(redIcon, null, null, null);
            }

            // Replaces applyGravity's negative overhang margins with a positive offset of half a
            // side button. For a 90 px side button, LEFT gets a top margin of 45.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            int bw = leftButton.getMeasuredWidth();
            int bh = leftButton.getMeasuredHeight();
            switch (gravity) {
                case Gravity.BOTTOM:
                    params.setMargins(bw / 2, 0, 0, 0);
                    break;
                case Gravity.RIGHT:
                    params.setMargins(0, bh / 2, 0, 0);
                    break;
                case Gravity.TOP:
                    params.setMargins(bw / 2, 0, 0, 0);
                    break;
                case Gravity.LEFT:
                default:
                    params.setMargins(0, bh / 2, 0, 0);
                    break;
            }

            scheduleHideMessage();

        } else {
            showMessageDelayed(msg, redIcon);
        }
    }

    /**
     * The icon travels in obj and the text in the Bundle under "msg", which the MSG_SHOW branch
     * reads back. That call defers again if the tab is still hidden.
     */
    private void showMessageDelayed(String msg, Drawable redIcon) {
        handler.removeMessages(MSG_SHOW);
        Message m = new Message();
        m.what = MSG_SHOW;
        m.obj = redIcon;
        Bundle b = new Bundle();
        b.putString("msg", msg);
        m.setData(b);
        handler.sendMessageDelayed(m, 5000);
    }

    /**
     * Cancels only the pending collapse. A queued MSG_HIDE or MSG_SHOW still fires, but collapse
     * and showMessage do nothing while detached.
     */
    public void hide() {
        if (attached) {
            handler.removeMessages(MSG_COLLAPSE);

            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
            }

            attached = false;
        }
    }

    private void showBigButton() {
        bigButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

    }

    /**
     * Hides the badges but leaves their text, so showCount only needs to set visibility and text
     * again.
     */
    public void hideCountViews() {
        msgLeft.setVisibility(View.GONE);
        msgRight.setVisibility(View.GONE);
        msgText.setVisibility(View.GONE);
    }

    /**
     * Clears a shown message: it cancels the pending MSG_HIDE, hides the title, drops the
     * background and reapplies the edge margins for the current gravity. It does not change the
     * visibility of the tab or the big button.
     */
    public void collapse() {
        if (attached) {
            handler.removeMessages(MSG_HIDE);

            msgTitle.setVisibility(View.GONE);
            mainLayout.setBackgroundResource(0);
            applyGravity(gravity);
        }
    }

    /**
     * Picks the edge with the smallest fractional distance from the button centre; ties go to
     * left, right, top, bottom in that order. Example: on 1080x1920 with a 180 px button at (100,
     * 900), the left distance is 190/1080≈0.18 and the top is 990/1920≈0.52, so the button snaps
     * left with x=0.
     */
    private void snapToEdge(View triggerView) {
        edgeRatios[0] = (layoutParams.x + triggerView.getMeasuredWidth() / 2d)
                / screenWidth;
        edgeRatios[1] = 1 - edgeRatios[0];

        // With minY at 0 this is just the absolute value of y.
        int py = layoutParams.y > 0 ? layoutParams.y
                + Math.abs(minY) : Math.abs(minY - layoutParams.y);
        edgeRatios[2] = (py + triggerView.getMeasuredHeight() / 2d)
                / screenHeight;
        edgeRatios[3] = 1 - edgeRatios[2];

        double min = edgeRatios[0];
        for (double ratio : edgeRatios) {
            if (ratio < min) {
                min = ratio;
            }
        }

        // snap to the nearest screen edge
        for (int i = 0; i < edgeRatios.length; i++) {
            // Only the first edge matching the minimum is applied; the break after the switch ends
            // the loop.
            if (edgeRatios[i] == min) {
                switch (i) {
                    case 0:
                        layoutParams.x = 0;
                        // x is set before applyGravity, so its side test already sees the snapped
                        // position.
                        applyGravity(Gravity.LEFT);
                        gravity = Gravity.LEFT;
                        ((FrameLayout.LayoutParams) msgText.getLayoutParams()).gravity = Gravity.RIGHT
                                | Gravity.TOP;
                        break;
                    case 1:
                        layoutParams.x = screenWidth
                                - triggerView.getMeasuredWidth();
                        applyGravity(Gravity.RIGHT);
                        gravity = Gravity.RIGHT;
                        ((FrameLayout.LayoutParams) msgText.getLayoutParams()).gravity = Gravity.LEFT
                                | Gravity.TOP;
                        break;
                    case 2:
                        layoutParams.y = minY;
                        applyGravity(Gravity.TOP);
                        gravity = Gravity.TOP;
                        ((FrameLayout.LayoutParams) msgText.getLayoutParams()).gravity = Gravity.RIGHT
                                | Gravity.BOTTOM;
                        break;
                    case 3:
                        layoutParams.y = maxY;
                        applyGravity(Gravity.BOTTOM);
                        gravity = Gravity.BOTTOM;
                        ((FrameLayout.LayoutParams) msgText.getLayoutParams()).gravity = Gravity.RIGHT
                                | Gravity.TOP;
                        break;
                }
                break;
            }
        }

        // The big button is restored before layoutMsgView, which makes the final edge adjustment
        // before the single window update.
        showBigButton();
        layoutMsgView();

        windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * The big-button branch is reached from onTouch, since that view has no click listener, and it
     * removes the whole overlay before notifying. On the tab, a tap while a title shows is a
     * message click; otherwise it returns to the big button and restarts the collapse timer.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == ResourceLookup.getResourceId(context,"id", "yx3x_sdk_pop_menu_btn_big")) {

            collapse();
            hide();
            if (listener != null) {
                listener.onBigButtonClick();
            }

        } else if (v.getId() == ResourceLookup.getResourceId(context,"id",
                "yx3x_sdk_pop_menu_main_layout")) {
            if (msgTitle.getVisibility() == View.VISIBLE) {
                collapse();
                hide();
                if (listener != null) {
                    listener.onMessageClick();
                }
            } else {
                mainLayout.setVisibility(View.GONE);
                bigButton.setVisibility(View.VISIBLE);
                scheduleCollapse();
            }
        }
    }

    /**
     * Returns false for every event. ACTION_DOWN refreshes the screen size and bounds and cancels
     * a pending collapse, so the button does not shrink mid-drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                screenWidth = windowManager.getDefaultDisplay().getWidth();
                screenHeight = windowManager.getDefaultDisplay().getHeight();
                touchDownX = ev.getRawX();
                touchDownY = ev.getRawY();
                dragged = false;

                updateBounds(v);
                handler.removeMessages(MSG_COLLAPSE);

                break;}
            case MotionEvent.ACTION_UP:
                snapToEdge(v);
                if (!dragged) {
                    onClick(bigButton);
                } else {
                    scheduleCollapse();
                }
                break;
            case MotionEvent.ACTION_MOVE:{
                // Deltas are truncated to whole pixels on each event, and the 3 pixel drag
                // threshold is tested per event, not over the whole gesture.
                int dx = (int) (ev.getRawX() - touchDownX);
                int dy = (int) (ev.getRawY() - touchDownY);
                moveBy(dx, dy);

                if (Math.abs(dx) > 3 || Math.abs(dy) > 3) {
                    dragged = true;
                }
                touchDownX = ev.getRawX();
                touchDownY = ev.getRawY();
                break;}
            default:
                break;
        }
        return false;
    }

    /**
     * May be null; both callbacks are skipped when no listener is set.
     */
    public void setListener(FloatingMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks are made only after the overlay has been removed by hide.
     */
    public interface FloatingMenuListener {
        public void onBigButtonClick();

        public void onMessageClick();
    }
}
