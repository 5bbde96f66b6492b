/*
 * Follows app start from PreLoadActivity to MainActivity's player view and to the expansion-file
 * downloader. Tests pick the path by writing a Unity settings.xml with useObb into the assets and
 * creating empty OBB files in external storage. A main or patch file for version 40 lets the game
 * start, shown by GameSDK.appId being "10001". An older file starts UnityDownloaderActivity and
 * its service, and unmounted storage shows a dialog. Also checks the permission rationale text by
 * locale and the alarm receiver.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.widget.TextView;

import com.evvodor.game.sdk.GameSDK;
import com.unity3d.plugin.downloader.UnityAlarmReceiver;
import com.unity3d.plugin.downloader.UnityDownloaderActivity;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestBase {
    /**
     * Files here follow Android's main|patch.<version>.<package>.obb naming, as putObb's callers
     * show.
     */
    private static final String OBB_DIR = "Android/obb/shay.ziye.leeo";

    /** The host's part: the Unity build's data, with its settings, in the app's assets. */
    private void installUnityData(String useObb) throws Exception {
        // The zip has an APK's layout, so adding it as an asset path lets the app read
        // bin/Data/settings.xml. useObb is written as given; the tests pass "True".
        File zip = File.createTempFile("unity-data", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/bin/Data/settings.xml"));
            out.write(("<resources><bool name=\"useObb\">" + useObb + "</bool></resources>").getBytes("UTF-8"));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is not public API, so it is reached through reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
    }

    private static void putObb(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), OBB_DIR);
        // mkdirs returns false when the folder already exists, so isDirectory accepts a second
        // call in the same test.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // The file stays empty; only its name and presence count.
        new File(dir, name).createNewFile();
    }

    /** Android fails an activity whose onCreate doesn't reach Activity's; the player's view shows that it did. */
    private static void assertPlayerCreated(MainActivity main) {
        // The player's view is the first child of the content view, a TextView reading "Unity
        // player".
        TextView player = (TextView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Unity player", player.getText().toString());
    }

    private static void assertPlayerStarted(MainActivity main) {
        // appId "10001" is set only when start-up goes all the way to the game.
        assertEquals("10001", GameSDK.appId);
        assertPlayerCreated(main);
    }

    private static Intent downloadServiceStarted() {
        // Searches every started service rather than only the next one, returning the first
        // UnityDownloaderService intent or null.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UnityDownloaderService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void appStartsFromPreLoadToTheUnityPlayer() {
        assertPlayerStarted(startApp(true));
    }

    @Test
    public void deniedPermissionsStillStartTheGame() {
        assertPlayerStarted(startApp(false));
    }

    private String rationaleShown() {
        for (String p : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Marking all three permissions as needing a rationale makes PreLoadActivity show its
            // explanation dialog, whose message is returned.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        Robolectric.buildActivity(PreLoadActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void rationaleIsTheDefaultOneOutsideTaiwanAndHongKong() {
        assertEquals(RuntimeEnvironment.getApplication().getString(com.evvodor.game.sdk.R.string.rationale_something), rationaleShown());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void rationaleIsTheTraditionalChineseOneInHongKong() {
        assertEquals(RuntimeEnvironment.getApplication().getString(com.evvodor.game.sdk.R.string.tw_rationale_something), rationaleShown());
    }

    @Test
    public void mainObbFileOfThisVersionLetsTheGameStart() throws Exception {
        installUnityData("True");
        // Version 40 matches the app, so the game starts without the downloader.
        putObb("main.40.shay.ziye.leeo.obb");
        assertPlayerStarted(startApp(true));
        // getPublicKey returns the configured literal as is.
        assertEquals("YOUR_BASE64_PUBLIC_KEY", new UnityDownloaderService().getPublicKey());
    }

    @Test
    public void patchFileAloneCountsAsDelivered() throws Exception {
        installUnityData("True");
        // A patch file with no main file is enough.
        putObb("patch.40.shay.ziye.leeo.obb");
        assertPlayerStarted(startApp(true));
    }

    @Test
    public void missingObbFilesStartTheDownloaderWhoseLicenceIsRefused() throws Exception {
        installUnityData("True");
        // A version-39 file does not match, so appId stays null while the player view is still
        // created. The downloader intent names MainActivity as the activity to return to.
        putObb("main.39.shay.ziye.leeo.obb");
        MainActivity main = startApp(true);
        assertNull(GameSDK.appId);
        assertPlayerCreated(main);
        Intent downloader = shadowOf(main).getNextStartedActivity();
        assertEquals(UnityDownloaderActivity.class.getName(), downloader.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), downloader.getStringExtra("unityplayer.Activity"));

        UnityDownloaderActivity activity = Robolectric.buildActivity(UnityDownloaderActivity.class, downloader).setup().get();
        Intent service = downloadServiceStarted();
        assertNotNull(service);
        // The activity stays open while the service it started is working.
        assertTrue(!activity.isFinishing());

        ServiceController<UnityDownloaderService> controller = Robolectric.buildService(UnityDownloaderService.class, service).create().startCommand(0, 1);
        // Started with one command, the service stops itself, which the test name ties to the
        // refused licence.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void downloaderStartsTheGameWhenTheFilesAreThere() throws Exception {
        // No settings are installed; with the version-40 file present the downloader finishes,
        // starts MainActivity and starts no service.
        putObb("main.40.shay.ziye.leeo.obb");
        Intent intent = new Intent().putExtra("unityplayer.Activity", MainActivity.class.getName());
        UnityDownloaderActivity activity = Robolectric.buildActivity(UnityDownloaderActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(downloadServiceStarted());
    }

    @Test
    public void noExternalStorageShowsADialog() throws Exception {
        installUnityData("True");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // create alone is enough to reach the storage check; the player view is still made and
        // appId stays null.
        assertPlayerCreated(Robolectric.buildActivity(MainActivity.class).create().get());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("No external storage found", shadowOf(dialog).getMessage().toString());
        assertNull(GameSDK.appId);
    }

    @Test
    public void alarmAsksTheMarshallerToStartTheDownloadService() {
        // An empty intent is enough for the receiver to start the download service.
        new UnityAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertNotNull(downloadServiceStarted());
    }
}
