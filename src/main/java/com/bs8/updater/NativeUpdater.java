/*
 * Runs one update offer from the version check to the Android installer, using a native dialog
 * from CommerceBridge and falling back to UpdateActivity. onGameCreate schedules a single delayed
 * check per process. If the remote manifest is newer, the installed signer matches and the same
 * version was not prompted recently, offer builds a controller and presents it. Download,
 * verification and installer launch run on one daemon worker thread. Each result is posted back
 * through CommerceBridge.ui and dropped if the controller's transfer has changed since. Stage
 * picks the button labels and what each button does, and refresh pushes stage, text and percent
 * into the open dialog.
 */
package com.bs8.updater;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.sellerex.brawlstars.pay.CommerceBridge;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns one in-game update operation.  Download progress, cancellation and
 * installation all keep the same native dialog; UpdateActivity is only
 * started when that dialog is not supported.
 */
public final class NativeUpdater {

    /**
     * Delay after onGameCreate before the background version check starts.
     */
    static final long FIRST_CHECK_DELAY_MS = 5_000L;
    /**
     * 6 × 60 × 60,000 = 21,600,000 ms, so the same version is not offered again within six hours
     * of a shown prompt.
     */
    static final long PROMPT_INTERVAL_MS = 6L * 60L * 60_000L;
    /**
     * Grace period after CommerceBridge reports the bank closed, before a dialog is shown or an
     * install is started.
     */
    static final long BANK_QUIET_MS = 3_500L;

    private static final String TAG = "BS8NativeUpdater";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Makes onGameCreate do its work at most once per process, whatever host later calls pass.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * A single thread runs downloads, cache checks, verifications and installer launches in order.
     * A new job waits behind an unfinished one. The thread is a daemon so it does not keep the
     * process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "bs8-native-update");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The application context is preferred, so the controller never keeps an activity alive while
     * the worker runs.
     */
    private final Context context;
    private final UpdateClient.Manifest manifest;

    private Stage stage = Stage.OFFER;
    /**
     * -1 means no progress value. During a download it holds 0 to 99.
     */
    private int percent = -1;
    private String text;
    private CommerceBridge.Dialog dialog;
    /**
     * The running background job. Worker callbacks compare against it, so results from a replaced
     * or finished job are ignored.
     */
    private Transfer transfer;
    /**
     * Set when the user sends a download to the background. ready then reopens the dialog once the
     * file is verified.
     */
    private boolean backgroundDownload;
    /**
     * Cleared when the user dismisses the dialog. This stops present and queuePoll until something
     * sets it again.
     */
    private boolean wantVisible = true;
    /**
     * Set by ready when the download finishes while the dismissed dialog is still closing.
     * onClosed then presents it again.
     */
    private boolean reopenWhenClosed;
    /**
     * Records that the bank was seen open, so the next closed reading starts the BANK_QUIET_MS
     * window.
     */
    private boolean sawBank;
    private long quietUntil;
    /**
     * Keeps at most one 750 ms poll pending at a time.
     */
    private boolean pollQueued;
    private boolean fallbackAttempted;
    /**
     * Makes markShown write the prompt preferences once per controller.
     */
    private boolean shown;
    /**
     * Set only by ready. It is cleared when verification before install fails, forcing a fresh
     * download.
     */
    private File verifiedApk;

    private NativeUpdater(Context host, UpdateClient.Manifest manifest) {
        Context app = host.getApplicationContext();
        this.context = app != null ? app : host;
        this.manifest = manifest;
        this.text = offerText(manifest);
    }

    /** Starts the bridge and performs a quiet background version check. */
    public static void onGameCreate(Context host) {
        // A null host returns without setting STARTED, so a later call with a real host can still
        // start.
        if (host == null || !STARTED.compareAndSet(false, true)) return;
        CommerceBridge.start(host);
        final Context appContext = host.getApplicationContext();
        final Context safeContext = appContext != null ? appContext : host;
        // The delay runs on the main looper, and the network fetch is then moved to the worker so
        // it never runs on the main thread.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                WORKER.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            UpdateClient.Manifest manifest =
                                    UpdateClient.fetchManifest(UpdateClient.DEFAULT_MANIFEST_URL);
                            // Example: manifest versionCode 120 with 120 installed returns without
                            // a prompt. A signer mismatch also returns.
                            if (manifest.versionCode <= UpdateClient.installedGameVersion(safeContext)
                                    || !UpdateClient.installedGameHasExpectedSigner(safeContext)) return;
                            if (recentlyShown(safeContext, manifest)) return;
                            offer(safeContext, manifest);
                        } catch (Exception e) {
                            Log.i(TAG, "Update check unavailable: " + e.getClass().getSimpleName());
                        }
                    }
                });
            }
        }, FIRST_CHECK_DELAY_MS);
    }

    /** Shows the update dialog for a manifest, falling back to UpdateActivity if needed. */
    static NativeUpdater offer(Context host, UpdateClient.Manifest manifest) throws Exception {
        if (host == null || manifest == null) {
            throw new IllegalArgumentException("Missing update");
        }
        // Validation runs before any UI work, and its exceptions go to the caller.
        UpdateClient.validate(manifest, UpdateClient.DEFAULT_MANIFEST_URL);
        final NativeUpdater controller = new NativeUpdater(host, manifest);
        CommerceBridge.ui(new Runnable() {
            @Override public void run() {
                // present runs before checkCache. If an APK for this manifest is already cached,
                // the offer turns into a verification step.
                controller.present();
                controller.checkCache();
            }
        });
        return controller;
    }

    void begin() {
        CommerceBridge.ui(new Runnable() {
            @Override public void run() {
                beginOnUi();
            }
        });
    }

    private static boolean recentlyShown(Context host, UpdateClient.Manifest manifest) {
        long lastPrompt = UpdateClient.prefs(host).getLong(UpdateClient.PREF_LAST_PROMPT_AT, 0L);
        int lastVersion = UpdateClient.prefs(host).getInt(UpdateClient.PREF_LAST_PROMPT_VERSION, 0);
        // Example: the same version prompted two hours ago gives an age of 7,200,000, below the
        // interval, so the result is true. A stored version other than the manifest's always gives
        // false.
        long age = System.currentTimeMillis() - lastPrompt;
        return lastVersion == manifest.versionCode && age < PROMPT_INTERVAL_MS;
    }

    private void markShown() {
        if (shown) return;
        shown = true;
        UpdateClient.prefs(context).edit()
                .putInt(UpdateClient.PREF_LAST_PROMPT_VERSION, manifest.versionCode)
                .putLong(UpdateClient.PREF_LAST_PROMPT_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns false while the bank is open. The first closed reading after that starts the quiet
     * window. Example: closed first seen at 10,000 ms sets quietUntil to 13,500, and calls before
     * then return false.
     */
    private boolean bankQuiet() {
        if (CommerceBridge.isBankOpen()) {
            sawBank = true;
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (sawBank) {
            sawBank = false;
            quietUntil = now + BANK_QUIET_MS;
        }
        return now >= quietUntil;
    }

    private void queuePoll() {
        // No polling once hidden or in FALLBACK, so an abandoned controller stops rescheduling
        // itself.
        if (pollQueued || !wantVisible || stage == Stage.FALLBACK) return;
        pollQueued = true;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                pollQueued = false;
                // Detects that install permission was granted in settings while the dialog waited
                // in PERMISSION.
                if (stage == Stage.PERMISSION && InstallHelper.canInstall(context)) {
                    stage = Stage.READY;
                    text = "Всё готово. Нажмите «Установить», чтобы открыть установщик Android.";
                    refresh();
                }
                present();
                // Polling continues in PERMISSION. In other stages present queues a further poll
                // itself when it still cannot show.
                if (stage == Stage.PERMISSION) queuePoll();
            }
        }, 750L);
    }

    private void present() {
        // Only one dialog exists at a time. Later calls just return until onClosed clears the
        // field.
        if (!wantVisible || stage == Stage.FALLBACK || dialog != null) return;
        try {
            if (!bankQuiet()) {
                queuePoll();
                return;
            }
            // A result of 0 means the native dialog is unsupported and control switches to the
            // fallback. A negative result means not known yet, so the call is retried by polling.
            int supported = CommerceBridge.isNativeSupported();
            if (supported == 0) {
                fallback();
                return;
            }
            if (supported < 0) {
                queuePoll();
                return;
            }
            final CommerceBridge.Dialog next = CommerceBridge.dialog(
                    "Обновление", text, primary(), secondary(), true,
                    new CommerceBridge.ActionListener() {
                        @Override public void onAction(final CommerceBridge.Dialog source,
                                                       final int which) {
                            // Button events are sent back through CommerceBridge.ui before they
                            // touch controller state.
                            CommerceBridge.ui(new Runnable() {
                                @Override public void run() {
                                    action(source, which);
                                }
                            });
                        }
                    });
            // A null dialog is treated as a temporary failure and retried.
            if (next == null) {
                queuePoll();
                return;
            }
            dialog = next;
            next.deferWhileBank(true);
            next.onShown(new Runnable() {
                @Override public void run() {
                    CommerceBridge.ui(new Runnable() {
                        @Override public void run() {
                            // Callbacks from a dialog that is no longer current are ignored.
                            if (dialog == next) {
                                // The prompt time is recorded only when a dialog was actually
                                // shown, so the six-hour window counts only real prompts.
                                markShown();
                                refresh();
                            }
                        }
                    });
                }
            });
            next.onClosed(new Runnable() {
                @Override public void run() {
                    CommerceBridge.ui(new Runnable() {
                        @Override public void run() {
                            if (dialog != next) return;
                            dialog = null;
                            // A dialog closed without a pending reopen leaves wantVisible false,
                            // which stops later automatic presentation.
                            if (reopenWhenClosed) {
                                reopenWhenClosed = false;
                                wantVisible = true;
                                present();
                            } else {
                                wantVisible = false;
                            }
                        }
                    });
                }
            });
        } catch (LinkageError | UnsupportedOperationException e) {
            // If the bridge is missing or refuses, the native path is abandoned for
            // UpdateActivity.
            fallback();
        }
    }

    /**
     * OFFER and any stage not listed fall through to the download label. INSTALLER keeps the
     * install label so the installer can be reopened.
     */
    private String primary() {
        switch (stage) {
            case DOWNLOADING: return "В фоне";
            case CANCELLING: return "Отменяется…";
            case VERIFYING_INSTALL: return "Отмена";
            case INSTALLING: return "Подготовка…";
            case READY:
            case INSTALLER: return "Установить";
            case PERMISSION: return "Разрешить";
            case CHECKING_CACHE: return "Проверяется…";
            case ERROR: return "Повторить";
            default: return "Скачать";
        }
    }

    /**
     * Stages not listed use the "later" label. In VERIFYING_INSTALL that button still cancels the
     * verification in action.
     */
    private String secondary() {
        switch (stage) {
            case DOWNLOADING: return "Отмена";
            case CANCELLING: return "Закрыть";
            case VERIFYING_INSTALL: return "Позже";
            case INSTALLING: return "Свернуть";
            default: return "Позже";
        }
    }

    /**
     * With no dialog, state is only kept. present builds a later dialog from the current text and
     * labels.
     */
    private void refresh() {
        CommerceBridge.Dialog current = dialog;
        if (current == null) return;
        current.buttons(primary(), secondary());
        current.update(text, percent);
    }

    // Action 1 is the primary button, 2 the secondary one.
    private void action(CommerceBridge.Dialog source, int which) {
        // Events from a stale dialog, or arriving after the fallback, are ignored.
        if (dialog != source || stage == Stage.FALLBACK) return;
        // During a download the primary button sends it to the background instead of stopping it.
        if (stage == Stage.DOWNLOADING && which == 1) {
            backgroundDownload = true;
            wantVisible = false;
            source.close();
            return;
        }
        // Value 0 is handled like the secondary button. The secondary button cancels a download or
        // an install verification. Otherwise a running download continues in the background.
        // Either way the dialog is hidden, and any pending reopen is dropped.
        if (which == 0 || which == 2) {
            if (stage == Stage.DOWNLOADING && which == 2
                    || stage == Stage.VERIFYING_INSTALL) {
                cancel();
            } else if (stage == Stage.DOWNLOADING) {
                backgroundDownload = true;
            }
            wantVisible = false;
            reopenWhenClosed = false;
            source.close();
            return;
        }
        if (which != 1) return;

        switch (stage) {
            // If permission was granted meanwhile, install starts directly. Otherwise settings
            // open and polling watches for the grant.
            case PERMISSION:
                if (InstallHelper.canInstall(context)) {
                    stage = Stage.READY;
                    requestInstall();
                } else {
                    InstallHelper.openUnknownSourcesSettings(context);
                    queuePoll();
                }
                return;
            case READY:
            case INSTALLER:
                requestInstall();
                return;
            case ERROR:
            case OFFER:
                beginOnUi();
                return;
            case VERIFYING_INSTALL:
                cancel();
                return;
            // Stages whose primary button only shows activity, such as CHECKING_CACHE, CANCELLING
            // and INSTALLING, just redraw.
            default:
                refresh();
        }
    }

    private void checkCache() {
        // Runs only from a fresh offer with nothing in progress.
        if (transfer != null || stage != Stage.OFFER) return;
        final File cached = UpdateClient.cacheFile(context, manifest);
        if (!cached.isFile()) return;
        final Transfer task = new Transfer(false);
        transfer = task;
        backgroundDownload = false;
        stage = Stage.CHECKING_CACHE;
        text = "Проверяем скачанное обновление…";
        refresh();
        WORKER.execute(new Runnable() {
            @Override public void run() {
                boolean verified = false;
                try {
                    task.check();
                    // Any exception, including Cancelled, counts as not verified.
                    verified = fullyVerified(cached);
                } catch (Exception ignored) {
                    verified = false;
                }
                final boolean ok = verified;
                CommerceBridge.ui(new Runnable() {
                    @Override public void run() {
                        if (transfer != task) return;
                        transfer = null;
                        // A failed or cancelled check returns to the offer text, so the file can
                        // be downloaded again.
                        if (ok && !task.cancelled.get()) ready(cached);
                        else {
                            stage = Stage.OFFER;
                            text = offerText(manifest);
                            refresh();
                        }
                    }
                });
            }
        });
    }

    /**
     * The cheaper cache check runs first. verifyApk signals a mismatch by throwing, which callers
     * treat as a failure.
     */
    private boolean fullyVerified(File apk) throws Exception {
        if (!UpdateClient.isVerifiedCached(apk, manifest)) return false;
        UpdateClient.verifyApk(context, apk, manifest);
        return true;
    }

    private void beginOnUi() {
        // Only OFFER or ERROR may start a download, so repeated taps cannot start a second
        // transfer.
        if (transfer != null || (stage != Stage.OFFER && stage != Stage.ERROR)) return;
        final Transfer task = new Transfer(false);
        transfer = task;
        stage = Stage.DOWNLOADING;
        backgroundDownload = false;
        text = "Скачиваем обновление…";
        percent = 0;
        refresh();
        WORKER.execute(new Runnable() {
            @Override public void run() {
                try {
                    task.check();
                    final File apk = UpdateClient.download(context, manifest,
                            new UpdateClient.Progress() {
                        @Override public void onProgress(final long read, final long total) {
                            // Throwing Cancelled from the progress callback lets a cancel take
                            // effect mid-download.
                            task.check();
                            // Example: 5 MiB read of 10 MiB gives 50. An unknown total (0 or less)
                            // gives 0. The cap of 99 keeps 100 from showing before verification
                            // ends.
                            final int value = total > 0L
                                    ? (int) Math.min(99L, Math.max(0L, read * 100L / total))
                                    : 0;
                            CommerceBridge.ui(new Runnable() {
                                @Override public void run() {
                                    if (transfer != task || task.cancelled.get()) return;
                                    percent = value;
                                    // Locale.US keeps a dot as the decimal separator. For example,
                                    // 5,242,880 bytes shows as 5.0.
                                    text = String.format(Locale.US,
                                            "Скачано %.1f из %.1f МБ",
                                            read / 1_048_576d, total / 1_048_576d);
                                    refresh();
                                }
                            });
                        }
                    });
                    // The checks between steps let a cancel made during verification stop the job
                    // before ready is reached.
                    task.check();
                    if (!fullyVerified(apk)) throw new IllegalStateException("Unverified update");
                    task.check();
                    CommerceBridge.ui(new Runnable() {
                        @Override public void run() {
                            if (transfer != task) return;
                            transfer = null;
                            if (task.cancelled.get()) cancelled(false);
                            else ready(apk);
                        }
                    });
                } catch (Exception e) {
                    // failed tells cancellation apart from real errors.
                    failed(task, e);
                }
            }
        });
    }

    private void ready(File apk) {
        verifiedApk = apk;
        stage = Stage.READY;
        text = "Обновление скачано и готово. Нажмите «Установить» и подтвердите установку в Android.";
        percent = -1;
        refresh();
        // When the download ran in the background, the dialog reappears only after the quiet
        // window. If the dismissed dialog has not closed yet, onClosed reopens it instead.
        if (backgroundDownload) {
            backgroundDownload = false;
            quietUntil = Math.max(quietUntil, SystemClock.elapsedRealtime() + BANK_QUIET_MS);
            if (dialog != null && !wantVisible) reopenWhenClosed = true;
            else { wantVisible = true; present(); }
        }
    }

    private void cancel() {
        Transfer task = transfer;
        if (task == null) return;
        // An install transfer can only be cancelled before it is handed to the installer.
        if (task.install && !task.handoff.compareAndSet(0, 2)) return;
        // The flag is read by Transfer.check on the worker. The final stage comes later through
        // cancelled or failed.
        task.cancelled.set(true);
        stage = Stage.CANCELLING;
        text = task.install
                ? "Отменяем установку…"
                : "Останавливаем загрузку…";
        percent = -1;
        refresh();
    }

    private void cancelled(boolean install) {
        // A cancelled install keeps verifiedApk and returns to READY. A cancelled download returns
        // to OFFER.
        stage = install ? Stage.READY : Stage.OFFER;
        text = install
                ? "Установка отменена. Обновление сохранено; его можно установить позже."
                : "Загрузка отменена. Обновление можно скачать позже.";
        backgroundDownload = false;
        percent = -1;
        refresh();
    }

    private void failed(final Transfer task, final Exception failure) {
        CommerceBridge.ui(new Runnable() {
            @Override public void run() {
                if (transfer != task) return;
                transfer = null;
                percent = -1;
                if (task.cancelled.get() || failure instanceof Cancelled) {
                    cancelled(task.install);
                    return;
                }
                stage = Stage.ERROR;
                // A failed install verification drops the APK, so Retry in ERROR downloads it
                // again through beginOnUi.
                if (task.install) verifiedApk = null;
                text = task.install
                        ? "Не удалось проверить обновление. Нажмите «Повторить», чтобы скачать его заново."
                        : "Не удалось скачать обновление. Проверьте соединение и повторите попытку.";
                Log.i(TAG, "Update operation unavailable: " + failure.getClass().getSimpleName());
                refresh();
            }
        });
    }

    private void requestInstall() {
        if (transfer != null || verifiedApk == null) return;
        // While the bank is open or in its quiet window, the stage stays READY and the user is
        // asked to press again.
        if (!bankQuiet()) {
            text = "Обновление готово. Завершите оплату и нажмите «Установить» ещё раз.";
            refresh();
            return;
        }
        final File apk = verifiedApk;
        final Transfer task = new Transfer(true);
        transfer = task;
        stage = Stage.VERIFYING_INSTALL;
        text = "Проверяем обновление перед установкой…";
        percent = -1;
        refresh();
        WORKER.execute(new Runnable() {
            @Override public void run() {
                try {
                    task.check();
                    // The file is verified again right before install, not trusted from the
                    // earlier ready state.
                    if (!fullyVerified(apk)) throw new IllegalStateException("Unverified cached update");
                    task.check();
                    CommerceBridge.ui(new Runnable() {
                        @Override public void run() {
                            if (transfer != task) return;
                            // A cancel or a dismissed dialog marks the handoff cancelled (2), so
                            // the installer is never launched.
                            if (task.cancelled.get() || !wantVisible) {
                                task.handoff.compareAndSet(0, 2);
                                transfer = null;
                                cancelled(true);
                                return;
                            }
                            // If the bank opened during verification, ready restores READY.
                            // backgroundDownload is false here, so ready does not reopen the
                            // dialog.
                            if (!bankQuiet()) {
                                transfer = null;
                                ready(apk);
                                return;
                            }
                            if (!InstallHelper.canInstall(context)) {
                                transfer = null;
                                stage = Stage.PERMISSION;
                                text = "Разрешите установку приложений из Brawl Stars. После возвращения нажмите «Установить».";
                                refresh();
                                return;
                            }
                            // Moves the handoff from 0 to 1. This fails if cancel already set it
                            // to 2, and in that case the install counts as cancelled.
                            if (!task.handoff.compareAndSet(0, 1)) {
                                transfer = null;
                                cancelled(true);
                                return;
                            }
                            stage = Stage.INSTALLING;
                            text = "Подготавливаем установку… Затем подтвердите её в Android. Окно можно свернуть.";
                            refresh();
                            handToInstaller(task, apk);
                        }
                    });
                } catch (Exception e) {
                    failed(task, e);
                }
            }
        });
    }

    private void handToInstaller(final Transfer task, final File apk) {
        WORKER.execute(new Runnable() {
            @Override public void run() {
                // Checks again on the worker, because a cancel may land between the UI step and
                // this job.
                if (task.cancelled.get() || task.handoff.get() != 1) {
                    failed(task, new Cancelled());
                    return;
                }
                boolean launched = false;
                // Exceptions are logged and treated as a launch that did not happen.
                try { launched = InstallHelper.install(context, apk); }
                catch (Exception e) {
                    Log.i(TAG, "Installer handoff unavailable: " + e.getClass().getSimpleName());
                }
                final boolean opened = launched;
                CommerceBridge.ui(new Runnable() {
                    @Override public void run() {
                        // The result is dropped if the job was replaced or its handoff is no
                        // longer 1.
                        if (transfer != task || task.handoff.get() != 1) return;
                        transfer = null;
                        percent = -1;
                        // Whether or not the installer opened, the stage keeps the install button
                        // available for another try.
                        stage = opened ? Stage.INSTALLER : Stage.READY;
                        text = opened
                                ? "Подтвердите установку в Android. Если окно закрыто, нажмите «Установить» ещё раз."
                                : "Не удалось открыть установщик. Нажмите «Установить», чтобы повторить.";
                        refresh();
                    }
                });
            }
        });
    }

    private void fallback() {
        // The switch is attempted once. While the bank is open it waits by polling. Once the stage
        // is FALLBACK, queuePoll does nothing.
        if (fallbackAttempted || CommerceBridge.isBankOpen()) {
            queuePoll();
            return;
        }
        fallbackAttempted = true;
        Transfer task = transfer;
        // Cancels any running job and sets FALLBACK, after which present, queuePoll and action all
        // ignore further calls.
        if (task != null) task.cancelled.set(true);
        stage = Stage.FALLBACK;
        CommerceBridge.Dialog current = dialog;
        if (current != null) current.close();
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context
        // rather than an activity.
        Intent intent = new Intent(context, UpdateActivity.class)
                .putExtra("version_code", manifest.versionCode)
                .putExtra("version_name", manifest.versionName)
                .putExtra("sha256", manifest.sha256)
                .putExtra("size", manifest.size)
                .putExtra("url", manifest.url)
                .putExtra("changelog", manifest.changelog)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the activity cannot start, the failure is only logged and the stage stays FALLBACK.
        try { context.startActivity(intent); }
        catch (Exception e) {
            Log.w(TAG, "Fallback update screen unavailable", e);
        }
    }

    /**
     * The version name is cut to 80 characters, and the changelog to 700 plus an ellipsis. Size is
     * shown in MiB, so 52,428,800 bytes reads 50.0.
     */
    static String offerText(UpdateClient.Manifest m) {
        String name = m.versionName == null ? "" : m.versionName;
        if (name.length() > 80) name = name.substring(0, 80);
        String changes = m.changelog == null ? "" : m.changelog.trim();
        if (changes.length() > 700) changes = changes.substring(0, 700) + "…";
        return "Доступно обновление " + name
                + ".\nРазмер: " + String.format(Locale.US, "%.1f МБ", m.size / 1_048_576d)
                + (changes.isEmpty() ? "" : "\n\n" + changes);
    }

    /**
     * One background job. install marks the verify-and-install path, which changes how cancel and
     * failed respond.
     */
    private static final class Transfer {
        final boolean install;
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Handoff state: 0 means not decided, 1 means given to the installer, 2 means cancelled.
         * Compare-and-set lets exactly one of cancel and install win.
         */
        final AtomicInteger handoff = new AtomicInteger();

        Transfer(boolean install) {
            this.install = install;
        }

        /**
         * Called between worker steps. It turns a cancel request into a Cancelled exception.
         */
        void check() {
            if (cancelled.get()) throw new Cancelled();
        }
    }

    /**
     * Marks cancellation so failed treats it as cancelled rather than an error.
     */
    private static final class Cancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Order carries no meaning. Each value is matched by name in primary, secondary and action.
     */
    enum Stage {
        OFFER,
        CHECKING_CACHE,
        DOWNLOADING,
        CANCELLING,
        READY,
        VERIFYING_INSTALL,
        PERMISSION,
        INSTALLING,
        INSTALLER,
        ERROR,
        FALLBACK
    }
}
