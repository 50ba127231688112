package newap.msg.com.apdlet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores the items of one list: an app's current notification lines (history false, the
 * package), that app's history (history true, the package), or the deleted feed (false,
 * "FEED_BORRADO"). All lists share one table, told apart by their name and history flag.
 */
public class MessageStore extends SQLiteOpenHelper {

    private static final String TABLE = "mensajes";

    private final String list;
    private final String history;

    public MessageStore(boolean history, String name, Context context) {
        super(context, "mensajes.db", null, 1);
        this.list = name;
        this.history = history ? "1" : "0";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, lista TEXT, historial INTEGER,"
                + " mensaje TEXT, usuario TEXT, artista TEXT, info TEXT, tiempo TEXT, tipo INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The list's items in the order they were inserted. */
    public ArrayList<FileEntry> loadMessages() {
        ArrayList<FileEntry> items = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"id", "mensaje", "usuario", "artista", "info", "tiempo", "tipo"},
                "lista = ? AND historial = ?", new String[]{list, history}, null, null, "id");
        try {
            while (c.moveToNext()) {
                FileEntry item = new FileEntry(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6));
                item.id = c.getLong(0);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    public void insertMessage(FileEntry item) {
        ContentValues values = new ContentValues();
        values.put("lista", list);
        values.put("historial", history);
        values.put("mensaje", item.message);
        values.put("usuario", item.user);
        values.put("artista", item.artist);
        values.put("info", item.info);
        values.put("tiempo", item.time);
        values.put("tipo", item.type);
        item.id = getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteMessage(FileEntry item) {
        getWritableDatabase().delete(TABLE, "lista = ? AND historial = ? AND id = ?",
                new String[]{list, history, String.valueOf(item.id)});
    }

    public void clearMessages() {
        getWritableDatabase().delete(TABLE, "lista = ? AND historial = ?", new String[]{list, history});
    }

    /**
     * The app's notification went away: its current list is dropped, so the next notification
     * starts a new comparison.
     */
    public void processRemoval() {
        clearMessages();
    }
}
