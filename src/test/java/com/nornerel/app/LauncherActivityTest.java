package com.nornerel.app;

import static com.nornerel.app.LauncherActivity.*;
import static com.nornerel.app.Start.icon;
import static com.nornerel.app.Start.link;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /**
     * setup() runs create, start and resume, so by the time this returns, any launch the activity
     * makes on its own has been requested.
     */
    private ActivityController<LauncherActivity> start(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    /**
     * Idling the main looper first lets posted work, such as a launch after a service connects,
     * run before reading. Each result is taken off the queue, and the result is null when nothing
     * was started.
     */
    private Intent sent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void iconOpensHomeAsTrustedWebActivity() {
        Browser browser = new Browser("com.android.chrome", true);
        start(icon());
        Intent tab = sent();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(HOME, tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        // The activity warms up the browser with flags 0 before it opens the tab.
        assertEquals(Long.valueOf(0), browser.warmupFlags);
        assertTrue(browser.session instanceof LauncherActivity.Callback);
        // The callback handed to newSession must be the same binder the tab carries, or the
        // browser could not tie the tab to its session.
        assertSame(browser.session, tab.getExtras().getBinder(EXTRA_SESSION));
        assertEquals(0xFFE3120B, tab.getIntExtra(EXTRA_TOOLBAR_COLOR, 0));
        assertEquals(Color.WHITE, tab.getIntExtra(EXTRA_NAV_COLOR, 0));
        assertEquals(1, tab.getIntExtra(EXTRA_TITLE_VISIBILITY, 0));
        assertFalse(tab.getBooleanExtra(EXTRA_INSTANT_APPS, true));
        assertTrue(tab.getBooleanExtra(EXTRA_TWA, false));
        // The four-second timeout finds the tab open and opens no second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(sent());
    }

    /**
     * Each case's first string is both the link and the failure message. Only https links on the
     * site or its www host keep their path and query. Plain http, a lookalike host ending in
     * another domain and other schemes all fall back to HOME.
     */
    @Test public void linksToTheSiteOpenAsGivenOthersOpenHome() {
        new Browser("com.android.chrome", true);
        String[][] cases = {
                {"https://www.magazine.example/world?x=1", "https://www.magazine.example/world?x=1"},
                {"https://magazine.example/a", "https://magazine.example/a"},
                {"http://magazine.example/a", HOME},
                {"https://magazine.example.evil.example/a", HOME},
                {"ftp://other.example/", HOME}};
        for (String[] c : cases) {
            start(link(c[0]));
            assertEquals(c[0], c[1], sent().getDataString());
        }
    }

    /**
     * Declares a package as an https handler for resolveActivity, so it stands in as the default
     * browser without offering Custom Tabs.
     */
    private static ResolveInfo browserActivity(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        return info;
    }

    @Test public void choosesTheBrowser() {
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        new Browser("org.second", false);
        new Browser("org.first", false);
        // The default browser offers no Custom Tabs: the first provider found is taken.
        shadowOf(pm).addResolveInfoForIntent(https, browserActivity("org.plain"));
        start(icon());
        // The expected package is read from the query's own order rather than assumed, since
        // "first found" means whatever queryIntentServices returns first.
        String first = pm.queryIntentServices(new Intent(ACTION_CT_SERVICE), 0).get(0).serviceInfo.packageName;
        assertEquals(first, sent().getPackage());

        // Making the other provider the default shows that the default browser beats query order
        // once it offers Custom Tabs.
        String other = first.equals("org.first") ? "org.second" : "org.first";
        shadowOf(pm).removeResolveInfosForIntent(https, "org.plain");
        shadowOf(pm).addResolveInfoForIntent(https, browserActivity(other));
        start(icon());
        assertEquals(other, sent().getPackage());

        // Neither Chrome build offers TWA, yet com.chrome.dev is expected over canary and over the
        // default, so the TWA extra stays off.
        new Browser("com.chrome.canary", false);
        new Browser("com.chrome.dev", false);
        start(icon());
        Intent tab = sent();
        assertEquals("com.chrome.dev", tab.getPackage());
        assertFalse(tab.hasExtra(EXTRA_TWA));

        // A TWA-capable provider is preferred over all of the non-TWA ones installed above.
        new Browser("org.trusted", true);
        start(icon());
        tab = sent();
        assertEquals("org.trusted", tab.getPackage());
        assertTrue(tab.getBooleanExtra(EXTRA_TWA, false));
    }

    private static void assertPlainBrowserIntentForHome(Intent plain) {
        assertEquals(HOME, plain.getDataString());
        assertNull(plain.getPackage());
        assertTrue(plain.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * With no Custom Tabs provider, the link goes out as a plain browsable VIEW intent with no
     * package.
     */
    @Test public void fallsBack() {
        start(icon());
        assertPlainBrowserIntentForHome(sent());

        Browser browser = new Browser("com.android.chrome", true);
        // When the service can't be bound, a Custom Tab still opens in Chrome. The session extra
        // is present but holds null, and newSession is never called.
        shadowOf(app).declareActionUnbindable(ACTION_CT_SERVICE);
        start(icon());
        Intent tab = sent();
        assertEquals("com.android.chrome", tab.getPackage());
        assertFalse(tab.hasExtra(EXTRA_TWA));
        assertTrue(tab.getExtras().containsKey(EXTRA_SESSION));
        assertNull(tab.getExtras().getBinder(EXTRA_SESSION));
        assertNull(browser.session);
        // A SecurityException from bindService leads to the same fallback without TWA.
        shadowOf(app).setThrowInBindService(new SecurityException());
        start(icon());
        assertFalse(sent().hasExtra(EXTRA_TWA));

        // With activity checking on, starting an intent that no activity resolves fails. Clearing
        // the Tab filter therefore forces the plain intent.
        shadowOf(app).checkActivities(true);
        shadowOf(pm).clearIntentFilterForActivity(new ComponentName("com.android.chrome", "com.android.chrome.Tab"));
        start(icon());
        assertPlainBrowserIntentForHome(sent());

        // Nothing else takes the link either (here the app's own filter would): the activity closes.
        shadowOf(pm).clearIntentFilterForActivity(new ComponentName(app, LauncherActivity.class));
        assertTrue(start(icon()).get().isFinishing());
    }

    @Test public void survivesTheLifecycle() {
        new Browser("com.android.chrome", true);
        ActivityController<LauncherActivity> controller = start(icon());
        assertEquals(HOME, sent().getDataString());
        // A link that arrives while the activity is alive opens a new tab with that URL.
        controller.newIntent(link("https://magazine.example/later"));
        assertEquals("https://magazine.example/later", sent().getDataString());
        // Recreating the activity must not launch again, and the activity stays open.
        controller.recreate();
        assertNull(sent());
        assertFalse(controller.get().isFinishing());
        // Returning after the tab was shown, through stop and restart, closes the activity.
        controller.pause().stop().restart();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void answersTheBrowsersSessionCalls() throws Exception {
        Browser browser = new Browser("com.android.chrome", true);
        start(icon());
        IBinder session = browser.session.asBinder();
        Parcel event = Parcel.obtain();
        // The parcel follows the AIDL layout: interface token, an event code, then the 1 that
        // marks a non-null Bundle, then the Bundle itself.
        event.writeInterfaceToken("android.support.customtabs.ICustomTabsCallback");
        event.writeInt(2);
        event.writeInt(1);
        new Bundle().writeToParcel(event, 0);
        assertTrue(session.transact(IBinder.FIRST_CALL_TRANSACTION, event, null, IBinder.FLAG_ONEWAY));
        // A fully consumed parcel shows that the Callback read every argument rather than
        // rejecting the call.
        assertEquals("the navigation event is read", 0, event.dataAvail());

        Parcel reply = Parcel.obtain();
        assertTrue(session.transact(3, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        // The reply must carry no exception header, followed by an int result of 0.
        reply.readException();
        assertEquals(0, reply.readInt());
    }

    /**
     * Checks the manifest: launcher and site-link intent filters, label, icon, asset statements
     * meta-data for the site, and the Splash theme.
     */
    @Test public void showsAsAnApp() throws Exception {
        ComponentName launcher = new ComponentName(app, LauncherActivity.class);
        assertEquals(launcher, pm.resolveActivity(icon().setPackage(app.getPackageName()), 0)
                .getComponentInfo().getComponentName());
        assertEquals(launcher, pm.resolveActivity(link("https://www.magazine.example/a"), 0)
                .getComponentInfo().getComponentName());
        // Links to other hosts must not resolve to the app.
        assertNull(pm.resolveActivity(link("https://other.example/a"), 0));
        assertEquals("Magazine", app.getApplicationInfo().loadLabel(pm).toString());
        assertNotNull(app.getApplicationInfo().loadIcon(pm));

        int statements = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getInt("asset_statements");
        assertTrue(app.getString(statements).contains("delegate_permission/common.handle_all_urls"));
        assertTrue(app.getString(statements).contains("\"site\": \"https://magazine.example\""));

        LauncherActivity activity = start(icon()).get();
        int theme = app.getResources().getIdentifier("Splash", "style", app.getPackageName());
        assertEquals(theme, pm.getActivityInfo(launcher, 0).theme);
        LayerDrawable splash = (LayerDrawable) activity.getWindow().getDecorView().getBackground();
        // The splash window background is a LayerDrawable with two layers.
        assertEquals(2, splash.getNumberOfLayers());
    }
}
