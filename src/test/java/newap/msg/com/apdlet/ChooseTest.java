/*
 * Robolectric tests of the two setup lists. install registers launchable packages for the app
 * list, laidOut waits for an adapter and forces a layout so rows exist, and names reads the labels
 * of the rows on screen. The app test flips a switch and checks Prefs; the folder test builds real
 * directories, taps a row to expand it and flips a check box.
 */
package newap.msg.com.apdlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the package with a label and one activity that answers MAIN with LAUNCHER, which
     * is what AppCatalog queries, so the app appears under that label.
     */
    void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static RecyclerView laidOut(RecyclerView list) throws InterruptedException {
        // Polls up to 10 times, 100 ms apart, and drains the main looper each time, since the
        // screen may attach its adapter after setup returns.
        for (int i = 0; i < 10 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without an explicit measure and layout no child views exist, and getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Reads only rows that are laid out, so each list under test must fit in the 480 by 800
     * layout.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nombre)).getText().toString());
        }
        return names;
    }

    @Test
    public void launchableAppsAreListedAndTheirTogglesListAndUnlistThem() throws Exception {
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        SeleccionarAplicaciones screen = Robolectric.buildActivity(SeleccionarAplicaciones.class).setup().get();
        RecyclerView list = laidOut((RecyclerView) screen.findViewById(R.id.recycler_view));
        List<String> shown = names(list);
        // Exactly the two installed packages are expected, each shown by its label.
        assertEquals(2, shown.size());
        assertTrue(shown.contains("Alpha") && shown.contains("Beta"));

        Switch toggle = (Switch) list.getChildAt(shown.indexOf("Beta")).findViewById(R.id.seleccion);
        // performClick flips the switch, which fires the adapter's listener and writes Prefs.
        toggle.performClick();
        assertTrue(Prefs.isAppListed("com.example.beta", app));
        toggle.performClick();
        assertFalse(Prefs.isAppListed("com.example.beta", app));

        screen.findViewById(R.id.siguiente).performClick();
        assertEquals(SeleccionarCarpetasPregunta.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFolderTreeExpandsOnTapAndItsChecksStoreTheFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "DCIM/Camera").mkdirs();
        new File(root, "Download").mkdirs();
        // The app's temp folder is created too; the assert below expects its top folder not to be
        // offered.
        new File(root, FilesTest.TEMP).mkdirs();
        SeleccionarCarpetas screen = Robolectric.buildActivity(SeleccionarCarpetas.class).setup().get();
        // Two rounds of sleep and idle give the screen's loading time to finish and let its posted
        // work run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = laidOut((RecyclerView) screen.findViewById(R.id.recycler_view));
        assertEquals(List.of("DCIM", "Download"), names(list));

        // Tapping DCIM inserts its child directly below it, ahead of Download.
        list.getChildAt(0).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        list = laidOut((RecyclerView) screen.findViewById(R.id.recycler_view));
        assertEquals(List.of("DCIM", "Camera", "Download"), names(list));

        CheckBox check = (CheckBox) list.getChildAt(1).findViewById(R.id.seleccion);
        check.performClick();
        // Folders are stored as paths from the storage root, with a leading slash.
        assertEquals(List.of("/DCIM/Camera"), Prefs.getFolders(app));
        check.performClick();
        assertTrue(Prefs.getFolders(app).isEmpty());
    }
}
