/*
 * Binds each row from the folder path at its position: the name and indent come from the path
 * alone, the check state from Prefs.hasFolder, and a tap on the row hands the live adapter
 * position to the ProgressListener the host supplied.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per shown folder: its name, indented by depth, and a check box that adds
 * (Prefs.addFolder) or removes (Prefs.removeFolder) it. Tapping the row reports its position, so
 * SeleccionarCarpetas expands or collapses its children.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

    private final ArrayList<SeleccionarCarpetas.FolderItem> folders;
    private final Context context;
    private final ProgressHolder.ProgressListener listener;

    FolderAdapter(ArrayList<SeleccionarCarpetas.FolderItem> folders, Context context, ProgressHolder.ProgressListener listener) {
        this.folders = folders;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_carpeta, parent, false));
    }

    @Override
    public void onBindViewHolder(final FolderHolder holder, int position) {
        final String path = folders.get(position).path;
        // Paths begin with '/', so the split gives an empty first part: "/DCIM/Camera" yields ["",
        // "DCIM", "Camera"], the name shown is "Camera" and the indent is (3 - 2) * 32 = 32
        // pixels, while a top folder such as "/DCIM" gets 0.
        String[] parts = path.split("/");
        holder.name.setText(parts[parts.length - 1]);
        holder.name.setPadding((parts.length - 2) * 32, 0, 0, 0);
        // Cleared before setChecked so that showing the stored state on a reused holder does not
        // add or remove a folder.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(Prefs.hasFolder(path, context));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    Prefs.addFolder(path, context);
                } else {
                    Prefs.removeFolder(path, context);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind, because expanding or collapsing
                // shifts the rows below; NO_POSITION means the row is leaving, so the tap is
                // dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onProgress(position);
                }
            }
        });
    }

    static class FolderHolder extends RecyclerView.ViewHolder {
        TextView name;
        CheckBox check;

        FolderHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.nombre);
            check = (CheckBox) itemView.findViewById(R.id.seleccion);
        }
    }
}
