/*
 * Opens the site in a browser that offers the Custom Tabs service, preferring one that also
 * declares the Trusted Web Activity category. launch() takes the URL from targetUri() and a
 * package from pickProvider(). It then binds that package's service to warm it up and register the
 * Callback session before startTab() sends the VIEW intent. If binding fails, or the service has
 * not connected within four seconds, the tab opens without a session or TWA flag. The shared
 * launched flag, saved across recreation, lets only one start succeed and lets onRestart close the
 * activity when the user comes back.
 */
package com.nornerel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the site in a Trusted Web Activity or Custom Tab.
 *
 * Prefers a provider that supports Trusted Web Activities, then any Custom Tabs
 * provider. openInBrowser() is the fallback used when the provider picker finds
 * none or the tab can't launch.
 */
public class LauncherActivity extends Activity {

    /**
     * Used both to accept incoming links in targetUri() and to build HOME, so changing it changes
     * both.
     */
    static final String HOST = "magazine.example";
    static final String HOME = "https://" + HOST + "/?source=android_app";

    // Theme color shown as the Custom Tab toolbar.
    static final int THEME_COLOR = Color.parseColor("#E3120B");

    // Custom Tabs / Trusted Web Activity intent keys.
    static final String ACTION_CT_SERVICE   = "android.support.customtabs.action.CustomTabsService";
    static final String EXTRA_SESSION       = "android.support.customtabs.extra.SESSION";
    static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    static final String EXTRA_NAV_COLOR     = "androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR";
    static final String EXTRA_TITLE_VISIBILITY = "android.support.customtabs.extra.TITLE_VISIBILITY";
    static final String EXTRA_TWA           = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    static final String EXTRA_INSTANT_APPS  = "android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS";
    static final String CATEGORY_TWA        = "androidx.browser.trusted.category.TrustedWebActivities";

    /**
     * Bound on the main looper, like service-connection callbacks, so the timeout and
     * onServiceConnected never touch launched concurrently.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback = new Callback();
    private ServiceConnection connection;
    /**
     * Set only after a startActivity call succeeds; startTab checks it so the session path and the
     * timeout path cannot both open a tab.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the tab was already opened: don't open it again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("launched")) {
            launched = true;
            return;
        }
        launch();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so a recreated activity does not open a second tab.
        outState.putBoolean("launched", launched);
    }

    // Finish the splash when the user returns after the tab was launched.
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after the activity was stopped, so a true flag means the tab covered
        // it and the user has now returned.
        if (launched) finish();
    }

    // Handle deep links when the activity is already running.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Cleared so the new link is opened even though an earlier tab already set the flag.
        launched = false;
        // The earlier link's binding and timeout are released, so neither can open that link now.
        if (connection != null) {
            try { unbindService(connection); } catch (Exception ignore) {}
            connection = null;
        }
        handler.removeCallbacksAndMessages(null);
        launch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending timeout would otherwise open a tab from this destroyed instance.
        handler.removeCallbacksAndMessages(null);
        if (connection != null) {
            // Unbinding can throw if the binding is no longer registered; that is ignored because
            // the activity is going away anyway.
            try { unbindService(connection); } catch (Exception ignore) {}
            connection = null;
        }
    }

    /** Returns the VIEW-intent Uri if it is a link to the site, else the home page. */
    private Uri targetUri() {
        Intent i = getIntent();
        Uri data = i != null ? i.getData() : null;
        if (data != null && "https".equals(data.getScheme()) && data.getHost() != null &&
                (data.getHost().equals(HOST) || data.getHost().equals("www." + HOST))) {
            return data;
        }
        return Uri.parse(HOME);
    }

    private void launch() {
        Uri url = targetUri();

        // A TWA-capable package wins; only then is the tab flagged as a Trusted Web Activity.
        String trusted = pickProvider(true);
        String pkg = (trusted != null) ? trusted : pickProvider(false);
        if (pkg == null) {
            openInBrowser(url);
            return;
        }

        final boolean asTwa = (trusted != null);

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ICustomTabsService cts = ICustomTabsService.Stub.asInterface(service);
                // Failures here are ignored, and the tab is still started with the session binder.
                try { cts.warmup(0L); } catch (Exception ignore) {}
                try { cts.newSession(callback); } catch (Exception ignore) {}
                startTab(pkg, url, asTwa, true);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };

        Intent service = new Intent(ACTION_CT_SERVICE).setPackage(pkg);
        boolean bound = false;
        try {
            // BIND_WAIVE_PRIORITY keeps this binding from raising the browser process's scheduling
            // or memory priority.
            bound = bindService(service, connection, BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
        } catch (Exception ignore) {}

        if (!bound) {
            connection = null;
            // Binding failed, so the tab opens at once as a plain Custom Tab, even when the
            // provider supports TWA.
            startTab(pkg, url, false, false);
        } else {
            // If the service hasn't connected in time, open the tab without a session.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the connection already started the tab, launched is true and this does
                    // nothing.
                    if (!launched) startTab(pkg, url, false, false);
                }
            }, 4000L);
        }
    }

    private void startTab(String provider, Uri url, boolean twa, boolean withSession) {
        if (launched || isFinishing()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, url).setPackage(provider);

        // Theme-colored toolbar, white navigation bar, page title shown.
        Bundle extras = new Bundle();
        // The key is always present, even with a null binder, because its presence is what marks
        // the intent as a Custom Tab request.
        extras.putBinder(EXTRA_SESSION, withSession ? callback.asBinder() : null);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, THEME_COLOR);
        intent.putExtra(EXTRA_NAV_COLOR, Color.WHITE);
        intent.putExtra(EXTRA_TITLE_VISIBILITY, 1);    // SHOW_PAGE_TITLE
        intent.putExtra(EXTRA_INSTANT_APPS, false);
        if (twa) intent.putExtra(EXTRA_TWA, true);

        try {
            startActivity(intent);
            launched = true;
        } catch (ActivityNotFoundException e) {
            // The chosen package could not handle the intent, so any browser is tried instead.
            openInBrowser(url);
        }
    }

    /**
     * Fallback: open the URL in a normal browser. If no browser can handle it,
     * finish instead.
     */
    private void openInBrowser(Uri url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
            launched = true;
        } catch (ActivityNotFoundException e) {
            // Nothing can show the URL, so the activity closes without opening anything.
            finish();
        }
    }

    private String pickProvider(boolean requireTwa) {
        PackageManager pm = getPackageManager();
        Intent probe = new Intent(ACTION_CT_SERVICE);
        if (requireTwa) probe.addCategory(CATEGORY_TWA);
        // Lists every service answering the Custom Tabs action (and the TWA category when
        // required); a null result counts as empty.
        List<ResolveInfo> services = pm.queryIntentServices(probe, 0);
        List<String> candidates = new ArrayList<>();
        if (services != null) {
            for (ResolveInfo ri : services) {
                if (ri.serviceInfo != null) candidates.add(ri.serviceInfo.packageName);
            }
        }
        if (candidates.isEmpty()) return null;

        String[] preferred = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev",
                "com.chrome.canary", "com.google.android.apps.chrome"};
        // The array order sets priority: the first listed package that is installed and offers the
        // service is returned.
        for (String p : preferred) if (candidates.contains(p)) return p;

        // Otherwise honor the user's default browser if it offers custom tabs.
        ResolveInfo def = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
                PackageManager.MATCH_DEFAULT_ONLY);
        // With no default chosen, the resolved activity is usually a chooser whose package is not
        // a candidate, so this check fails.
        if (def != null && def.activityInfo != null && candidates.contains(def.activityInfo.packageName)) {
            return def.activityInfo.packageName;
        }
        // Neither rule matched, so the first package in query order is used.
        return candidates.get(0);
    }

    /** Minimal CustomTabsCallback implementation (no AndroidX dependency). */
    static class Callback extends ICustomTabsCallback.Stub {
        @Override public void onNavigationEvent(int navigationEvent, Bundle extras) {}

        // Only the interface and navigation-event transactions are dispatched;
        // all other calls are answered with an empty reply.
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION || code == FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Returning true after writing no exception and a zero makes other calls look
            // successful, with a false, zero or null result, rather than failing as unknown
            // transactions.
            if (reply != null) { reply.writeNoException(); reply.writeInt(0); }
            return true;
        }
    }
}
