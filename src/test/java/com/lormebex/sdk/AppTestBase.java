/*
 * Base class for the Robolectric tests. Before each test, setUpHost resets the SDK's static state
 * and points GameSDK at the shared server. startApp and startNext then move from activity to
 * activity by taking the intent the previous one started. idleUntil pumps the main looper while
 * replies arrive from other threads. unityMessages and awaitUnity read what the app sent to
 * UnityPlayer as JSON.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.passport.AccessTokenManager;
import com.evvodor.game.sdk.passport.Passport;
import com.facebook.internal.FacebookInitProvider;
import com.soldaren.sdk.analytics.FacebookAnalytics;
import com.soldaren.sdk.analytics.FireBaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import sdkserver.SdkServer;

/**
 * The host's part for the tests: the SDK server stand-in, what Android creates from the manifest,
 * the permission answer, and the SDK's singletons made anew for each test's fresh application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static and created only when null, so a single server serves every test in the JVM; tests
     * read its address through url().
     */
    protected static SdkServer server;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = SdkServer.start(0);
        }
        for (Class<?> c : new Class<?>[] {LormeBexSDKImpl.class, Passport.class, AccessTokenManager.class,
                GumpPreference.class, ApiClient.class, FacebookAnalytics.class, FireBaseAnalytics.class,
                com.soldaren.sdk.analytics.UMengAnalytics.class}) {
            // Only static fields typed as their own class, the singleton holders, are nulled. The
            // next getInstance then builds a new object on this test's application.
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Tests start with mounted external storage; StartTest switches it to unmounted for its
        // dialog case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameSDK.appId = GameSDK.channelId = GameSDK.userId = null;
        GameSDK.rechargeCallback = null;
        GameSDK.getSettings().setBaseUrl(server.url());
        server.setBillingApp("", false);
        // Sets up the Facebook library's init content provider for the test application.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Locks the same list the readers lock, so clearing never overlaps a read.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** Starts the app at PreLoadActivity, answers its permission request, and starts MainActivity. */
    protected MainActivity startApp(boolean grant) {
        ActivityController<PreLoadActivity> preload = Robolectric.buildActivity(PreLoadActivity.class).setup();
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (grant) {
            // Granting also marks the permissions as held for later checks, not just in the
            // callback below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Answers all three permissions with the same result; both outcomes go on to start
        // MainActivity.
        preload.get().onRequestPermissionsResult(123, perms, new int[] {result, result, result});
        Intent next = shadowOf(preload.get()).getNextStartedActivity();
        assertTrue(preload.get().isFinishing());
        // Clears the recorded starts so a later look at PreLoadActivity's started activities
        // cannot return this intent again.
        shadowOf(preload.get()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Robolectric removes the intent it returns, so each started activity can be taken only
        // once, in the order it was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getName() + " but got " + next,
                next != null && expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's network replies arrive. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Ten-second limit. The looper is idled before the first check, so even an always-true
        // condition runs the work already queued.
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep lets background threads post their replies before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Entries whose element 1 equals the method name are kept, and their element 2 is parsed as
     * JSON; text that is not JSON fails the test.
     */
    protected static List<JSONObject> unityMessages(String method) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) {
                    try {
                        found.add(new JSONObject(m[2]));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return found;
    }

    /** Waits for the Unity message and gives the latest one's data. */
    protected static JSONObject awaitUnity(String method) {
        idleUntil(() -> !unityMessages(method).isEmpty());
        List<JSONObject> found = unityMessages(method);
        // The latest message is returned, so a test that logs in several times reads the newest
        // data.
        return found.get(found.size() - 1);
    }
}
