/*
 * Starts the app the way a launcher would: it resolves this package's MAIN/LAUNCHER activity from
 * the manifest and builds it through setup. The first test prints the screen title and every
 * non-empty text in the view tree. It then checks that the launched class is the first entry of
 * activity_000_classes and that the action bar shows the same title. The second test builds the
 * options menu and selects each item in turn. Each item must start either the activity named for
 * it or, for website entries, a view intent for the URL held in a string resource.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start, which the README's start command runs: the launcher that the manifest names
 * opens, and prints its title and the texts it shows; its navigation opens the other entries.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Activity startLauncher() throws Exception {
        // setPackage limits the query to this app, so only its own launcher entries are
        // considered; the first match is used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        Class<? extends Activity> launcher =
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // The activity is built with the launcher intent, so getIntent sees ACTION_MAIN as on a
        // real start.
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    private static void printTexts(View view) {
        // A TextView with text is printed and not descended into; empty TextViews print nothing,
        // and the tree is walked depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void launcherOpensWithItsTitle() throws Exception {
        Activity activity = startLauncher();
        System.out.println("Screen: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // The launched activity must be entry 0 of the class array.
        assertEquals(classes[0], activity.getClass().getName());
        assertEquals(((AppCompatActivity) activity).getSupportActionBar().getTitle(), activity.getTitle());
    }

    @Test
    public void navigationOpensEveryOtherEntry() throws Exception {
        MivorioActivity activity = (MivorioActivity) startLauncher();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String[] classes = activity.getActivityClasses();
        // The menu holds one item fewer than there are class entries.
        assertEquals(classes.length - 1, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            activity.onOptionsItemSelected(item);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The item id is used as an index into the class array, so ids must be positions in
            // it.
            String entry = classes[item.getItemId()];
            if (entry.contains(".Website")) {
                // For an entry ending in .Website2, the string resource looked up is
                // Website2_webview_content, whose text must equal the started intent's data.
                String name = entry.substring(entry.lastIndexOf('.') + 1) + "_webview_content";
                int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(Uri.parse(activity.getString(id)), started.getData());
            } else {
                assertEquals(entry, started.getComponent().getClassName());
            }
        }
        // At least five navigation entries are expected.
        assertTrue(menu.size() >= 5);
    }
}
