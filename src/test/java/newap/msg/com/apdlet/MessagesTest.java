/*
 * Follows a notification from arrival to storage. NotificationListenerWhite receives a
 * StatusBarNotification and starts MensajeService with an intent. The service, started by hand
 * here, writes the app's current list, its history and FEED_BORRADO on its own thread. setUp lists
 * com.whatsapp in Prefs so its notifications are forwarded, and post() waits for that thread
 * before a test reads the stores. The remaining tests call parseNotification, isSameAsLast and
 * classifyMessage directly on built inputs.
 */
package newap.msg.com.apdlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    static final String APP = "com.whatsapp";
    Application app;
    NotificationListenerWhite listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Prefs.addApp(APP, app);
        // The listener is created as a service so onNotificationPosted can be called directly.
        listener = Robolectric.setupService(NotificationListenerWhite.class);
    }

    /**
     * The title goes into EXTRA_TITLE and the lines into the "android.textLines" array, which is
     * what the parsing tests below read lines from.
     */
    static StatusBarNotification notification(String pkg, String title, String... lines) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequenceArray("android.textLines", lines);
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    /** Posts the notification to the listener and runs MensajeService with the intent it started. */
    void post(String... lines) throws Exception {
        listener.onNotificationPosted(notification(APP, "Ana", lines));
        // The listener stores nothing itself. The service it starts is taken from the shadow and
        // delivered by hand, because Robolectric does not run started services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MensajeService.class.getName(), intent.getComponent().getClassName());
        MensajeService service = Robolectric.setupService(MensajeService.class);
        service.onStartCommand(intent, 0, 1);
        // The service works on its own thread; wait until the app's current list equals the lines.
        for (int i = 0; i < 100 && !messages(false, APP).equals(Arrays.asList(lines)); i++) Thread.sleep(20);
        // The extra pause gives the service thread time for writes that follow the current-list
        // update before the next post or check.
        Thread.sleep(50);
    }

    /**
     * Opens a store, collects each entry's message text and closes the store again.
     */
    List<String> messages(boolean history, String name) {
        MessageStore store = new MessageStore(history, name, app);
        List<String> texts = new ArrayList<>();
        for (FileEntry e : store.loadMessages()) texts.add(e.getMessage());
        store.close();
        return texts;
    }

    int postedNotices() {
        // Counts the notifications the app itself has posted, as seen through the shadow
        // NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void aDeletionNoticeMovesTheOldLineToTheFeedAndPostsANoticeUnlessTheAppsNotifyModeIsOff() throws Exception {
        post("Ana: hola");
        // The deletion notice replaces "Ana: hola". The earlier line moves to FEED_BORRADO, and
        // one notice is posted.
        post("Ana: Este mensaje fue eliminado");
        assertEquals(Arrays.asList("Ana: hola"), messages(false, "FEED_BORRADO"));
        assertEquals(1, postedNotices());

        Prefs.setAppNotify(APP, false, app);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        post("Ana: adios");
        post("Ana: Este mensaje fue eliminado");
        // With notify off, the deleted line is still recorded in the feed; only the notice is not
        // posted.
        assertEquals(Arrays.asList("Ana: hola", "Ana: adios"), messages(false, "FEED_BORRADO"));
        assertEquals(0, postedNotices());
    }

    @Test
    public void aNewLineGoesToTheHistoryOnceAndARemovalDropsTheCurrentList() throws Exception {
        post("Ana: hola");
        // Posting the same line twice keeps one history copy. With no deletion notice, the feed
        // stays empty.
        post("Ana: hola");
        assertEquals(Arrays.asList("Ana: hola"), messages(true, APP));
        assertTrue(messages(false, "FEED_BORRADO").isEmpty());
        // Removing the notification empties the app's current list.
        listener.onNotificationRemoved(notification(APP, "Ana", "Ana: hola"));
        assertTrue(messages(false, APP).isEmpty());
    }

    @Test
    public void aListedAppsPlainTextNotificationReachesItsHistory() throws Exception {
        String chat = "org.example.chat";
        Prefs.addApp(chat, app);
        // A plain notification with content text and no textLines array still reaches history. The
        // line ends with that text; its prefix is not checked.
        Notification n = new Notification.Builder(app).setContentTitle("Carol").setContentText("are you coming?").build();
        listener.onNotificationPosted(new StatusBarNotification(chat, chat, 1, null, 0, 0, n, Process.myUserHandle(), null, 0));
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.setupService(MensajeService.class).onStartCommand(intent, 0, 1);
        for (int i = 0; i < 100 && messages(true, chat).isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, messages(true, chat).size());
        assertTrue(messages(true, chat).get(0).endsWith("are you coming?"));

        // A title with no text is forwarded with no lines.
        Notification bare = new Notification.Builder(app).setContentTitle("Carol").build();
        // The intent carries its lines in the NOTIFICACION list extra, which is empty when the
        // notification has no text.
        MensajeService.forwardNotification(new StatusBarNotification(chat, chat, 2, null, 0, 0, bare, Process.myUserHandle(), null, 0), app);
        assertTrue(shadowOf(app).getNextStartedService().getStringArrayListExtra("NOTIFICACION").isEmpty());
    }

    @Test
    public void anUnlistedAppIsNotForwarded() {
        listener.onNotificationPosted(notification("com.other", "Ana", "Ana: hola"));
        // com.other was never added to Prefs, so no service intent is started.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void parseNotificationTagsTheAuthorAndGroupsLinesBySender() {
        // For the group title "Team", grouped lines put the title in front, and raw lines become
        // "sender @ Team: text".
        MensajeService.ParsedResult group = MensajeService.parseNotification(notification(APP, "Team", "Ana: hi at 10:30", "Bob: yo"), app);
        assertEquals(Arrays.asList("Team: Ana: hi at 10:30", "Team: Bob: yo"), group.groupedLines);
        assertEquals(Arrays.asList("Ana @ Team: hi at 10:30", "Bob @ Team: yo"), group.rawLines);

        // A "WhatsApp" title carries no author; lines group by sender, "(n)" counters aside.
        MensajeService.ParsedResult chats = MensajeService.parseNotification(
                notification(APP, "WhatsApp", "Ana (2): hi", "Bob: yo", "Ana (3): again", "no colon"), app);
        // Both "Ana (n)" lines group together ahead of Bob's. The line without a colon takes the
        // title as its sender.
        assertEquals(Arrays.asList("Ana (2): hi", "Ana (3): again", "Bob: yo", "WhatsApp: no colon"), chats.groupedLines);
    }

    @Test
    public void isSameAsLastSeesOnlyAOneStepShift() {
        MensajeService service = new MensajeService();
        // Old a, b, c against new B, c, d counts as one step forward even with "B" capitalised. An
        // in-place change, a single-line list or a shrinking list do not count.
        assertTrue(service.isSameAsLast(entries("a", "b", "c"), new ArrayList<>(Arrays.asList("B", "c", "d"))));
        assertFalse(service.isSameAsLast(entries("a", "b", "c"), new ArrayList<>(Arrays.asList("a", "b", "x"))));
        assertFalse(service.isSameAsLast(entries("a"), new ArrayList<>(Arrays.asList("a"))));
        assertFalse(service.isSameAsLast(entries("a", "b"), new ArrayList<>(Arrays.asList("b"))));
    }

    /**
     * Every entry gets time "0" and type 0; only the message text varies.
     */
    static ArrayList<FileEntry> entries(String... texts) {
        ArrayList<FileEntry> list = new ArrayList<>();
        for (String t : texts) list.add(new FileEntry(t, "", "", "", "0", 0));
        return list;
    }

    @Test
    public void classifyMessageScoresDeletionNoticesOnlyForTheMessenger() {
        // The same kind of text scores differently by package: 9 for a deletion notice and 2 for a
        // plain line from com.whatsapp, and 5 for a line from another package.
        assertEquals(9, MachineLearning.classifyMessage(APP, "This message was deleted"));
        assertEquals(2, MachineLearning.classifyMessage(APP, "Ana: hola"));
        assertEquals(5, MachineLearning.classifyMessage("com.other", "Ana: hola"));
    }
}
