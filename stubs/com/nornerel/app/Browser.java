/*
 * Stand-in for an installed browser that offers the Custom Tabs service: no browser runs under
 * Robolectric. It declares its service (with the Trusted Web Activity category when asked) and an
 * activity for https links to Robolectric's package manager, and answers the app's bindService for
 * its package with its own service binder, which keeps what warmup and newSession are given.
 */
package com.nornerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class Browser extends ICustomTabsService.Stub {
    Long warmupFlags;
    ICustomTabsCallback session;

    Browser(String pkg, boolean twa) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName(pkg, pkg + ".CustomTabsService");
        pm.addServiceIfNotPresent(service);
        IntentFilter services = new IntentFilter(LauncherActivity.ACTION_CT_SERVICE);
        if (twa) services.addCategory(LauncherActivity.CATEGORY_TWA);
        pm.addIntentFilterForService(service, services);

        ComponentName tab = new ComponentName(pkg, pkg + ".Tab");
        pm.addActivityIfNotPresent(tab);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        try {
            pm.addIntentFilterForActivity(tab, links);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(LauncherActivity.ACTION_CT_SERVICE).setPackage(pkg), service, this);
    }

    @Override public boolean warmup(long flags) {
        warmupFlags = flags;
        return true;
    }

    @Override public boolean newSession(ICustomTabsCallback callback) {
        session = callback;
        return true;
    }
}
