package com.bs8.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.sellerex.brawlstars.GameApp;
import com.sellerex.brawlstars.pay.CommerceBridge;
import com.sellerex.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import static com.sellerex.brawlstars.GameAppTest.logged;
import static com.sellerex.brawlstars.pay.CommerceBridgeTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeUpdaterTest {
    static final String LATEST = "https://updates.example/client/android/latest.json";
    /**
     * Served with versionName "11." + (11113 - 11000), that is 11.113.
     */
    static final int NEXT = 11113;
    /**
     * Filled from Random(7), so the bytes and their hash are the same in every run; 300000 bytes
     * show as 0.3 МБ.
     */
    private final byte[] apk = new byte[300_000];
    private ActivityController<GameApp> controller;
    private Context context;

    @Before
    public void game() throws Exception {
        Host.startServers();
        // Chunks are served without delay unless a test slows the download to watch it.
        Host.updates.chunkDelayMs = 0;
        new Random(7).nextBytes(apk);
        controller = Robolectric.buildActivity(GameApp.class).setup();
        context = controller.get().getApplicationContext();
        // Clears the prompt memory so an offer remembered by an earlier test does not hold this
        // one back.
        UpdateClient.prefs(context).edit().clear().commit();
        serve(NEXT, "update.apk");
        // The host's answer for the downloaded archive: this package and version, a foreign signer.
        PackageInfo archive = new PackageInfo();
        archive.packageName = UpdateClient.GAME_PACKAGE;
        archive.versionCode = NEXT;
        archive.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        // Both the finished name and the .part name get the archive info, since the file can be
        // parsed under either name.
        for (String name : new String[] { ".apk", ".apk.part" })
            shadowOf(context.getPackageManager()).setPackageArchiveInfo(
                    new File(context.getCacheDir(), "update-" + NEXT + name).getAbsolutePath(), archive);
        // Start-up log lines are dropped so said() and logged() see only this test's lines.
        ShadowLog.clear();
    }

    @After
    public void end() throws Exception {
        Host.updates.put("/client/android/latest.json", null);
        // Waits up to 3 s for any dialog to close before the game is destroyed.
        Host.turn(() -> !CommerceBridge.hasDialog(), 3000);
        controller.pause().stop().destroy();
    }

    private void serve(int version, String url) {
        // For version 11112 the manifest names 11.112; the hash and size always describe the apk
        // field, whichever version is served.
        Host.updates.put("/client/android/latest.json", ("{\"package\":\"" + UpdateClient.GAME_PACKAGE
                + "\",\"versionCode\":" + version + ",\"versionName\":\"11." + (version - 11000)
                + "\",\"sha256\":\"" + UpdateClient.sha256(apk) + "\",\"size\":" + apk.length
                + ",\"url\":\"" + url + "\",\"changelog\":\"Новые бойцы\"}").getBytes(StandardCharsets.UTF_8));
        Host.updates.put("/client/android/update.apk", apk);
    }

    /** The check as GameApp starts it: once per process, so the test lets it start again. */
    private void check() throws Exception {
        Field started = NativeUpdater.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        int before = Host.updates.requests.get();
        NativeUpdater.onGameCreate(controller.get());
        // Simulated time is moved past the first-check delay so the posted check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeUpdater.FIRST_CHECK_DELAY_MS));
        assertTrue(Host.turn(() -> Host.updates.requests.get() > before, 5000));
        Host.turn(() -> false, 300);
    }

    private long offered() throws Exception {
        // Offers the fetched manifest directly, skipping the once-per-process start and the prompt
        // memory, and returns the new dialog's id.
        NativeUpdater.offer(context, UpdateClient.fetchManifest(LATEST));
        assertTrue(Host.turn(() -> shown("Обновление") != 0, 3000));
        return shown("Обновление");
    }

    private static boolean said(long id, String part) {
        // Looks for the log line that the dialog with this id writes for an event.
        return logged("bs11commerce", "dialog " + id + " " + part);
    }

    @Test
    public void checkOffersOnlyAHigherValidVersionAndNotTwiceWithinSixHours() throws Exception {
        check();
        assertTrue(Host.turn(() -> shown("Обновление") != 0, 3000));
        long id = shown("Обновление");
        assertTrue(said(id, "shown: [Обновление] Доступно обновление 11.113.\nРазмер: 0.3 МБ\n\nНовые бойцы"));
        assertTrue(Host.turn(() -> UpdateClient.prefs(context).getInt("last_prompt_version", 0) == NEXT, 2000));
        CommerceBridge.onNativeAction(id, 2);
        assertTrue(Host.turn(() -> !CommerceBridge.hasDialog(), 3000));

        ShadowLog.clear();
        check();
        assertEquals(0, shown("Обновление"));

        UpdateClient.prefs(context).edit().clear().commit();
        serve(11112, "update.apk");
        check();
        assertEquals(0, shown("Обновление"));

        serve(NEXT, "https://elsewhere.example/update.apk");
        check();
        assertEquals(0, shown("Обновление"));
        assertTrue(logged("BS8NativeUpdater", "Update check unavailable: IOException"));
    }

    @Test
    public void downloadShowsProgressAndEndsAtTheSignerCheckWithRetry() throws Exception {
        long id = offered();
        Host.updates.chunkDelayMs = 150;
        CommerceBridge.onNativeAction(id, 1);
        // During the download, action 1 is [В фоне] and action 2 is [Отмена].
        assertTrue(Host.turn(() -> said(id, "buttons: [В фоне] [Отмена]"), 3000));
        assertTrue(Host.turn(() -> said(id, "updated: Скачано "), 3000));
        // The download passes size and hash, then fails at the foreign signer and leaves no cache
        // file.
        assertTrue(Host.turn(() -> said(id, "buttons: [Повторить] [Позже]"), 5000));
        assertTrue(said(id, "updated: Не удалось скачать обновление. Проверьте соединение и повторите попытку."));
        assertFalse(UpdateClient.cacheFile(context, UpdateClient.fetchManifest(LATEST)).exists());

        ShadowLog.clear();
        CommerceBridge.onNativeAction(id, 1);
        assertTrue(Host.turn(() -> said(id, "buttons: [В фоне] [Отмена]"), 3000));
        // Cancelling during the slowed download reports stopping and closes the dialog; once the
        // server speeds up, no failure message follows.
        CommerceBridge.onNativeAction(id, 2);
        assertTrue(Host.turn(() -> said(id, "closed"), 3000));
        assertTrue(said(id, "updated: Останавливаем загрузку…"));
        Host.updates.chunkDelayMs = 0;
        Host.turn(() -> false, 1000);
        assertFalse(said(id, "Не удалось"));
    }

    @Test
    public void backgroundHidesTheDialogWhileTheDownloadGoesOn() throws Exception {
        long id = offered();
        Host.updates.chunkDelayMs = 150;
        int before = Host.updates.requests.get();
        CommerceBridge.onNativeAction(id, 1);
        assertTrue(Host.turn(() -> said(id, "buttons: [В фоне] [Отмена]"), 3000));
        // The second action 1 is [В фоне]: the dialog closes while the download request still
        // reaches the server.
        CommerceBridge.onNativeAction(id, 1);
        assertTrue(Host.turn(() -> said(id, "closed"), 3000));
        assertTrue(Host.turn(() -> Host.updates.requests.get() > before, 5000));
    }

    @Test
    public void aCachedFileIsCheckedBeforeItIsTrusted() throws Exception {
        // Writes the exact served bytes under the cache name, so size and hash match but the
        // signer does not.
        try (FileOutputStream out = new FileOutputStream(
                UpdateClient.cacheFile(context, UpdateClient.fetchManifest(LATEST)))) {
            out.write(apk);
        }
        long id = offered();
        // The dialog falls back to the offer text instead of the ready state, so the cached file
        // is not used.
        assertTrue(Host.turn(() -> said(id, "updated: Доступно обновление"), 3000));
        assertFalse(said(id, "Обновление скачано"));
        CommerceBridge.onNativeAction(id, 2);
    }

    /**
     * A schema-1 manifest for body with a relative URL, which validate resolves against LATEST;
     * UpdateActivityTest reuses it.
     */
    static UpdateClient.Manifest manifest(byte[] body) {
        UpdateClient.Manifest manifest = new UpdateClient.Manifest();
        manifest.schema = 1;
        manifest.pkg = UpdateClient.GAME_PACKAGE;
        manifest.versionCode = NEXT;
        manifest.versionName = "11.113";
        manifest.sha256 = UpdateClient.sha256(body);
        manifest.size = body.length;
        manifest.url = "update.apk";
        return manifest;
    }

    /**
     * Passes only if validate throws an IOException whose message starts with why.
     */
    private void rejects(String why, Consumer<UpdateClient.Manifest> change) {
        UpdateClient.Manifest manifest = manifest(apk);
        change.accept(manifest);
        try {
            UpdateClient.validate(manifest, LATEST);
            fail("accepted: " + why);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(why));
        }
    }

    @Test
    public void manifestValidationRules() throws Exception {
        UpdateClient.Manifest good = manifest(apk);
        UpdateClient.validate(good, LATEST);
        assertEquals("https://updates.example/client/android/update.apk", good.url);
        rejects("unsupported manifest schema", m -> m.schema = 2);
        rejects("manifest package mismatch", m -> m.pkg = "com.other");
        rejects("manifest version missing", m -> m.versionCode = 0);
        rejects("manifest sha256 malformed", m -> m.sha256 = "abc");
        rejects("manifest size out of range", m -> m.size = UpdateClient.MAX_APK_BYTES + 1);
        // Both ends of the size range are checked: 0 and one past MAX_APK_BYTES are rejected.
        rejects("manifest size out of range", m -> m.size = 0);
        rejects("unsupported APK URL scheme", m -> m.url = "ftp://updates.example/a.apk");
        rejects("APK host not allowed", m -> m.url = "https://elsewhere.example/a.apk");
        rejects("device API", m -> m.minSdk = 99);
    }

    /**
     * Whatever the failure, the .part file must be gone afterwards. fail() throws an
     * AssertionError, which the catch does not take, so an accepted download fails the test.
     */
    private String downloadFails(UpdateClient.Manifest manifest) {
        try {
            UpdateClient.download(context, manifest, null);
            fail("download accepted");
        } catch (Exception e) {
            assertFalse(new File(context.getCacheDir(), "update-" + NEXT + ".apk.part").exists());
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void downloadChecksSizeHashPackageVersionAndSigner() throws Exception {
        UpdateClient.Manifest manifest = manifest(apk);
        UpdateClient.validate(manifest, LATEST);
        // The served bytes match, so the signer check is the one that fails.
        assertEquals("downloaded APK signer does not match CN=Test pin", downloadFails(manifest));
        byte[] other = apk.clone();
        // Same length with one byte changed, so only the hash differs.
        other[0]++;
        Host.updates.put("/client/android/update.apk", other);
        assertTrue(downloadFails(manifest).startsWith("SHA-256 mismatch"));
        Host.updates.put("/client/android/update.apk", Arrays.copyOf(apk, apk.length + 1));
        // With 300001 bytes served, the message reads server size 300001 != manifest 300000.
        assertEquals("server size " + (apk.length + 1) + " != manifest " + apk.length, downloadFails(manifest));
        Host.updates.put("/client/android/update.apk", apk);
        // With no archive info for the .part path, parsing fails after size and hash have passed.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(
                new File(context.getCacheDir(), "update-" + NEXT + ".apk.part").getAbsolutePath(), null);
        assertEquals("cannot parse downloaded APK", downloadFails(manifest));
        // None of the failed downloads leaves a file that counts as verified.
        assertFalse(UpdateClient.isVerifiedCached(UpdateClient.cacheFile(context, manifest), manifest));
    }
}
