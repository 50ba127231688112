package newap.msg.com.apdlet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One stored item: a notification line, a history line or a saved file. artist holds the file
 * path or name (empty for a message), info the app's package for a message or the temp path for
 * a file, and time the epoch milliseconds as text.
 */
public class FileEntry {

    long id = -1;
    String message;
    String user;
    String artist;
    String info;
    String time;
    int type;
    long modified;

    public FileEntry(String message, String user, String artist, String info, String time, int type) {
        this.message = message;
        this.user = user;
        this.artist = artist;
        this.info = info;
        this.type = type;
        setTime(time);
    }

    public String getMessage() {
        return message;
    }

    public String getUser() {
        return user;
    }

    public String getArtist() {
        return artist;
    }

    public String getName() {
        return artist;
    }

    public String getFilePath() {
        return artist;
    }

    public String getInfo() {
        return info;
    }

    public void setTime(String time) {
        this.time = time;
        try {
            modified = Long.parseLong(time);
        } catch (Exception e) {
            modified = 0;
        }
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /** The date header of FileAdapter, in the device's medium date format. */
    public String formatDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(modified));
    }

    /** The row time of FileAdapter, as hours and minutes. */
    public String formatTime() {
        return new SimpleDateFormat("HH:mm").format(new Date(modified));
    }
}
