/*
 * A background Android service that keeps copies of files deleted from chosen folders on external
 * storage. onCreate starts a worker thread that creates the app folders, expands each configured
 * folder into its subfolders with listRelativePaths, and passes each one to watchFolder, which
 * registers a FolderObserver once per path under a semaphore. FolderObserver stages each created,
 * moved-in or attribute-changed file in a temp mirror through copyToTemp. On delete,
 * saveDeletedFile copies the staged file into a per-type folder, removes the staged copy and
 * records the copy in a message store. Static helpers back up recent files into temp, purge old or
 * disabled-type temp files, and schedule a repeating restart alarm; paths are kept relative to the
 * storage root and joined with "//" collapsed to "/".
 */
package newap.msg.com.apdlet;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FileService extends Service {

    public FileService() {
    }

    static String tag = "WhatsRemoved";
    /**
     * Comma record of every relative path already observed, read and written only inside
     * watchFolder while pathLock is held; each entry is added behind two commas, so after watching
     * "/a/" it reads ",,/a/".
     */
    String watchedPaths = "";
    /**
     * Holds a strong reference to each observer, since a FileObserver that is garbage collected
     * stops delivering events.
     */
    ArrayList<FolderObserver> observers = new ArrayList<>();
    /**
     * Set in onCreate and read by the observer and worker threads as the Prefs and MessageStore
     * context.
     */
    Context context;

    /**
     * Matched as case-sensitive suffixes by hasExtension; every type check tests voice, then
     * video, then audio, then image, and anything else counts as a general file, so ".gif" is
     * treated as video.
     */
    static final String[] videoExtensions = {".avi", ".mp4", ".mkv", ".3gp", ".gif"};
    static final String[] audioExtensions = {".mp3", ".m4a", ".wav"};
    static final String[] voiceExtensions = {".opus", ".ogg"};
    static final String[] imageExtensions = {".jpg", ".png", ".webp"};

    /**
     * A single permit, so only one watchFolder call at a time reads and extends watchedPaths and
     * observers.
     */
    Semaphore pathLock = new Semaphore(1);

    /**
     * Recursively lists the start folder and every folder below it as paths relative to the
     * storage root; plain files are left out. Every entry is inserted at index 0, so the order is
     * scrambled: start /X with child A holding B gives [/X/A, /X/A/B, /X]. An unreadable folder
     * makes listFiles return null, and the loop then throws; callers catch this.
     */
    public static ArrayList<String> listRelativePaths(File inicio) {

        ArrayList<String> Paths = new ArrayList<>();

        // Strips the storage root prefix; the "" + turns the File into its path string.
        Paths.add(0, inicio.getAbsolutePath().replace("" + Environment.getExternalStorageDirectory(), ""));
        File[] archivos = inicio.listFiles();

        for (File fichero : archivos) {
            if (fichero.isDirectory()) {
                ArrayList<String> t = listRelativePaths(fichero);
                if(t!=null) {
                    for (int i = 0; i < t.size(); i++)
                        Paths.add(0, t.get(i));
                }
            }
        }

        return Paths;

    }

    /**
     * Uses mkdir, which creates one level only, so the WhatsRemoved root has to be made before its
     * subfolders; the order of these blocks matters.
     */
    public static void createAppFolders() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved");

        if (!folder.exists())
            folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved/Archivos");
        if (!folder.exists())
            folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved/Voz");
        if (!folder.exists())
            folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved/Audio");
        if (!folder.exists())
            folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved/Video");
        if (!folder.exists())
            folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved/Imagen");
        if (!folder.exists())
            folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/WhatsRemoved/temp");
        if (!folder.exists())
            folder.mkdir();

    }

    /**
     * On Android O and later the service has to be started as a foreground service, and onCreate
     * then posts the required notification. A failed start is swallowed, and the restart alarm is
     * scheduled either way.
     */
    static void startFileService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, FileService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.getApplicationContext().startForegroundService(serviceIntent);
            else
                context.getApplicationContext().startService(serviceIntent);
        } catch (Exception ex) {
        }
        scheduleRestartAlarm(context);
    }

    /**
     * Never overwrites: an existing destination ends the call at once. Then the per-type switches
     * in Prefs decide whether this kind of file is kept. With check set, it waits for the source
     * to stop changing, and only a non-empty source is copied. I/O errors while copying reach the
     * caller.
     */
    public static void copyFile(File sourceFile, File destFile, boolean check, Context context) throws IOException {

        if (destFile.exists())
            return;

        // VERIFICAR QUE OPCIONES ESTAN ACTIVAS

        boolean isAudioEnabled = Prefs.isAudioEnabled(context);
        boolean isVideoEnabled = Prefs.isVideoEnabled(context);
        boolean isImageEnabled = Prefs.isImageEnabled(context);
        boolean isNotaEnabled = Prefs.isNoteEnabled(context);
        boolean isArchivoEnabled = Prefs.areFilesEnabled(context);

        String fileName = sourceFile.getPath();
        Log.debug("Copia", "llega");
        if (hasExtension(fileName, voiceExtensions)) {
            if (!isNotaEnabled)
                return;
        } else if (hasExtension(fileName, videoExtensions)) {
            if (!isVideoEnabled)
                return;
        } else if (hasExtension(fileName, audioExtensions)) {
            if (!isAudioEnabled)
                return;
        } else if (hasExtension(fileName, imageExtensions)) {
            if (!isImageEnabled)
                return;
        } else {
            if (!isArchivoEnabled)
                return;
        }

        Log.debug("Copia", "llega2");

        // Walks back from the end, drops everything up to and including the last '/', and keeps
        // the rest, giving the parent folder: "/r/WhatsRemoved/temp/a/b.jpg" becomes
        // "/r/WhatsRemoved/temp/a".
        String file = destFile.getAbsolutePath();
        String nuevo = "";
        boolean inicia = false;
        for (int i = file.length() - 1; i >= 0; i--) {
            if (inicia)
                nuevo = file.charAt(i) + nuevo;
            else {
                String t = "" + file.charAt(i);
                if (t.contains("/"))
                    inicia = true;
            }
        }

        Log.debug("Copia", "llega3");
        // mkdir makes one missing level only; deeper gaps are filled by mkdirs just before the
        // copy.
        File t = new File(nuevo);
        if (!t.exists())
            t.mkdir();

        Log.debug("Copia", "llega4");
        // Polls every 200 ms until the size is non-zero and equal to the previous poll. A 500-byte
        // file polls 0 then 500, sleeps, reads 500 again and stops. Only zero-length polls count
        // toward the cap of 80, so an empty file gives up after about 16 s, while a file that
        // keeps growing keeps the loop going.
        if (check) {
            long size = 0;
            int ciclar = 0;
            while (true) {
                if ((sourceFile.length() == 0 || sourceFile.length() != size) && ciclar < 80) {
                    if (sourceFile.length() == 0)
                        ciclar++;
                    size = sourceFile.length();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                } else
                    break;
            }

        }
        Log.debug("Copia", "llega5");
        // A zero-length source is skipped, so nothing is created at the destination for it.
        if (sourceFile.length() > 0) { /// no se copian archivos vacios

            if (!destFile.getParentFile().exists())
                destFile.getParentFile().mkdirs();

            if (!destFile.exists())
                destFile.createNewFile();

            // try-with-resources closes both streams even when a read or write throws; the bytes
            // are copied in 1 KB chunks.
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
        Log.debug("Copia", "llega6");
    }

    /**
     * Inner class, so it uses the service's context and delayMillis. basePath is the relative
     * folder set by watchFolder and always ends in "/".
     */
    private final class FolderObserver extends FileObserver {


        String basePath = "";
        boolean active = false;

        private FolderObserver(String path, int mask) {
            super(path, mask);

        }

        void setBasePath(String basePath) {
            this.basePath = basePath;
        }

        /**
         * Mirrors the file at the same relative path under /WhatsRemoved/temp/ on a new thread,
         * waiting for it to finish writing. For "/Media//a.jpg" the joined target
         * "…/temp//Media//a.jpg" collapses to "…/temp/Media/a.jpg".
         */
        void copyToTemp(final String relativePath) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A short pause before the file is first read; an interrupt only restores
                        // the flag and the copy goes ahead.
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    try {
                        File sdCard = Environment.getExternalStorageDirectory();
                        String desde = (sdCard.getAbsolutePath() + relativePath).replace("//", "/");
                        File source = new File(desde);
                        String hasta = (sdCard.getAbsolutePath() + "/WhatsRemoved/temp/" + relativePath).replace("//", "/");
                        File destination = new File(hasta);

                        Log.debug("desde", desde);
                        Log.debug("hasta", hasta);

                        // A file already staged is left as it is, so repeated CREATE and ATTRIB
                        // events for one file copy it once.
                        if (!destination.exists())
                            copyFile(source, destination, true, context);
                    } catch (Exception ex) {

                    }
                }
            }).start();
        }

        /**
         * Only names whose last segment has a dot get past isFolderPath, so files without an
         * extension are never saved. The work runs on a new thread: it builds a time-stamped name,
         * copies the staged temp file into the per-type folder, deletes the temp file and records
         * the copy.
         */
        void saveDeletedFile(final String relativePath) {

            if (relativePath == null)
                return;

            if (isFolderPath(relativePath))
                return;


            new Thread(new Runnable() {
                @Override
                public void run() {
                    String fileBaseName = "" + relativePath;
                    // The saved name uses .ogg for .opus, while the temp source path below keeps
                    // the name unchanged.
                    fileBaseName = fileBaseName.replace(".opus", ".ogg");

                    // The two appended spaces stop split from dropping a trailing empty segment,
                    // and trim removes them later. "/Media/a.jpg  " splits to ["", "Media", "a.jpg
                    // "], and the last part gives "a.jpg". With a trailing slash, "/Media/x/  "
                    // takes the second-to-last part, "x".
                    String t = "" + fileBaseName.charAt(fileBaseName.length() - 1);
                    if (t.contains("/")) {
                        String tfile = fileBaseName + "  ";
                        String[] tparts = tfile.split("/");
                        fileBaseName = tparts[tparts.length - 2];
                    } else {
                        String tfile = fileBaseName + "  ";
                        String[] tparts = tfile.split("/");
                        fileBaseName = tparts[tparts.length - 1];
                    }
                    fileBaseName = fileBaseName.trim();

                    // Hour, minute and day of month in the default time zone, e.g. "140509" at
                    // 14:05 on the 9th.
                    SimpleDateFormat sdf = new SimpleDateFormat("HHmmdd");
                    Date resultdate = new Date(System.currentTimeMillis());
                    String stime = sdf.format(resultdate);

                    String nuevo = "";
                    // Rebuilds the name from the end and puts the stamp just before the last dot
                    // only, because stime is emptied once used: "a.b.jpg" becomes "a.b140509.jpg".
                    // A name with no dot is left unchanged.
                    for (int i = fileBaseName.length() - 1; i >= 0; i--) {
                        nuevo = fileBaseName.charAt(i) + nuevo;

                        if (("" + fileBaseName.charAt(i)).contains(".")) {
                            nuevo = stime + nuevo;
                            stime = ""; ////  ya se agrego
                        }
                    }
                    fileBaseName = nuevo;

                    try {
                        Thread.sleep(delayMillis); /// espera de precaucion
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    try {
                        File sdCard = Environment.getExternalStorageDirectory();
                        String desde = (sdCard.getAbsolutePath() + "/WhatsRemoved/temp/" + relativePath).replace("//", "/");
                        File source = new File(desde);

                        // The target folder is picked from the new name's extension, so a renamed
                        // .ogg lands under Voz.
                        String hasta = (sdCard.getAbsolutePath() + getDestinationFolder(fileBaseName) + fileBaseName).replace("//", "/");
                        File destination = new File(hasta);

                        Log.debug("desde2", desde);
                        Log.debug("hasta2", hasta);

                        // copyFile can also decline because of the type switches or an empty
                        // source, so existence is checked both before and after the call.
                        boolean existed = destination.exists();
                        copyFile(source, destination, true, context);
                        // The staged copy is deleted whether or not a copy was made.
                        deleteFile(source); //////////// se borra el archivo temporal
                        // Only a copy made here is recorded in the feed.
                        if (existed || !destination.exists())
                            return;

                        // Both paths are stored relative to the storage root. The store is opened
                        // for this one insert and closed right after.
                        String currentPathString = desde.replace("" + sdCard.toString(), "");
                        String deletedPathString = hasta.replace("" + sdCard.toString(), "");
                        String timeStamp = "" + System.currentTimeMillis();
                        FileEntry currentMessage = new FileEntry("", "", deletedPathString, currentPathString, timeStamp, 2);

                        MessageStore dbHelper = new MessageStore(false, "FEED_BORRADO", context);
                        dbHelper.insertMessage(currentMessage);
                        dbHelper.close();

                        Log.debug("ALAAAAAAAAAAAAARMA", "Nuevo elemento borrado y guardado");
                    } catch (Exception ex) {
                    }
                }
            }).start();
        }

        /**
         * Events whose path is null or contains "nomedia" are ignored. Created, moved-in and
         * attribute-changed names are split by isFolderPath: a folder gets its own observer, so
         * new subfolders are followed, and a file is staged. Deletions trigger saveDeletedFile,
         * and all other events are ignored.
         */
        @Override
        public void onEvent(int event, String path) {

            Log.debug(tag + "evento", event + "<>" + path + "<>" + basePath);

            if(path==null)
                return;
            if(path.contains("nomedia"))
                return;

            // Masks off bits outside the standard event set, so the switch cases can match
            // exactly.
            event = event & FileObserver.ALL_EVENTS;

            String t;

            switch (event) {

                case FileObserver.CREATE:

                    t = (Environment.getExternalStorageDirectory().getAbsolutePath()
                            + basePath + "/" + path).replace("//", "/");
                    // The folder-or-file choice is made from the name alone, with no filesystem
                    // check.
                    if (isFolderPath(t)) {
                        Log.debug(tag, "Es una carpeta   " + t);
                        watchFolder(basePath + "/" + path);
                        return;
                    } else
                        Log.debug(tag, "Es un archivo   " + t);
                    copyToTemp(basePath + "/" + path);

                    break;

                case FileObserver.MOVED_TO:

                    t = (Environment.getExternalStorageDirectory().getAbsolutePath()
                            + basePath + "/" + path).replace("//", "/");
                    if (isFolderPath(t)) {
                        Log.debug(tag, "Es una carpeta   " + t);
                        watchFolder(basePath + "/" + path);
                        return;
                    } else
                        Log.debug(tag, "Es un archivo   " + t);
                    copyToTemp(basePath + "/" + path);

                    break;

                case FileObserver.ATTRIB:

                    t = (Environment.getExternalStorageDirectory().getAbsolutePath()
                            + basePath + "/" + path).replace("//", "/");
                    if (isFolderPath(t)) {
                        Log.debug(tag, "Es una carpeta   " + t);
                        watchFolder(basePath + "/" + path);
                        return;
                    } else
                        Log.debug(tag, "Es un archivo   " + t);
                    copyToTemp(basePath + "/" + path);

                    break;


                case FileObserver.DELETE:

                    saveDeletedFile(basePath + "/" + path);
                    break;

                case FileObserver.DELETE_SELF:

                    saveDeletedFile(basePath + "/" + path);
                    break;


            }

        }
    }

    /**
     * Adds a trailing slash so that "/a" and "/a/" are treated as one path. The comma-wrapped
     * membership test keeps "/a/" from matching "/ab/": ",,/a/," contains ",/a/,". The observer
     * watches the absolute folder but keeps the relative path as basePath for building event
     * paths.
     */
    public void watchFolder(String path) {

        try {

            path = (path + "/").replace("//", "/");

            // Waits up to 25 s for the single permit.
            pathLock.tryAcquire(25, TimeUnit.SECONDS);

            if (!(watchedPaths + ",").contains("," + path + ",")) {
                watchedPaths = watchedPaths + "," + "," + path;
                FolderObserver obs = new FolderObserver(Environment.getExternalStorageDirectory().toString() + path, FileObserver.ALL_EVENTS);
                obs.setBasePath(path);
                observers.add(obs);
                observers.get(observers.size() - 1).startWatching();
                Log.debug(tag + " carpeta", path);
            }

            pathLock.release();

        } catch (InterruptedException ex) {
            // Hands the permit back on interrupt so that later calls are not blocked.
            pathLock.release();
            Log.debug(tag + "Exception ", ex.toString());
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Folder setup and scanning run on background threads, so onCreate returns quickly. On O and
     * later it posts the foreground notification, which a service started with
     * startForegroundService must do soon after starting.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        try {

            context = this;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Log.debug(tag, "uno");
                    // Without storage permission, nothing is watched in this run.
                    if (!MensajeService.hasStoragePermissions(context))
                        return;

                    Log.debug(tag, "uno");
                    try {
                        createAppFolders();
                    } catch (Exception ex) {
                        Log.debug(tag, ex.toString());
                    }

                    Log.debug(tag, "uno");
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<String> Paths = new ArrayList<String>();

                                // Each configured folder is added directly and again through its
                                // expansion. The duplicate is harmless, since watchFolder skips
                                // paths it already watches.
                                ArrayList<String> list = Prefs.getFolders(context);
                                for (int i = 0; i < list.size(); i++) {
                                    ArrayList<String> s = null;
                                    try {
                                        s = listRelativePaths(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                                + list.get(i)));
                                    } catch (Exception ex) {
                                        Log.debug("directorio error", ex.toString());
                                    }

                                    Paths.add(list.get(i));

                                    if (s != null) {
                                        for (int j = 0; j < s.size(); j++) {
                                            Log.debug("directorio", s.get(j));
                                            Paths.add(s.get(j));
                                        }
                                    }
                                }

                                try {
                                    Log.debug(tag, "Paths=" + Paths);
                                    if (Paths.size() > 0) {

                                        for (int i = 0; i < Paths.size(); i++) {

                                            watchFolder(Paths.get(i));

                                        }
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        }).start();
                    } catch (OutOfMemoryError ex) {

                    }
                }
            }).start();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A minimum-importance channel and notification; startForeground uses notification
                // id 100.
                NotificationChannel channel = new NotificationChannel("Color.com.whats_removed",
                        "WhatsRemoved",
                        NotificationManager.IMPORTANCE_MIN);
                channel.setImportance(NotificationManager.IMPORTANCE_MIN);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Color.com.whats_removed");
                builder.setContentTitle("service")
                        .setSmallIcon(R.drawable.transparente)
                        .setPriority(NotificationCompat.PRIORITY_MIN);
                startForeground(100, builder.build());
            }
        } catch (OutOfMemoryError ex) {

        }
    }

    /**
     * Pause in milliseconds before both observer threads touch the file.
     */
    int delayMillis = 200; /// 0.2 segundos

    /**
     * Gives the same per-type decision as the filter in copyFile, as a boolean; used by
     * backupRecentFiles and purgeTempFiles.
     */
    static boolean shouldKeepFile(String fileName, Context context) {
        boolean isAudioEnabled = Prefs.isAudioEnabled(context);
        boolean isVideoEnabled = Prefs.isVideoEnabled(context);
        boolean isImageEnabled = Prefs.isImageEnabled(context);
        boolean isNotaEnabled = Prefs.isNoteEnabled(context);
        boolean isArchivoEnabled = Prefs.areFilesEnabled(context);

        if (hasExtension(fileName, voiceExtensions)) {
            if (!isNotaEnabled)
                return false;
        } else if (hasExtension(fileName, videoExtensions)) {
            if (!isVideoEnabled)
                return false;
        } else if (hasExtension(fileName, audioExtensions)) {
            if (!isAudioEnabled)
                return false;
        } else if (hasExtension(fileName, imageExtensions)) {
            if (!isImageEnabled)
                return false;
        } else {
            if (!isArchivoEnabled)
                return false;
        }

        return true;
    }

    /**
     * Suffix matching is case-sensitive, so "IMG.JPG" matches no image entry and falls through to
     * the general file type.
     */
    static boolean hasExtension(String fileName, String[] extensions) {
        for (int i = 0; i < extensions.length; i++) {
            if (fileName.endsWith(extensions[i]))
                return true;
        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is not used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the service only when isStorageStepPending returns true. Unlike startFileService, it
     * schedules no restart alarm.
     */
    static void startIfInstalled(Context context) {
        if (InstalacionSimple.isStorageStepPending(context)) {
            try {
                Intent serviceIntent = new Intent(context, FileService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.getApplicationContext().startForegroundService(serviceIntent);
                else
                    context.getApplicationContext().startService(serviceIntent);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays and no error is
     * raised.
     */
    static void deleteFile(File sourceFile) {

        File file = new File(sourceFile.getAbsolutePath());
        file.delete();
    }

    /**
     * Decides by name only: a path is a folder when its last segment has no dot. "/" splits into
     * an empty array, so indexing throws and the method returns false.
     */
    static boolean isFolderPath(String path) {
        try {
            String[] parts = path.split("/");

            if (parts[parts.length - 1].contains("."))
                return false;
            else
                return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the same type order as copyFile. The folder has leading and trailing slashes, and
     * callers add the name after it.
     */
    static String getDestinationFolder(String name) {
        if (hasExtension(name, voiceExtensions)) {
            return "/WhatsRemoved/Voz/";
        } else if (hasExtension(name, videoExtensions)) {
            return "/WhatsRemoved/Video/";
        } else if (hasExtension(name, audioExtensions)) {
            return "/WhatsRemoved/Audio/";
        } else if (hasExtension(name, imageExtensions)) {
            return "/WhatsRemoved/Imagen/";
        } else {
            return "/WhatsRemoved/Archivos/";
        }
    }

    /**
     * Repeats every 15 minutes, with the first run 15 minutes from now. The same intent and
     * request code give the same PendingIntent, so calling this again replaces the earlier alarm.
     */
    static void scheduleRestartAlarm(Context context) {

        Intent intent = new Intent(context, BroadcastReinicio.class);
        PendingIntent pintent = PendingIntent.getBroadcast(context, 7, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long firstMillis = System.currentTimeMillis();
        long millis15 = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        // RTC_WAKEUP uses wall-clock time and can wake the device; on Android 4.4 and later
        // setRepeating alarms are inexact.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis + millis15, millis15, pintent);

    }

    /**
     * Deletes direct children only. A non-empty subfolder fails to delete without notice, and a
     * null listing is caught.
     */
    static void clearDirectory(File directory) {
        try {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * On a new thread, copies every wanted file modified since the cutoff into the temp mirror,
     * for the configured folders and all their subfolders, and then purges temp. The copy uses
     * check=false, so there is no waiting for writes to settle.
     */
    static void backupRecentFiles(Context context) {

        if (!MensajeService.hasStoragePermissions(context))
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {

                createAppFolders();

                ArrayList<String> list = Prefs.getFolders(context);
                Log.debug("DIRECTORIO-S", "=" + list.size());
                for (int j = 0; j < list.size(); j++) {
                    ArrayList<String> t = null;
                    try {
                        t = listRelativePaths(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + list.get(j)));
                    } catch (Exception ex) {
                        Log.debug("directorio error", ex.toString());
                    }
                    if (t == null)
                        continue;

                    // Puts the configured folder first; it is also in the listing, and files
                    // already staged are skipped.
                    t.add(0, list.get(j));

                    // Prefs.getDays is subtracted directly from the current millis, so its value
                    // is used as a span in milliseconds.
                    long timeLimit = System.currentTimeMillis() - Prefs.getDays(context);

                    for (int i = 0; i < t.size(); i++) {

                        String sPath = (Environment.getExternalStorageDirectory().toString() + t.get(i)).replace("//", "/");

                        File folder = new File(sPath);

                        try {
                            File Files[] = folder.listFiles();
                            for (int k = 0; k < Files.length; k++) {

                                Log.debug("DIRECTORIO", "=" + Files[k].getAbsolutePath());

                                if (Files[k].isDirectory())
                                    continue;

                                if(Files[k].lastModified()>=timeLimit) { /// Verificar archivo, que haya sido modificado despues del limite de tiempo

                                    if (!shouldKeepFile(Files[k].getName(), context))
                                    continue;

                                    try {

                                        // Maps the absolute path into the temp mirror:
                                        // "/root/M/a.jpg" becomes
                                        // "/root/WhatsRemoved/temp//M/a.jpg", then
                                        // "/root/WhatsRemoved/temp/M/a.jpg".
                                        String destination = Files[k].getAbsolutePath().replace("" + Environment.getExternalStorageDirectory().getAbsolutePath()
                                                , Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsRemoved/temp/").replace("//", "/").replace("//","/");
                                        File TempFile = new File(destination);

                                        if (!TempFile.exists()) {
                                            String desde = (sPath + "/" + Files[k].getName()).replace("//", "/");
                                            File source = new File(desde);
                                            File dest = new File(destination);

                                            Log.debug("desde7", desde);
                                            Log.debug("hasta7", destination);

                                            Log.debug("ARCHIVOS", "copiado = " + Files[k].getName());
                                            copyFile(source, dest, false, context);
                                        }
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }

                // Runs after every folder has been copied, and starts its own thread.
                purgeTempFiles(context);

            }
        }).start();
    }

    /**
     * Walks temp and every folder below it and deletes files older than the same cutoff or of a
     * type now switched off. Folders are never removed. Only one root is listed, so the outer loop
     * runs once.
     */
    static void purgeTempFiles(Context context) {

        if (!MensajeService.hasStoragePermissions(context))
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {

                String destRoute = "/WhatsRemoved/temp/";

                ArrayList<String> Paths = new ArrayList<String>();
                Paths.add(destRoute);

                for (int z = 0; z < Paths.size(); z++) {
                    ArrayList<String> t = null;
                    try {
                        t = listRelativePaths(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Paths.get(z)));
                    } catch (Exception ex) {
                        Log.debug("directorio error", ex.toString());
                    }
                    if (t == null)
                        continue;

                    t.add(0, Paths.get(z));

                    long timeLimit = System.currentTimeMillis() - Prefs.getDays(context);

                    for (int i = 0; i < t.size(); i++) {

                        String sPath = (Environment.getExternalStorageDirectory().toString() + t.get(i)).replace("//", "/");

                        File folder = new File(sPath);

                        try {
                            File Files[] = folder.listFiles();
                            for (int k = 0; k < Files.length; k++) {

                                if (Files[k].isDirectory())
                                    continue;

                                if(Files[k].lastModified()<timeLimit || !shouldKeepFile(Files[k].getName(), context)) { /// Borrar archivos anteriores al limite de tiempo o de tipos desactivados

                                    try {
                                        Log.debug("ARCHIVOS", "borrado = " + Files[k].getName());
                                        Files[k].delete();
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }).start();
    }



}
