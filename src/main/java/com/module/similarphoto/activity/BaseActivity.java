/*
 * Base activity that lets subclasses install a toolbar as the support action bar, tints the
 * options and action-mode menus one color, and ends the activity when the Home/Up item is chosen.
 * It also builds an ad banner helper once the layout exists and forwards each later lifecycle step
 * to it: pause, resume, destroy, and a reload on configuration change.
 */
package com.module.similarphoto.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.module.similarphoto.R;
import com.module.similarphoto.g.AdBannerManager;
import com.module.similarphoto.g.MenuUtils;

public class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private AdBannerManager adBannerManager;

    /**
     * Call this after setContentView, because the id is looked up in the layout that is already
     * inflated.
     */
    public void initToolbar(int id){
        toolbar=findViewById(id);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is created here rather than in onCreate so that a subclass's setContentView, made
        // in its own onCreate, has already run and the banner container can be found.
        adBannerManager = new AdBannerManager(this, findViewById(R.id.adview_rl_banner));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The tint is applied each time the menu is prepared, so items added or changed later get
        // the same color.
        MenuUtils.setMenuColor(menu, ResourcesCompat.getColor(getResources(), R.color.FloralWhite_100_FFFAF0, null));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        if (mode.getMenu() != null) {
            // Action-mode menus are separate from the options menu and would otherwise keep their
            // default color.
            MenuUtils.setMenuColor(mode.getMenu(), ResourcesCompat.getColor(getResources(), R.color.FloralWhite_100_FFFAF0, null));
        }
    }

    @Override
    protected void onPause() {
        if (adBannerManager != null) {
            adBannerManager.pauseAd();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adBannerManager != null) {
            adBannerManager.resumeAd();
        }
    }

    @Override
    protected void onDestroy() {
        if (adBannerManager != null) {
            adBannerManager.destroyAd();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adBannerManager != null) {
            adBannerManager.reloadAd();
        }
    }
}
