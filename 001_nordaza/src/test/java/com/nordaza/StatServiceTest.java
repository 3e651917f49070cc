package com.nordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.nordaza.statservice.StatConfig;
import com.nordaza.statservice.StatService;
import com.nordaza.stubs.CollectServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Runs under Robolectric. StatConfig and SessionState keep static state across tests, so setUp
 * puts every piece the tests touch back to a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
    private Application app;
    private CollectServer collector;

    /** Each test plays a fresh app process: empty stores, default settings, no saved file. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        collector = new CollectServer();
        // Uploads go to the local collector, which records each request body it receives.
        StatConfig.sUploadUrl = collector.url();
        StatConfig.setReportPolicy(StatConfig.APP_LAUNCH);
        StatConfig.setEnableStatService(true);
        StatConfig.setMaxSendRetryCount(3);
        StatConfig.setSessionTimeoutMillis(30000);
        // Blank strings count as unset: manifestMetaDataFillsUnsetSettings passes "" and null and
        // still gets the manifest values.
        for (String name : new String[] {"gAppkey", "gCustomerId", "gInstallChannel"}) {
            setStatic(StatConfig.class, name, "");
        }
        // Clearing the private save path keeps the singleton from carrying over a save location
        // set by an earlier test's start.
        Field savePath = SessionState.class.getDeclaredField("savePath");
        savePath.setAccessible(true);
        savePath.set(SessionState.getInstance(), null);
        SessionState.getBeans().clear();
        SessionState.getViews().clear();
        SessionState.getCrashes().clear();
        // -1 for both fields stands for a process that has not begun a session or seen an event
        // yet.
        SessionState.getInstance().state = -1;
        SessionState.getInstance().lastEventTime = -1;
        // The track calls below rely on this context being set before they run.
        StatContext.setContext(app);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /**
     * The fields are private statics, so this uses reflection with a null receiver.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the delayed upload and waits until the stub holds count payloads. */
    private void awaitPayloads(int count) throws InterruptedException {
        // Six seconds of main-looper time fire the delayed upload. The request itself runs off
        // that looper, so the loop polls up to 100 x 50 ms = 5 s for the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 100 && collector.payloads.size() < count; i++) {
            Thread.sleep(50);
        }
        // The short wait and the final idle let work that the finished upload posted back to the
        // main looper run.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONArray data(String payload) throws Exception {
        return new JSONObject(payload).getJSONArray("data");
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all, not a disconnected one.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void startKeepsSettingsAndUploadsBoot() throws Exception {
        StatService.startStatService(app, "key-1", "customer-1", "channel-1");
        assertEquals("key-1", StatConfig.getAppkey(app));
        assertEquals("customer-1", StatConfig.getCustomerId(app));
        assertEquals("channel-1", StatConfig.getInstallChannel(app));
        awaitPayloads(1);
        assertEquals(1, collector.payloads.size());
        JSONObject payload = new JSONObject(collector.payloads.get(0));
        assertEquals("key-1", payload.getJSONObject("commons").getString("tid"));
        JSONObject boot = payload.getJSONArray("data").getJSONObject(0);
        assertEquals("boot", boot.getString("dt"));
        // The boot flag travels as the string "1". Once the upload succeeds, the record leaves the
        // views store.
        assertEquals("1", boot.getString("boot"));
        assertTrue(SessionState.getViews().isEmpty());
    }

    @Test
    public void startOfflineKeepsBootForLater() throws Exception {
        setNetwork(-1);
        StatService.startStatService(app, "key-1", null, null);
        awaitPayloads(1);
        assertTrue(collector.payloads.isEmpty());
        // With no network, the boot record stays in the store as a view of type 4 for a later
        // upload.
        assertEquals(4, SessionState.getViews().get(0).type);
    }

    @Test
    public void pagesAreRecordedAndBadInputOnlyLogs() {
        StatService.trackBeginPage(app, "home");
        StatService.trackEndPage(app, "home");
        StatService.trackBeginPage(null, "home");
        StatService.trackBeginPage(app, "");
        StatService.trackEndPage(app, null);
        assertEquals(2, SessionState.getViews().size());
        assertEquals("home", SessionState.getViews().get(0).pageName);
        // Type 1 marks a page begin and type 2 a page end.
        assertEquals(1, SessionState.getViews().get(0).type);
        assertEquals(2, SessionState.getViews().get(1).type);
    }

    @Test
    public void activityPagesAndNewSessionAfterTimeout() throws Exception {
        StatService.startStatService(app, "key-1", null, null);
        // This drops the boot record from start, so only the activity's records are counted.
        SessionState.getViews().clear();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With a 20 ms timeout, each 40 ms sleep is long enough to end the session.
        StatConfig.setSessionTimeoutMillis(20);
        StatService.onResume(activity);
        StatService.onPause(activity);
        StatService.onResume(activity); // within the timeout: no session
        Thread.sleep(40);
        StatService.onPause(activity);
        Thread.sleep(40);
        StatService.onResume(activity);
        int[] types = new int[SessionState.getViews().size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = SessionState.getViews().get(i).type;
            if (types[i] != 3) {
                assertEquals(Activity.class.getName(), SessionState.getViews().get(i).pageName);
            }
        }
        // The last resume adds a page begin and then a type 3 new-session record. That record
        // carries no page name, which is why the loop above skips it.
        assertEquals("[1, 2, 1, 2, 1, 3]", java.util.Arrays.toString(types));
    }

    @Test
    public void customEventsAndRefusedOnes() {
        // The value is kept as a double, so 7 reads back as 7.0.
        StatService.trackCustomEvent(app, "video", "play", "intro", 7);
        // An empty category, a null action, a null label or a null context is refused. Empty
        // action and label strings are accepted, as the last call shows.
        StatService.trackCustomEvent(app, "", "play", "intro", 1);
        StatService.trackCustomEvent(app, "video", null, "intro", 1);
        StatService.trackCustomEvent(app, "video", "play", null, 1);
        StatService.trackCustomEvent(null, "video", "play", "intro", 1);
        StatService.trackCustomEvent(app, "video", "", "", 2);
        assertEquals(2, SessionState.getBeans().size());
        EventRecord event = SessionState.getBeans().get(0);
        assertEquals("video/play/intro/7.0", event.category + "/" + event.action + "/" + event.label + "/" + event.value);
        assertTrue(event.timestamp > 0);
    }

    @Test
    public void instantPolicyUploadsEvent() throws Exception {
        StatConfig.setReportPolicy(StatConfig.INSTANT);
        StatService.trackCustomEvent(app, "video", "play", "intro", 7);
        awaitPayloads(1);
        JSONObject event = data(collector.payloads.get(0)).getJSONObject(0);
        assertEquals("event", event.getString("t"));
        assertEquals("video", event.getString("ec"));
        assertEquals("play", event.getString("ea"));
        assertEquals("intro", event.getString("el"));
        assertEquals(7.0, event.getDouble("ev"), 0);
        // A successful instant upload removes the event from the store.
        assertTrue(SessionState.getBeans().isEmpty());
    }

    @Test
    public void failedUploadIsRetriedThenGivenBack() throws Exception {
        StatConfig.setReportPolicy(StatConfig.INSTANT);
        StatConfig.setMaxSendRetryCount(2);
        collector.status = 500;
        StatService.trackBeginPage(app, "home");
        awaitPayloads(2);
        Thread.sleep(200);
        assertEquals(2, collector.payloads.size());
        assertEquals(1, SessionState.getViews().size());
        assertEquals("home", SessionState.getViews().get(0).pageName);
    }

    @Test
    public void reportPolicyDecidesInstantUpload() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        StatConfig.setReportPolicy(StatConfig.APP_LAUNCH);
        assertFalse(StatContext.shouldUploadInstantly());
        StatConfig.setReportPolicy(StatConfig.INSTANT);
        assertTrue(StatContext.shouldUploadInstantly());
        StatConfig.setReportPolicy(StatConfig.ONLY_WIFI);
        assertFalse(StatContext.shouldUploadInstantly());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(StatContext.shouldUploadInstantly());
        setNetwork(-1);
        StatConfig.setReportPolicy(StatConfig.INSTANT);
        assertFalse(StatContext.shouldUploadInstantly());
    }

    @Test
    public void recordsAreSavedAndRestoredByTheNextStart() throws Exception {
        StatService.trackCustomEvent(app, "video", "play", "intro", 7);
        StatService.trackBeginPage(app, "home");
        File saved = new File(app.getFilesDir(), "statData.st");
        // Saving runs on the handler's own looper, so that looper has to be idled as well as the
        // main one.
        Looper saver = SessionState.getInstance().handler.getLooper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        shadowOf(saver).idle();
        assertFalse(saved.exists()); // saved 2 s after the last change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(saver).idle();
        assertTrue(saved.exists());

        SessionState.getBeans().clear(); // the next process starts empty
        SessionState.getViews().clear();
        StatService.startStatService(app, "key-1", null, null);
        // Start reads the save file and deletes it. The restored event and page are then uploaded
        // ahead of the new boot record.
        assertFalse(saved.exists());
        awaitPayloads(1);
        JSONArray data = data(collector.payloads.get(0));
        assertEquals("event", data.getJSONObject(0).getString("t"));
        assertEquals("home", data.getJSONObject(1).getString("dt"));
        assertEquals("boot", data.getJSONObject(2).getString("dt"));
    }

    @Test
    public void aSnapshotPast64KbIsSavedAndRestoredWhole() throws Exception {
        StatService.trackBeginPage(app, "home");
        for (int i = 0; i < 400; i++) {
            StatService.trackCustomEvent(app, "video", "play", "intro " + i + " ".repeat(200), 7);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        shadowOf(SessionState.getInstance().handler.getLooper()).idle();
        assertTrue(new File(app.getFilesDir(), "statData.st").length() > 65535);

        SessionState.getBeans().clear(); // the next process starts empty
        SessionState.getViews().clear();
        SessionState.initialize(app);
        assertEquals(400, SessionState.getBeans().size());
        assertEquals("home", SessionState.getViews().get(0).pageName);
    }

    @Test
    public void crashIsLoggedUploadedAndItsLogDeleted() throws Exception {
        StatService.startStatService(app, "key-1", null, null);
        awaitPayloads(1);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom: broken"));
        CrashRecord crash = SessionState.getCrashes().get(0);
        File log = new File(crash.logFilePath);
        assertTrue(log.exists());

        StatConfig.setReportPolicy(StatConfig.INSTANT);
        StatService.trackBeginPage(app, "after");
        awaitPayloads(2);
        JSONArray data = data(collector.payloads.get(1));
        JSONObject item = data.getJSONObject(1);
        assertEquals("crash", item.getString("t"));
        assertEquals("java.lang.IllegalStateException", item.getString("en"));
        assertTrue(new JSONObject(item.getString("ed")).getString("CallStackSymbols").contains("boom: broken"));
        // The crash log is deleted once its record has been uploaded.
        assertFalse(log.exists());
    }

    @Test
    public void manifestMetaDataFillsUnsetSettings() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("ST_APPKEY", "meta-key");
        metaData.putString("ST_InstallChannel", "meta-channel");
        metaData.putString("ST_CUSTOMER_ID", "meta-customer");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        StatService.startStatService(app, "", null, "");
        assertEquals("meta-key", StatConfig.getAppkey(app));
        assertEquals("meta-channel", StatConfig.getInstallChannel(app));
        assertEquals("meta-customer", StatConfig.getCustomerId(app));
    }

    @Test
    public void disabledServiceNeitherSavesNorSends() throws Exception {
        StatConfig.setEnableStatService(false);
        StatService.startStatService(app, "key-1", null, null);
        StatService.trackCustomEvent(app, "video", "play", "intro", 7);
        awaitPayloads(1);
        // The saver looper is idled here so that any pending save would have run before the file
        // is checked.
        shadowOf(SessionState.getInstance().handler.getLooper()).idle();
        assertTrue(collector.payloads.isEmpty());
        assertFalse(new File(app.getFilesDir(), "statData.st").exists());
    }
}
