/*
 * What the tests share: the start of the app under Robolectric (the storage provider stand-in
 * registered, the game folder's free space set), and the made-up drivers, games and packs.
 */
package ch.plum.houseparty;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import stubs.LocalDocumentsProvider;
import stubs.ReleaseServer;

final class Fixtures {
    static final int EM_AARCH64 = 183;
    static final int EM_X86_64 = 62;

    private Fixtures() {
    }

    /** Launches the app as a device would start it, with the device's storage provider. */
    static MainActivity launch() {
        registerDocuments();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        setFreeSpace(new File(app.getExternalFilesDir(null), "game"), 8L << 30);
        return app;
    }

    static void registerDocuments() {
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.ForRobolectric.class).create(info);
    }

    static void setFreeSpace(File dir, long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
    }

    /** What the file picker hands back for f. */
    static Uri document(File f) {
        return DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, f.getAbsolutePath());
    }

    /** What the folder picker hands back for dir. */
    static Uri tree(File dir) {
        return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, dir.getAbsolutePath());
    }

    /** Waits for the jobs started so far, then shows their results. */
    static void finishJobs(MainActivity app) throws Exception {
        app.worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 64-bit little-endian ELF header for machine with one PT_LOAD segment aligned to align. */
    static byte[] elf(int machine, long align) {
        ByteBuffer b = ByteBuffer.allocate(64 + 56).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{0x7F, 'E', 'L', 'F', 2, 1, 1});
        b.putShort(16, (short) 3).putShort(18, (short) machine).putLong(32, 64)
                .putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 1);
        b.putInt(64, 1).putLong(64 + 48, align);
        return b.array();
    }

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Writes a zip whose entries alternate between stored and deflated, each under prefix. */
    static File zip(File out, String prefix, Map<String, byte[]> entries) throws IOException {
        out.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            boolean stored = true;
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(prefix + e.getKey());
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                stored = !stored;
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out;
    }

    static Map<String, byte[]> files(String... namesAndTexts) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            m.put(namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A made-up game: its modules, the files that installed() asks for, more, and skipped ones. */
    static Map<String, byte[]> game() {
        return files(
                "HouseParty.exe", "made-up exe",
                "UnityPlayer.dll", "made-up player",
                "GameAssembly.dll", "made-up assembly",
                "HouseParty_Data/globalgamemanagers", "managers",
                "HouseParty_Data/il2cpp_data/Metadata/global-metadata.dat", "metadata",
                "HouseParty_Data/Managed/Assembly-CSharp.dll", "scripts",
                "__redist/vc_redist.x64.exe", "redistributable",
                "UnityCrashHandler64.exe", "crash handler");
    }

    /** A driver release: a zip with meta.json and an AArch64 library, and its .sha256 (the zip's own when sha is null). */
    static void driverRelease(File dir, String zipName, String sha) throws Exception {
        Map<String, byte[]> entries = files(
                "meta.json", "{\"name\":\"DD Turnip\",\"libraryName\":\"vulkan.dd.so\",\"description\":\"test build\"}");
        entries.put("lib/vulkan.dd.so", elf(EM_AARCH64, 0x10000));
        File zip = zip(new File(dir, zipName), "", entries);
        if (sha == null) sha = GameImporter.sha256(zip);
        write(new File(dir, zipName + ".sha256"), (sha + "  " + zipName + "\n").getBytes());
    }

    /** Runs job with the app's release lookups pointed at the release server in stubs/, serving releases. */
    static <T> T serveReleases(File releases, Callable<T> job) throws Exception {
        HttpServer server = ReleaseServer.start(releases, 0);
        System.setProperty("dd.release.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            return job.call();
        } finally {
            System.clearProperty("dd.release.host");
            server.stop(0);
        }
    }

    /** Writes the made-up game under root. */
    static void writeGame(File root) throws IOException {
        for (Map.Entry<String, byte[]> f : game().entrySet()) write(new File(root, f.getKey()), f.getValue());
    }

    /**
     * Made-up modules fail the MODULES hashes, so the game folder holds them already at their
     * size, as an earlier import would have left them; they are then not read again.
     */
    static void placeModules(File gameDir) throws IOException {
        Map<String, byte[]> game = game();
        for (String[] module : GameImporter.MODULES) write(new File(gameDir, module[0]), game.get(module[0]));
    }
}
