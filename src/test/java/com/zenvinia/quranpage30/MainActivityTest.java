/*
 * Checks that the launcher lists the five screens in order, that tapping each row starts that
 * screen's activity, and that each row's text is the label the manifest gives the started
 * activity.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFiveScreensByTitleAndOpensTheOneTapped() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The ListView is taken as the first child of the content frame, so it must be the
        // launcher's content view itself.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = { "Audio359257", "Audio359265", "Audio359285", "Audio359302", "Audio359303" };
        assertEquals(screens.length, list.getCount());
        PackageManager pm = launcher.getPackageManager();
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the activity started by its own click.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals("com.zenvinia.quranpage30." + screens[i], started.getComponent().getClassName());
            // the row shows the title the manifest gives that screen
            assertEquals(pm.getActivityInfo(started.getComponent(), 0).loadLabel(pm), list.getItemAtPosition(i));
        }
    }
}
