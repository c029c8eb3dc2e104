package android.support.customtabs;

import android.os.Bundle;

// The session a browser calls back; other calls are answered by LauncherActivity.Callback itself.
oneway interface ICustomTabsCallback {
    void onNavigationEvent(int navigationEvent, in Bundle extras);
}
