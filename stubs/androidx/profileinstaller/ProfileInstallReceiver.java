// Stands in for androidx.profileinstaller.ProfileInstallReceiver (profileinstaller), the receiver
// that installs the app's baseline profile on request. It copies the asset dexopt/baseline.prof
// into the code cache and reports the result code through NotificationParams, which sets it as
// this broadcast's result.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.InstallResultCallback;
import unnamed.NotificationParams;

public class ProfileInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_PROFILE = "androidx.profileinstaller.action.INSTALL_PROFILE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_PROFILE.equals(intent.getAction())) return;
        InstallResultCallback callback = new NotificationParams(this);
        InputStream in;
        try {
            in = context.getAssets().open("dexopt/baseline.prof");
        } catch (IOException e) {
            callback.onInstallResult(6, e);
            return;
        }
        try (in; OutputStream out = new FileOutputStream(new File(context.getCodeCacheDir(), "primary.prof"))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            callback.onInstallResult(7, e);
            return;
        }
        callback.onInstallResult(1, null);
    }
}
