/*
 * Copies the game's install tree into a destination folder, from either a Storage Access Framework
 * document tree or a ZIP archive read through one FileChannel. Both paths build a list of relative
 * paths with sizes, drop entries matched by skipped, and move the three main modules to the front.
 * They then check free space and send each missing or wrong-sized file through copy, which writes
 * a .part file, checks the SHA-256 of listed modules and renames it. The counters total, done, t0
 * and lastUi and the 1 MiB buffer are instance state shared by copy and tick, so one instance runs
 * one import at a time, while cancel may be called from another thread.
 */
package ch.plum.houseparty;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Imports the game's install tree into {@code dest}, either from a SAF
 * document tree or from a ZIP pack.
 *
 * <p>Streaming, one 1 MiB buffer, files copied under a {@code .part} name and
 * renamed on completion. Files already present at the expected size are
 * skipped, so an interrupted import simply re-copies what is missing. Never
 * touches the source.
 */
final class GameImporter {
    /** Shared hub folder; {@link #findPack} only accepts archives named
     *  "houseparty*.zip" from it. */
    static final File HUB_FALLBACK = new File("/sdcard/recomp");

    /** {name, sha256} of the game's main modules. */
    static final String[][] MODULES = {
        {"GameAssembly.dll",
         "426135eb714ed1a83badf787df79cae7fa381e694164186701ca1cc6693a3aac"},
        {"UnityPlayer.dll",
         "43fb0aea1b80c74963dae88ec7fc1c3c1993d893ce94d12972000fcc9b653ad1"},
        {"HouseParty.exe",
         "d2f702cc463c8e7029f731e9a3a07224a9833a44dde9ed856c129527ee92dcf0"},
    };

    /**
     * Called from tick on the thread that runs the import, at most about five times a second plus
     * once when done reaches total.
     */
    interface Progress {
        /** rel = current path; doneBytes/totalBytes; bps = average rate since start. */
        void update(String rel, long doneBytes, long totalBytes, long bps);
    }

    /**
     * Outcome of an import; message is a localized string for both success and failure.
     */
    static final class Result {
        final boolean ok;
        final String message;
        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    private final Context ctx;
    private final ContentResolver cr;
    private final File dest;
    private final Progress progress;
    /**
     * Reused for every file copy, so two imports on the same instance must not overlap.
     */
    private final byte[] buf = new byte[1 << 20];
    /**
     * Volatile so a cancel from another thread is seen; it is checked before each file and after
     * each chunk read in copy.
     */
    private volatile boolean cancelled;
    private long total, done, t0, lastUi;

    GameImporter(Context ctx, File dest, Progress progress) {
        this.ctx = ctx;
        this.cr = ctx.getContentResolver();
        this.dest = dest;
        this.progress = progress;
    }

    void cancel() { cancelled = true; }

    /**
     * Matches on the lowercased path, so "TMP/x" is skipped like "tmp/x"; directory paths are
     * passed with a trailing slash so prefixes such as "app/" match the folder itself.
     */
    static boolean skipped(String rel) {
        String p = rel.toLowerCase(Locale.ROOT);
        return p.startsWith("houseparty_data/plugins/x86_64/vuplexwebviewchromium/")
                || p.startsWith("__redist/") || p.startsWith("app/")
                || p.startsWith("commonappdata/") || p.startsWith("tmp/")
                || p.equals("unitycrashhandler64.exe")
                || p.equals("nvngx_dlss.dll") || p.equals("nvunityplugin.dll")
                || p.startsWith("goggame-") || p.endsWith(".part");
    }

    /** True once dest carries the three main modules plus the global game
     *  managers and IL2CPP metadata (cheap -- no hashing). */
    static boolean installed(File tree) {
        // Checks only that the files exist; the MODULES hashes are verified in copy, not here.
        return tree != null
                && new File(tree, "HouseParty.exe").isFile()
                && new File(tree, "UnityPlayer.dll").isFile()
                && new File(tree, "GameAssembly.dll").isFile()
                && new File(tree, "HouseParty_Data/globalgamemanagers").isFile()
                && new File(tree, "HouseParty_Data/il2cpp_data/Metadata/global-metadata.dat").isFile();
    }

    /**
     * Streams the file in 64 KiB chunks and returns the 32-byte digest as 64 lowercase hex
     * characters, which copy compares case-insensitively.
     */
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[1 << 16];
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            // "%02x" keeps leading zeros, so a byte of 10 becomes "0a" and the string always has
            // two characters per byte.
            for (byte x : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The directory is created first so StatFs is given a path that exists.
     */
    static long freeBytes(File dir) {
        dir.mkdirs();
        return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    }

    // ---- SAF tree traversal ----

    private Cursor children(Uri treeUri, String docId) {
        // Column order here fixes the indices read elsewhere: 0 id, 1 display name, 2 MIME type, 3
        // size.
        return cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                             DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                             DocumentsContract.Document.COLUMN_MIME_TYPE,
                             DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
    }

    /**
     * Returns the id of the first folder, searched depth-first, whose direct children include
     * HouseParty.exe in any letter case. A folder's files are checked before any subfolder is
     * entered, and the cursor is closed before recursing, so only one query is open at a time.
     */
    private String findRoot(Uri treeUri, String docId, int depth) {
        List<String> subdirs = new ArrayList<>();
        try (Cursor c = children(treeUri, docId)) {
            if (c == null) return null;
            while (c.moveToNext()) {
                String mime = c.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    subdirs.add(c.getString(0));
                } else if ("HouseParty.exe".equalsIgnoreCase(c.getString(1))) {
                    return docId;
                }
            }
        }
        // Depth 0 is the picked tree, so the exe is found in the tree, a child folder or a
        // grandchild folder, and no deeper.
        if (depth >= 2) return null;     // covers "tree itself" + two container levels
        for (String sd : subdirs) {
            String r = findRoot(treeUri, sd, depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Appends every non-skipped file under docId to out, with paths relative to the game root.
     * Subfolders are collected first and walked after the cursor closes, so at most one cursor is
     * open during the recursion.
     */
    private void list(Uri treeUri, String docId, String prefix, List<Doc> out) {
        List<String[]> subdirs = new ArrayList<>();   // {docId, relPrefix}
        try (Cursor c = children(treeUri, docId)) {
            if (c == null) return;
            while (c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                String rel = prefix + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if (!skipped(rel + "/")) subdirs.add(new String[]{id, rel + "/"});
                } else if (!skipped(rel)) {
                    Doc d = new Doc();
                    // A provider that reports no size gives 0, which then counts as 0 toward total
                    // and the free-space check.
                    d.id = id; d.rel = rel; d.size = c.isNull(3) ? 0 : c.getLong(3);
                    out.add(d);
                }
            }
        }
        // Each subfolder's rel prefix already ends in "/", so children get paths like
        // "HouseParty_Data/Managed/x.dll".
        for (String[] sd : subdirs) list(treeUri, sd[0], sd[1], out);
    }

    private static final class Doc { String id, rel; long size; }

    // ---- import ----

    Result importTree(Uri treeUri) {
        try {
            // A tree without HouseParty.exe within two folder levels fails here, before anything
            // is listed or written.
            String rootId = findRoot(treeUri, DocumentsContract.getTreeDocumentId(treeUri), 0);
            if (rootId == null)
                return new Result(false, ctx.getString(R.string.imp_missing_exe));

            List<Doc> docs = new ArrayList<>();
            list(treeUri, rootId, "", docs);
            // The modules listed in MODULES are copied first, in their listed order.
            docs.sort((a, b) -> Integer.compare(order(a.rel), order(b.rel)));

            total = 0;
            long todo = 0;
            for (Doc d : docs) {
                total += d.size;
                File f = new File(dest, d.rel);
                if (!f.isFile() || f.length() != d.size) todo += d.size;
            }
            long free = freeBytes(dest);
            // Keeps a 500 MiB reserve: with 8 GB free, up to 8,000,000,000 - 524,288,000 bytes may
            // be pending, and the message shows both values in decimal GB.
            if (todo > free - (500L << 20))
                return new Result(false, ctx.getString(R.string.imp_low_space,
                        todo / 1e9, free / 1e9));

            t0 = System.nanoTime(); done = 0;
            for (Doc d : docs) {
                if (cancelled) return new Result(false, ctx.getString(R.string.imp_cancelled));
                File f = new File(dest, d.rel);
                // Files already present at the listed size are counted as done without reading
                // them, so the reported rate includes these skipped bytes.
                if (f.isFile() && f.length() == d.size) { done += d.size; tick(d.rel); continue; }
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, d.id);
                // The input stream is closed after each file, including when copy throws.
                try (InputStream in = cr.openInputStream(docUri)) {
                    copy(in, f, d.rel);
                }
            }
            return new Result(true,
                    ctx.getString(R.string.imp_done, docs.size(), total / 1e9));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing.
            return new Result(false, ctx.getString(R.string.imp_failed, String.valueOf(e.getMessage())));
        }
    }

    // ---- ZIP payload source ----

    /** First readable .zip found in {@code dirs}, or null. Null directories
     *  and unlistable ones are skipped. */
    static File findPack(File... dirs) {
        for (File dir : dirs) {
            // An unlistable directory gives null from listFiles and is passed over like a null
            // entry.
            File[] kids = dir == null ? null : dir.listFiles();
            if (kids == null) continue;
            for (File k : kids) {
                String name = k.getName().toLowerCase(Locale.ROOT);
                if (!k.isFile() || !k.canRead() || !name.endsWith(".zip")) continue;
                // In the hub folder only this game's archive names are accepted.
                if (dir == HUB_FALLBACK && !name.startsWith("houseparty")) continue;
                return k;
            }
        }
        return null;
    }

    private static final class ZEntry {
        String name;
        int method;
        long compSize, size, localOff;
    }

    // Positional reads only (FileChannel.read(buf, pos)): nothing in the ZIP
    // path touches the channel's position, so one channel backs the central
    // directory read and every entry stream.

    private void readFully(FileChannel ch, long pos, ByteBuffer b) throws IOException {
        // A positional read may return fewer bytes than asked, so it loops and advances pos until
        // the buffer is full; end of channel before that is an error.
        while (b.hasRemaining()) {
            int n = ch.read(b, pos);
            if (n < 0) throw new IOException(ctx.getString(R.string.imp_zip_eof));
            pos += n;
        }
    }

    private List<ZEntry> readZipCentralDir(FileChannel ch) throws IOException {
        long size = ch.size();
        if (size < 22) throw new IOException(ctx.getString(R.string.imp_zip_too_small));
        // EOCD is the last record plus up to 65535 bytes of archive comment.
        int tail = (int) Math.min(size, 22 + 65535);
        long tailPos = size - tail;
        ByteBuffer tb = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, tailPos, tb);
        int eocd = -1;
        // Scans backward from the last place a 22-byte record can start, so the signature nearest
        // the end of the file wins. For a 1 GB archive only the final 65,557 bytes are read.
        for (int i = tail - 22; i >= 0; i--) {
            if (tb.getInt(i) == 0x06054B50) { eocd = i; break; }
        }
        if (eocd < 0) throw new IOException(ctx.getString(R.string.imp_zip_no_cd));

        // Per the ZIP layout, the EOCD holds the total entry count at +10, the directory size at
        // +12 and its offset at +16; all are unsigned, hence the masks.
        long entries = tb.getShort(eocd + 10) & 0xFFFF;
        long cdSize = tb.getInt(eocd + 12) & 0xFFFFFFFFL;
        long cdOff = tb.getInt(eocd + 16) & 0xFFFFFFFFL;

        // ZIP64: the locator (20 bytes, immediately before EOCD, fixed layout)
        // points at the ZIP64 EOCD record, whose offset field is u64.
        long eocdPos = tailPos + eocd;
        // Only archives with at least 20 bytes before the EOCD can hold a ZIP64 locator.
        if (eocdPos >= 20) {
            ByteBuffer locb = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            readFully(ch, eocdPos - 20, locb);
            if (locb.getInt(0) == 0x07064B50) {
                long z64 = locb.getLong(8);
                ByteBuffer zb = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
                readFully(ch, z64, zb);
                if (zb.getInt(0) != 0x06064B50)
                    throw new IOException(ctx.getString(R.string.imp_zip_bad_z64));
                // The ZIP64 record's 64-bit count, size and offset replace the 16- and 32-bit EOCD
                // values.
                entries = zb.getLong(32);
                cdSize = zb.getLong(40);
                cdOff = zb.getLong(48);
            }
        }

        // Bound the central directory so a corrupt EOCD cannot force a huge
        // allocation here.
        if (cdSize <= 0 || cdSize > (64L << 20))
            throw new IOException(ctx.getString(R.string.imp_zip_cd_too_large, cdSize));
        // The cast is within int range because cdSize was just limited to 64 MiB.
        ByteBuffer cd = ByteBuffer.allocate((int) cdSize).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, cdOff, cd);

        // Capacity is capped at 4096 so a large claimed entry count does not preallocate a huge
        // list; the list still grows past it.
        List<ZEntry> out = new ArrayList<>((int) Math.min(entries, 4096));
        int at = 0;
        for (long i = 0; i < entries; i++) {
            // Ends the walk quietly when a 46-byte fixed header would run past the directory
            // buffer, keeping the entries read so far.
            if (at + 46 > cd.capacity()) break;
            if (cd.getInt(at) != 0x02014B50)
                throw new IOException(ctx.getString(R.string.imp_zip_bad_entry, at));
            ZEntry e = new ZEntry();
            e.method = cd.getShort(at + 10) & 0xFFFF;
            e.compSize = cd.getInt(at + 20) & 0xFFFFFFFFL;
            e.size = cd.getInt(at + 24) & 0xFFFFFFFFL;
            int nameLen = cd.getShort(at + 28) & 0xFFFF;
            int extraLen = cd.getShort(at + 30) & 0xFFFF;
            int commentLen = cd.getShort(at + 32) & 0xFFFF;
            e.localOff = cd.getInt(at + 42) & 0xFFFFFFFFL;
            byte[] nm = new byte[nameLen];
            ((Buffer) cd).position(at + 46);
            cd.get(nm);
            e.name = new String(nm, StandardCharsets.UTF_8).replace('\\', '/');

            // 0x0001 extra (ZIP64): real values for the fields saturated above.
            for (int off = at + 46 + nameLen, end = off + extraLen; off + 4 <= end;) {
                int id = cd.getShort(off) & 0xFFFF;
                int len = cd.getShort(off + 2) & 0xFFFF;
                if (id == 0x0001) {
                    int p = off + 4, q = p + len;
                    if (q <= end) {
                        // The ZIP64 extra lists only the saturated fields, always in the order
                        // size, compressed size, offset, so p advances only past fields that were
                        // present.
                        if (e.size == 0xFFFFFFFFL && p + 8 <= q) { e.size = cd.getLong(p); p += 8; }
                        if (e.compSize == 0xFFFFFFFFL && p + 8 <= q) { e.compSize = cd.getLong(p); p += 8; }
                        if (e.localOff == 0xFFFFFFFFL && p + 8 <= q) { e.localOff = cd.getLong(p); }
                    }
                }
                off += 4 + len;
            }
            // Next header starts after the fixed part plus the three variable-length fields.
            at += 46 + nameLen + extraLen + commentLen;
            // Folder entries, names containing "..", and names starting with "/" are left out of
            // the result.
            if (!e.name.endsWith("/") && !e.name.contains("..") && !e.name.startsWith("/"))
                out.add(e);
        }
        return out;
    }

    private InputStream zOpenEntry(FileChannel ch, ZEntry e) throws IOException {
        ByteBuffer lb = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the 30-byte local header, whose name and extra lengths can differ from the central
        // directory's, so the data offset is taken from here.
        readFully(ch, e.localOff, lb);
        if (lb.getInt(0) != 0x04034B50)
            throw new IOException(ctx.getString(R.string.imp_zip_bad_local, e.name));
        int lNameLen = lb.getShort(26) & 0xFFFF, lExtraLen = lb.getShort(28) & 0xFFFF;
        // Entry data is read positionally, bounded by compSize.
        long dataPos = e.localOff + 30 + lNameLen + lExtraLen;
        InputStream raw = new InputStream() {
                // Reads from the shared channel at its own offset and stops after compSize bytes,
                // so each entry stream leaves the channel's position and other entries alone.
                long pos = dataPos, rem = e.compSize;

                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    int n = read(b, 0, 1);
                    return n < 0 ? -1 : b[0] & 0xFF;
                }

                @Override public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) return 0;
                    if (rem <= 0) return -1;
                    // The length is capped by rem so the stream never reads into the next entry;
                    // the int cast holds since the min is at most len.
                    int n = ch.read(ByteBuffer.wrap(b, off, (int) Math.min(len, rem)), pos);
                    if (n < 0) return -1;
                    pos += n;
                    rem -= n;
                    return n;
                }
            };
        // Method 0 is stored data, returned as is; 8 is deflate; any other method fails the entry.
        if (e.method == 0) return raw;
        if (e.method != 8)
            throw new IOException(ctx.getString(R.string.imp_zip_bad_method, e.method, e.name));
        // nowrap mode, because ZIP entries carry raw deflate data without a zlib header.
        Inflater inf = new Inflater(true);
        return new InflaterInputStream(raw, inf, 1 << 16) {
            // InflaterInputStream does not end an Inflater it was given, so close ends it here to
            // free its native memory.
            @Override public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    inf.end();
                }
            }
        };
    }

    /** Installs the pack to dest; see {@link #extractPack(FileChannel, Runnable)}. */
    Result extractPack(File zip, Runnable onExtracted) {
        try (FileInputStream fi = new FileInputStream(zip)) {
            // Closing the FileInputStream also closes its channel once extraction ends.
            return extractPack(fi.getChannel(), onExtracted);
        } catch (Exception e) {
            return new Result(false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
    }

    /** One FileChannel backs the central-directory read and every entry
     *  stream. Folder entries before HouseParty.exe are stripped; entries
     *  already present at the right size are tick-only. {@code onExtracted}
     *  runs after a complete install; its runtime errors are ignored. */
    Result extractPack(FileChannel ch, Runnable onExtracted) {
        try {
            List<ZEntry> all = readZipCentralDir(ch);
            // The first entry named HouseParty.exe, in any case, sets the root.
            // "Game/HouseParty.exe" gives prefix "Game/", and "HouseParty.exe" at the top level
            // gives "".
            String prefix = null;
            for (ZEntry e : all) {
                if (e.name.equalsIgnoreCase("HouseParty.exe")) { prefix = ""; break; }
                if (e.name.toLowerCase(Locale.ROOT).endsWith("/houseparty.exe")) {
                    // Cutting by the length of "HouseParty.exe" works with any letter case because
                    // the lowercased name has the same length.
                    prefix = e.name.substring(0, e.name.length() - "HouseParty.exe".length());
                    break;
                }
            }
            if (prefix == null)
                return new Result(false, ctx.getString(R.string.imp_pack_no_exe));

            List<ZEntry> kept = new ArrayList<>(all.size());
            for (ZEntry e : all) {
                // With a prefix, entries outside it are dropped and the rest are renamed in place,
                // so "Game/HouseParty_Data/x" is stored as "HouseParty_Data/x".
                if (!prefix.isEmpty()) {
                    if (!e.name.startsWith(prefix)) continue;
                    e.name = e.name.substring(prefix.length());
                }
                // An empty name would mean the root itself.
                if (!e.name.isEmpty() && !skipped(e.name)) kept.add(e);
            }
            kept.sort((a, b) -> Integer.compare(order(a.name), order(b.name)));

            total = 0;
            long todo = 0;
            for (ZEntry e : kept) {
                total += e.size;
                File f = new File(dest, e.name);
                if (!f.isFile() || f.length() != e.size) todo += e.size;
            }
            long free = freeBytes(dest);
            // Same 500 MiB reserve and decimal GB figures as the tree import.
            if (todo > free - (500L << 20))
                return new Result(false, ctx.getString(R.string.imp_low_space_extract,
                        todo / 1e9, free / 1e9));

            t0 = System.nanoTime(); done = 0;
            for (ZEntry e : kept) {
                if (cancelled) return new Result(false, ctx.getString(R.string.imp_extract_cancelled));
                File f = new File(dest, e.name);
                if (f.isFile() && f.length() == e.size) { done += e.size; tick(e.name); continue; }
                // Each entry stream is closed after its copy; that frees its Inflater but leaves
                // the shared channel open for the next entry.
                try (InputStream in = zOpenEntry(ch, e)) {
                    copy(in, f, e.name);
                }
            }
        } catch (Exception e) {
            return new Result(false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
        // A zip from another game extracts "successfully", so recheck the
        // install as a whole rather than trust the entry loop.
        if (!installed(dest))
            return new Result(false, ctx.getString(R.string.imp_pack_incomplete));
        // Runs only after installed(dest) succeeds, so it never sees a partial or wrong install.
        if (onExtracted != null) {
            try {
                onExtracted.run();
            } catch (RuntimeException ignored) {
                // the callback never fails the import
            }
        }
        return new Result(true, ctx.getString(R.string.imp_pack_done, total / 1e9));
    }

    /**
     * Matches only top-level names, because rel includes any folders; a nested
     * "x/GameAssembly.dll" gets no hash check.
     */
    private static String moduleHash(String name) {
        for (String[] m : MODULES) {
            if (m[0].equalsIgnoreCase(name)) return m[1];
        }
        return null;
    }

    // Copy rank: MODULES entries in their listed order, then everything else.
    private static int order(String name) {
        // GameAssembly.dll ranks 0, UnityPlayer.dll 1, HouseParty.exe 2, all else 3. List.sort is
        // stable, so other files keep their listing order.
        for (int i = 0; i < MODULES.length; i++) {
            if (MODULES[i][0].equalsIgnoreCase(name)) return i;
        }
        return MODULES.length;
    }

    private void copy(InputStream in, File f, String rel) throws IOException {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        // Data goes to a sibling .part file so a cut-off copy never has the final name. skipped
        // excludes ".part" names from listings, and the next run truncates and rewrites it.
        File part = new File(f.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            // Each chunk updates done and may report progress; a cancel between chunks throws and
            // leaves the .part file behind.
            for (int n; (n = in.read(buf)) > 0; ) {
                if (cancelled) throw new IOException(ctx.getString(R.string.imp_cancelled));
                out.write(buf, 0, n);
                done += n;
                tick(rel);
            }
        }
        String want = moduleHash(rel);
        // Only MODULES files are hashed, after the whole file is written; on a mismatch the .part
        // is deleted and the import fails.
        if (want != null && !want.equalsIgnoreCase(sha256(part))) {
            part.delete();
            throw new IOException(rel + ": SHA-256 mismatch");
        }
        // If the rename fails, for instance when an old file of the wrong size is in the way, the
        // target is deleted and the rename tried once more.
        if (!part.renameTo(f)) {
            f.delete();
            if (!part.renameTo(f))
                throw new IOException(ctx.getString(R.string.imp_write_failed, f.getPath()));
        }
    }

    private void tick(String rel) {
        long now = System.nanoTime();
        // Skips the report if less than 200 ms have passed since the last one, unless done has
        // reached total, so the final state is always reported.
        if (now - lastUi < 200_000_000L && done < total) return;   // <=5/s UI updates
        lastUi = now;
        double dt = (now - t0) / 1e9;
        // Average rate since start, reported as 0 for the first half second: 600,000,000 bytes
        // after 4 s gives 150,000,000 B/s.
        long bps = dt > 0.5 ? (long) (done / dt) : 0;
        progress.update(rel, done, total, bps);
    }
}
