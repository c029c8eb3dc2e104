package android.support.customtabs;

import android.support.customtabs.ICustomTabsCallback;

// The calls LauncherActivity makes on a browser's Custom Tabs service, in the browser's order.
interface ICustomTabsService {
    boolean warmup(long flags);
    boolean newSession(in ICustomTabsCallback callback);
}
