/*
 * One test a job: each launches MainActivity, hands it the picker's result or presses its control,
 * and checks the result on disk, in the preferences and on screen.
 */
package ch.plum.houseparty;

import static ch.plum.houseparty.Fixtures.finishJobs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test drives the real activity: clicks go through its listeners, jobs run on its worker, and
 * finishJobs waits for those jobs and then runs the UI updates they posted.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity app;
    private SharedPreferences prefs;
    private File gameDir;

    @Before
    public void launch() {
        app = Fixtures.launch();
        prefs = app.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        gameDir = new File(app.getExternalFilesDir(null), "game");
    }

    @Test
    public void importsDriverFromFilePicker() throws Exception {
        // The message is expected to show the name without .so, and the status the full installed
        // path.
        File so = Fixtures.write(tmp.newFile("libvulkan_test.so"), Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));
        pick(R.id.import_driver, Intent.ACTION_OPEN_DOCUMENT, Fixtures.document(so));

        File installed = new File(app.getFilesDir(), "drivers/custom/libvulkan_test.so");
        assertArrayEquals(Files.readAllBytes(so.toPath()), Files.readAllBytes(installed.toPath()));
        // Importing a driver switches the mode to custom.
        assertEquals("custom", prefs.getString(CustomDriverManager.PREF_DRIVER, ""));
        assertEquals(app.getString(R.string.drv_imported, "libvulkan_test"), text(R.id.message));
        assertTrue(text(R.id.status).contains(installed.getAbsolutePath()));
    }

    @Test
    public void downloadsLatestReleaseDriver() throws Exception {
        File release = tmp.newFolder("releases", "DD-Turnip-v2.0");
        Fixtures.driverRelease(release, "DD-Turnip-Emu-v2.0.zip", null);
        // The click and finishJobs both run inside serveReleases, so the server and
        // dd.release.host stay up until the job ends.
        Fixtures.serveReleases(release.getParentFile(), () -> {
            app.findViewById(R.id.download_driver).performClick();
            finishJobs(app);
            return null;
        });

        // The driver installs under a folder named after the lower-cased tag, keeping the zip's
        // lib/ folder.
        File lib = new File(app.getFilesDir(), "drivers/dd-turnip-v2.0/lib/vulkan.dd.so");
        assertTrue(lib.isFile());
        assertEquals("v2.0", prefs.getString(CustomDriverManager.PREF_DD_VER, ""));
        assertEquals(lib.getParent(), prefs.getString(CustomDriverManager.PREF_DD_DIR, ""));
        assertEquals("vulkan.dd.so", prefs.getString(CustomDriverManager.PREF_DD_LIB, ""));
        assertEquals(app.getString(R.string.drv_dd_installed, "DD Turnip", "test build"), text(R.id.message));
        // The status is expected to show the name, version and description read from meta.json.
        assertTrue(text(R.id.status).contains("DD Turnip v2.0 test build"));
    }

    @Test
    public void setsDriverMode() {
        // The mode buttons act on the UI thread, so no finishJobs is needed here.
        app.findViewById(R.id.mode_custom).performClick();
        assertEquals("custom", prefs.getString(CustomDriverManager.PREF_DRIVER, ""));
        assertTrue(text(R.id.status).contains("Driver mode: custom"));

        app.findViewById(R.id.mode_auto).performClick();
        assertEquals("auto", prefs.getString(CustomDriverManager.PREF_DRIVER, ""));
        assertTrue(text(R.id.status).contains("Driver mode: auto"));
    }

    @Test
    public void removesImportedDriver() throws Exception {
        File so = Fixtures.write(tmp.newFile("vulkan.x.so"), Fixtures.elf(Fixtures.EM_AARCH64, 0x10000));
        pick(R.id.import_driver, Intent.ACTION_OPEN_DOCUMENT, Fixtures.document(so));
        assertTrue(text(R.id.status).contains("vulkan.x.so"));

        // Remove also runs without the worker, so its effects can be checked right away.
        app.findViewById(R.id.remove_driver).performClick();
        assertFalse(new File(app.getFilesDir(), "drivers/custom").exists());
        assertFalse(prefs.contains(CustomDriverManager.PREF_LIB));
        assertEquals("auto", prefs.getString(CustomDriverManager.PREF_DRIVER, ""));
        assertFalse(text(R.id.status).contains("vulkan.x.so"));
    }

    @Test
    public void importsGameFromFolderPicker() throws Exception {
        File picked = tmp.newFolder("picked");
        // The game sits two folders below the picked folder, so the import has to find it there.
        Fixtures.writeGame(new File(picked, "Games/HouseParty"));
        Fixtures.placeModules(gameDir);
        // The status is checked before the import so that its change afterwards can be seen.
        assertTrue(text(R.id.status).contains("Game: not installed"));

        pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE, Fixtures.tree(picked));

        for (String rel : new String[]{"HouseParty_Data/globalgamemanagers",
                "HouseParty_Data/il2cpp_data/Metadata/global-metadata.dat", "HouseParty_Data/Managed/Assembly-CSharp.dll"}) {
            assertArrayEquals(rel, Fixtures.game().get(rel), Files.readAllBytes(new File(gameDir, rel).toPath()));
        }
        assertFalse(new File(gameDir, "__redist").exists());
        assertFalse(new File(gameDir, "UnityCrashHandler64.exe").exists());
        assertTrue(text(R.id.status).contains("Game: installed"));
        // game() has 8 files; __redist/vc_redist.x64.exe and UnityCrashHandler64.exe are skipped,
        // which leaves 6.
        assertTrue(text(R.id.message).startsWith("Imported 6 files"));
    }

    @Test
    public void installsGameFromPack() throws Exception {
        // With no pack present, installPack sets the message directly and queues no job.
        app.findViewById(R.id.install_pack).performClick();
        assertEquals(app.getString(R.string.no_pack, app.getExternalFilesDir(null), GameImporter.HUB_FALLBACK),
                text(R.id.message));

        // houseparty.zip in the external files folder is found as the pack.
        Fixtures.zip(new File(app.getExternalFilesDir(null), "houseparty.zip"), "", Fixtures.game());
        Fixtures.placeModules(gameDir);
        app.findViewById(R.id.install_pack).performClick();
        finishJobs(app);

        assertTrue(new File(gameDir, "HouseParty_Data/Managed/Assembly-CSharp.dll").isFile());
        assertFalse(new File(gameDir, "__redist").exists());
        assertTrue(text(R.id.message).startsWith("Game installed from the pack"));
        assertTrue(text(R.id.status).contains("Game: installed"));
    }

    @Test
    public void cancelsPackInstall() throws Exception {
        // A pack under another name, pack.zip, is also found.
        Fixtures.zip(new File(app.getExternalFilesDir(null), "pack.zip"), "", Fixtures.game());
        CountDownLatch busy = new CountDownLatch(1);
        // This blocks the worker until the latch opens, so the install job waits in the queue
        // while Cancel is pressed.
        app.worker.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        app.findViewById(R.id.install_pack).performClick();
        // Cancel reaches the importer that the click made, before its job has started.
        app.findViewById(R.id.cancel).performClick();
        // This releases the blocking job so the cancelled install can run and report its result.
        busy.countDown();
        finishJobs(app);

        assertEquals(app.getString(R.string.imp_extract_cancelled), text(R.id.message));
        assertFalse(new File(gameDir, "HouseParty_Data").exists());
        assertTrue(text(R.id.status).contains("Game: not installed"));
    }

    /** Writes a driver release: a zip with meta.json and an AArch64 .so, and its .sha256 file. */
    private void pick(int button, String action, Uri picked) throws Exception {
        // The button's click starts the picker. The test checks the picker's action, returns the
        // Uri as an OK result, and waits for the job that result starts.
        ShadowActivity shadow = shadowOf(app);
        app.findViewById(button).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        finishJobs(app);
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
