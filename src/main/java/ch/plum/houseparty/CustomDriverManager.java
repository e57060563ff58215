/*
 * Installs AArch64 ELF shared libraries as Vulkan drivers from two sources and records their
 * locations in SharedPreferences. importUri takes a raw ELF or a zip from a content Uri, stages
 * it, moves it to drivers/custom and switches the mode to "custom". downloadLatestDroidDeckTurnip
 * fetches a release zip and its SHA-256 file, checks the digest, and keeps a single
 * dd-turnip-<version> directory recorded under the vk_dd_* keys. Both paths share
 * extractDriverZip, validateElfFile and the stage-then-rename step, and both delete their
 * temporary files in finally blocks.
 */
package ch.plum.houseparty;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs Vulkan driver packages (a single .so file, a zip with meta.json, or DroidDeck Turnip
 * GitHub releases). Stores state in SharedPreferences.
 */
final class CustomDriverManager {
    /**
     * Keys for the user-imported driver: display name, library file name and the directory holding
     * it; the full path is the directory joined with the library name.
     */
    static final String PREF_NAME = "vk_custom_name";
    static final String PREF_LIB = "vk_custom_lib";
    static final String PREF_DIR = "vk_custom_dir";
    /**
     * Holds the selected mode; reads default to "auto" when unset, and a successful importUri
     * writes "custom".
     */
    static final String PREF_DRIVER = "vk_driver";

    /**
     * Keys for the downloaded release driver, kept apart from the imported one so both can be
     * installed together; the download never writes the vk_driver mode.
     */
    static final String PREF_DD_VER = "vk_dd_ver";
    static final String PREF_DD_NAME = "vk_dd_name";
    static final String PREF_DD_DESC = "vk_dd_desc";
    static final String PREF_DD_DIR = "vk_dd_dir";
    static final String PREF_DD_LIB = "vk_dd_lib";

    private final Context ctx;
    /**
     * All state lives here; writes use apply(), which persists in the background but is visible at
     * once to later reads through the same instance.
     */
    private final SharedPreferences prefs;

    CustomDriverManager(Context ctx, SharedPreferences prefs) {
        this.ctx = ctx;
        this.prefs = prefs;
    }

    // Imported packages live under filesDir/drivers.
    File driversRootDir() {
        return new File(ctx.getFilesDir(), "drivers");
    }

    /**
     * Deleted whole on every import and on removeCustom, so it holds at most one imported package.
     */
    File customDriversDir() {
        return new File(driversRootDir(), "custom");
    }

    String getMode() {
        return prefs.getString(PREF_DRIVER, "auto");
    }

    void setMode(String mode) {
        prefs.edit().putString(PREF_DRIVER, mode).apply();
        // Every state change in this class ends by removing the boot marker.
        clearBootPendingMarker();
    }

    /**
     * Needs both keys non-empty and the file to still exist on disk; if the directory is removed,
     * every getDd* getter returns "" even though the prefs remain.
     */
    boolean hasDdTurnip() {
        String lib = prefs.getString(PREF_DD_LIB, "");
        String dir = prefs.getString(PREF_DD_DIR, "");
        return !lib.isEmpty() && !dir.isEmpty() && new File(dir, lib).isFile();
    }

    String getDdVersion() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_VER, "") : "";
    }

    String getDdName() {
        if (!hasDdTurnip()) return "";
        String name = prefs.getString(PREF_DD_NAME, "");
        // An empty stored name yields the fixed default label.
        return name.isEmpty() ? "DD-Turnip-Emu" : name;
    }

    String getDdDescription() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_DESC, "") : "";
    }

    String getDdDir() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_DIR, "") : "";
    }

    String getDdLib() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_LIB, "") : "";
    }

    /**
     * Same rule as hasDdTurnip, applied to the imported-driver keys.
     */
    boolean hasInstalled() {
        String lib = prefs.getString(PREF_LIB, "");
        String dir = prefs.getString(PREF_DIR, "");
        return !lib.isEmpty() && !dir.isEmpty() && new File(dir, lib).isFile();
    }

    String getName() {
        if (!hasInstalled()) return "";
        String name = prefs.getString(PREF_NAME, "");
        // With no stored name, the library file name stands in, e.g. "libvulkan_x.so".
        return name.isEmpty() ? prefs.getString(PREF_LIB, "") : name;
    }

    String getDir() {
        return hasInstalled() ? prefs.getString(PREF_DIR, "") : "";
    }

    String getLib() {
        return hasInstalled() ? prefs.getString(PREF_LIB, "") : "";
    }

    String getPath() {
        if (!hasInstalled()) return "";
        return new File(getDir(), getLib()).getAbsolutePath();
    }

    // Remove the imported driver and fall back to auto if custom was selected.
    void removeCustom() {
        // Files go first, then the keys; the downloaded dd-turnip directory and its vk_dd_* keys
        // are left untouched.
        deleteRecursive(customDriversDir());
        SharedPreferences.Editor ed = prefs.edit()
                .remove(PREF_NAME)
                .remove(PREF_LIB)
                .remove(PREF_DIR);
        // getMode reads the stored value before this editor applies, so it sees the old mode; only
        // a "custom" selection is reset to "auto".
        if ("custom".equals(getMode())) {
            ed.putString(PREF_DRIVER, "auto");
        }
        ed.apply();
        clearBootPendingMarker();
    }

    void clearBootPendingMarker() {
        try {
            // getExternalFilesDir can return null when external storage is unavailable; that case
            // and any exception are ignored so callers never fail here.
            File dataDir = ctx.getExternalFilesDir(null);
            if (dataDir == null) return;
            File boot = new File(new File(dataDir, "user"), ".vk_boot_pending");
            if (boot.exists()) boot.delete();
        } catch (Exception ignored) {
        }
    }

    // ── DroidDeck Turnip (GitHub releases) ───────────────────────────────────

    private static final String DD_LATEST_API =
            "https://api.github.com/repos/Droid-Deck/Drivers/releases/latest";
    /**
     * Pinned release used when the latest-release lookup fails or lists no matching zip.
     */
    private static final String DD_FALLBACK_VER = "v1.5.0";
    private static final String DD_FALLBACK_ZIP =
            "https://github.com/Droid-Deck/Drivers/releases/download/DD-Turnip-v1.5.0/DD-Turnip-Emu-v1.5.0.zip";
    private static final String DD_FALLBACK_SHA =
            "https://github.com/Droid-Deck/Drivers/releases/download/DD-Turnip-v1.5.0/DD-Turnip-Emu-v1.5.0.zip.sha256";

    /**
     * The system property dd.release.host (e.g. "http://127.0.0.1:8080"), when set, replaces the
     * scheme and host of the release URLs above; their paths stay.
     */
    private static String releaseUrl(String url) {
        String host = System.getProperty("dd.release.host");
        return host == null ? url : host + url.substring(url.indexOf('/', "https://".length()));
    }

    // Refuse imports and downloads above 64 MiB.
    private static final long MAX_IMPORT_BYTES = 64L * 1024 * 1024;

    /**
     * In this class percent runs 0 at start, up to 94 while downloading, and 95 before extraction;
     * message is already localized text.
     */
    interface ProgressCallback {
        void onProgress(String message, int percent);
    }

    /**
     * On failure ok is false, name and path are "" and message holds the error; on success path is
     * the absolute path of the installed .so.
     */
    static final class Result {
        final boolean ok;
        final String name;
        final String path;
        final String message;

        Result(boolean ok, String name, String path, String message) {
            this.ok = ok;
            this.name = name;
            this.path = path;
            this.message = message;
        }
    }

    // Fetch latest DroidDeck release; prefer zip+sha256 assets, fall back to pinned v1.5.0.
    Result downloadLatestDroidDeckTurnip(ProgressCallback progress) {
        // Both locations are fixed and removed in the finally block whatever the outcome.
        File tmpZip = new File(ctx.getCacheDir(), "dd_turnip_dl.zip");
        File stageDir = new File(ctx.getFilesDir(), "drivers_dd_staging");
        try {
            if (progress != null) progress.onProgress(ctx.getString(R.string.drv_downloading), 0);

            String assetUrl = null;
            String shaUrl = null;
            String assetName = null;
            String version = null;

            try {
                // Any failure in this lookup (network, HTTP status, JSON) is swallowed and leaves
                // assetUrl null, which selects the pinned fallback.
                String body = httpGetText(releaseUrl(DD_LATEST_API), 15000);
                JSONObject root = new JSONObject(body);
                String tag = root.optString("tag_name", "").trim();
                JSONArray assets = root.optJSONArray("assets");
                if (assets != null) {
                    // If several assets match, the last one in the list wins.
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        String name = asset.optString("name", "");
                        String url = asset.optString("browser_download_url", "");
                        // A name ending in ".zip.sha256" never ends in ".zip", so the two branches
                        // cannot both match.
                        if (name.startsWith("DD-Turnip-Emu-") && name.endsWith(".zip")) {
                            assetName = name;
                            assetUrl = url;
                        } else if (name.startsWith("DD-Turnip-Emu-") && name.endsWith(".zip.sha256")) {
                            shaUrl = url;
                        }
                    }
                }
                if (assetUrl != null) {
                    // Example: tag "DD-Turnip-2.0" becomes "2.0", then "v2.0"; an empty tag leaves
                    // version null so it is parsed from the asset name below.
                    version = tag.isEmpty() ? null : tag.replace("DD-Turnip-", "");
                    if (version != null && !version.startsWith("v")) version = "v" + version;
                }
            } catch (Exception ignored) {
                // Release lookup failed; the pinned zip asset is used below.
            }

            // All four values are set together so the checksum URL always belongs to the pinned
            // zip.
            if (assetUrl == null) {
                assetUrl = releaseUrl(DD_FALLBACK_ZIP);
                shaUrl = releaseUrl(DD_FALLBACK_SHA);
                assetName = "DD-Turnip-Emu-v1.5.0.zip";
                version = DD_FALLBACK_VER;
            }
            if (version == null || version.isEmpty()) {
                // Example: "DD-Turnip-Emu-v2.0.zip" yields "v2.0"; a name with no vN.N pattern
                // yields "".
                version = extractVersionFromName(assetName);
            }

            String expectedSha = null;
            try {
                // With no listed checksum asset, the zip URL plus ".sha256" is tried; any failure
                // leaves expectedSha null.
                String shaUrlResolved = shaUrl != null ? shaUrl : (assetUrl + ".sha256");
                String shaBody = httpGetText(shaUrlResolved, 15000);
                expectedSha = parseSha256Token(shaBody);
            } catch (Exception ignored) {
            }

            // Download to cache first, verify SHA-256, then extract from local file.
            String downloadSha = httpDownloadFile(assetUrl, tmpZip, assetName, progress);
            // A missing checksum is treated like a mismatch, so nothing downloaded is installed
            // without a matching digest.
            if (expectedSha == null || !expectedSha.equalsIgnoreCase(downloadSha)) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_sha256));
            }

            if (progress != null) progress.onProgress(ctx.getString(R.string.drv_verifying, assetName), 95);

            // Staging is wiped and recreated empty; mkdirs returning false ends the install.
            deleteRecursive(stageDir);
            if (!stageDir.mkdirs()) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_read, "mkdir staging"));
            }

            ExtractedPackage pkg = extractDriverZip(tmpZip, stageDir, assetName);
            if (!pkg.ok) {
                return new Result(false, "", "", pkg.error);
            }

            // pkg.version comes from the driver name (meta.json name or asset file name) and wins
            // over the release tag when it contains a vN.N pattern.
            String effectiveVersion = (pkg.version != null && !pkg.version.isEmpty())
                    ? pkg.version
                    : version;
            String safeVer = sanitizeDirToken(effectiveVersion);
            File rootDir = driversRootDir();
            rootDir.mkdirs();
            // Example: version "v2.0" gives drivers/dd-turnip-v2.0; anything sanitizing to empty
            // gives dd-turnip-latest.
            File finalDir = new File(rootDir, "dd-turnip-" + safeVer);
            deleteRecursive(finalDir);
            // If the rename fails, the staged tree is copied and the staging directory removed.
            if (!stageDir.renameTo(finalDir)) {
                copyDirRecursive(stageDir, finalDir);
                deleteRecursive(stageDir);
            }
            // Every other dd-turnip-* directory is deleted, leaving only the one just installed.
            File[] older = rootDir.listFiles();
            if (older != null) {
                for (File f : older) {
                    if (f.isDirectory() && f.getName().startsWith("dd-turnip-") && !f.equals(finalDir)) {
                        deleteRecursive(f);
                    }
                }
            }

            // targetRelPath can be nested, e.g. "lib/vulkan.x.so", so the stored directory is the
            // file's parent, not finalDir.
            File outFile = new File(finalDir, pkg.targetRelPath);
            File parentDir = outFile.getParentFile();
            String storedDir = parentDir != null ? parentDir.getAbsolutePath() : finalDir.getAbsolutePath();
            String storedLib = outFile.getName();

            String verLabel = version != null && !version.isEmpty() ? version : safeVer;
            // Description falls back to driverVersion, then to the version label.
            String desc = pkg.description != null && !pkg.description.isEmpty()
                    ? pkg.description
                    : (pkg.driverVersion != null ? pkg.driverVersion : verLabel);

            // Only the vk_dd_* keys change; the selected mode stays as it was.
            prefs.edit()
                    .putString(PREF_DD_VER, verLabel)
                    .putString(PREF_DD_NAME, pkg.driverName)
                    .putString(PREF_DD_DESC, desc)
                    .putString(PREF_DD_DIR, storedDir)
                    .putString(PREF_DD_LIB, storedLib)
                    .apply();

            clearBootPendingMarker();
            return new Result(true, pkg.driverName, outFile.getAbsolutePath(),
                    ctx.getString(R.string.drv_dd_installed, pkg.driverName, desc));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null".
            return new Result(false, "", "", ctx.getString(R.string.drv_err_network, String.valueOf(e.getMessage())));
        } finally {
            // finally runs after every return, so the temporary zip and any staging left by a
            // failed rename or early exit are always removed.
            if (tmpZip.exists()) tmpZip.delete();
            if (stageDir.exists()) deleteRecursive(stageDir);
        }
    }

    // ── Import from content Uri (SAF) ───────────────────────────────────────

    // Accept a zip package or a single ELF .so file.
    Result importUri(Uri uri) {
        File tmpFile = new File(ctx.getCacheDir(), "vk_driver_import.tmp");
        File stageDir = new File(ctx.getFilesDir(), "drivers_staging");
        try {
            // The name is reduced to a base file name; a missing or blank name becomes
            // "driver.so".
            String displayName = queryDisplayName(ctx.getContentResolver(), uri);
            if (displayName == null || displayName.trim().isEmpty()) displayName = "driver.so";
            displayName = sanitizeFileName(displayName);

            // Collects the first four bytes even when they arrive over several reads; the whole
            // stream is copied to tmpFile meanwhile.
            byte[] magic = new byte[4];
            long total = 0;
            int headerLen = 0;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(tmpFile)) {
                if (in == null) {
                    return new Result(false, "", "", ctx.getString(R.string.drv_err_read, "null stream"));
                }
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Example: a first read of 2 bytes fills magic[0..1], the next read supplies
                    // magic[2..3].
                    if (headerLen < 4) {
                        int take = Math.min(4 - headerLen, n);
                        System.arraycopy(buf, 0, magic, headerLen, take);
                        headerLen += take;
                    }
                    total += n;
                    // Checked before writing; returning here closes both streams and the finally
                    // block deletes the partial file.
                    if (total > MAX_IMPORT_BYTES) {
                        return new Result(false, "", "", ctx.getString(R.string.drv_err_too_large));
                    }
                    out.write(buf, 0, n);
                }
            }

            // A source shorter than four bytes is neither zip nor ELF.
            if (headerLen < 4) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_invalid));
            }

            deleteRecursive(stageDir);
            if (!stageDir.mkdirs()) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_read, "mkdir staging"));
            }

            String driverName;
            String targetRelPath;
            // Zip local-file header signature "PK\3\4"; anything else must be an ELF header or is
            // rejected.
            if (magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
                ExtractedPackage pkg = extractDriverZip(tmpFile, stageDir, displayName);
                if (!pkg.ok) return new Result(false, "", "", pkg.error);
                driverName = pkg.driverName;
                targetRelPath = pkg.targetRelPath;
            } else if (magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') {
                // Raw ELF .so — validate then install as-is.
                String err = validateElfFile(tmpFile);
                if (err != null) {
                    return new Result(false, "", "", err);
                }
                // Example: "driver" becomes "driver.so"; "X.SO" is kept as is since the check
                // ignores case.
                String outName = displayName.toLowerCase(Locale.ROOT).endsWith(".so")
                        ? displayName
                        : displayName + ".so";
                File finalTmp = new File(stageDir, outName);
                copyFile(tmpFile, finalTmp);
                // Made readable by all users, not just the owner.
                finalTmp.setReadable(true, false);
                // Example: "libvk.so" gives driver name "libvk".
                driverName = stripExt(outName);
                targetRelPath = outName;
            } else {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_invalid));
            }

            // Move staged package files into drivers/custom and point prefs at the .so.
            driversRootDir().mkdirs();
            File customDir = customDriversDir();
            deleteRecursive(customDir);
            // Same rename-or-copy move as the download path, into drivers/custom.
            if (!stageDir.renameTo(customDir)) {
                copyDirRecursive(stageDir, customDir);
                deleteRecursive(stageDir);
            }
            File targetFile = new File(customDir, targetRelPath);
            File parentDir = targetFile.getParentFile();
            String storedDir = parentDir != null ? parentDir.getAbsolutePath() : customDir.getAbsolutePath();
            String storedLib = targetFile.getName();

            // Importing also selects the imported driver by writing "custom".
            prefs.edit()
                    .putString(PREF_NAME, driverName)
                    .putString(PREF_DIR, storedDir)
                    .putString(PREF_LIB, storedLib)
                    .putString(PREF_DRIVER, "custom")
                    .apply();
            clearBootPendingMarker();
            return new Result(true, driverName, targetFile.getAbsolutePath(),
                    ctx.getString(R.string.drv_imported, driverName));
        } catch (Exception e) {
            return new Result(false, "", "", ctx.getString(R.string.drv_err_read, String.valueOf(e.getMessage())));
        } finally {
            if (tmpFile.exists()) tmpFile.delete();
            if (stageDir.exists()) deleteRecursive(stageDir);
        }
    }

    /**
     * ok is set only after every check passes; on failure error holds the message and the other
     * fields stay null.
     */
    private static final class ExtractedPackage {
        boolean ok;
        String error;
        String targetRelPath;
        String driverName;
        String driverVersion;
        String description;
        String version;
    }

    // Unpack a driver zip: meta.json, .so files and licence notices.
    private ExtractedPackage extractDriverZip(File zipFile, File outDir, String sourceName) throws Exception {
        ExtractedPackage pkg = new ExtractedPackage();
        List<String> soPaths = new ArrayList<>();
        String libraryNameHint = null;
        String driverName = null;
        String driverVersion = null;
        String description = null;
        int minApi = 0;

        // The trailing separator keeps a sibling directory whose name merely starts with the same
        // text from passing the check below.
        String outDirCanon = outDir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[32 * 1024];
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Backslashes become slashes and leading slashes are dropped; entries containing
                // ".." anywhere are skipped.
                String relPath = entry.getName().replace('\\', '/');
                while (relPath.startsWith("/")) relPath = relPath.substring(1);
                if (relPath.isEmpty() || relPath.contains("..")) continue;

                String base = relPath.contains("/") ? relPath.substring(relPath.lastIndexOf('/') + 1) : relPath;
                String low = relPath.toLowerCase(Locale.ROOT);
                String baseLow = base.toLowerCase(Locale.ROOT);

                // Matching uses lowercased names; only meta.json, .so files and licence or notice
                // files are written, the rest are skipped.
                boolean wantMeta = "meta.json".equals(baseLow);
                boolean wantSo = baseLow.endsWith(".so");
                boolean wantLicense = "notice".equals(baseLow)
                        || baseLow.startsWith("license")
                        || low.startsWith("licenses/")
                        || low.contains("/licenses/");
                if (!(wantMeta || wantSo || wantLicense)) continue;

                File out = new File(outDir, relPath);
                String outCanon = out.getCanonicalPath();
                // Entries whose canonical path falls outside outDir are skipped.
                if (!outCanon.startsWith(outDirCanon)) continue;
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();

                // meta.json is written to disk and also collected in memory for parsing.
                ByteArrayOutputStream metaBuf = wantMeta ? new ByteArrayOutputStream() : null;
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    long written = 0;
                    while ((n = zin.read(buf)) > 0) {
                        written += n;
                        // The limit is per entry; exceeding it fails the whole package, leaving
                        // partial files for the caller's staging cleanup.
                        if (written > MAX_IMPORT_BYTES) {
                            pkg.error = ctx.getString(R.string.drv_err_too_large);
                            return pkg;
                        }
                        fos.write(buf, 0, n);
                        // Checked before each write, so collection stops once 64 KiB is reached
                        // and can overshoot by up to one 32 KiB chunk.
                        if (metaBuf != null && metaBuf.size() < 64 * 1024) {
                            metaBuf.write(buf, 0, n);
                        }
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                out.setReadable(true, false);
                // A field is replaced only when its key is present, so a later meta.json overrides
                // earlier values key by key; parse errors keep the previous values.
                if (wantMeta && metaBuf != null) {
                    try {
                        JSONObject meta = new JSONObject(new String(metaBuf.toByteArray(), StandardCharsets.UTF_8));
                        if (meta.has("name")) driverName = meta.optString("name", "").trim();
                        if (meta.has("libraryName")) libraryNameHint = meta.optString("libraryName", "").trim();
                        if (meta.has("driverVersion")) driverVersion = meta.optString("driverVersion", "").trim();
                        if (meta.has("description")) description = meta.optString("description", "").trim();
                        if (meta.has("minApi")) minApi = meta.optInt("minApi", 0);
                    } catch (Exception ignored) {
                    }
                } else if (wantSo) {
                    soPaths.add(relPath);
                }
            }
        }

        // Runs after extraction so the limit from any meta.json in the zip applies.
        if (minApi > 0 && Build.VERSION.SDK_INT < minApi) {
            pkg.error = ctx.getString(R.string.drv_err_min_api, minApi, Build.VERSION.SDK_INT);
            return pkg;
        }

        if (soPaths.isEmpty()) {
            pkg.error = ctx.getString(R.string.drv_err_no_so);
            return pkg;
        }

        // Returns null only when a libraryName hint matches no extracted .so.
        String targetRel = pickTargetSo(soPaths, libraryNameHint);
        if (targetRel == null) {
            pkg.error = ctx.getString(R.string.drv_err_missing_lib,
                    libraryNameHint == null ? "*.so" : libraryNameHint);
            return pkg;
        }

        File targetFile = new File(outDir, targetRel);
        // Only the chosen library is checked; other .so files are kept unchecked.
        String elfErr = validateElfFile(targetFile);
        if (elfErr != null) {
            pkg.error = elfErr;
            return pkg;
        }

        pkg.ok = true;
        pkg.targetRelPath = targetRel;
        // Example: sourceName "pack.zip" with no meta name gives "pack".
        pkg.driverName = (driverName == null || driverName.isEmpty())
                ? stripExt(sourceName)
                : driverName;
        pkg.driverVersion = driverVersion;
        // Same fallback as the caller's: description, else driverVersion, which may be null.
        pkg.description = (description != null && !description.isEmpty()) ? description : driverVersion;
        // Example: name "Driver v2.1.0" gives "v2.1.0"; no match gives "".
        pkg.version = extractVersionFromName(pkg.driverName);
        return pkg;
    }

    // Reject ELF files that are not AArch64 or whose LOAD segment alignment is below the host page size.
    private String validateElfFile(File elfFile) {
        // Falls back to 4096 when sysconf fails or returns a non-positive value.
        long pageSize = 4096L;
        try {
            long p = Os.sysconf(OsConstants._SC_PAGESIZE);
            if (p > 0) pageSize = p;
        } catch (Throwable ignored) {
        }
        try (RandomAccessFile raf = new RandomAccessFile(elfFile, "r")) {
            byte[] eh = new byte[64];
            // Needs the full 64-byte ELF64 header; every failure except alignment returns the same
            // not-arm64 message.
            if (raf.read(eh) < 64) {
                return ctx.getString(R.string.drv_err_not_arm64);
            }
            // 0x7FELF — reject non-ELF and non-64-bit files.
            if (eh[0] != 0x7F || eh[1] != 'E' || eh[2] != 'L' || eh[3] != 'F') {
                return ctx.getString(R.string.drv_err_not_arm64);
            }
            // e_ident class 2 means 64-bit and data 1 means little-endian, which the readU*
            // helpers assume.
            if (eh[4] != 2 || eh[5] != 1) {
                return ctx.getString(R.string.drv_err_not_arm64);
            }
            int e_machine = readU16(eh, 18);
            // 183 is EM_AARCH64 in the ELF standard.
            if (e_machine != 183) {
                return ctx.getString(R.string.drv_err_not_arm64);
            }
            // ELF64 header offsets: e_phoff at 32, e_phentsize at 54, e_phnum at 56; entries
            // shorter than 56 bytes cannot be read into ph.
            long phoff = readU64(eh, 32);
            int phentsize = readU16(eh, 54);
            int phnum = readU16(eh, 56);
            if (phentsize < 56 || phnum <= 0 || phnum > 1024) {
                return ctx.getString(R.string.drv_err_not_arm64);
            }
            long minAlign = Long.MAX_VALUE;
            boolean sawLoad = false;
            byte[] ph = new byte[56];
            // A short read ends the scan early, keeping whatever LOAD entries were already seen.
            for (int i = 0; i < phnum; i++) {
                long ph_pos = phoff + (long) i * phentsize;
                raf.seek(ph_pos);
                int got = raf.read(ph);
                if (got < 56) break;
                int p_type = (int) readU32(ph, 0);
                // Type 1 is PT_LOAD; p_align sits at offset 48 of a 64-bit program header, and the
                // smallest value across LOAD segments is kept.
                if (p_type == 1) {
                    long align = readU64(ph, 48);
                    if (align < minAlign) minAlign = align;
                    sawLoad = true;
                }
            }
            // Example: minimum alignment 4096 on a 16384-byte page gives arguments 4 and 16; an
            // alignment below 1024 reports 1.
            if (sawLoad && minAlign < pageSize) {
                return ctx.getString(R.string.drv_err_page_size,
                        (int) Math.max(1, minAlign / 1024),
                        (int) (pageSize / 1024));
            }
            if (!sawLoad) {
                return ctx.getString(R.string.drv_err_not_arm64);
            }
            return null;
        } catch (Exception e) {
            return ctx.getString(R.string.drv_err_not_arm64);
        }
    }

    /**
     * Little-endian: bytes B7 00 give 183.
     */
    private static int readU16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long readU32(byte[] b, int off) {
        return (b[off] & 0xffL)
                | ((b[off + 1] & 0xffL) << 8)
                | ((b[off + 2] & 0xffL) << 16)
                | ((b[off + 3] & 0xffL) << 24);
    }

    /**
     * Joins two little-endian 32-bit halves, low half first.
     */
    private static long readU64(byte[] b, int off) {
        long lo = readU32(b, off);
        long hi = readU32(b, off + 4);
        return lo | (hi << 32);
    }

    /**
     * Makes at most six requests, following 301, 302, 303, 307 and 308 by hand and resolving
     * relative Location values against the current URL.
     */
    private static HttpURLConnection openFollowingRedirects(String url, int timeoutMs) throws Exception {
        String next = url;
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(next).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "HousePartyAndroid/0.2");
            conn.setRequestProperty("Accept", "application/vnd.github+json, application/octet-stream, */*");
            // This call sends the request and reads the status line.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null || loc.isEmpty()) {
                    throw new IOException("empty redirect");
                }
                next = new URL(new URL(next), loc).toString();
                continue;
            }
            // Any non-2xx status after redirects becomes an IOException carrying the code.
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            return conn;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Reading stops once about 512 KiB are held; the limit is tested after each read, so the chunk
     * read at that point is dropped.
     */
    private static String httpGetText(String url, int timeoutMs) throws Exception {
        HttpURLConnection conn = openFollowingRedirects(url, timeoutMs);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && bos.size() < 512 * 1024) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    // Stream-download to outFile, compute SHA-256 in the same pass, report % progress.
    private String httpDownloadFile(String url, File outFile, String displayName, ProgressCallback progress)
            throws Exception {
        // The 25-second timeouts apply to connecting and to each read, not to the whole transfer.
        HttpURLConnection conn = openFollowingRedirects(url, 25000);
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(outFile)) {
            // -1 when the server sends no length, in which case no progress is reported.
            long total = conn.getContentLengthLong();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[32 * 1024];
            int n;
            long done = 0;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                done += n;
                // Throws with the localized text; the caller wraps it in its network-error
                // message.
                if (done > MAX_IMPORT_BYTES) {
                    throw new IOException(ctx.getString(R.string.drv_err_too_large));
                }
                sha.update(buf, 0, n);
                out.write(buf, 0, n);
                if (progress != null && total > 0) {
                    // Reserve the last few percent for verify/extract (see caller).
                    int pct = (int) Math.min(94, done * 94 / total);
                    if (pct != lastPct) {
                        progress.onProgress(ctx.getString(R.string.drv_downloading_progress, displayName, pct), pct);
                        lastPct = pct;
                    }
                }
            }
            byte[] digest = sha.digest();
            StringBuilder sb = new StringBuilder(64);
            // Lowercase hex, 64 characters for the 32-byte digest.
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns the first whitespace-separated 64-hex token, lowercased, e.g. from "<hash>
     * file.zip"; null if none.
     */
    private static String parseSha256Token(String body) {
        if (body == null) return null;
        for (String tok : body.trim().split("\\s+")) {
            if (tok.length() == 64 && tok.matches("[0-9a-fA-F]{64}")) {
                return tok.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    private static String extractVersionFromName(String name) {
        if (name == null) return "";
        // Needs at least one dotted part: "v2.0" matches, "v2" alone does not.
        Matcher m = Pattern.compile("v\\d+(?:\\.\\d+)+").matcher(name);
        return m.find() ? m.group() : "";
    }

    /**
     * Drops characters outside letters, digits, dot, underscore and hyphen: "v1.5 beta" becomes
     * "v1.5beta"; null or empty becomes "latest".
     */
    private static String sanitizeDirToken(String v) {
        if (v == null) return "latest";
        String safe = v.replaceAll("[^A-Za-z0-9._\\-]", "").trim();
        return safe.isEmpty() ? "latest" : safe;
    }

    // Match libraryName hint (relative path, basename, or vulkan.* heuristic) to an extracted .so.
    private static String pickTargetSo(List<String> soPaths, String libraryName) {
        if (libraryName != null && !libraryName.isEmpty()) {
            String needle = libraryName.replace('\\', '/');
            for (String p : soPaths) {
                if (p.equals(needle)) return p;
            }
            String needleBase = needle.contains("/") ? needle.substring(needle.lastIndexOf('/') + 1) : needle;
            for (String p : soPaths) {
                String pb = p.contains("/") ? p.substring(p.lastIndexOf('/') + 1) : p;
                if (pb.equals(needleBase)) return p;
            }
            return null;
        }
        for (String p : soPaths) {
            String pb = p.contains("/") ? p.substring(p.lastIndexOf('/') + 1) : p;
            String pl = pb.toLowerCase(Locale.ROOT);
            if (pl.startsWith("vulkan.") || pl.startsWith("libvulkan")) return p;
        }
        // The caller guarantees soPaths is non-empty before calling.
        return soPaths.get(0);
    }

    /**
     * Prefers the provider's display name; on failure or null falls back to the Uri's last path
     * segment after its final slash, which may itself be null.
     */
    private static String queryDisplayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.contains("/")) {
            last = last.substring(last.lastIndexOf('/') + 1);
        }
        return last;
    }

    /**
     * Keeps only the base name and replaces other characters with "_": "my driver(1).so" becomes
     * "my driver_1_.so"; an empty result becomes "custom_vulkan.so".
     */
    private static String sanitizeFileName(String name) {
        String s = name.replace('\\', '/');
        if (s.contains("/")) s = s.substring(s.lastIndexOf('/') + 1);
        s = s.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim();
        return s.isEmpty() ? "custom_vulkan.so" : s;
    }

    /**
     * Only the last extension is removed ("a.b.so" gives "a.b"); a leading dot is kept, so ".so"
     * stays ".so".
     */
    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Directories are recreated and files copied; a directory whose listing returns null is left
     * empty.
     */
    private static void copyDirRecursive(File src, File dst) throws Exception {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] children = src.listFiles();
            if (children == null) return;
            for (File child : children) {
                copyDirRecursive(child, new File(dst, child.getName()));
            }
        } else {
            copyFile(src, dst);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; missing or
     * null paths are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
