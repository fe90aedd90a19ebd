// Stand-in for the SlidingMenu library's SlidingActivity, here an AppCompatActivity (the app calls
// getSupportActionBar and getSupportFragmentManager): owns one SlidingMenu laid over the content view.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends AppCompatActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) slidingMenu = new SlidingMenu(this);
        return slidingMenu;
    }

    public void setBehindContentView(int layoutRes) {
        getSlidingMenu().setMenu(layoutRes);
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    // setContentView empties the content frame; put the menu back over the new content.
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        reattachMenu();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        reattachMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        reattachMenu();
    }

    private void reattachMenu() {
        if (slidingMenu != null && slidingMenu.getParent() == null) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            content.addView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) slidingMenu.toggle();
        else super.onBackPressed();
    }
}
