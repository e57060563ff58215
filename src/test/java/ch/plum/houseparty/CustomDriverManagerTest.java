/*
 * The rules under the driver jobs: what an import refuses and why, what removeCustom keeps, and
 * the download's checksum and pinned-release paths against the release server in stubs/.
 */
package ch.plum.houseparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a fresh activity, preferences and driver manager from launch, plus a temporary
 * folder for the files it hands in.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomDriverManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity app;
    private SharedPreferences prefs;
    private CustomDriverManager drivers;

    @Before
    public void launch() {
        // launch registers the documents provider, so the Uris from Fixtures.document resolve to
        // the files written under tmp.
        app = Fixtures.launch();
        prefs = app.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        drivers = new CustomDriverManager(app, prefs);
    }

    @Test
    public void refusesLibrariesThatCannotLoad() throws Exception {
        // An x86-64 library is expected to fail the machine check, which gives drv_err_not_arm64.
        assertRefused(app.getString(R.string.drv_err_not_arm64),
                importFile("x86.so", Fixtures.elf(Fixtures.EM_X86_64, 0x10000)));
        // The expected page-size message takes the host page size in KiB, for example 4096 gives
        // 4. The library here has its one segment aligned to 0x100.
        long page = Os.sysconf(OsConstants._SC_PAGESIZE);
        if (page <= 0) page = 4096; // the size that the check assumes when the host tells none
        assertRefused(app.getString(R.string.drv_err_page_size, 1, (int) (page / 1024)),
                importFile("small-align.so", Fixtures.elf(Fixtures.EM_AARCH64, 0x100)));
        // Three bytes are too short to hold an ELF header, so this file is expected to be refused
        // as invalid.
        assertRefused(app.getString(R.string.drv_err_invalid), importFile("short.so", new byte[]{0x7F, 'E', 'L'}));
    }

    @Test
    public void refusesZipsWithoutTheirLibrary() throws Exception {
        // A zip holding no library at all is refused with drv_err_no_so.
        assertRefused(app.getString(R.string.drv_err_no_so),
                importZip(Fixtures.files("meta.json", "{\"name\":\"Empty\"}", "readme.txt", "no library")));

        // meta.json names vulkan.named.so, but the zip holds only a differently named library,
        // which must not stand in for it.
        Map<String, byte[]> misnamed = Fixtures.files("meta.json", "{\"libraryName\":\"vulkan.named.so\"}");
        misnamed.put("lib/vulkan.other.so", Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));
        assertRefused(app.getString(R.string.drv_err_missing_lib, "vulkan.named.so"), importZip(misnamed));

        // minApi is one above the running SDK, and the expected message gives both the required
        // and the current level.
        Map<String, byte[]> tooNew = Fixtures.files("meta.json", "{\"minApi\":" + (Build.VERSION.SDK_INT + 1) + "}");
        tooNew.put("vulkan.new.so", Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));
        assertRefused(app.getString(R.string.drv_err_min_api, Build.VERSION.SDK_INT + 1, Build.VERSION.SDK_INT),
                importZip(tooNew));
    }

    @Test
    public void doesNotWriteEntriesThatClimbOutOfStaging() throws Exception {
        // files keeps insertion order, so the climbing entry comes before the good one. The import
        // is still expected to succeed, with the climbing entry left unwritten.
        Map<String, byte[]> entries = Fixtures.files("meta.json", "{\"name\":\"Climber\"}");
        entries.put("../escaped.so", Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));
        entries.put("lib/vulkan.ok.so", Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));

        CustomDriverManager.Result r = importZip(entries);

        assertTrue(r.message, r.ok);
        // The installed path keeps the zip's lib/ folder under customDriversDir.
        assertEquals(new File(drivers.customDriversDir(), "lib/vulkan.ok.so").getAbsolutePath(), r.path);
        // The escaped file must exist neither beside the drivers folders nor inside the custom
        // folder.
        assertFalse(new File(app.getFilesDir(), "escaped.so").exists());
        assertFalse(new File(drivers.customDriversDir(), "escaped.so").exists());
    }

    @Test
    public void removeCustomResetsCustomModeAndKeepsDownloadedDriver() throws Exception {
        // This sets up a previously downloaded driver by writing its library and its PREF_DD_DIR
        // and PREF_DD_LIB preferences directly.
        File dd = Fixtures.write(new File(drivers.driversRootDir(), "dd-turnip-v2.0/vulkan.dd.so"),
                Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));
        prefs.edit().putString(CustomDriverManager.PREF_DD_DIR, dd.getParent())
                .putString(CustomDriverManager.PREF_DD_LIB, dd.getName()).apply();
        // A custom driver is imported first so that removeCustom has something to remove.
        assertTrue(importFile("vulkan.mine.so", Fixtures.elf(Fixtures.EM_AARCH64, 0x10000)).ok);

        drivers.removeCustom();

        // Removing the custom driver puts the mode back to auto. The downloaded driver's file and
        // record are expected to stay.
        assertEquals("auto", drivers.getMode());
        assertFalse(drivers.hasInstalled());
        assertTrue(dd.isFile());
        assertTrue(drivers.hasDdTurnip());
    }

    @Test
    public void downloadInstallsNothingWhenChecksumDiffers() throws Exception {
        // Releases live in folders named by their tag under releases, which is the folder handed
        // to the release server.
        File release = tmp.newFolder("releases", "DD-Turnip-v2.0");
        // driverRelease writes the given string as the checksum instead of the zip's own, so the
        // download has to reject the zip.
        Fixtures.driverRelease(release, "DD-Turnip-Emu-v2.0.zip", "0".repeat(64));

        CustomDriverManager.Result r = download(release.getParentFile());

        // On a checksum failure the test expects no install folder to exist and no version to be
        // recorded.
        assertEquals(app.getString(R.string.drv_err_sha256), r.message);
        assertFalse(new File(drivers.driversRootDir(), "dd-turnip-v2.0").exists());
        assertFalse(prefs.contains(CustomDriverManager.PREF_DD_VER));
    }

    @Test
    public void downloadTakesPinnedReleaseWhenNoneIsListed() throws Exception {
        // Two releases: v1.5.0 holds the driver, and v3.0 holds only a notes file.
        File pinned = tmp.newFolder("releases", "DD-Turnip-v1.5.0");
        Fixtures.driverRelease(pinned, "DD-Turnip-Emu-v1.5.0.zip", null);
        File latest = tmp.newFolder("releases", "DD-Turnip-v3.0");
        Fixtures.write(new File(latest, "notes.txt"), "no driver in this release".getBytes());
        // This makes the folder with the driver a minute older than the one without, so the
        // release without a driver is the newer of the two.
        assertTrue(pinned.setLastModified(latest.lastModified() - 60_000));

        CustomDriverManager.Result r = download(latest.getParentFile());

        assertTrue(r.message, r.ok);
        // The driver from v1.5.0 is expected to be installed, under a folder named after its tag
        // in lower case, and its version recorded.
        assertTrue(new File(drivers.driversRootDir(), "dd-turnip-v1.5.0/lib/vulkan.dd.so").isFile());
        assertEquals("v1.5.0", drivers.getDdVersion());
    }

    private CustomDriverManager.Result download(File releases) throws Exception {
        // No progress callback is given. serveReleases sets dd.release.host only for the duration
        // of this call.
        return Fixtures.serveReleases(releases, () -> drivers.downloadLatestDroidDeckTurnip(null));
    }

    private CustomDriverManager.Result importFile(String name, byte[] data) throws Exception {
        // The file is written into tmp and handed over as a document Uri, the same way the file
        // picker would.
        return drivers.importUri(Fixtures.document(Fixtures.write(new File(tmp.getRoot(), name), data)));
    }

    private CustomDriverManager.Result importZip(Map<String, byte[]> entries) throws Exception {
        // createTempFile gives each zip a unique name, so several imports in one test do not
        // collide.
        File zip = Fixtures.zip(File.createTempFile("driver", ".zip", tmp.getRoot()), "", entries);
        return drivers.importUri(Fixtures.document(zip));
    }

    private void assertRefused(String expected, CustomDriverManager.Result r) {
        // Every refusal must leave no custom drivers folder and no PREF_LIB preference behind.
        assertEquals(expected, r.message);
        assertFalse(r.ok);
        assertFalse(drivers.customDriversDir().exists());
        assertFalse(prefs.contains(CustomDriverManager.PREF_LIB));
    }
}
