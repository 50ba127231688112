package newap.msg.com.apdlet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the installed apps from the package manager: the launchable ones, their labels and icons.
 */
public class AppCatalog {

    static class PackageActivities {
        String packageName;

        PackageActivities(String packageName) {
            this.packageName = packageName;
        }
    }

    private final Context context;

    AppCatalog(Context context) {
        this.context = context;
    }

    /** One entry per package that has a launcher activity, in the package manager's order. */
    List<PackageActivities> getLaunchableApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<PackageActivities> apps = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            if (!seen.contains(pkg)) {
                seen.add(pkg);
                apps.add(new PackageActivities(pkg));
            }
        }
        return apps;
    }

    /** The app's label, or the package name for a package that is not installed. */
    String getAppLabel(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** The app's icon, or the bundled icon for a package that is not installed. */
    Drawable getAppIcon(String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getResources().getDrawable(R.drawable.icono);
        }
    }
}
