/*
 * Connects the game activity to the voice client and to the on-screen mic overlay. onGameCreate
 * creates the single bridge held in instance; match changes, server control messages and
 * permission results reach it through static entry points that post their work to the main thread.
 * The bridge keeps the talk mode (push-to-talk, always on or mute) and stores it in shared
 * preferences. It asks for the microphone permission when a mode needs it and forwards presses,
 * mode, foreground and match changes to VoiceClient. Client state and speaker counts come back the
 * same way and are drawn by render().
 */
package com.sellerex.brawlstars.pay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.nio.charset.Charset;

import org.json.JSONObject;

public final class VoiceBridge {
    private static final String TAG = "BS8Voice";
    /**
     * Moves work from the caller's thread onto the main thread, where the bridge fields are
     * changed.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String PREFS = "bs8_voice";
    private static final String KEY_MODE = "mode";
    /**
     * Matched in onPermissionResult so that results for other requests are ignored.
     */
    private static final int PERMISSION_REQUEST = 22099;
    /**
     * The one active bridge; volatile because the static entry points read it without locking.
     */
    private static volatile VoiceBridge instance;
    /**
     * Resolved once at class load; when it is false, onGameCreate returns early, so no bridge
     * exists and the other entry points do nothing.
     */
    private static final boolean NATIVE_READY = loadNative();

    private final Activity activity;
    private final SharedPreferences preferences;
    private final VoiceClient client;
    private final VoiceOverlay overlay;
    private VoicePermissionFragment permissionFragment;
    private Application.ActivityLifecycleCallbacks lifecycle;
    /**
     * Current talk mode, restored from preferences and changed only through setMode.
     */
    private int mode = VoiceClient.MODE_PTT;
    private boolean matchActive;
    private boolean pttHeld;
    /**
     * Set when a push-to-talk press found no permission, so the request is made on release and not
     * during the press.
     */
    private boolean permissionOnRelease;
    /**
     * ALWAYS was chosen without permission; the switch happens once permission arrives and is
     * dropped on denial or on another mode choice.
     */
    private boolean pendingAlways;
    /**
     * Last state, speaker count and detail reported by the client, combined with mode in render().
     */
    private int lastState = VoiceClient.STATE_OFF;
    private int lastSpeakers;
    private String lastDetail = "PTT";
    private boolean destroyed;
    private boolean foreground = true;
    private boolean overlayInstalled;
    /**
     * True while a permission request made through the fragment is outstanding; blocks repeat
     * requests.
     */
    private boolean requestingPermission;

    /**
     * Any failure, including a missing library, yields false instead of escaping the static
     * initializer.
     */
    private static boolean loadNative() {
        try {
            System.loadLibrary("bs11voice");
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Accepts only a live Activity, and only when no bridge exists, so a second call before
     * destroy() is ignored.
     */
    public static void onGameCreate(Context context) {
        if (!NATIVE_READY || !(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        if (instance != null || activity.isDestroyed()) return;
        final VoiceBridge bridge = new VoiceBridge(activity);
        instance = bridge;
        bridge.registerLifecycle();
        final View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        Runnable install = new Runnable() {
            @Override public void run() {
                if (!bridge.destroyed) bridge.installOverlay();
            }
        };
        // The overlay is installed one second later, through the decor view when the window has
        // one; bridge.destroyed skips it if the activity has gone away first.
        if (decor != null) decor.postDelayed(install, 1000L);
        else MAIN.postDelayed(install, 1000L);
    }

    public static void onMatchScope(final boolean active) {
        final VoiceBridge bridge = instance;
        if (bridge == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (bridge.destroyed) return;
                bridge.matchActive = active;
                // Leaving a match drops any held press and any deferred permission request; the
                // speaker count is cleared in both cases before redrawing.
                if (!active) {
                    bridge.pttHeld = false;
                    bridge.permissionOnRelease = false;
                }
                bridge.overlay.setMatchActive(active);
                try {
                    bridge.client.setMatchActive(active);
                } catch (RuntimeException error) {}
                bridge.lastSpeakers = 0;
                bridge.render();
            }
        });
    }

    public static void onControl(byte[] payload) {
        final VoiceBridge bridge = instance;
        // Payloads outside 2 to 2048 bytes are dropped before parsing.
        if (bridge == null || payload == null || payload.length < 2 || payload.length > 2048) return;
        final String ticket;
        final int slot;
        final int team;
        final long generation;
        try {
            JSONObject object = new JSONObject(new String(payload, UTF8));
            // Only a successful voice_invite on the voice channel is used; anything else, or text
            // that is not a JSON object, is ignored.
            if (!"voice".equals(object.optString("channel", "")) ||
                !"voice_invite".equals(object.optString("op", "")) ||
                !object.optBoolean("ok", false)) {
                return;
            }
            ticket = object.optString("ticket", "");
            slot = object.optInt("slot", -1);
            team = object.optInt("team", -1);
            generation = object.optLong("generation", 0L);
        } catch (Exception ignored) {
            return;
        }
        // The ticket must be exactly 64 characters, and slot and team must lie in 0 to 9;
        // generation is 0 when absent.
        if (ticket.length() != 64 || slot < 0 || slot > 9 || team < 0 || team > 9) return;
        // Only slot and team are logged, never the ticket.
        Log.i(TAG, "voice invite slot=" + slot + " team=" + team);
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (bridge.destroyed) return;
                // An invite implies a match, so it turns match mode on if onMatchScope has not
                // already done so.
                if (!bridge.matchActive) {
                    bridge.matchActive = true;
                    bridge.overlay.setMatchActive(true);
                }
                try {
                    bridge.client.onInvite(ticket, slot, team, generation);
                } catch (RuntimeException ignored) {}
            }
        });
    }

    public static void onPermissionResult(int requestCode, String[] permissions, final int[] grants) {
        final VoiceBridge bridge = instance;
        // Only results for PERMISSION_REQUEST reach the bridge, and grants is handled on the main
        // thread.
        if (bridge == null || requestCode != PERMISSION_REQUEST) return;
        MAIN.post(new Runnable() {
            @Override public void run() { bridge.handlePermission(grants); }
        });
    }

    private VoiceBridge(final Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.mode = preferences.getInt(KEY_MODE, VoiceClient.MODE_PTT);
        // A stored value that is none of the three modes falls back to push-to-talk.
        if (mode != VoiceClient.MODE_PTT && mode != VoiceClient.MODE_ALWAYS
                && mode != VoiceClient.MODE_MUTE) {
            mode = VoiceClient.MODE_PTT;
        }
        // Each listener call is reposted to the main thread and dropped once the bridge is
        // destroyed.
        client = new VoiceClient(new VoiceClient.Listener() {
            @Override public void onVoiceState(final int state, final String detail) {
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (destroyed) return;
                        lastState = state;
                        lastDetail = detail == null ? "" : detail;
                        render();
                    }
                });
            }

            @Override public void onVoiceSpeakers(final int speakers) {
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (destroyed) return;
                        lastSpeakers = speakers;
                        render();
                    }
                });
            }
        });
        this.overlay = new VoiceOverlay(activity, new VoiceOverlay.Actions() {
            @Override public void onMicDown() { pressDown(); }

            @Override public void onMicUp() { pressUp(); }

            @Override public void onMicCancel() { pressCancel(); }

            // Tapping the mic and tapping the status both open the mode picker.
            @Override public void onMicTap() { showModeDialog(); }

            @Override public void onStatusTap() { showModeDialog(); }
        });
        // The client starts with the current permission state and the saved mode.
        client.setPermission(hasPermission());
        client.setMode(mode);
    }

    private void registerLifecycle() {
        Application application = activity.getApplication();
        if (application == null) return;
        // The callbacks fire for every activity of the application, so each handler first checks
        // that the activity is this bridge's own.
        application.registerActivityLifecycleCallbacks(lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity ignored, Bundle state) {}

            @Override public void onActivityStarted(Activity ignored) {}

            @Override public void onActivityResumed(Activity resumed) {
                if (resumed != activity) return;
                foreground = true;
                client.setForeground(true);
                // Picks up a permission that became granted while paused, even without a result
                // callback, and completes a pending switch to ALWAYS.
                if ((requestingPermission || pendingAlways) && hasPermission()) {
                    requestingPermission = false;
                    client.setPermission(true);
                    if (pendingAlways) {
                        pendingAlways = false;
                        setMode(VoiceClient.MODE_ALWAYS);
                    }
                }
                overlay.setVisible(true);
            }

            @Override public void onActivityPaused(Activity paused) {
                if (paused != activity) return;
                // Going to the background drops any held press and deferred request, so no press
                // carries over to the next resume.
                foreground = false;
                pttHeld = false;
                permissionOnRelease = false;
                overlay.dismissDialog();
                client.setForeground(false);
            }

            @Override public void onActivityStopped(Activity ignored) {}

            @Override public void onActivitySaveInstanceState(Activity ignored, Bundle state) {}

            @Override public void onActivityDestroyed(Activity destroyed) {
                // Only the bridge's own activity ends it.
                if (destroyed == activity) VoiceBridge.this.destroy();
            }
        });
    }

    private void installOverlay() {
        // overlayInstalled is set before install and reset on failure, so a later call may try
        // again.
        if (overlayInstalled || destroyed || activity.isFinishing()) return;
        overlayInstalled = true;
        try {
            overlay.install();
        } catch (RuntimeException error) {
            overlayInstalled = false;
            Log.w(TAG, "Voice overlay unavailable: " + error.getClass().getSimpleName());
            return;
        }
        if (permissionFragment == null) {
            try {
                FragmentManager fragmentManager = activity.getFragmentManager();
                permissionFragment = new VoicePermissionFragment();
                // requestPermission sends requests through this fragment when it is added;
                // commitAllowingStateLoss avoids an exception if state has already been saved.
                fragmentManager.beginTransaction()
                        .add(permissionFragment, "bs8_voice_permission")
                        .commitAllowingStateLoss();
            } catch (RuntimeException error) {
                // Without the fragment, requests go through the activity directly.
                permissionFragment = null;
            }
        }
        render();
    }

    private void render() {
        // Guards render calls made before overlay is assigned in the constructor.
        if (overlay == null) return;
        String detail;
        // A nonzero speaker count replaces the client's detail text, with one label for exactly
        // one speaker and another for more.
        if (lastSpeakers == 1) detail = "1 ГОВОРИТ";
        else if (lastSpeakers > 1) detail = lastSpeakers + " ГОВОРЯТ";
        else detail = lastDetail;
        try {
            overlay.update(mode, lastState, detail);
        } catch (RuntimeException ignored) {}
    }

    private boolean hasPermission() {
        // Before API 23 the permission is granted at install time, so a plain check is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // Allows only one request at a time, and only for a foreground activity that is not
        // finishing.
        if (destroyed || !foreground || activity.isFinishing() || requestingPermission) return;
        if (hasPermission()) {
            client.setPermission(true);
            return;
        }
        // Before API 23 there is no runtime dialog to show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO };
        requestingPermission = true;
        VoiceTrace.mark("VOICE_PERMISSION_DIALOG");
        try {
            if (permissionFragment != null && permissionFragment.isAdded()) {
                permissionFragment.requestPermissions(permissions, PERMISSION_REQUEST);
            } else {
                activity.requestPermissions(permissions, PERMISSION_REQUEST);
                // On this path the flag is cleared at once, so it does not block later requests.
                requestingPermission = false;
            }
        } catch (RuntimeException error) {
            // If the request fails, any pending ALWAYS switch is dropped and the overlay shows no
            // microphone.
            requestingPermission = false;
            pendingAlways = false;
            VoiceTrace.mark("VOICE_PERMISSION_DIALOG_FAILED");
            lastDetail = "НЕТ MIC";
            render();
        }
    }

    private void handlePermission(int[] grants) {
        if (destroyed) return;
        requestingPermission = false;
        // Only the first grant is read, since one permission was requested; an empty or null array
        // counts as denied.
        boolean granted = grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        VoiceTrace.mark(granted ? "VOICE_PERMISSION_GRANTED" : "VOICE_PERMISSION_DENIED");
        client.setPermission(granted);
        // Three outcomes: a grant with ALWAYS pending switches the mode; a denial drops ALWAYS to
        // mute and shows no microphone; a grant in push-to-talk with no press held asks for
        // another press, since the press that caused the request has already ended.
        if (granted && pendingAlways) {
            pendingAlways = false;
            setMode(VoiceClient.MODE_ALWAYS);
        } else if (!granted) {
            pendingAlways = false;
            lastDetail = "НЕТ MIC";
            if (mode == VoiceClient.MODE_ALWAYS) setMode(VoiceClient.MODE_MUTE);
            else render();
        } else if (mode == VoiceClient.MODE_PTT && !pttHeld) {
            lastDetail = "НАЖМИТЕ ЕЩЁ РАЗ";
            render();
        }
    }

    private void pressDown() {
        // Presses are ignored outside push-to-talk mode, outside a match, or while in the
        // background.
        if (mode != VoiceClient.MODE_PTT || !matchActive || !foreground) return;
        VoiceTrace.mark("VOICE_PTT_PRESSED");
        if (!hasPermission()) {
            // Without permission the press does not transmit, and the request is deferred to
            // pressUp.
            permissionOnRelease = true;
            lastDetail = "РАЗРЕШИТЕ MIC";
            render();
            return;
        }
        pttHeld = true;
        client.setPermission(true);
        client.pttDown();
    }

    private void pressUp() {
        boolean shouldRequestPermission = permissionOnRelease;
        permissionOnRelease = false;
        pttHeld = false;
        client.pttUp();
        if (shouldRequestPermission) {
            // Posted so the request runs after the current event; match and mode are checked again
            // at that time.
            MAIN.post(() -> {
                if (matchActive && mode == VoiceClient.MODE_PTT) requestPermission();
            });
        }
    }

    /**
     * A cancelled gesture ends transmission like pressUp but never asks for permission.
     */
    private void pressCancel() {
        permissionOnRelease = false;
        pttHeld = false;
        client.pttUp();
    }

    private void showModeDialog() {
        // The picker opens only once the overlay has been installed.
        if (destroyed || activity.isFinishing() || !overlayInstalled) return;
        try {
            overlay.showModeDialog(mode, new VoiceOverlay.ModeSelect() {
                @Override public void onModeSelected(int selected) { chooseMode(selected); }
            });
        } catch (RuntimeException error) {
            Log.w(TAG, "Voice mode panel unavailable: " + error.getClass().getSimpleName());
        }
    }

    private void chooseMode(int selected) {
        if (selected == VoiceClient.MODE_ALWAYS) {
            if (!hasPermission()) {
                // The mode stays unchanged until a grant is seen in handlePermission or on resume;
                // the posted request checks pendingAlways again in case another mode was chosen
                // meanwhile.
                pendingAlways = true;
                MAIN.post(() -> {
                    if (pendingAlways) requestPermission();
                });
                return;
            }
            client.setPermission(true);
            setMode(VoiceClient.MODE_ALWAYS);
        } else if (selected == VoiceClient.MODE_PTT) {
            setMode(VoiceClient.MODE_PTT);
        } else {
            // Any value other than ALWAYS or PTT is treated as mute.
            setMode(VoiceClient.MODE_MUTE);
        }
    }

    private void setMode(int nextMode) {
        permissionOnRelease = false;
        if (nextMode != VoiceClient.MODE_ALWAYS) pendingAlways = false;
        mode = nextMode;
        // apply() writes asynchronously, while the new mode takes effect in memory at once.
        preferences.edit().putInt(KEY_MODE, nextMode).apply();
        try {
            client.setMode(nextMode);
        } catch (RuntimeException ignored) {}
        // Shown until the client reports a new state; lastState and lastSpeakers are reset so
        // nothing from the old mode is drawn.
        lastDetail = nextMode == VoiceClient.MODE_MUTE ? "ВЫКЛ" :
                (nextMode == VoiceClient.MODE_ALWAYS ? "ON" : "PTT");
        lastState = VoiceClient.STATE_OFF;
        lastSpeakers = 0;
        render();
    }

    /**
     * Idempotent. The lifecycle callbacks are unregistered so the Application keeps no destroyed
     * Activity, and clearing instance lets a later Activity create a new bridge.
     */
    private void destroy() {
        if (destroyed) return;
        // Set first, so runnables already posted to MAIN, which check destroyed, do nothing.
        destroyed = true;
        pttHeld = false;
        overlay.dismissDialog();
        client.shutdown();
        // Set only once registerLifecycle found the Application.
        if (lifecycle != null) activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        if (instance == this) instance = null;
    }
}
