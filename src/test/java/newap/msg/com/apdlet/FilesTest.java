/*
 * Robolectric tests of the file side: FileService watching a chosen folder and keeping deleted
 * files, the recent-file backup and purge, the restart receiver, the ActividadArchivos browser and
 * the MostrarArchivo viewer. Files are written under the emulated external storage. waitFor polls
 * because the results appear asynchronously, and show builds the viewer from a path extra and a
 * message extra.
 */
package newap.msg.com.apdlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /** The app's image folder and its temp folder, relative to external storage and ending in '/'. */
    static final String IMAGES = FileService.getDestinationFolder("a.jpg");
    /**
     * getParent drops the last folder of IMAGES, so the temp folder sits beside the image folder,
     * not inside it.
     */
    static final String TEMP = new File(IMAGES).getParent() + "/temp/";

    Application app;
    File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 50 ms apart, for about five seconds, then asserts once more, so a
        // timeout fails with the condition still false.
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(50);
        assertTrue(done.call());
    }

    /**
     * Writes three bytes and then sets the modification time, which the backup test uses to age
     * files.
     */
    static File write(File file, long modified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void aFileDeletedFromAWatchedFolderIsSavedInItsCategoryAndTheFeed() throws Exception {
        new File(root, "DCIM").mkdirs();
        Prefs.addFolder("/DCIM", app);
        FileService.startFileService(app);
        // Robolectric only records the service start, so the test builds the service from that
        // captured intent.
        Intent start = shadowOf(app).getNextStartedService();
        final FileService service = Robolectric.buildService(FileService.class, start).create().get();
        assertEquals("Color.com.whats_removed", shadowOf(service).getLastForegroundNotification().getChannelId());
        // Setup counts as done once an observer exists and the path lock has its single permit
        // back.
        waitFor(() -> service.observers.size() > 0 && service.pathLock.availablePermits() == 1);
        FileObserver observer = service.observers.get(0);
        // Robolectric's own watcher would deliver each event a second time: the test alone delivers them.
        observer.stopWatching();

        File photo = write(new File(root, "DCIM/a.jpg"), System.currentTimeMillis());
        // A created file is copied into TEMP under its path relative to the storage root, here
        // TEMP + "DCIM/a.jpg".
        observer.onEvent(FileObserver.CREATE, "a.jpg");
        waitFor(() -> new File(root, TEMP + "DCIM/a.jpg").exists());
        photo.delete();
        observer.onEvent(FileObserver.DELETE, "a.jpg");
        // The delete moves the temp copy into the image folder and adds a feed record, which the
        // test waits for.
        waitFor(() -> !new MessageStore(false, "FEED_BORRADO", app).loadMessages().isEmpty());

        List<FileEntry> feed = new MessageStore(false, "FEED_BORRADO", app).loadMessages();
        String saved = feed.get(0).getArtist();
        // The saved name keeps the base name and extension with six digits between them, for
        // example a123456.jpg under IMAGES.
        assertTrue(saved, saved.matches(IMAGES + "a\\d{6}\\.jpg"));
        assertTrue(new File(root, saved).exists());
        assertFalse(new File(root, TEMP + "DCIM/a.jpg").exists());

        // A deleted file of a type that is switched off is not saved, and the feed gets no record.
        File other = write(new File(root, "DCIM/b.jpg"), System.currentTimeMillis());
        observer.onEvent(FileObserver.CREATE, "b.jpg");
        waitFor(() -> new File(root, TEMP + "DCIM/b.jpg").exists());
        // Images are switched off only after the temp copy exists, so the copy is made but then
        // discarded on delete.
        Prefs.setImageEnabled(false, app);
        other.delete();
        observer.onEvent(FileObserver.DELETE, "b.jpg");
        waitFor(() -> !new File(root, TEMP + "DCIM/b.jpg").exists());
        // The extra pause gives a late feed write time to appear before the count is checked.
        Thread.sleep(300);
        assertEquals(1, new MessageStore(false, "FEED_BORRADO", app).loadMessages().size());
    }

    @Test
    public void backupCopiesRecentFilesOfEnabledTypesAndPurgeRemovesOldCopies() throws Exception {
        // old is 10 days back: 10 * 24 * 3600 * 1000 = 864,000,000 ms, and 1000L makes the last
        // multiplication long.
        long now = System.currentTimeMillis(), old = now - 10 * 24 * 3600 * 1000L;
        Prefs.addFolder("/Pics", app);
        write(new File(root, "Pics/new.jpg"), now);
        write(new File(root, "Pics/old.jpg"), old);
        write(new File(root, "Pics/clip.mp4"), now);
        File stale = write(new File(root, TEMP + "Pics/stale.jpg"), old);

        FileService.backupRecentFiles(app);
        // new.jpg is the only file expected in TEMP: old.jpg is too old, clip.mp4 is a video and
        // is not copied here, and the old stale copy is purged.
        waitFor(() -> new File(root, TEMP + "Pics/new.jpg").exists() && !stale.exists());
        assertFalse(new File(root, TEMP + "Pics/old.jpg").exists());
        assertFalse(new File(root, TEMP + "Pics/clip.mp4").exists());
    }

    @Test
    public void theRestartAlarmStartsTheServiceOnceSetupHasStored() {
        // With INSTALACION set to 2, the restart receiver is expected to start FileService.
        Prefs.putIntPref("INSTALACION", 2, app);
        new BroadcastReinicio().onReceive(app, new Intent(app, BroadcastReinicio.class));
        assertEquals(FileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theFolderBrowserListsNewestFirstAndClearEmptiesTheFolder() throws Exception {
        long now = System.currentTimeMillis();
        // The zip is five seconds newer, so it must come first even in the image folder.
        write(new File(root, IMAGES + "older.jpg"), now - 5000);
        write(new File(root, IMAGES + "newer.zip"), now);
        FragmentoPrincipal main = MainScreenTest.mainScreen();
        main.findViewById(R.id.carpeta_imagen).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActividadArchivos browser = Robolectric.buildActivity(ActividadArchivos.class, intent).setup().get();
        MainScreenTest.settle();
        List<String> names = new ArrayList<>();
        for (FileEntry item : browser.items) names.add(item.getName());
        assertEquals(List.of("newer.zip", "older.jpg"), names);
        assertTrue(((TextView) browser.findViewById(R.id.nombre)).getText().toString().endsWith(", Imagen"));
        RecyclerView grid = (RecyclerView) browser.findViewById(R.id.rv_images);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(0).performClick();
        // The first tile is newer.zip, and tapping it opens a view intent typed by its extension.
        assertEquals("application/zip", shadowOf(browser).getNextStartedActivity().getType());

        browser.findViewById(R.id.borrar).performClick();
        MainScreenTest.confirm();
        // Clearing deletes every file but keeps the folder, whose listing is then empty, and
        // closes the browser.
        assertEquals(0, new File(root, IMAGES).list().length);
        assertTrue(browser.isFinishing());
    }

    static ActivityController<MostrarArchivo> show(String path, String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MostrarArchivo.class)
                .putExtra("DIRECCION", path).putExtra("MENSAJE", message);
        return Robolectric.buildActivity(MostrarArchivo.class, intent).setup();
    }

    /**
     * Native graphics mode makes bitmap encoding and decoding real, so the thumbnail can be
     * checked for its actual size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theViewerShowsAndSharesAnImageAndPlaysAndStopsAnAudioFile() throws Exception {
        File jpg = new File(root, IMAGES + "a.jpg");
        jpg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // PNG bytes under a .jpg name; the check below expects the 270 by 135 size to come
            // through.
            Bitmap.createBitmap(270, 135, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MostrarArchivo image = show(IMAGES + "a.jpg", "").get();
        MainScreenTest.settle();
        assertEquals(View.VISIBLE, image.findViewById(R.id.play_imagen).getVisibility());
        // The title is the file name without its extension.
        assertEquals("a", ((TextView) image.findViewById(R.id.ttitulo)).getText().toString());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.playImagen)).getDrawable()).getBitmap();
        assertEquals(List.of(270, 135), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
        image.findViewById(R.id.tshare).performClick();
        Intent chooser = shadowOf(image).getNextStartedActivity();
        // The share chooser wraps an inner intent whose stream is the FileProvider uri for the
        // package's .provider authority.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", jpg),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Three bytes are enough because the test checks the panel and the play state, not real
        // playback.
        write(new File(root, FileService.getDestinationFolder("b.mp3") + "b.mp3"), 0);
        ActivityController<MostrarArchivo> audioScreen = show(FileService.getDestinationFolder("b.mp3") + "b.mp3", "");
        MostrarArchivo audio = audioScreen.get();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play_audio).getVisibility());
        ImageView play = (ImageView) audio.findViewById(R.id.playAudio);
        // Each click toggles audioPlaying and swaps the icon between stop and play.
        play.performClick();
        assertTrue(audio.audioPlaying);
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertFalse(audio.audioPlaying);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Playing again releases the first player, and leaving the screen the second.
        Field player = MostrarArchivo.class.getDeclaredField("player");
        player.setAccessible(true);
        // The player field is private, so reflection reads it; its playback thread ending shows
        // that the player was released.
        Thread first = ((SimpleExoPlayer) player.get(audio)).getPlaybackLooper().getThread();
        play.performClick();
        first.join(5000);
        assertFalse(first.isAlive());
        Thread second = ((SimpleExoPlayer) player.get(audio)).getPlaybackLooper().getThread();
        audioScreen.destroy();
        second.join(5000);
        assertFalse(second.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theViewerSplitsATextMessageAtItsFirstColonAndToastsForAMissingFile() {
        MostrarArchivo text = show("", "Ana: at 10:30").get();
        // The message is split at the first colon only: the second colon stays, and so does the
        // leading space.
        assertEquals("Ana", ((TextView) text.findViewById(R.id.ttitulo1)).getText().toString());
        assertEquals(" at 10:30", ((TextView) text.findViewById(R.id.ttitulo2)).getText().toString());

        show(IMAGES + "missing.jpg", "");
        // A path to a file that does not exist shows a toast instead of a viewer.
        assertEquals(app.getString(R.string.archivo_mal_descargado), ShadowToast.getTextOfLatestToast());
    }
}
