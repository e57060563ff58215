/*
 * The rules under the game jobs: which files are left out, how a pack's root is found and checked,
 * the module hashes, the free-space check and cancel.
 */
package ch.plum.houseparty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test imports into the app's external game folder, which launch gives 8 GiB of free space.
 */
@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity app;
    private File dest;
    private GameImporter importer;

    @Before
    public void launch() {
        app = Fixtures.launch();
        dest = new File(app.getExternalFilesDir(null), "game");
        // Progress reports are ignored here.
        importer = new GameImporter(app, dest, (rel, done, total, bps) -> { });
    }

    @Test
    public void skipsListedFoldersAndNames() {
        // Each of these is expected to be skipped, including a leftover .part file of a module.
        for (String rel : new String[]{"__redist/vc_redist.x64.exe", "TMP/x", "app/", "CommonAppData/a",
                "HouseParty_Data/Plugins/x86_64/VuplexWebViewChromium/chrome.dll", "UnityCrashHandler64.exe",
                "nvngx_dlss.dll", "NVUnityPlugin.dll", "goggame-1.info", "GameAssembly.dll.part"}) {
            assertTrue(rel, GameImporter.skipped(rel));
        }
        // Each of these is expected to be kept. "app/" is skipped only at the top, not inside
        // HouseParty_Data; "tmpfile" does not match TMP; and other plugins in the x86_64 folder
        // are kept.
        for (String rel : new String[]{"HouseParty.exe", "HouseParty_Data/app/x", "tmpfile", "HouseParty_Data/Plugins/x86_64/a.dll"}) {
            assertFalse(rel, GameImporter.skipped(rel));
        }
    }

    @Test
    public void installsPackFromItsFolderWithStoredAndDeflatedEntries() throws Exception {
        Map<String, byte[]> entries = Fixtures.game();
        // Every entry sits under HouseParty/, so the pack's root has to be found one folder down.
        File zip = Fixtures.zip(tmp.newFile("pack.zip"), "HouseParty/", entries);
        // The modules are placed first, as placeModules explains, so only the data files are
        // extracted and checked.
        Fixtures.placeModules(dest);

        GameImporter.Result r = importer.extractPack(zip, null);

        assertTrue(r.message, r.ok);
        // Deflated, stored and deflated in the pack, in that order.
        for (String rel : new String[]{"HouseParty_Data/globalgamemanagers",
                "HouseParty_Data/il2cpp_data/Metadata/global-metadata.dat", "HouseParty_Data/Managed/Assembly-CSharp.dll"}) {
            assertArrayEquals(rel, entries.get(rel), Files.readAllBytes(new File(dest, rel).toPath()));
        }
        // The HouseParty/ prefix is stripped from the extracted paths, and __redist is skipped.
        assertFalse(new File(dest, "HouseParty").exists());
        assertFalse(new File(dest, "__redist").exists());
    }

    @Test
    public void refusesPacksThatAreNotTheGame() throws Exception {
        File noExe = Fixtures.zip(tmp.newFile("no-exe.zip"), "", Fixtures.files("HouseParty_Data/globalgamemanagers", "x"));
        // A pack without HouseParty.exe is expected to be refused with imp_pack_no_exe.
        assertEquals(app.getString(R.string.imp_pack_no_exe), importer.extractPack(noExe, null).message);

        Fixtures.placeModules(dest);
        File other = Fixtures.zip(tmp.newFile("other.zip"), "", Fixtures.files(
                "HouseParty.exe", "made-up exe", "Other_Data/globalgamemanagers", "another game"));
        // The second argument of extractPack must not run when the install is incomplete; if it
        // runs, the test fails.
        Runnable never = () -> { throw new AssertionError("ran after an incomplete install"); };
        // This pack has the exe but holds another game's data folder, so it is expected to be
        // refused as incomplete.
        assertEquals(app.getString(R.string.imp_pack_incomplete), importer.extractPack(other, never).message);
    }

    @Test
    public void moduleWithWrongHashFailsAndLeavesNoFile() throws Exception {
        // No modules are placed here, so the made-up ones are read and hashed, and
        // GameAssembly.dll is expected to fail.
        File zip = Fixtures.zip(tmp.newFile("pack.zip"), "", Fixtures.game());

        GameImporter.Result r = importer.extractPack(zip, null);

        assertEquals(app.getString(R.string.imp_extract_failed, "GameAssembly.dll: SHA-256 mismatch"), r.message);
        assertFalse(new File(dest, "GameAssembly.dll").exists());
        // A failed module must leave neither its final file nor its .part file behind.
        assertFalse(new File(dest, "GameAssembly.dll.part").exists());
    }

    @Test
    public void tooLittleFreeSpaceFailsBeforeWriting() throws Exception {
        // 400L << 20 is 419430400 bytes, which the messages show as 0.419 GB.
        long free = 400L << 20;
        Fixtures.setFreeSpace(dest, free);
        long todo = 0;
        for (Map.Entry<String, byte[]> e : Fixtures.game().entrySet()) {
            if (!GameImporter.skipped(e.getKey())) todo += e.getValue().length;
        }
        File zip = Fixtures.zip(tmp.newFile("pack.zip"), "", Fixtures.game());
        File tree = tmp.newFolder("tree");
        Fixtures.writeGame(tree);

        assertEquals(app.getString(R.string.imp_low_space_extract, todo / 1e9, free / 1e9),
                importer.extractPack(zip, null).message);
        assertEquals(app.getString(R.string.imp_low_space, todo / 1e9, free / 1e9),
                importer.importTree(Fixtures.tree(tree)).message);
        // Both the pack and the folder import must refuse before writing anything into dest.
        assertEquals(0, dest.list().length);
    }

    @Test
    public void cancelStopsImport() throws Exception {
        File tree = tmp.newFolder("tree");
        Fixtures.writeGame(tree);
        Fixtures.placeModules(dest);
        // The one-slot array lets the progress lambda reach the importer that is still being
        // constructed.
        GameImporter[] self = new GameImporter[1];
        // The importer cancels itself on its first progress report.
        self[0] = new GameImporter(app, dest, (rel, done, total, bps) -> self[0].cancel());

        GameImporter.Result r = self[0].importTree(Fixtures.tree(tree));

        assertEquals(app.getString(R.string.imp_cancelled), r.message);
        // After the cancel, no data folder is expected to remain.
        assertFalse(new File(dest, "HouseParty_Data").exists());
    }
}
