/*
 * Stand-in for the device's storage provider (stubs/, not part of the app): a DocumentsProvider
 * over the local file system, in which a document's id is its file's absolute path. It answers the
 * document and child-document queries and opens documents for reading, all from the real files.
 * Under Robolectric the tests register it, through ForRobolectric, under AUTHORITY, so that the Uris
 * that the system pickers hand back resolve to files that the tests make.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

public final class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "stubs.localdocuments";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor c = new MatrixCursor(projection);
        addRow(c, new File(documentId));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        File[] children = new File(parentDocumentId).listFiles();
        if (children != null) {
            for (File f : children) addRow(c, f);
        }
        return c;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static void addRow(MatrixCursor c, File f) {
        c.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length());
    }

    /**
     * Robolectric's resolver asks a provider in the older query form, which DocumentsProvider
     * refuses; a device's resolver uses the Bundle form. This hands each call on in the form that
     * the provider answers.
     */
    public static final class ForRobolectric extends ContentProvider {
        private final LocalDocumentsProvider documents = new LocalDocumentsProvider();

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            super.attachInfo(context, info);
            documents.attachInfo(context, info);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
