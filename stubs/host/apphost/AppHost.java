/*
 * The start of the app, with Robolectric as the Android host. It runs the SDK server stand-in,
 * then does only what the system would: launches PreLoadActivity, answers its permission request,
 * creates what Android creates from the manifest, and starts each activity that the app asks for.
 * The app's own code does the rest; Unity's part is played by calling MainActivity's methods as
 * Unity scripts do. It prints each activity that starts, the SDK's log and what Unity receives.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.facebook.internal.FacebookInitProvider;
import com.lormebex.sdk.MainActivity;
import com.lormebex.sdk.PreLoadActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private int logged;

    @Test
    public void start() throws Exception {
        SdkServer server = SdkServer.start(0);
        System.out.println("[host] SDK server stand-in at " + server.url());
        GameSDK.getSettings().setBaseUrl(server.url());
        Robolectric.setupContentProvider(FacebookInitProvider.class);

        PreLoadActivity preload = launch(PreLoadActivity.class, null);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        System.out.println("[host] the user grants " + String.join(", ", perms));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // On Android the system delivers this callback, with the request code the activity passed
        // to requestPermissions. Here the host calls it directly with the fixed code 123, and each
        // 0 in the results is PackageManager.PERMISSION_GRANTED.
        preload.onRequestPermissionsResult(123, perms, new int[] {0, 0, 0});
        MainActivity main = launchNext(preload, MainActivity.class);

        System.out.println("[Unity] InitSDK()");
        main.InitSDK();
        waitFor("NotifyCheckReview");
        System.out.println("[Unity] GetVersion() = " + main.GetVersion());

        System.out.println("[Unity] Login()");
        main.Login();
        idle();
        Activity login = launchNext(main, Activity.class);
        System.out.println("[host] the user taps the guest login");
        ((ImageView) login.findViewById(R.id.ic_play)).performClick();
        waitFor("NotifyLogin");
        System.out.println("[Unity] Logout()");
        main.Logout();
        waitFor("NotifyLogout");
        server.stop();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        System.out.println("[host] starting " + (intent == null ? type.getName() : intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        printLog();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T launchNext(Activity from, Class<T> type) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return (T) launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    private void waitFor(String unityMethod) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages) {
                    if (m[1].equals(unityMethod)) {
                        return;
                    }
                }
            }
        }
        System.out.println("[host] no " + unityMethod + " arrived");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        printLog();
    }

    private void printLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if (item.tag.equals("MoleSDK") || item.tag.equals("GameSDK") || item.tag.equals("IPTask")) {
                System.out.println("[log] " + item.tag + ": " + item.msg);
            }
        }
    }
}
