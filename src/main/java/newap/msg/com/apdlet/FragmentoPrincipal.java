/*
 * Builds the page list from a feed entry plus Prefs.getApps and shows it in a horizontal
 * RecyclerView through AppAdapter. Every tap goes to selectPage, which sets the selected flags,
 * redraws the bar and swaps the fragment in the container. The buttons below open
 * ActividadArchivos on each category folder from FileService.getDestinationFolder. Static helpers
 * open the first listed autostart screen that resolves, and instance helpers handle the
 * interstitial, a one-time rating dialog and relaunching.
 */
package newap.msg.com.apdlet;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import newap.msg.com.apdlet.ads.InterstitialStandIn;

/**
 * Main screen: a horizontal bar of pages, the deleted-items feed first and then one page per
 * listed app, with the selected page's fragment below it.
 */
public class FragmentoPrincipal extends AppCompatActivity {

    /**
     * One bar entry; after selectPage, exactly one of them has selected set.
     */
    static class PageItem {
        Prefs.AppEntry page;
        boolean selected;

        PageItem(Prefs.AppEntry page, boolean selected) {
            this.page = page;
            this.selected = selected;
        }
    }

    /** Known OEM autostart screens; findAutostartId gives the position of the first that resolves, plus one. */
    static final ComponentName[] AUTOSTART_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    };

    /**
     * Index 0 is always the feed, so app pages start at 1, in the order Prefs.getApps returns
     * them.
     */
    ArrayList<PageItem> pages = new ArrayList<>();
    AppAdapter adapter;
    InterstitialStandIn interstitial = new InterstitialStandIn();

    public static void launch(Context context) {
        Intent intent = new Intent(context, FragmentoPrincipal.class);
        // NEW_TASK lets this start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        if (Prefs.getBoolPref("TEMA", false, this)) setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmento_principal);

        // An empty package name marks the feed page; selectPage tests its length to pick
        // FeedFragment.
        pages.add(new PageItem(new Prefs.AppEntry("", 0), true));
        for (Prefs.AppEntry app : Prefs.getApps(this)) {
            pages.add(new PageItem(app, false));
        }
        RecyclerView bar = (RecyclerView) findViewById(R.id.lista_apps);
        bar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new AppAdapter(this, pages);
        adapter.setOnItemClickListener(new AppAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectPage(position);
            }
        });
        bar.setAdapter(adapter);
        // Runs after the adapter is attached, so the first screen shows the feed.
        selectPage(0);

        findViewById(R.id.ajustes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActividadAjustes.launch(FragmentoPrincipal.this);
            }
        });
        int[] folderButtons = {R.id.carpeta_imagen, R.id.carpeta_video, R.id.carpeta_audio, R.id.carpeta_voz, R.id.carpeta_archivos};
        // A sample name of each type gives its category folder, as FileService saves it.
        String[] samples = {"x.jpg", "x.mp4", "x.mp3", "x.ogg", "x"};
        for (int i = 0; i < folderButtons.length; i++) {
            final String folder = FileService.getDestinationFolder(samples[i]);
            findViewById(folderButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActividadArchivos.openFolder(folder, FragmentoPrincipal.this);
                }
            });
        }
    }

    /** Marks the page as selected and shows its fragment: the feed for the first, else the app's history. */
    void selectPage(int position) {
        // Positions out of range are ignored, and the current selection and fragment stay as they
        // are.
        if (position < 0 || position >= pages.size()) return;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).selected = i == position;
        }
        refreshAdapter();
        Prefs.AppEntry entry = pages.get(position).page;
        // For example, position 0 (package "") gives a new FeedFragment, while an app page passes
        // its AppEntry to AppMessagesFragment; replace drops whatever fragment the container held.
        Fragment fragment = entry.packageName.length() == 0 ? new FeedFragment() : new AppMessagesFragment().newInstance(entry);
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }

    void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    void restartActivity() {
        // The new instance reruns onCreate, so it rereads the theme flag and the listed apps;
        // finishing this instance removes it.
        launch(this);
        finish();
    }

    /** True when an interstitial was shown. */
    boolean tryShowInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }
        return false;
    }

    void showAdThen(ItemActions.ItemActionListener action) {
        tryShowInterstitial();
        // The action runs right away, whether or not an ad was shown.
        action.onAction();
    }

    /** Asks once to rate the app; yes opens its store page. */
    void setupRatingPrompt() {
        if (Prefs.getBoolPref("CALIFICAR", false, this)) return;
        // The flag is stored before the dialog opens, so the prompt does not come back even if it
        // is dismissed without an answer.
        Prefs.putBoolPref("CALIFICAR", true, this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.calificar)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // When no app handles the market scheme, the exception is swallowed
                            // and nothing opens.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /** Tells the pages that back was pressed; the app page closes its detail panel. */
    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this screen by itself; only receivers of
        // this action react.
        sendBroadcast(new Intent("color.dev.com.magenta.lista.atras"));
    }

    static int findAutostartId(Context context) {
        // Screens are tried in array order, and the id is the index plus one so that 0 can mean
        // none: a match on the third entry returns 3.
        for (int i = 0; i < AUTOSTART_SCREENS.length; i++) {
            Intent intent = new Intent().setComponent(AUTOSTART_SCREENS[i]);
            if (context.getPackageManager().resolveActivity(intent, 0) != null) return i + 1;
        }
        return 0;
    }

    static void openAutostartSettings(Context context) {
        int id = findAutostartId(context);
        // Zero means no known screen resolves, so nothing starts; any failure to start the found
        // screen is ignored.
        if (id == 0) return;
        try {
            context.startActivity(new Intent().setComponent(AUTOSTART_SCREENS[id - 1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }
}
