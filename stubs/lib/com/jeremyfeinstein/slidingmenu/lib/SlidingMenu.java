// Stand-in for the SlidingMenu library's SlidingMenu: an overlay over the activity's content holding the
// primary (left) and secondary (right) menu layouts, shown and hidden with VISIBLE/GONE (no sliding
// animation, no drawing). The strip of content left uncovered (the behind offset) closes the menu when
// tapped.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final Activity activity;
    private final FrameLayout menu;
    private final FrameLayout secondaryMenu;
    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private CanvasTransformer behindCanvasTransformer;
    private int mode;
    private int behindOffset;
    private int touchModeAbove;
    private float fadeDegree;
    private boolean fadeEnabled;

    public SlidingMenu(Activity activity) {
        super(activity);
        this.activity = activity;

        View margin = new View(activity);
        margin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(margin, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menu = addPanel();
        secondaryMenu = addPanel();
        setVisibility(GONE);
    }

    private FrameLayout addPanel() {
        FrameLayout panel = new FrameLayout(activity);
        // Taps on the menu itself must not reach the margin behind it.
        panel.setClickable(true);
        panel.setVisibility(GONE);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return panel;
    }

    /** The primary menu's layout (SlidingActivity.setBehindContentView goes through here). */
    public void setMenu(int layoutRes) {
        inflateInto(menu, layoutRes);
    }

    public void setSecondaryMenu(int layoutRes) {
        inflateInto(secondaryMenu, layoutRes);
    }

    private void inflateInto(FrameLayout panel, int layoutRes) {
        panel.removeAllViews();
        LayoutInflater.from(activity).inflate(layoutRes, panel, true);
        // Put into the window at once, so fragment containers in the layout can be found.
        if (getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void showMenu() {
        open(menu, secondaryMenu, openListener);
    }

    public void showSecondaryMenu() {
        open(secondaryMenu, menu, secondaryOpenListener);
    }

    private void open(FrameLayout panel, FrameLayout other, OnOpenListener listener) {
        boolean wasOpen = getVisibility() == VISIBLE && panel.getVisibility() == VISIBLE;
        other.setVisibility(GONE);
        panel.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        if (!wasOpen && listener != null) listener.onOpen();
    }

    private void showContent() {
        menu.setVisibility(GONE);
        secondaryMenu.setVisibility(GONE);
        setVisibility(GONE);
    }

    /** Closes whichever menu is open; if none is, opens the primary one. */
    public void toggle() {
        if (isMenuShowing()) showContent();
        else showMenu();
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE || secondaryMenu.getVisibility() == VISIBLE;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        behindCanvasTransformer = transformer;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Width of the content left uncovered beside an open menu, in pixels. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        ((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
        ((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = offset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }
}
