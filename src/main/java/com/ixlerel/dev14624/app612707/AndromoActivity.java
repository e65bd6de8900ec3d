/*
 * Base class for the app's screens. onCreate calls the subclass's setContentView hook first, then,
 * if the toolbar is enabled, fills the app_bar_stub ViewStub in that view with the theme's app bar
 * layout and makes its toolbar the support action bar. onPostCreate posts onDelayedAdLoad to the
 * decor view, so it runs after the first layout pass. The options menu adds an optional share
 * item; Up finishes the screen and share opens a text chooser.
 */
package com.ixlerel.dev14624.app612707;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

import java.util.Arrays;

/**
 * Base of every screen: sets the content view through the {@link #setContentView()} hook, puts the
 * theme's app bar layout (R.attr.app_bar_layout) above it and makes its toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    /**
     * Lollipop (API 21) or later; subclasses may change it.
     */
    protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * A screen's parent is reachable when the dashboard above it lists the screen's class.
     */
    public static class ParentChecker {
        /**
         * Checks whether the activity's own parent class names include the activity's own class
         * name.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected boolean isShareActionEnabled() {
        return false;
    }

    /**
     * Called with the colours taken from a header image; -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setUpToolbar, because the stub and the toolbar are looked up in the
        // view this sets.
        setContentView();
        if (isToolbarEnabled()) {
            setUpToolbar();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posting to the decor view puts the call after the current message, so it runs once the
        // first layout has been queued, not during creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    private void setUpToolbar() {
        ViewStub stub = (ViewStub) findViewById(R.id.app_bar_stub);
        int layout = AppBarResolver.getAttrResourceId(this, R.attr.app_bar_layout);
        // Without the stub or the theme attribute, toolbar stays null and the action bar is left
        // as it is; subclasses reading toolbar must allow for that.
        if (stub == null || layout == 0) {
            return;
        }
        stub.setLayoutResource(layout);
        stub.inflate();
        // The toolbar only exists after inflate, so this lookup has to follow it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Up is shown for detail screens and for screens whose parent is reachable; finish in
        // onOptionsItemSelected then handles it.
        if (actionBar != null && (isParentReachable() || isDetailActivity())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    /**
     * Adds the share action when asked and the menu has none of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
        // The check keeps a menu that already declares R.id.share from getting a second share
        // item.
        if (addShareAction && menu.findItem(R.id.share) == null) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share)
                    .setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen; it does not start the parent.
            finish();
            return true;
        }
        if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The shared text is the share_app_text format filled with the app name.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name)));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
