/*
 * The app's start: one screen whose buttons run the jobs of CustomDriverManager and GameImporter.
 * Jobs run one after another on a worker thread; their progress and results are posted back to
 * the UI thread, and the status is refreshed after each.
 */
package ch.plum.houseparty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell a driver file pick from a game folder pick.
     */
    private static final int PICK_DRIVER = 1;
    private static final int PICK_GAME_TREE = 2;

    /** Runs the jobs, one at a time, off the UI thread. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is set in onCreate, and refresh and the driver buttons read it, so both assume onCreate
     * has already run.
     */
    private CustomDriverManager drivers;
    /** The game import or pack install last started; a new one for each, as cancel is final. */
    private volatile GameImporter importer;
    private TextView status;
    private TextView message;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        message = findViewById(R.id.message);
        progress = findViewById(R.id.progress);
        // The tests read this same "settings" preferences file to check what the manager wrote.
        drivers = new CustomDriverManager(this, getSharedPreferences("settings", MODE_PRIVATE));

        findViewById(R.id.import_driver).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                PICK_DRIVER));
        // Progress from the download reaches the screen through show. The Result's message becomes
        // the message text once the job ends.
        findViewById(R.id.download_driver).setOnClickListener(
                v -> run(() -> drivers.downloadLatestDroidDeckTurnip(this::show).message));
        // The mode and remove buttons act directly on the UI thread rather than through the
        // worker, so refresh can follow right away.
        findViewById(R.id.mode_auto).setOnClickListener(v -> { drivers.setMode("auto"); refresh(); });
        findViewById(R.id.mode_custom).setOnClickListener(v -> { drivers.setMode("custom"); refresh(); });
        findViewById(R.id.remove_driver).setOnClickListener(v -> { drivers.removeCustom(); refresh(); });
        findViewById(R.id.import_folder).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME_TREE));
        findViewById(R.id.install_pack).setOnClickListener(v -> installPack());
        // Cancel reads the field once. With no import started yet, pressing it does nothing.
        findViewById(R.id.cancel).setOnClickListener(v -> {
            GameImporter running = importer;
            if (running != null) running.cancel();
        });
        refresh();
    }

    @Override
    protected void onDestroy() {
        // After shutdown the worker still runs the jobs it has queued but takes no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result without a Uri, leaves the screen unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == PICK_DRIVER) {
            run(() -> drivers.importUri(uri).message);
        } else if (requestCode == PICK_GAME_TREE) {
            // The importer is made here on the UI thread, before its job is queued, so Cancel can
            // reach it while the job still waits behind another; cancelsPackInstall depends on
            // this.
            GameImporter game = newImporter();
            run(() -> game.importTree(uri).message);
        }
    }

    private void installPack() {
        // If no pack is found, the message names the external files folder and HUB_FALLBACK, and
        // no job is queued.
        File pack = GameImporter.findPack(getExternalFilesDir(null), GameImporter.HUB_FALLBACK);
        if (pack == null) {
            message.setText(getString(R.string.no_pack, getExternalFilesDir(null), GameImporter.HUB_FALLBACK));
            return;
        }
        GameImporter game = newImporter();
        run(() -> game.extractPack(pack, null).message);
    }

    private File gameDir() {
        return new File(getExternalFilesDir(null), "game");
    }

    private GameImporter newImporter() {
        // The percent is computed in long before the cast: done 3 of total 8 gives 300 / 8 = 37. A
        // total of 0 shows 0 instead of dividing by zero.
        return importer = new GameImporter(this, gameDir(), (rel, done, total, bps) -> show(
                getString(R.string.imp_progress, rel, done, total, bps),
                total > 0 ? (int) (done * 100 / total) : 0));
    }

    /** Progress from a worker thread. */
    private void show(String text, int percent) {
        // Progress is reported from the worker thread, so the views are changed only inside
        // runOnUiThread.
        runOnUiThread(() -> {
            message.setText(text);
            progress.setProgress(percent);
        });
    }

    private void run(Supplier<String> job) {
        // The single-thread worker runs jobs in the order they are submitted. Each result is
        // posted back together with a refresh, so the status shows the new driver or game state.
        worker.execute(() -> {
            String result = job.get();
            runOnUiThread(() -> {
                message.setText(result);
                refresh();
            });
        });
    }

    private void refresh() {
        // The status is built from the driver manager's getters and from whether gameDir holds an
        // installed game.
        status.setText(getString(R.string.status, drivers.getName(), drivers.getPath(),
                drivers.getDdName(), drivers.getDdVersion(), drivers.getDdDescription(), drivers.getMode(),
                getString(GameImporter.installed(gameDir()) ? R.string.game_installed : R.string.game_missing)));
    }
}
