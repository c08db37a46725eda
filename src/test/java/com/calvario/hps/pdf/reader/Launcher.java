package com.calvario.hps.pdf.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import dropbox.standin.DropboxServerStandIn;
import dropbox.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The app's start (see README): runs it in its host, Robolectric, and prints what the screen
 * shows. Starts MainActivity, or with -Dfile=PATH the viewer with a VIEW intent for that file.
 * -Dtab=N shows tab N (0 Recent, 1 Local, 2 Dropbox); -Dtap=A,B taps the rows named A, then B.
 * An activity that a tap starts is started in turn. -Ddropbox=FOLDER serves that folder as the
 * Dropbox account through the stand-in of Dropbox's servers; -Dlink then taps the link button and
 * signs in through the sign-in stand-in. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("dropbox");
        DropboxServerStandIn dropbox = folder != null ? new DropboxServerStandIn(new File(folder)) : null;
        try {
            Activity activity;
            String file = System.getProperty("file");
            if (file != null) {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
                activity = Robolectric.buildActivity(MobileSurfaceActivity.class, view).setup().get();
            } else {
                ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
                activity = main.get();
                ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(Integer.getInteger("tab", 0));
                TestHost.settle();
                if (dropbox != null && Boolean.getBoolean("link")) {
                    // The user taps the link button and signs in on the stand-in's page.
                    activity.findViewById(R.id.auth_button).performClick();
                    SignInStandIn.complete(activity, dropbox);
                    main.pause().resume();
                }
            }
            TestHost.settle();
            for (String name : System.getProperty("tap", "").split(",")) {
                if (!name.isEmpty()) {
                    activity = tap(activity, name);
                }
            }
            print(activity);
        } finally {
            if (dropbox != null) {
                dropbox.close();
            }
        }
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
        if (!TestHost.names(list).contains(name)) {
            System.out.println("No row named " + name);
            return activity;
        }
        TestHost.tap(list, name);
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
