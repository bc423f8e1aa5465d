/*
 * Sets up every screen and links it to the app's other screens. onCreate applies the theme before
 * super.onCreate, then calls setContentLayout, then looks for the toolbar in that layout, sets the
 * title and sets up ads when they are wanted. onCreateOptionsMenu turns the activity_000 class and
 * title arrays into menu items whose ids are entry indexes. onOptionsItemSelected maps a chosen id
 * back through getActivityClasses to a class name for openEntry. Subclasses change behaviour only
 * by overriding the hook methods.
 */
package com.mivorio.dev693312.app717373;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of every screen: theme, content layout, toolbar with the screen's title and subtitle, ads,
 * and navigation to the other entries of getActivityClasses().
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Menu group of the navigation entries; the item id is the entry's index.
     */
    static final int NAVIGATION_GROUP = 1000;

    /**
     * Subclasses call setContentView here; onCreate searches for R.id.toolbar right after, so only
     * a toolbar inside this layout becomes the action bar.
     */
    protected abstract void setContentLayout();

    protected boolean isContentLayoutEnabled() {
        return true;
    }

    protected String getScreenTitle() {
        return getString(R.string.app_name);
    }

    protected String getSubtitle() {
        return null;
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    protected String getActivityType() {
        return "";
    }

    protected boolean isHomeActivity() {
        return false;
    }

    /**
     * Entries are fully qualified class names, matched by index with activity_000_titles, and
     * compared with getClass().getName() so the current screen can hide its own entry.
     */
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean shouldShowPromo() {
        return false;
    }

    protected boolean isAdFree() {
        return false;
    }

    /**
     * Empty by default; onCreate calls it only when isAdFree returns false, after the layout and
     * toolbar are in place.
     */
    public void setupAds() {
    }

    protected int getThemeStyle() {
        return ThemeResolver.getThemeId(this);
    }

    protected boolean isPagerEnabled() {
        return false;
    }

    public String[] getTabTitles() {
        return new String[0];
    }

    protected void applyColors(int backgroundColor, int themeColor) {
    }

    protected final void setTitleRes(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view is inflated, or the
        // views keep the manifest's theme.
        setTheme(getThemeStyle());
        super.onCreate(savedInstanceState);
        setContentLayout();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Comes after setSupportActionBar so that the title also shows on the toolbar, when one
        // was found.
        setTitle(getScreenTitle());
        if (!isAdFree()) {
            setupAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, when the support action bar exists; the default null subtitle
        // leaves the bar with no subtitle line.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(getSubtitle());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] classes = getActivityClasses();
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        // Stops at the shorter array, so extra classes or titles are ignored; skipping the current
        // screen leaves gaps in the ids, e.g. on entry 1 of three the menu holds ids 0 and 2.
        for (int i = 0; i < classes.length && i < titles.length; i++) {
            if (!classes[i].equals(getClass().getName())) {
                menu.add(NAVIGATION_GROUP, i, Menu.NONE, titles[i]);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            // The item id is the index given in onCreateOptionsMenu, so it reads the same array
            // that built the menu.
            openEntry(getActivityClasses()[item.getItemId()]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a screen of the app, or runs a Website entry's runIntent(Context).
     */
    final void openEntry(String className) {
        try {
            // A class that is an Activity is started through IntentLauncher; any other class needs
            // a public no-argument constructor and a public runIntent(Context).
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                IntentLauncher.launch(this, new Intent(this, entry));
            } else {
                // An exception thrown inside runIntent arrives wrapped in
                // InvocationTargetException; that catch must stay before the
                // ReflectiveOperationException one, because it is a subclass of it.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (InvocationTargetException e) {
            // Reached when no activity can open the Website entry's link.
            Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        } catch (ReflectiveOperationException e) {
            // Not part of this build, so nothing is opened
        }
    }

    /**
     * Decides whether a promotion is shown for a key; "none" names no promotion.
     */
    public static class PromoHelper {
        /**
         * Only null and "none" give false; any other key, even an empty one, gives true.
         */
        public boolean shouldShow(Context context, String key) {
            return key != null && !"none".equals(key);
        }
    }
}
