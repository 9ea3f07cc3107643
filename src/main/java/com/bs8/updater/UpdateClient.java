/*
 * Checks a remote JSON manifest for a newer build of one fixed package, downloads the APK it names
 * into the app cache, and accepts the file only when size, SHA-256, package name, version code and
 * signing certificate all agree. fetchManifest reads and parses the manifest, then passes it
 * through validate, which also rewrites its url to an absolute address on the allowed host. The
 * validated Manifest is then handed to download, which reuses a matching cached file or streams a
 * fresh copy through a .part file before renaming it into place. Signer checks hash each
 * certificate and compare it with one pinned digest, first through the API 28 signing-info route
 * by reflection and then through the older signatures field.
 */
package com.bs8.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class UpdateClient {
    static final String PREFS = "bs8_updater";
    static final String PREF_LAST_NOTIFIED = "last_notified_version";
    static final String PREF_LAST_PROMPT_VERSION = "last_prompt_version";
    static final String PREF_LAST_PROMPT_AT = "last_prompt_at";

    static final String DEFAULT_MANIFEST_URL =
            "https://updates.example/client/android/latest.json";
    static final String MANIFEST_HOST = "updates.example";
    static final String GAME_PACKAGE = "com.brawl.codext.v11aaaa";
    static final String SIGNER_SHA256 =
            "89dc1873a0b7a358cb72c826e8652d4ceea4af050d100761de058c9c1900e0d5";
    /**
     * readLimited enforces this cap on the manifest body, 65,536 bytes, where exactly the limit is
     * still accepted.
     */
    static final long MAX_JSON_BYTES = 64L * 1024L;
    /**
     * validate rejects any manifest whose declared size exceeds this, which is 367,001,600 bytes.
     */
    static final long MAX_APK_BYTES = 350L * 1024L * 1024L;
    static final int CONNECT_TIMEOUT_MS = 8_000;
    static final int READ_TIMEOUT_MS = 20_000;

    /**
     * The download loop calls this with the bytes written so far and manifest.size as the total.
     */
    interface Progress {
        void onProgress(long done, long total);
    }

    /**
     * Mutable record filled by fetchManifest. Missing JSON keys take defaults: schema 1,
     * versionCode and size -1, minSdk 0, strings empty. validate rejects the versionCode and size
     * defaults, and it replaces url with its resolved absolute form.
     */
    static final class Manifest {
        int schema;
        String buildId;
        int versionCode;
        String versionName;
        String sha256;
        long size;
        String url;
        String changelog;
        int minSdk;
        String publishedAt;
        String pkg;
    }

    private UpdateClient() {
    }

    /**
     * On API 28 and later, the signing-info route is tried first; a null or empty result falls
     * back to legacy GET_SIGNATURES parsing. Returns null if the archive cannot be parsed.
     */
    private static Signature[] archiveSignatures(PackageManager pm, File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Signature[] signed = Api28Archive.signatures(pm, apk);
            if (signed != null && signed.length > 0) {
                return signed;
            }
        }
        PackageInfo info = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        return info == null ? null : info.signatures;
    }

    /**
     * The name depends only on versionCode, so versionCode 42 always maps to update-42.apk in the
     * cache directory.
     */
    static File cacheFile(Context context, Manifest manifest) {
        return new File(context.getCacheDir(), "update-" + manifest.versionCode + ".apk");
    }

    /**
     * Returns a fully verified APK or throws. A complete cached copy is reused; otherwise the file
     * is fetched into update-N.apk.part, checked, and renamed to the final name.
     */
    static File download(Context context, Manifest manifest, Progress progress) throws Exception {
        File part = new File(context.getCacheDir(),
                "update-" + manifest.versionCode + ".apk.part");
        File finalFile = cacheFile(context, manifest);
        // The cheap size and hash check runs first; package and signer verification follows, and a
        // cached file failing it is deleted before downloading again.
        if (isVerifiedCached(finalFile, manifest)) {
            try {
                verifyApk(context, finalFile, manifest);
                return finalFile;
            } catch (Exception ignored) {
                // Cached copy failed package verification; drop it and download again.
                if (!finalFile.delete()) {
                    throw new IOException("cannot discard unverified cached APK");
                }
            }
        }
        // A leftover partial file from an interrupted run must be removed before any network
        // traffic starts.
        if (part.exists() && !part.delete()) {
            throw new IOException("cannot clear partial download");
        }
        HttpURLConnection conn = null;
        long written = 0L;
        try {
            conn = (HttpURLConnection) new URL(manifest.url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            // Asking for no compression keeps the transferred bytes identical to the file, so
            // Content-Length can be compared with manifest.size.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("User-Agent", "BrawlStars-11.112/BS8Updater-2.0 (Android)");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("APK HTTP " + code);
            }
            // getContentLength is -1 when the server sends no length, so this check applies only
            // to a positive declared length.
            long declared = conn.getContentLength();
            if (declared > 0L && declared != manifest.size) {
                throw new IOException("server size " + declared
                        + " != manifest " + manifest.size);
            }
            InputStream in = conn.getInputStream();
            try (FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                long lastProgress = 0L;
                // Each chunk is counted before it is written, so a stream longer than the manifest
                // stops before the excess bytes reach disk.
                while ((read = in.read(buffer)) > 0) {
                    written += read;
                    if (written > manifest.size) {
                        throw new IOException("download larger than manifest size");
                    }
                    out.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After that, a
                    // report needs more than 500 ms since the previous one, so the final chunk may
                    // go unreported.
                    if (progress != null && now - lastProgress > 500L) {
                        progress.onProgress(written, manifest.size);
                        lastProgress = now;
                    }
                }
                out.flush();
            }
            // A stream that ends early, for example 900 of 1,000 bytes, is rejected here.
            if (written != manifest.size) {
                throw new IOException("download size " + written
                        + " != manifest " + manifest.size);
            }
            // sha256 yields lowercase hex, and fetchManifest lowercased the manifest value, so
            // letter case cannot cause a mismatch.
            String digest = sha256(part);
            if (!manifest.sha256.equals(digest)) {
                throw new IOException("SHA-256 mismatch: " + digest);
            }
            // The package is parsed only after the hash matches, so unknown bytes never reach the
            // package manager.
            verifyApk(context, part, manifest);
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IOException("cannot replace old cached APK");
            }
            // The rename is the step that publishes the file. Until it succeeds, only the .part
            // name exists, so isVerifiedCached never sees a half-written file.
            if (!part.renameTo(finalFile)) {
                throw new IOException("cannot finalize cached APK");
            }
            return finalFile;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // After a successful rename the .part file no longer exists. On any failure this
            // removes it, ignoring the delete result so the original exception propagates.
            if (part.exists()) {
                part.delete();
            }
        }
    }

    /**
     * Performs one GET and returns a parsed, validated Manifest. HTTP errors, oversize bodies,
     * malformed JSON and validation failures all propagate as exceptions.
     */
    static Manifest fetchManifest(String url) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("User-Agent", "BrawlStars-11.112/BS8Updater-2.0 (Android)");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("manifest HTTP " + code);
            }
            // The whole body is buffered, bounded by MAX_JSON_BYTES, before parsing.
            byte[] body = readLimited(conn.getInputStream(), MAX_JSON_BYTES);
            JSONObject root = new JSONObject(new String(body, "UTF-8"));
            Manifest manifest = new Manifest();
            manifest.schema = root.optInt("schema", 1);
            manifest.buildId = root.optString("build_id", "");
            manifest.versionCode = root.optInt("versionCode", -1);
            manifest.versionName = root.optString("versionName", "");
            // The value is normalized to lowercase so validate's lowercase-only pattern and later
            // digest comparisons match.
            manifest.sha256 = root.optString("sha256", "").toLowerCase(Locale.US);
            manifest.size = root.optLong("size", -1L);
            manifest.url = root.optString("url", "");
            manifest.changelog = root.optString("changelog", "");
            manifest.minSdk = root.optInt("minSdk", 0);
            manifest.publishedAt = root.optString("published_at", "");
            manifest.pkg = root.optString("package", "");
            validate(manifest, url);
            return manifest;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Uses reflection so the signing-info object can be read without compile-time API 28 types.
     * With multiple signers, it returns the current content signers; otherwise it returns the
     * certificate history, which includes rotated keys. Any reflective failure yields null.
     */
    private static Signature[] fromSigningInfo(Object info) {
        if (info == null) {
            return null;
        }
        try {
            boolean multiple = (Boolean) info.getClass()
                    .getMethod("hasMultipleSigners").invoke(info);
            return (Signature[]) info.getClass().getMethod(
                    multiple ? "getApkContentsSigners"
                             : "getSigningCertificateHistory").invoke(info);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff" rather than
     * a sign-extended value.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * An installed package that reports an empty signature array is treated as a mismatch by
     * signaturesMatch.
     */
    static boolean installedGameHasExpectedSigner(Context context) {
        Signature[] signatures = installedSignatures(context);
        if (signatures == null) {
            return true; // nothing installed to compare against
        }
        return signaturesMatch(signatures);
    }

    /**
     * Falls back to "v" plus versionCode when versionName is null, for example "v42". Returns null
     * when the package is absent.
     */
    static String installedGameName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GAME_PACKAGE, 0);
            return info.versionName != null ? info.versionName
                                            : "v" + info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * A result of 0 means the package is not installed; any real version a manifest can carry
     * passes validate only if it is at least 1.
     */
    static int installedGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(GAME_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * Uses the same two-step lookup as archiveSignatures, but for the installed package. A missing
     * package yields null, which callers read as "not installed".
     */
    private static Signature[] installedSignatures(Context context) {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Signature[] signed = Api28Installed.signatures(pm, GAME_PACKAGE);
            if (signed != null && signed.length > 0) {
                return signed;
            }
        }
        try {
            PackageInfo info = pm.getPackageInfo(GAME_PACKAGE, PackageManager.GET_SIGNATURES);
            return info.signatures;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * The size is compared before hashing, so a file of the wrong length is rejected without
     * reading it. A read or digest error also returns false.
     */
    static boolean isVerifiedCached(File file, Manifest manifest) {
        if (!file.isFile() || file.length() != manifest.size) {
            return false;
        }
        try {
            return manifest.sha256.equals(sha256(file));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Private preference file named by PREFS; the key constants above are names within it.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads until end of stream. A running total above the limit throws at once, so memory stays
     * bounded near the limit plus one buffer.
     */
    static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) > 0) {
            total += read;
            if (total > limit) {
                throw new IOException("response too large");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Streams the file in 128 KiB chunks and returns the lowercase hex digest.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * SHA-256 is a required JDK algorithm, so the checked exception is rethrown unchecked rather
     * than declared.
     */
    static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when any single certificate's SHA-256 equals the pinned digest; a null or empty
     * array is false.
     */
    static boolean signaturesMatch(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return false;
        }
        for (Signature signature : signatures) {
            if (SIGNER_SHA256.equals(sha256(signature.toByteArray()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order: schema, package, version, digest format, size, APK URL and device API
     * level. The first failure throws, and on success the manifest's url has been made absolute.
     */
    static void validate(Manifest manifest, String requestUrl) throws IOException {
        if (manifest.schema != 1) {
            throw new IOException("unsupported manifest schema " + manifest.schema);
        }
        if (!GAME_PACKAGE.equals(manifest.pkg)) {
            throw new IOException("manifest package mismatch: " + manifest.pkg);
        }
        if (manifest.versionCode <= 0 || manifest.versionName.length() == 0) {
            throw new IOException("manifest version missing");
        }
        if (!manifest.sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("manifest sha256 malformed");
        }
        if (manifest.size <= 0L || manifest.size > MAX_APK_BYTES) {
            throw new IOException("manifest size out of range: " + manifest.size);
        }
        URL apkUrl = new URL(new URL(requestUrl), manifest.url);
        if (!"http".equals(apkUrl.getProtocol()) && !"https".equals(apkUrl.getProtocol())) {
            throw new IOException("unsupported APK URL scheme");
        }
        // Only the host is compared, so any path, port or scheme of http or https on that host is
        // accepted.
        if (!MANIFEST_HOST.equals(apkUrl.getHost())) {
            throw new IOException("APK host not allowed: " + apkUrl.getHost());
        }
        // The resolved form is stored so download opens exactly the URL that was checked.
        manifest.url = apkUrl.toString();
        // This check runs after the URL rewrite, so a manifest that fails it still has an absolute
        // url.
        if (Build.VERSION.SDK_INT < manifest.minSdk) {
            throw new IOException("device API " + Build.VERSION.SDK_INT
                    + " below minSdk " + manifest.minSdk);
        }
    }

    /**
     * Parses the APK file and requires the fixed package name, the manifest's versionCode and a
     * signer matching the pin. Any mismatch throws IOException.
     */
    static void verifyApk(Context context, File apk, Manifest manifest) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null) {
            throw new IOException("cannot parse downloaded APK");
        }
        if (!GAME_PACKAGE.equals(archive.packageName)) {
            throw new IOException("downloaded package mismatch: " + archive.packageName);
        }
        if (archive.versionCode != manifest.versionCode) {
            throw new IOException("downloaded versionCode " + archive.versionCode
                    + " != manifest " + manifest.versionCode);
        }
        // Uses the same signer lookup as for the installed package, so both pass or fail the same
        // pin.
        if (!signaturesMatch(archiveSignatures(pm, apk))) {
            throw new IOException("downloaded APK signer does not match CN=Test pin");
        }
    }

    /**
     * Reads the API 28 constant and field by name, so this compiles without newer SDK types. Any
     * missing member, unknown package or other error returns null, and the caller then falls back.
     */
    private static final class Api28Installed {
        static Signature[] signatures(PackageManager pm, String pkg) {
            try {
                int flags = PackageManager.class.getField("GET_SIGNING_CERTIFICATES").getInt(null);
                PackageInfo info = pm.getPackageInfo(pkg, flags);
                return info == null ? null : fromSigningInfo(
                        PackageInfo.class.getField("signingInfo").get(info));
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * The archive counterpart of Api28Installed, using getPackageArchiveInfo on the file path,
     * with the same null-on-any-failure contract.
     */
    private static final class Api28Archive {
        static Signature[] signatures(PackageManager pm, File apk) {
            try {
                int flags = PackageManager.class.getField("GET_SIGNING_CERTIFICATES").getInt(null);
                PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
                return info == null ? null : fromSigningInfo(
                        PackageInfo.class.getField("signingInfo").get(info));
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
