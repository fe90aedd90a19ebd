// Stand-in for the SlidingMenu library's SlidingActivity, here an AppCompatActivity (the app calls
// getSupportActionBar and getSupportFragmentManager): owns one SlidingMenu laid over the content view.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v7.app.AppCompatActivity;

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

    @Override
    public void onBackPressed() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) slidingMenu.toggle();
        else super.onBackPressed();
    }
}
