// Stand-in for the profile installer library's broadcast receiver, used so the app's code can run.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast, unlike the library's receiver, which acts on them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
