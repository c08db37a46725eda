package com.calvario.hps.pdf.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start (see README): runs it in its host, Robolectric, and prints what the screen
 * shows. Starts MainActivity, or with -Dfile=PATH the viewer with a VIEW intent for that file.
 * -Dtab=N shows tab N (0 Recent, 1 Local, 2 Dropbox); -Dtap=A,B taps the rows named A, then B.
 * An activity that a tap starts is started in turn. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Activity activity;
        String file = System.getProperty("file");
        if (file != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
            activity = Robolectric.buildActivity(MobileSurfaceActivity.class, view).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(Integer.getInteger("tab", 0));
        }
        TestHost.settle();
        for (String name : System.getProperty("tap", "").split(",")) {
            if (!name.isEmpty()) {
                activity = tap(activity, name);
            }
        }
        print(activity);
    }

    private static Activity tap(Activity activity, String name) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        View page = ((MainActivity) activity).getBrowser(pager.getCurrentItem()).getView();
        ListView list = null;
        for (int id : new int[] {R.id.recent_files, R.id.local_files, R.id.dropbox_files}) {
            if (page.findViewById(id) != null) {
                list = (ListView) page.findViewById(id);
            }
        }
        int row = TestHost.rows(list).stream().map(text -> text.split(" \\| ")[0]).toList().indexOf(name);
        if (row < 0) {
            System.out.println("No row named " + name);
            return activity;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestHost.settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            return activity;
        }
        print(activity);
        // The browsers start only the viewer.
        Activity next = Robolectric.buildActivity(MobileSurfaceActivity.class, started).setup().get();
        TestHost.settle();
        return next;
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        for (String line : TestHost.texts(activity.getWindow().getDecorView())) {
            System.out.println(line);
        }
        Dialog dialog = TestHost.dialog();
        if (dialog != null) {
            System.out.println("--- dialog");
            for (String line : TestHost.texts(dialog.getWindow().getDecorView())) {
                System.out.println(line);
            }
        }
    }
}
