/*
 * Runs as the system notification listener. Each posted notification from an app in the Prefs list
 * is handed to MensajeService, and each removal is passed to a MessageStore for that package. The
 * app's own notification with id 111111 marks the listener as working. On every connection it
 * schedules a repeating alarm that restarts this service with the update action, and
 * onStartCommand answers that action by disabling and re-enabling the component and, on Android N
 * and later, asking for a rebind. When the NOT_PERMANENTE pref is set, the service also runs in
 * the foreground with a minimum-priority notification.
 */
package newap.msg.com.apdlet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class NotificationListenerWhite extends NotificationListenerService implements Thread.UncaughtExceptionHandler {

    /**
     * Disables and then re-enables this listener component; DONT_KILL_APP keeps the app process
     * alive across both changes.
     */
    public static void resetListenerComponent(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, NotificationListenerWhite.class);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Does the same switch as resetListenerComponent, but any failure is silently ignored.
     */
    private void toggleListenerComponent() {
        try {
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(this, NotificationListenerWhite.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, NotificationListenerWhite.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
        }
    }

    /**
     * Action string that marks an alarm-started intent as a reconnect request; handleUpdateIntent
     * compares against it.
     */
    final String updateAction = "actualizar.listener";
    final int notificationId = 35467;
    private void scheduleUpdate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar is lenient, so minute 59 plus one rolls over to minute 0 of the next hour.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) +1 );

        Intent intent = new Intent(NotificationListenerWhite.this, NotificationListenerWhite.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(updateAction);
        // Request code 0 and the same intent give the same PendingIntent on every call, so each
        // new schedule replaces the earlier alarm instead of adding another.
        PendingIntent pending = PendingIntent.getService(NotificationListenerWhite.this,0,intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. The first trigger is about a minute away, then repeats
        // come roughly every 5*60*1000 = 300000 ms, five minutes, with inexact timing.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 5*60*1000, pending);
    }

    public void reconnectListener() {
        toggleListenerComponent();
        // requestRebind exists only from API 24, so on older versions only the component switch is
        // done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(this.getApplicationContext(), NotificationListenerWhite.class));
        }
    }

    void handleUpdateIntent(Intent intent) {
        // The system may restart a sticky service with a null intent, which this check skips.
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(updateAction)) {
                    // The reconnect runs on a new thread, off the main thread that delivers
                    // onStartCommand.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reconnectListener();
                        }
                    }).start();
                }
            }
        }
    }

    Notification buildForegroundNotification() {

        NotificationCompat.Builder b ;
        // From Android O a notification needs a channel, so one is created with minimum
        // importance; older versions set minimum priority on the notification instead.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O ){
            String NOTIFICATION_CHANNEL_ID = "Color.com.whats_removed";
            String channelName = "WhatsRemoved";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            chan.setImportance(NotificationManager.IMPORTANCE_MIN);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);


            b=new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("service")
                    .setSmallIcon(R.drawable.notificacion);

        }else {

            b = new NotificationCompat.Builder(this)
                    .setContentTitle("WhatsRemoved")
                    .setSmallIcon(R.drawable.notificacion)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MIN);
        }
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // The same id is used for notify and startForeground, so they show one notification, not
        // two.
        if (Prefs.getBoolPref("NOT_PERMANENTE", false, this)) {
            Notification n = buildForegroundNotification();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null)
                nm.notify(notificationId, n);
            startForeground(notificationId, n);
        }
        // The alarm is rescheduled on every connection.
        scheduleUpdate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // Package names are lowercased before the Prefs lookup.
        String app = notification.getPackageName().toLowerCase();
        if (Prefs.isAppListed(app, this)) {
            // Every error from forwarding, OutOfMemoryError included, is caught here, so none
            // leaves this callback.
            try {
                MensajeService.forwardNotification(notification,this);
            } catch (OutOfMemoryError ignore) {

            }catch(Exception e){

            }

        } else if (app.equals("newap.msg.com.apdlet") && notification.getId() == 111111) {
            // Own test notification seen: the listener works
            try {
                Prefs.putBoolPref("COMPROBACION",true,this);
            }catch (Exception e){

            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        MessageStore store ;
        try {
            // Opens the store for the package whose notification was removed, processes the
            // removal and closes it; any exception is dropped.
            store = new MessageStore(false, notification.getPackageName(),this);
            store.processRemoval();
            store.close();
        }catch (Exception e){

        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleUpdateIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
