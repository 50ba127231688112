/*
 * Lets the user choose which apps are watched. onCreate shows a spinning loading view, lists
 * launchable apps on a background thread while leaving out this app's own package, then, on the UI
 * thread, fills a one-column RecyclerView through AppSelectAdapter with this activity as its
 * toggle listener. Once the list is in place, the next button opens SeleccionarCarpetasPregunta
 * and closes this screen.
 */
package newap.msg.com.apdlet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SeleccionarAplicaciones extends AppCompatActivity implements AppSelectAdapter.AppToggleListener {

    RecyclerView recyclerView;
    List<AppCatalog.PackageActivities> launchableApps = new ArrayList<>();
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter adapter;

    /**
     * Assigns loadingLayout, so hideLoading must not run before this method.
     */
    void showLoading() {
        ImageView imagenCarga= (ImageView)findViewById(R.id.cargando);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.girar);
        imagenCarga.startAnimation(animation);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_carga);
        loadingLayout.setVisibility(View.VISIBLE);
    }
    RelativeLayout loadingLayout;
    void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_seleccionar_aplicaciones);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        showLoading();
        // Reading the installed app list can be slow, so it runs off the UI thread. launchableApps
        // is filled only on this thread, before the UI task that hands it to the adapter is
        // posted.
        new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<AppCatalog.PackageActivities> apps = new AppCatalog(SeleccionarAplicaciones.this).getLaunchableApps();

                        List<String> labels = new ArrayList<>();
                        AppCatalog appCatalog = new AppCatalog(SeleccionarAplicaciones.this);

                        // Every app except this one can be selected
                        for (int i = 0; i < apps.size(); i++) {
                            // This app's own package is left out, so it can never be selected.
                            if (!apps.get(i).packageName.equals("newap.msg.com.apdlet")) {
                                launchableApps.add(apps.get(i));
                                labels.add(appCatalog.getAppLabel(apps.get(i).packageName));
                            }
                        }
                        // Views may only be changed on the UI thread, so the list and buttons are
                        // set up here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A span count of 1 gives a single-column list.
                                layoutManager = new GridLayoutManager(SeleccionarAplicaciones.this, 1);
                                recyclerView.setLayoutManager(layoutManager);
                                adapter = new AppSelectAdapter(SeleccionarAplicaciones.this, launchableApps,SeleccionarAplicaciones.this);
                                recyclerView.setAdapter(adapter);
                                TextView siguiente = (TextView) findViewById(R.id.siguiente);
                                siguiente.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent i = new Intent(SeleccionarAplicaciones.this, SeleccionarCarpetasPregunta.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        // Finishing removes this screen from the back stack, so
                                        // going back from the next screen does not return here.
                                        finish();
                                    }
                                });

                                hideLoading();
                            }
                        });
                    }
                }
        ).start();
    }
}
