/*
 * Drives the main screen under Robolectric. Each test seeds MessageStore lists with FileEntry
 * rows, builds FragmentoPrincipal, and waits with settle() for its loading threads and their
 * main-thread posts. It then lays the RecyclerView out at a fixed 480 by 800 so that rows exist to
 * read or tap. setUp sets INSTALACION to 1 before any activity is built, and store() closes its
 * store first, so the screen reads rows that are already written. The tests cover the FEED_BORRADO
 * feed (order, opening a viewer, swipe delete, clear all) and one app's page with its history,
 * sender chips, detail panel and notify switch.
 */
package newap.msg.com.apdlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Package used both as the app added to Prefs and as a field of the feed rows written by
     * store().
     */
    static final String CHAT = "com.example.chat";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before the activity is built so the setup flag reads 1. SplashTest shows that Splash
        // opens InstalacionSimple instead of FragmentoPrincipal while this flag is unset.
        Prefs.putIntPref("INSTALACION", 1, app);
    }

    /**
     * The first argument picks the history store (true) or the current list (false), as the
     * MessagesTest calls show. The list argument names FEED_BORRADO or an app package. The store
     * is closed before returning, so a screen built afterwards reads finished rows.
     */
    static void store(boolean history, String list, FileEntry... items) {
        MessageStore store = new MessageStore(history, list, RuntimeEnvironment.getApplication());
        for (FileEntry item : items) store.insertMessage(item);
        store.close();
    }

    /** Lets the fragments' loading threads finish and their posts run. */
    static void settle() throws InterruptedException {
        // Each round sleeps 60 ms, about 300 ms in all. The sleep lets worker threads finish, and
        // the idle runs what they posted to the main looper. Repeating the round catches posts
        // that queue further posts.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static FragmentoPrincipal mainScreen() throws InterruptedException {
        // setup() runs create, start and resume. The fragments start their loads there, which
        // settle() then lets finish.
        FragmentoPrincipal main = Robolectric.buildActivity(FragmentoPrincipal.class).setup().get();
        settle();
        return main;
    }

    static RecyclerView list(FragmentoPrincipal main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.contenedor).findViewById(R.id.my_recycler_view);
        // A RecyclerView has no children until it is measured and laid out. This fixed box gives
        // rowTexts and tap real children with real coordinates.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Reads the given view's text from each attached child in layout order. It sees only the rows
     * laid out in the 800 px box, not every adapter item.
     */
    static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the RecyclerView, so the point is 5 px inside the
        // row's corner in the coordinates the parent receives.
        float x = view.getLeft() + 5, y = view.getTop() + 5;
        RecyclerView parent = (RecyclerView) view.getParent();
        // The events go to the parent rather than the row, so a touch listener on the RecyclerView
        // sees DOWN and then UP 50 ms later, as a quick tap.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void confirm() {
        // The first idle lets the dialog the click opened appear before it is fetched. The second
        // runs the work the positive button posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFeedListsDeletedItemsNewestFirstAndATapAfterARefreshOpensOneViewer() throws Exception {
        // The rows are written out of time order: a file row at 500 with no message, and messages
        // at 1000 and 2000 whose author is the text before the colon.
        store(false, "FEED_BORRADO", new FileEntry("", "", FilesTest.IMAGES + "r.pdf", "", "500", 2),
                new FileEntry("Ana: old", "", "", CHAT, "1000", 0), new FileEntry("Bob: new", "", "", CHAT, "2000", 0));
        FragmentoPrincipal main = mainScreen();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
        RecyclerView feed = list(main);
        // Newest first: 2000 is Bob, 1000 is Ana, and the file row at 500 has an empty author.
        assertEquals(List.of("Bob", "Ana", ""), rowTexts(feed, R.id.autor));

        tap(feed.getChildAt(0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MostrarArchivo.class.getName(), opened.getComponent().getClassName());
        assertEquals("Bob: new", opened.getStringExtra("MENSAJE"));
        assertEquals("", opened.getStringExtra("DIRECCION"));
        // Null here shows that the single tap after the reload started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A holder that showed a message and then a file: the file box covers the message views.
        RecyclerView.Adapter adapter = feed.getAdapter();
        // The same holder is bound to position 0 (a message) and then position 2 (the file), the
        // way a recycled row is reused.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(feed, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 2);
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        holder.itemView.layout(0, 0, 480, holder.itemView.getMeasuredHeight());
        View file = holder.itemView.findViewById(R.id.archivo);
        assertEquals(View.VISIBLE, file.getVisibility());
        // Alpha 255 is a fully opaque background, so whatever the file box covers cannot show
        // through.
        assertEquals(255, ((ColorDrawable) file.getBackground()).getAlpha());
        for (int id : new int[]{R.id.imageView2, R.id.autor, R.id.mensaje, R.id.hora}) {
            View covered = holder.itemView.findViewById(id);
            // Each message view's bounds must lie inside the file box's bounds.
            assertTrue(file.getLeft() <= covered.getLeft() && file.getTop() <= covered.getTop()
                    && file.getRight() >= covered.getRight() && file.getBottom() >= covered.getBottom());
        }
    }

    @Test
    public void swipingRightDeletesTheRowItsFileAndItsStoredRow() throws Exception {
        // Granted because the swipe removes a file from external storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File saved = new File(Environment.getExternalStorageDirectory(), FilesTest.IMAGES + "x.jpg");
        saved.getParentFile().mkdirs();
        // An empty file is enough; only its existence is checked after the swipe.
        new FileOutputStream(saved).close();
        store(false, "FEED_BORRADO", new FileEntry("", "", FilesTest.IMAGES + "x.jpg", FilesTest.TEMP + "x.jpg", "1000", 2));
        FragmentoPrincipal main = mainScreen();
        RecyclerView feed = list(main);
        FeedFragment fragment = (FeedFragment) main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
        // onSwiped is called directly with RIGHT on the first row. The checks that follow cover
        // the fragment's list, the file on disk and the stored row.
        fragment.onSwiped(feed.getChildViewHolder(feed.getChildAt(0)), ItemTouchHelper.RIGHT, 0);
        assertTrue(fragment.items.isEmpty());
        assertFalse(saved.exists());
        assertTrue(new MessageStore(false, "FEED_BORRADO", app).loadMessages().isEmpty());
    }

    @Test
    public void clearAllEmptiesTheFeed() throws Exception {
        store(false, "FEED_BORRADO", new FileEntry("Ana: old", "", "", CHAT, "1000", 0));
        FragmentoPrincipal main = mainScreen();
        // The delete button lives inside the fragment placed in the container, and confirm()
        // presses the dialog's positive button.
        main.findViewById(R.id.contenedor).findViewById(R.id.borrar).performClick();
        confirm();
        assertTrue(new MessageStore(false, "FEED_BORRADO", app).loadMessages().isEmpty());
        // After clearing, the screen starts FragmentoPrincipal again.
        assertEquals(FragmentoPrincipal.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAppPageShowsItsHistoryFiltersBySenderAndShowsTheDetailPanel() throws Exception {
        // CHAT is added before the screen is built, so the app bar has its entry when it first
        // loads.
        Prefs.addApp(CHAT, app);
        store(true, CHAT, new FileEntry("Ana: one", "", "", "", "1000", 2),
                new FileEntry("Bob: two", "", "", "", "2000", 2), new FileEntry("Ana: three", "", "", "", "3000", 2));
        FragmentoPrincipal main = mainScreen();
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.lista_apps);
        // Clicking the second of the two bar items loads CHAT's history into the container.
        assertEquals(2, bar.getAdapter().getItemCount());
        bar.getChildAt(1).performClick();
        settle();
        RecyclerView history = list(main);
        // Newest first, from times 3000, 2000 and 1000. The message view shows the text after the
        // colon with its leading space, so "Ana: three" becomes " three".
        assertEquals(List.of(" three", " two", " one"), rowTexts(history, R.id.mensaje));

        // The chips: "show all" first, then senders by count.
        RecyclerView chips = (RecyclerView) main.findViewById(R.id.conversaciones);
        // The chips list also needs a layout pass before it has children to read.
        chips.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 480, 100);
        // Ana has two rows and Bob one, so Ana comes before Bob after "Show all".
        assertEquals(List.of("Show all", "Ana", "Bob"), rowTexts(chips, R.id.frase));
        // Index 2 is Bob's chip, so only his row should remain.
        chips.getChildAt(2).performClick();
        settle();
        history = list(main);
        assertEquals(List.of(" two"), rowTexts(history, R.id.mensaje));

        tap(history.getChildAt(0));
        // One tap after a reload opens the message once: the interstitial counter moved by one.
        assertEquals(1231, ((AppMessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.contenedor)).openCounter);
        View panel = main.findViewById(R.id.general);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Bob: two", ((TextView) main.findViewById(R.id.tmensaje)).getText().toString());
        // With the detail panel open, back hides it. The idle runs any posted work before
        // visibility is checked.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        ((Switch) main.findViewById(R.id.switch_notificaciones)).performClick();
        // One click on the switch leaves CHAT's stored entry not notifying.
        assertFalse(Prefs.getApp(CHAT, app).isNotifying());
    }
}
