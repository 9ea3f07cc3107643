/*
 * Runs one update as a small screen: onCreate reads the offer from intent extras into a Manifest,
 * builds the views and, if a cached APK exists, verifies it at once. The primary button moves
 * through download, permission and install. Download and checks run on one shared worker thread,
 * and their results come back through ui(), which drops them once the screen is destroyed. show()
 * sets the text, button label and progress, and from these the busy flag that makes taps wait. An
 * intent carrying the installer's status takes a separate path that never builds the screen.
 */
package com.bs8.updater;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fallback update screen, started by NativeUpdater when the native dialog is unsupported. It runs
 * the same download, verification and installer hand-off through UpdateClient and InstallHelper.
 * Also receives the package installer's status and shows Android's confirmation.
 */
public final class UpdateActivity extends Activity {
    private static final String TAG = "BS8UpdateActivity";
    /**
     * Static and single-threaded, so downloads and checks from every instance run one at a time in
     * the order they were submitted. The daemon thread does not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "bs8-update-screen");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Only the fields the intent carries are filled; missing extras stay 0 or null.
     */
    private final UpdateClient.Manifest manifest = new UpdateClient.Manifest();
    private TextView text;
    private ProgressBar progress;
    private Button primary;
    /**
     * Written only by show(); while it is true, the primary button ignores taps.
     */
    private boolean busy;
    /**
     * Non-null only after checked() has passed, and written only on the UI thread.
     */
    private File verifiedApk;
    /**
     * Set when the user is sent to Android's settings, so the next resume can switch the screen to
     * the install step.
     */
    private boolean askedPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A status intent returns before any view is built, which leaves text null, so
        // installStatus finishes the activity.
        if (installStatus(getIntent())) return;
        Intent intent = getIntent();
        manifest.versionCode = intent.getIntExtra("version_code", 0);
        manifest.versionName = intent.getStringExtra("version_name");
        manifest.sha256 = intent.getStringExtra("sha256");
        manifest.size = intent.getLongExtra("size", 0L);
        manifest.url = intent.getStringExtra("url");
        manifest.changelog = intent.getStringExtra("changelog");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Обновление");
        title.setTextSize(22);
        root.addView(title);
        text = new TextView(this);
        root.addView(text);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);
        primary = new Button(this);
        primary.setOnClickListener(view -> onPrimary());
        root.addView(primary);
        Button later = new Button(this);
        later.setText("Позже");
        later.setOnClickListener(view -> finish());
        root.addView(later);
        setContentView(root);

        show(NativeUpdater.offerText(manifest), "Скачать", -1);
        File cached = UpdateClient.cacheFile(this, manifest);
        // The message ends in "…", so the button waits until the cached file has passed or failed
        // the full check.
        if (cached.isFile()) verify(cached, "Проверяем скачанное обновление…", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A status that reaches a running screen is handled without finishing it, because text is
        // already set.
        installStatus(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires only after a trip to the settings, with a verified APK and the permission now
        // granted; clearing askedPermission makes later resumes do nothing.
        if (askedPermission && verifiedApk != null && InstallHelper.canInstall(this)) {
            askedPermission = false;
            show("Всё готово. Нажмите «Установить», чтобы открыть установщик Android.", "Установить", -1);
        }
    }

    /** The installer's status: a confirmation Android asks for is shown; the rest is logged. */
    private boolean installStatus(Intent intent) {
        if (!InstallHelper.ACTION_INSTALL_STATUS.equals(intent.getAction())) return false;
        // A missing status counts as failure, so it is only logged.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            Log.i(TAG, "Installer status " + status);
        }
        if (text == null) finish();
        return true;
    }

    private void onPrimary() {
        // Taps during work are dropped. Otherwise the state picks the step: with no verified APK
        // it downloads; with a verified APK but no permission it opens the settings first; with
        // both it goes to the installer, which verifies once more.
        if (busy) return;
        if (verifiedApk == null) {
            download();
        } else if (!InstallHelper.canInstall(this)) {
            askedPermission = true;
            show("Разрешите этой игре устанавливать приложения. После возвращения нажмите «Установить».", "Установить", -1);
            InstallHelper.openUnknownSourcesSettings(this);
        } else {
            install(verifiedApk);
        }
    }

    private void download() {
        show("Скачиваем обновление…", "Скачать", 0);
        WORKER.execute(() -> {
            try {
                // Progress is posted to the UI thread and capped at 99, so the bar never looks
                // finished before the check. At 524288 of 1048576 bytes it reads 0.5 of 1.0 МБ at
                // 50 percent. Math.max keeps a zero total from dividing by zero.
                File apk = UpdateClient.download(this, manifest, (read, total) -> ui(() -> show(
                        String.format(Locale.US, "Скачано %.1f из %.1f МБ", read / 1_048_576d, total / 1_048_576d),
                        "Скачать", (int) Math.min(99L, read * 100L / Math.max(1L, total)))));
                // The full check runs inside the same try, so a hash or signer failure also ends
                // with the download-failed message.
                checked(apk);
            } catch (Exception e) {
                // Percent -1 and a message without "…" leave the button free, now labelled for
                // retry.
                failed(e, "Не удалось скачать обновление. Проверьте соединение и повторите попытку.");
            }
        });
    }

    private void verify(final File apk, String message, final boolean thenInstall) {
        show(message, thenInstall ? "Установить" : "Скачать", -1);
        WORKER.execute(() -> {
            try {
                checked(apk);
                if (thenInstall) {
                    // A file verified earlier is checked again right before it is handed to the
                    // installer.
                    boolean opened = InstallHelper.install(this, apk);
                    ui(() -> show(opened
                            ? "Подтвердите установку в Android. Если окно закрыто, нажмите «Установить» ещё раз."
                            : "Не удалось открыть установщик. Нажмите «Установить», чтобы повторить.", "Установить", -1));
                }
            } catch (Exception e) {
                // Forgetting the file makes the next tap download it afresh.
                ui(() -> verifiedApk = null);
                failed(e, "Не удалось проверить обновление. Нажмите «Повторить», чтобы скачать его заново.");
            }
        });
    }

    private void install(File apk) {
        verify(apk, "Проверяем обновление перед установкой…", true);
    }

    /** Full verification on the worker: size and SHA-256, then package, version and signer. */
    private void checked(File apk) throws Exception {
        // The byte-level check throws first, so verifyApk only ever parses a file whose size and
        // hash match the manifest.
        if (!UpdateClient.isVerifiedCached(apk, manifest)) throw new IllegalStateException("Unverified update");
        UpdateClient.verifyApk(this, apk, manifest);
        ui(() -> {
            verifiedApk = apk;
            show("Обновление скачано и готово. Нажмите «Установить» и подтвердите установку в Android.", "Установить", -1);
        });
    }

    private void failed(Exception e, String message) {
        Log.i(TAG, "Update operation unavailable: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        ui(() -> show(message, "Повторить", -1));
    }

    private void ui(Runnable step) {
        runOnUiThread(() -> {
            // Results that arrive after the screen is destroyed are dropped, since its views are
            // gone.
            if (!isDestroyed()) step.run();
        });
    }

    /** A progress value (0 and up) or a message ending in "…" marks work under way: the button waits. */
    private void show(String message, String button, int percent) {
        // For example, percent 0 with the downloading message makes it busy, while percent -1 with
        // the retry message frees it.
        busy = percent >= 0 || message.endsWith("…");
        text.setText(message);
        primary.setText(button);
        // -1 only hides the bar, so the value is clamped to 0.
        progress.setProgress(Math.max(0, percent));
        progress.setVisibility(percent >= 0 ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }
}
