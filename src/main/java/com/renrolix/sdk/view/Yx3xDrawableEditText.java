/*
 * A text field whose left and right compound drawables react to the user. With DLOnFocusEven set,
 * focus changes swap the left icon between its focus and default images; with DROnClickEven set,
 * each tap on the right icon alternates it between its click and default images. Taps landing on
 * either drawable are consumed and reported, on release, to whichever listeners are set. Settings
 * come from same-named layout attributes or from the setters.
 */
package com.renrolix.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.renrolix.sdk.ResourceLookup;

public class Yx3xDrawableEditText extends EditText {
    /**
     * Indexes into the left, top, right, bottom array returned by getCompoundDrawables.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    private boolean DLOnFocusEven = false;  //用户是否需要左侧drawable的焦点事件处理
    private boolean DROnClickEven = false;  //用户是否需要右侧drawable的点击事件处理
    private int DLImgOnFocusId = -1;  //左侧获取焦点的图标id
    private int DLImgDefaultId = -1;  //左侧失去焦点的图标id
    private int DRImgOnClickId = -1;  //右侧点击状态图标id
    private int DRImgDefaultId = -1;  //右侧默认图标id
    /**
     * Starts true, so the first right tap shows the click image and the next one the default.
     */
    private boolean showDefaultDR = true;  //显示右侧默认图标

    /**
     * Set on a press over a drawable so the matching release is handled as a click.
     */
    private boolean isClickRight = false;
    private boolean isClickLeft = false;

    private OnDrawableClickListener drawableListener;
    private OnDrawableLeftListener mLeftListener;
    private OnDrawableRightListener mRightListener;

    /**
     * Skips init, so both event flags stay false and all image ids stay -1 until setters change
     * them.
     */
    public Yx3xDrawableEditText(Context context) {
        super(context);
    }
    public Yx3xDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Yx3xDrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @SuppressLint("NewApi")
    public Yx3xDrawableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Replaces the left drawable while keeping the right one; top and bottom are cleared. An id of
     * -1 leaves the icon as it is.
     */
    private void changeDL(boolean hasFocus) {
        if (DLOnFocusEven) {
            if (hasFocus) {
                if (getDLImgOnFocusId() != -1) {
                    Drawable drawableLeft = getResources().getDrawable(getDLImgOnFocusId());
                    // setCompoundDrawables uses the drawable's own bounds, so they are sized to
                    // its minimum width and height first; with empty bounds nothing would be
                    // drawn.
                    drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                    this.setCompoundDrawables(drawableLeft, null, this.getCompoundDrawables()[DRAWABLE_RIGHT], null);
                }
            } else {
                if (getDLImgDefaultId() != -1) {
                    Drawable drawableLeft = getResources().getDrawable(getDLImgDefaultId());
                    drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                    this.setCompoundDrawables(drawableLeft, null, this.getCompoundDrawables()[DRAWABLE_RIGHT], null);
                }
            }
        }
    }
    /**
     * Called on each release over the right drawable; picks the image by showDefaultDR and then
     * flips it.
     */
    private void changeDR() {
        if (DROnClickEven) {
            if (showDefaultDR) {
                if (getDRImgOnClickId() != -1) {
                    Drawable drawableRight = getResources().getDrawable(getDRImgOnClickId());
                    drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
                    this.setCompoundDrawables(this.getCompoundDrawables()[DRAWABLE_LEFT],null,drawableRight,null);
                }
            } else {
                if (getDRImgDefaultId() != -1) {
                    Drawable drawableRight = getResources().getDrawable(getDRImgDefaultId());
                    drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
                    this.setCompoundDrawables(this.getCompoundDrawables()[DRAWABLE_LEFT],null,drawableRight,null);
                }
            }
            // Flips even when the chosen id is -1, so the alternation keeps its pace.
            showDefaultDR = !showDefaultDR;
        }
    }

    /**
     * Matches attribute names alone, in any namespace; a resource attribute that is not a
     * reference keeps -1, a boolean that cannot be read keeps false.
     */
    private void init(AttributeSet attrs) {
        int count = attrs.getAttributeCount();

        for (int index = 0; index < count; index++) {
            String attrName = attrs.getAttributeName(index);
            if ("DLOnFocusEven".equals(attrName)) {
                DLOnFocusEven = attrs.getAttributeBooleanValue(index, false);
            }
            if ("DROnClickEven".equals(attrName)) {
                DROnClickEven = attrs.getAttributeBooleanValue(index, false);
            }
            if ("DLImgOnFocusId".equals(attrName)) {
                DLImgOnFocusId = attrs.getAttributeResourceValue(index, -1);
            }
            if ("DLImgDefaultId".equals(attrName)) {
                DLImgDefaultId = attrs.getAttributeResourceValue(index, -1);
            }
            if ("DRImgOnClickId".equals(attrName)) {
                DRImgOnClickId = attrs.getAttributeResourceValue(index, -1);
            }
            if ("DRImgDefaultId".equals(attrName)) {
                DRImgDefaultId = attrs.getAttributeResourceValue(index, -1);
            }
        }
    }

    public int getDLImgDefaultId() {
        return DLImgDefaultId;
    }

    public int getDLImgOnFocusId() {
        return DLImgOnFocusId;
    }

    public int getDRImgDefaultId() {
        return DRImgDefaultId;
    }

    public int getDRImgOnClickId() {
        return DRImgOnClickId;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // changeDL does nothing unless DLOnFocusEven is set.
        changeDL(focused);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The right area counts when the toggle is enabled or any listener that takes
                // right taps is set.
                if ((DROnClickEven || drawableListener != null || mRightListener != null)) {
                    // Hit test measures the drawable width from the view's right edge: with width
                    // 600 and a 48-wide icon, x from 552 on counts.
                    Drawable drawable = getCompoundDrawables()[DRAWABLE_RIGHT];
                    //如果右边没有图片，不再处理
                    if (drawable != null && event.getX() >= (getWidth() - drawable.getBounds().width())) {
                        isClickRight = true;
                        // Returning true on press keeps the gesture here, so the release reaches
                        // this method too.
                        return true;
                    }
                }
                // Checked only when the right drawable missed, and only if a left-side listener
                // exists.
                if (!isClickRight && (drawableListener != null || mLeftListener != null)) {
                    Drawable drawable = getCompoundDrawables()[DRAWABLE_LEFT];
                    // Left area spans padding plus icon width, so 16 + 48 means x up to 64.
                    if (drawable != null && event.getX() <= (getPaddingLeft() + drawable.getBounds().width())) {
                        isClickLeft = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isClickRight) {
                    // The icon toggles before listeners run, so they see the new image.
                    changeDR();
                    if (mRightListener != null)
                        mRightListener.onRightClick(this);
                    if (drawableListener != null)
                        drawableListener.onRightClick(this);
                    isClickRight = false;
                    return true;
                } else if (isClickLeft) {
                    if (mLeftListener != null)
                        mLeftListener.onClick(this);
                    if (drawableListener != null)
                        drawableListener.onLeftClick(this);
                    isClickLeft = false;
                    return true;
                }
                break;
        }
        // Any other touch, including taps on the text, gets normal EditText handling.
        return super.onTouchEvent(event);
    }

    /**
     * 设置左侧默认图标和焦点获取后的图标
     *
     * @param defaultImgName  默认status下图片名称
     * @param onFocusImgName  文字获取焦点status下图片名称
     */
    public void setDLDrawableImgName(String defaultImgName, String onFocusImgName) {
        // Replaces both ids with looked-up drawable ids; the focus flag must still be set with
        // setDLOnFocusEven for them to show.
        DLImgDefaultId = ResourceLookup.getResourceId(getContext(), "drawable", defaultImgName);
        DLImgOnFocusId = ResourceLookup.getResourceId(getContext(), "drawable", onFocusImgName);
    }

    /**
     * Same as setDLDrawableImgName but looks in mipmap resources.
     */
    public void setDLMipmapImgName(String defaultImgName, String onFocusImgName) {
        DLImgDefaultId = ResourceLookup.getResourceId(getContext(), "mipmap", defaultImgName);
        DLImgOnFocusId = ResourceLookup.getResourceId(getContext(), "mipmap", onFocusImgName);
    }

    /**
     * 是否需要左侧焦点事件处理
     * @param iSOnFocusEven 设置是否需要左侧焦点事件处理
     */
    public void setDLOnFocusEven(boolean iSOnFocusEven) {
        this.DLOnFocusEven = iSOnFocusEven;
    }

    /**
     * 设置右侧默认图标和点击状态的图标
     *
     * @param defaultImgName 默认status下图片名称
     * @param onClickImgName 点击status下图片名称
     */
    public void setDRDrawableImgName(String defaultImgName, String onClickImgName) {
        // Only stores ids; the right icon changes on the next tap over it when DROnClickEven is
        // set.
        DRImgDefaultId = ResourceLookup.getResourceId(getContext(), "drawable", defaultImgName);
        DRImgOnClickId = ResourceLookup.getResourceId(getContext(), "drawable", onClickImgName);
    }

    public void setDRMipmapImgName(String defaultImgName, String onClickImgName) {
        DRImgDefaultId = ResourceLookup.getResourceId(getContext(), "mipmap", defaultImgName);
        DRImgOnClickId = ResourceLookup.getResourceId(getContext(), "mipmap", onClickImgName);
    }

    /**
     * 是否需要右侧点击事件处理
     * @param iSOnClickEven 设置是否需要右侧点击事件处理
     */
    public void setDROnClickEven(boolean iSOnClickEven) {
        this.DROnClickEven = iSOnClickEven;
    }

    /**
     * This listener receives both sides; it runs after the side-specific listener.
     */
    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        drawableListener = listener;
    }

    public void setOnDrawableLeftListener(Yx3xDrawableEditText.OnDrawableLeftListener listener) {
        mLeftListener = listener;
    }

    public void setOnDrawableRightListener(Yx3xDrawableEditText.OnDrawableRightListener listener) {
        mRightListener = listener;
    }

    public interface OnDrawableClickListener {
        /**
         * @param view 控件本身
         */
        void onLeftClick(View view);

        /**
         * @param view 控件本身
         */
        void onRightClick(View view);
    }

    public interface OnDrawableLeftListener {
        /**
         * @param view 控件本身
         */
        void onClick(View view);
    }

    public interface OnDrawableRightListener {
        /**
         * @param view 控件本身
         */
        void onRightClick(View view);
    }
}
