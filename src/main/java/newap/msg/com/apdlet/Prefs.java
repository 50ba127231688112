/*
 * Reads and writes app settings as typed key/value pairs, each through small get and put helpers.
 * Folders are stored as a count under "CARPETAS_TAMANHO" plus one key per index, "CARPETAS//0",
 * "CARPETAS//1" and so on. Watched apps are packed into one space-separated string of
 * "<app>pkg</app><not>n</not>" tokens. getApps parses that string, and every app edit except
 * addApp rebuilds and rewrites the whole string. Day spans and the last-update time are kept as
 * numeric strings.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Every setting lives in the "DATO" preferences file, opened in private mode. Writes use commit(),
 * which writes synchronously on the calling thread.
 */
public class Prefs {

    /**
     * One parsed app token; notifyMode 1 means notifying, and any other value means not.
     */
    static class AppEntry {

        String packageName;
        int notifyMode;

        AppEntry(String packageName, int notifyMode) {
            this.packageName = packageName;
            this.notifyMode = notifyMode;
        }

        boolean isNotifying() {
            return notifyMode == 1;
        }

    }


    static int getSavedMode(Context context) {
        return (int) getIntPref("87cgfd89c7arg", 1, context);
    }


    static int getIntPref(String key, int defaultValue, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DATO", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }


    /**
     * Uppercases the first character, so "whatsapp" becomes "Whatsapp"; a one-character or empty
     * string is uppercased whole.
     */
    static String capitalize(String string) {
        if (string.length()>1) {
            return string.substring(0,1).toUpperCase() + string.substring(1);
        } else {
            return string.toUpperCase();
        }
    }


    static String getStringPref(String key, String defaultValue, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DATO", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }


    /**
     * Negative modes are stored as 0.
     */
    static void setSavedMode(int mode, Context context) {
        if (mode < 0) {
            mode = 0;
        }
        putIntPref("87cgfd89c7arg", mode, context);
    }


    static void setWindowOpen(int request, boolean open, Context context) {
        putBoolPref("VENTANA"+request, open, context);
    }


    static void setOpenFolder(String folder, Context context) {
        putStringPref("ABRIR_CARPETA", folder, context);
    }


    static String getOpenFolder(Context context) {
        return getStringPref("ABRIR_CARPETA", "", context);
    }


    /**
     * count sets how many indexes are read, and empty values are skipped, so the result can be
     * shorter than count.
     */
    static ArrayList<String> getFolders(Context context) {
        ArrayList<String> folders = new ArrayList<>();
        int count = getIntPref("CARPETAS_TAMANHO", 0, context);
        for (int i = 0; i < count; i++) {
            String folder = getStringPref("CARPETAS//"+i, "", context);
            if (folder.length() > 0) {
                folders.add(folder);
                Log.debug("APARECE", folder);
            }
        }
        return folders;
    }


    static boolean hasFolder(String folder, Context context) {
        ArrayList<String> folders = getFolders(context);
        for (int i=0; i<folders.size(); i++) {
            if (folders.get(i).equals(folder)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Writes the entries first, then the count. Saving 2 folders after 3 leaves "CARPETAS//2"
     * stored, but getFolders never reads it because the count is now 2.
     */
    static void saveFolders(ArrayList<String> folders, Context context) {
        for (int i=0; i<folders.size(); i++) {
            putStringPref("CARPETAS//"+i, folders.get(i), context);
        }
        putIntPref("CARPETAS_TAMANHO", folders.size(), context);
    }


    /**
     * Drops every entry equal to folder and rewrites the list.
     */
    static void removeFolder(String folder, Context context) {
        Log.debug("DIRECTORIO", "QUITAR"+folder);

        ArrayList<String> folders = getFolders(context);
        ArrayList<String> remaining = new ArrayList<>();
        for (int i=0; i<folders.size(); i++) {
            if (!folders.get(i).equals(folder)) {
                remaining.add(folders.get(i));
            }
        }
        saveFolders(remaining, context);
    }


    /**
     * Appends and saves only when the folder is not already present.
     */
    static void addFolder(String folder, Context context) {
        Log.debug("DIRECTORIO", "ANHADIR" + folder);

        ArrayList<String> folders = getFolders(context);
        boolean found = false;
        for (int i=0; i<folders.size(); i++) {
            if (folders.get(i).equals(folder)) {
                found = true;
            }
        }
        if (!found) {
            folders.add(folder);
            saveFolders(folders, context);
        }
    }


    /**
     * Stored as milliseconds in a string; for example, days 2 gives 2 × 86400000 = "172800000",
     * which is also the getDays default.
     */
    static void setDays(int days, Context context) {
        long dayMillis = 1000*60*60*24L;
        long millis = dayMillis*days;
        putStringPref("DIAS", ""+millis, context);
    }


    /**
     * Unlike getLastUpdate, nothing catches a non-numeric value here, so parseLong would throw.
     */
    static long getDays(Context context) {
        return Long.parseLong(getStringPref("DIAS", "172800000", context));
    }


    static void putIntPref(String key, int value, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DATO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    static void setImageEnabled(boolean enabled, Context context) {
        putBoolPref("IMAGEN", enabled, context);
    }


    static void setVideoEnabled(boolean enabled, Context context) {
        putBoolPref("VIDEO", enabled, context);
    }


    static void setNoteEnabled(boolean enabled, Context context) {
        putBoolPref("NOTA", enabled, context);
    }


    static void setAudioEnabled(boolean enabled, Context context) {
        putBoolPref("AUDIO", enabled, context);
    }


    static void setFilesEnabled(boolean enabled, Context context) {
        putBoolPref("ARCHIVOS", enabled, context);
    }


    /**
     * Appends a token with notify mode 1 without checking isAppListed; trim removes the leading
     * space when the list was empty.
     */
    static void addApp(String packageName, Context context) {
        String list = getStringPref("LISTAAPPS", "", context);
        list+=" <app>"+packageName+"</app><not>1</not>";
        list = list.trim();
        putStringPref("LISTAAPPS", list, context);
    }


    /**
     * The closing tag is part of the match, so "com.a" does not match "<app>com.ab</app>".
     */
    static boolean isAppListed(String packageName, Context context) {
        String list = " "+getStringPref("LISTAAPPS", "", context)+" ";
        String token = "<app>"+packageName+"</app>";
        if (list.contains(token)) {
            return true;
        } else {
            return false;
        }
    }


    static void removeApp(String packageName, Context context) {
        ArrayList<AppEntry> list = getApps(context);
        ArrayList<AppEntry> newList = new ArrayList<>();
        for(int i=0; i<list.size(); i++) {
            if (!list.get(i).packageName.equals(packageName)) {
                newList.add(list.get(i));
            }
        }
        String newString = "";
        for(int i=0; i<newList.size(); i++) {
            newString+="<app>"+newList.get(i).packageName+"</app><not>"+newList.get(i).notifyMode+"</not> ";
        }
        newString = newString.trim();
        putStringPref("LISTAAPPS", newString, context);
    }


    /**
     * Sets mode 1 or 0 on matching entries; if the package is absent, nothing is added.
     */
    static void setAppNotify(String packageName, boolean notify, Context context) {
        ArrayList<AppEntry> list = getApps(context);
        ArrayList<AppEntry> newList = new ArrayList<>();
        for(int i=0; i<list.size(); i++) {
            if (!list.get(i).packageName.equals(packageName)) {
                newList.add(list.get(i));
            } else {
                newList.add(new AppEntry(list.get(i).packageName, notify ? 1 : 0));
            }
        }
        String newString = "";
        for(int i=0; i<newList.size(); i++) {
            newString+="<app>"+newList.get(i).packageName+"</app><not>"+newList.get(i).notifyMode+"</not> ";
        }
        newString = newString.trim();
        putStringPref("LISTAAPPS", newString, context);
    }


    /**
     * An empty list returns an empty array rather than one empty token.
     */
    static String[] getAppTokens(Context context) {
        String list = getStringPref("LISTAAPPS", "", context);
        list = list.trim();
        if (list.length() == 0) {
            return  new String[0];
        }
        return list.split(" ");
    }


    static ArrayList<AppEntry> getApps(Context context) {
        String[] strings = getAppTokens(context);
        ArrayList<AppEntry> apps = new ArrayList<>();
        for (int i=0; i<strings.length; i++) {

            String app = "";
            int notifyMode = 0;
            try {
                // For "<app>com.x</app><not>1</not>", the first split gives
                // "com.x</app><not>1</not>" and then "com.x", and the mode parses from "1</not>"
                // to 1.
                app = strings[i].split("<app>")[1].split("</app>")[0];
                notifyMode = Integer.parseInt(strings[i].split("<not>")[1].split("</not>")[0]);
            } catch (Exception e) {
                // malformed entries fall back to notify mode 0
            }

            apps.add(new AppEntry(app, notifyMode));

        }
        return apps;
    }


    /**
     * Returns the first entry with that package, or null if none matches.
     */
    static AppEntry getApp(String packageName, Context context) {
        ArrayList<AppEntry> list = getApps(context);
        for(int i=0; i<list.size(); i++) {
            if (list.get(i).packageName.equals(packageName)) {
                return list.get(i);
            }
        }
        return null;
    }


    static void putStringPref(String key, String value, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DATO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    static void putBoolPref(String key, boolean value, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DATO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Notes and images default to on; video, audio and files default to off.
     */
    static boolean isNoteEnabled(Context context) {
        return getBoolPref("NOTA", true, context);
    }


    static boolean isImageEnabled(Context context) {
        return getBoolPref("IMAGEN", true, context);
    }


    static boolean isVideoEnabled(Context context) {
        return getBoolPref("VIDEO", false, context);
    }


    static boolean isAudioEnabled(Context context) {
        return getBoolPref("AUDIO", false, context);
    }


    static boolean areFilesEnabled(Context context) {
        return getBoolPref( "ARCHIVOS", false, context);
    }


    static boolean getBoolPref(String key, boolean defaultValue, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DATO", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    static boolean isWindowOpen(int request, Context context) {
        return getBoolPref("VENTANA"+request, true, context);
    }


    /**
     * Stores the current time in milliseconds as a string; getLastUpdate returns 0 if the value is
     * missing or unparsable.
     */
    static void touchLastUpdate(Context context) {
        putStringPref("ULTIMA_ACTUALIZACION", System.currentTimeMillis()+"", context);
    }


    static long getLastUpdate(Context context) {
        try {
            return Long.parseLong(getStringPref("ULTIMA_ACTUALIZACION", "0", context));
        } catch (Exception e) {
            return 0;
        }
    }


}
