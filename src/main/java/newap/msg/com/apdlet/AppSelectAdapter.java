/*
 * Binds each package in the given list to a row with the icon and label looked up through
 * AppCatalog and a switch that shows Prefs.isAppListed. Flipping the switch writes straight to
 * Prefs, so a toggle never changes the list the adapter holds.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

/**
 * One row per app with its icon, label and a toggle that lists (Prefs.addApp) or unlists
 * (Prefs.removeApp) it.
 */
public class AppSelectAdapter extends RecyclerView.Adapter<AppSelectAdapter.AppHolder> {

    /** Implemented by the screen that hosts the list. */
    public interface AppToggleListener {
    }

    private final Context context;
    /**
     * Held as given rather than copied, so getItemCount and each bind read the caller's list
     * directly; a caller that changes it must notify the adapter.
     */
    private final List<AppCatalog.PackageActivities> apps;
    private final AppCatalog catalog;

    AppSelectAdapter(Context context, List<AppCatalog.PackageActivities> apps, AppToggleListener listener) {
        this.context = context;
        this.apps = apps;
        // Built once per adapter and asked again on every bind; a package that is no longer
        // installed shows its package name and the bundled icon rather than failing.
        this.catalog = new AppCatalog(context);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        final String pkg = apps.get(position).packageName;
        holder.icon.setImageDrawable(catalog.getAppIcon(pkg));
        holder.label.setText(catalog.getAppLabel(pkg));
        // The old listener is dropped first, so showing the stored state writes nothing.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(Prefs.isAppListed(pkg, context));
        // The listener captures this bind's package, so a recycled holder always writes for the
        // package it now shows. It is attached only after setChecked, so only the user's flip
        // reaches Prefs.
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    Prefs.addApp(pkg, context);
                } else {
                    Prefs.removeApp(pkg, context);
                }
            }
        });
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        Switch toggle;

        AppHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.imagen);
            label = (TextView) itemView.findViewById(R.id.nombre);
            toggle = (Switch) itemView.findViewById(R.id.seleccion);
        }
    }
}
