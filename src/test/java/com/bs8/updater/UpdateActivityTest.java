/*
 * Two Robolectric tests for the fallback path. The first turns native dialog support off, lets
 * NativeUpdater start UpdateActivity and checks the extras it passes. It then presses the screen's
 * button until the download ends in the retry state. The second checks InstallHelper against the
 * shadow package manager: the permission switch, the settings intent and a committed installer
 * session.
 */
package com.bs8.updater;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sellerex.brawlstars.GameApp;
import com.sellerex.brawlstars.pay.CommerceBridge;
import com.sellerex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Test
    public void unsupportedNativeDialogFallsBackToTheUpdateScreenWhichDownloadsAndVerifies() throws Exception {
        Host.startServers();
        // 21 bytes, so the offer shows a size of 0.0 МБ; they are served as the APK that the
        // manifest describes.
        byte[] apk = "not the game's signer".getBytes(StandardCharsets.UTF_8);
        Host.updates.put("/client/android/update.apk", apk);
        ActivityController<GameApp> game = Robolectric.buildActivity(GameApp.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        UpdateClient.Manifest manifest = NativeUpdaterTest.manifest(apk);
        manifest.changelog = "Новые бойцы";
        Field support = CommerceBridge.class.getDeclaredField("support");
        support.setAccessible(true);
        // Support 0 makes the offer open UpdateActivity instead of a native dialog. The field is
        // static, so the finally puts 1 back even if the wait fails.
        support.setInt(null, 0);
        Intent intent;
        try {
            NativeUpdater.offer(app, manifest);
            assertTrue(Host.turn(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
            intent = shadowOf(app).getNextStartedActivity();
        } finally {
            support.setInt(null, 1);
        }
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NativeUpdaterTest.NEXT, intent.getIntExtra("version_code", 0));
        // The intent carries the absolute URL resolved from the manifest's relative update.apk.
        assertEquals("https://updates.example/client/android/update.apk", intent.getStringExtra("url"));

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // Children follow the order in which onCreate adds them: title, text, progress bar,
        // primary button, then the later button.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) root.getChildAt(1);
        Button primary = (Button) root.getChildAt(3);
        assertEquals("Доступно обновление 11.113.\nРазмер: 0.0 МБ\n\nНовые бойцы", text.getText().toString());
        assertEquals("Скачать", primary.getText().toString());
        primary.performClick();
        // The bytes match size and hash, so the failure comes from the APK check. That check runs
        // inside the download step, so it ends with the download-failed message.
        assertTrue(Host.turn(() -> primary.getText().toString().equals("Повторить"), 5000));
        assertEquals("Не удалось скачать обновление. Проверьте соединение и повторите попытку.", text.getText().toString());
        game.pause().stop().destroy();
    }

    @Test
    public void installHelperAsksForThePermissionAndHandsTheApkToAnInstallerSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(false);
        // canInstall follows the package manager's answer.
        assertFalse(InstallHelper.canInstall(context));
        shadowOf(pm).setCanRequestPackageInstalls(true);
        assertTrue(InstallHelper.canInstall(context));

        InstallHelper.openUnknownSourcesSettings(context);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent names this app's own package, which in this environment is
        // GAME_PACKAGE.
        assertEquals("package:" + UpdateClient.GAME_PACKAGE, settings.getDataString());

        File apk = new File(context.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 4096 zero bytes are enough to stream into a session; the package name checked below
            // comes from the session params that install sets.
            out.write(new byte[4096]);
        }
        assertTrue(InstallHelper.install(context, apk));
        PackageInstaller.SessionInfo session = pm.getPackageInstaller().getAllSessions().get(0);
        assertEquals(UpdateClient.GAME_PACKAGE, session.getAppPackageName());
    }
}
