package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (not available here), written from the app's calls in
 * DocomoShopAppActivity. Plain views: this FrameLayout takes the activity's content and puts the
 * menu behind it on the left; showMenu slides the content right so the menu shows, leaving a strip
 * of the content (the behind offset) visible; showContent moves it back and hides the menu.
 * Moves are made at once (no animation); mode, touch mode and fade degree are accepted and ignored (no swiping).
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    // メニュー（左側、幅は画面幅 - behind offset）と右端の影
    private final FrameLayout mBehind;
    private final View mShadow;
    private View mContent;
    private boolean mMenuShowing;
    private int mBehindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
        mBehind = new FrameLayout(activity);
        mBehind.setVisibility(GONE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        mShadow = new View(activity);
        mBehind.addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    // The menu always comes from the left, and there is no swiping or fading: these are accepted only.
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        mShadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
        mBehind.requestLayout();
    }

    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content view into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        mContent = contentParent.getChildAt(0);
        contentParent.removeView(mContent);
        addView(mContent, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout under the shadow, whether or not this view is attached yet. */
    public void setMenu(int layoutRes) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, false);
        mBehind.addView(menu, 0);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu(boolean animate) {
        mMenuShowing = true;
        mBehind.setVisibility(VISIBLE);
        mContent.setTranslationX(Math.max(0, getWidth() - mBehindOffset));
    }

    public void showContent(boolean animate) {
        mMenuShowing = false;
        mContent.setTranslationX(0);
        mBehind.setVisibility(GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMenuShowing) {
            mContent.setTranslationX(Math.max(0, w - mBehindOffset));
        }
    }
}
