/*
 * Runs the app under Robolectric as a phone would: a TWA-capable stand-in browser is installed as
 * com.android.chrome, LauncherActivity starts from the launcher (or, with -Dlink=URL, from a tapped
 * link), and what the browser received is printed. Not a test: its name keeps surefire from running
 * it unless asked, as in `mvn -q test -Dtest=Start -Dlink=https://magazine.example/world`.
 */
package com.nornerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The intent Android starts the app with from the launcher icon. */
    static Intent icon() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The intent Android starts the app with from a tapped link. */
    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test public void start() {
        Browser browser = new Browser("com.android.chrome", true);
        String link = System.getProperty("link");
        Robolectric.buildActivity(LauncherActivity.class, link == null ? icon() : link(link)).setup();
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (tab == null) {
            System.out.println("The browser received nothing.");
            return;
        }
        System.out.println("package:       " + tab.getPackage());
        System.out.println("url:           " + tab.getData());
        System.out.println("TWA:           " + tab.getBooleanExtra(LauncherActivity.EXTRA_TWA, false));
        Object binder = tab.getExtras() == null ? null
                : tab.getExtras().getBinder(LauncherActivity.EXTRA_SESSION);
        System.out.println("session:       " + (binder == null ? "none"
                : binder == browser.session ? "the Callback that newSession got" : "another binder"));
        System.out.println("warmup flags:  " + browser.warmupFlags);
        System.out.printf("toolbar color: #%06X%n",
                tab.getIntExtra(LauncherActivity.EXTRA_TOOLBAR_COLOR, 0) & 0xFFFFFF);
    }
}
