/*
 * Shows the saved message entries as a list inside the host FragmentoPrincipal activity, where a
 * tap opens an entry and a right swipe deletes it, and adds a setup panel and a delete-all button.
 * onCreateView wires the views and listeners once and then calls loadItems. loadItems rebuilds the
 * adapter over the shared items list and reads MessageStore "FEED_BORRADO" on a background thread.
 * List changes from that thread are posted through the mainThread handler, which runs them in the
 * order they were sent, so clearing and re-adding rows happen in sequence on the UI thread.
 * Several actions cast context to FragmentoPrincipal, so the fragment must be hosted by that
 * activity.
 */
package newap.msg.com.apdlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements SwipeCallback.OnSwipeListener so the ItemTouchHelper built in onCreateView can pass
 * each completed swipe to onSwiped.
 */
public class FeedFragment extends android.support.v4.app.Fragment implements SwipeCallback.OnSwipeListener {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    SwipeRefreshLayout refreshLayout;

    /**
     * The adapter is built over this list, so every add, remove or clear has to be followed by
     * adapter.notifyDataSetChanged() for the rows to stay in step.
     */
    ArrayList<FileEntry> items = new ArrayList<>();
    /**
     * Set only by markLoaded, and only once, so the rating prompt is set up at most once per
     * fragment instance.
     */
    boolean loaded = false;
    boolean fetching = false;

    MediaPlayer player = null;
    boolean ready = false;

    /**
     * Created and registered by registerBackReceiver, unregistered in onDestroy; once non-null it
     * blocks any second registration.
     */
    BackReceiver receiver;

    ImageView playButton;
    boolean playing = false;

    View rootView;
    /**
     * Set to the hosting activity in onCreateView; the click handlers and the loader thread use it
     * after that method returns.
     */
    Context context;
    /**
     * Handler on the main looper; background code posts view and list updates here, and the posts
     * run in the order they were sent.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * onPlayerStateChanged writes to playButton without a null check, so playButton must be
     * assigned before this listener receives state changes.
     */
    Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onRepeatModeChanged(int value) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onIsLoadingChanged(boolean flag) {
        }

        // Only this callback acts. READY shows the stop icon and sets playing; ENDED shows the
        // play icon and clears it. Any other state leaves both unchanged.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Toggle the button icon between stop and play depending on the playback state
            if (playbackState == Player.STATE_READY) {
                playButton.setImageResource(R.drawable.ic_stop);
                playing = true;
            }
            if (playbackState == Player.STATE_ENDED) {
                playButton.setImageResource(R.drawable.ic_play);
                playing = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cached because the casts to FragmentoPrincipal and the background loader below all rely
        // on it.
        this.context = getActivity();

        try {
            rootView = inflater.inflate(
                    R.layout.actividad_principal, container, false);
            // The empty view starts visible; addItem hides it when the first row arrives, and
            // loadItems shows it again when the store returns nothing.
            showEmptyState();

            final RelativeLayout activacion = (RelativeLayout) rootView.findViewById(R.id.activacion);
            // The setup panel hides only when the listener step is pending and the notification
            // listener is already enabled; otherwise it shows datos1 when the step is not pending
            // and datos2 when it is.
            if (InstalacionSimple.isListenerStepPending(context) && InstalacionSimple.isNotificationListenerEnabled(context)) {
                activacion.setVisibility(View.GONE);
            } else {
                activacion.setVisibility(View.VISIBLE);
                RelativeLayout datos1 = (RelativeLayout) rootView.findViewById(R.id.datos1);
                RelativeLayout datos2 = (RelativeLayout) rootView.findViewById(R.id.datos2);
                if (!InstalacionSimple.isListenerStepPending(context)) {
                    datos1.setVisibility(View.VISIBLE);
                    datos2.setVisibility(View.GONE);
                } else {
                    datos2.setVisibility(View.VISIBLE);
                    datos1.setVisibility(View.GONE);
                }
                // Opens InstalacionSimple and finishes the host activity, so the setup screen
                // replaces this one rather than stacking on top of it.
                datos1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, InstalacionSimple.class);
                        context.startActivity(intent);
                        ((FragmentoPrincipal) context).finish();
                    }
                });
                datos2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each failed startActivity falls through to the next try; the last try
                        // opens the general application settings screen, and a failure there is
                        // ignored.
                        try {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            FeedFragment.this.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                FeedFragment.this.startActivity(intent);
                            } catch (Exception e22) {
                                try {
                                    Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
                                    FeedFragment.this.startActivity(intent);
                                } catch (Exception e3) {

                                }
                            }
                        }
                    }
                });

                final ImageView expandir = (ImageView) rootView.findViewById(R.id.expandir);
                final ImageView contraer = (ImageView) rootView.findViewById(R.id.contraer);
                final RelativeLayout activacion2 = (RelativeLayout) rootView.findViewById(R.id.activacion2);
                final RelativeLayout activacion1 = (RelativeLayout) rootView.findViewById(R.id.activacion1);

                // Window state is stored per request code, here under key "VENTANA100", and
                // defaults to open; activacion2 and contraer show when it is open, expandir when
                // it is closed.
                activacion2.setVisibility(Prefs.isWindowOpen(getRequestCode(), context) ? View.VISIBLE : View.GONE);
                expandir.setVisibility(!Prefs.isWindowOpen(getRequestCode(), context) ? View.VISIBLE : View.GONE);
                contraer.setVisibility(Prefs.isWindowOpen(getRequestCode(), context) ? View.VISIBLE : View.GONE);

                activacion1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the stored flag, re-reads it to set the three views, then asks the
                        // host to refresh its adapter.
                        boolean valor = !Prefs.isWindowOpen(FeedFragment.this.getRequestCode(), FeedFragment.this.context);
                        Prefs.setWindowOpen(FeedFragment.this.getRequestCode(), valor, FeedFragment.this.context);
                        activacion2.setVisibility(Prefs.isWindowOpen(FeedFragment.this.getRequestCode(), FeedFragment.this.context) ? View.VISIBLE : View.GONE);
                        expandir.setVisibility(!Prefs.isWindowOpen(FeedFragment.this.getRequestCode(), FeedFragment.this.context) ? View.VISIBLE : View.GONE);
                        contraer.setVisibility(Prefs.isWindowOpen(FeedFragment.this.getRequestCode(), FeedFragment.this.context) ? View.VISIBLE : View.GONE);
                        ((FragmentoPrincipal) context).refreshAdapter();
                    }
                });
            }

            // The null check inside registerBackReceiver means only the first call registers.
            registerBackReceiver();

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                    R.color.refresh_progress_3);
            // Pull-to-refresh reruns loadItems, whose last posted step stops the spinner.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                        loadItems();
                }
            });

            recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
            // The tap position indexes items directly, so items must match the adapter rows at the
            // moment of the tap.
            recyclerView.addOnItemTouchListener(new GestureItemListener
                    (context, new GestureItemListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            openItem(items.get(position));
                        }
                    }));
            // Attached once here, not in loadItems, so a refresh adds no second tap or swipe
            // handler. Only right swipes are enabled, and drag is disabled by the 0 argument.
            // Swipes arrive in onSwiped.
            SwipeCallback swipeDeleteCallback = new SwipeCallback(0, ItemTouchHelper.RIGHT, this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            // Initial load, which takes the same path as a pull-to-refresh.
            loadItems();


            RelativeLayout borrar = (RelativeLayout) rootView.findViewById(R.id.borrar);
            borrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try {
                                        // Stored messages are emptied first; a failure is ignored
                                        // so the file cleanup and the restart still run.
                                        MessageStore feedStore = new MessageStore(false, "FEED_BORRADO", context);
                                        feedStore.clearMessages();
                                        feedStore.close();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // Media folders are cleared only with storage permission.
                                        // replace("//", "/") collapses a doubled slash when the
                                        // storage path ends in one. createAppFolders then
                                        // recreates the folder layout.
                                        if (MensajeService.hasStoragePermissions(context)) {

                                            File d1 = new File(
                                                    (Environment.getExternalStorageDirectory().getAbsolutePath() +
                                                            "/WhatsRemoved/Imagen").replace("//", "/")
                                            );
                                            File d2 = new File(
                                                    (Environment.getExternalStorageDirectory().getAbsolutePath() +
                                                            "/WhatsRemoved/Voz").replace("//", "/")
                                            );
                                            File d3 = new File(
                                                    (Environment.getExternalStorageDirectory().getAbsolutePath() +
                                                            "/WhatsRemoved/Audio").replace("//", "/")
                                            );
                                            File d4 = new File(
                                                    (Environment.getExternalStorageDirectory().getAbsolutePath() +
                                                            "/WhatsRemoved/Video").replace("//", "/")
                                            );
                                            File d5 = new File(
                                                    (Environment.getExternalStorageDirectory().getAbsolutePath() +
                                                            "/WhatsRemoved/Archivos").replace("//", "/")
                                            );
                                            FileService.clearDirectory(d1);
                                            FileService.clearDirectory(d2);
                                            FileService.clearDirectory(d3);
                                            FileService.clearDirectory(d4);
                                            FileService.clearDirectory(d5);
                                            FileService.createAppFolders();
                                        }
                                    } catch (Exception e) {
                                    }
                                    // Runs whether or not the deletes above succeeded.
                                    returnToMain();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };
                    // Both buttons share dialogClickListener and are told apart by which; No only
                    // closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage(getResources().getString(R.string.quieres_borrar_todo)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
                }
            });

        } catch (OutOfMemoryError e) {
            // If setup runs out of memory, a toast is shown and the host activity is restarted.
            showToast("ERROR!", "ERROR!");
            returnToMain();
        }

        return rootView;

    }


    void returnToMain() {
        ((FragmentoPrincipal) context).restartActivity();
    }

    /**
     * Fixed suffix for this screen's window-open preference key.
     */
    int getRequestCode() {
        return 100;
    }

    @Override

    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // Only FileAdapter rows are handled, and the row's current adapter position picks the
        // entry before anything is removed.
        if (viewHolder instanceof FileAdapter.FileViewHolder) {
            final FileEntry itemBackup = items.get(viewHolder.getAdapterPosition());

            try {
                // A non-empty getArtist value is a path relative to external storage, and its file
                // or folder is deleted first. For example, "/sdcard/" plus "/x.jpg" gives
                // "/sdcard//x.jpg", which replace turns into "/sdcard/x.jpg". Errors are ignored
                // so the row is still removed.
                if (itemBackup.getArtist() != null && itemBackup.getArtist().length() > 0) {

                    String path = Environment
                            .getExternalStorageDirectory().getAbsolutePath() +
                            itemBackup.getArtist();
                    path = path.replace("//", "/");
                    File folder = new File(path);
                    FileService.deleteFile(folder);

                }
            } catch (Exception e) {
            }
            // The list and adapter are updated before the store record is deleted, using
            // itemBackup, which was captured before the removal.
            items.remove(viewHolder.getAdapterPosition());
            adapter.notifyDataSetChanged();
            MessageStore feedStore = new MessageStore(false, "FEED_BORRADO", context);
            feedStore.deleteMessage(itemBackup);
            // Confirms the delete; the snackbar offers no undo action.
            Snackbar snackbar =
                    Snackbar.make(rootView.findViewById(R.id.coordinatorlayout),
                            getResources().getString(R.string.elemento_borrado),
                            Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }


    /**
     * Only code appears in the toast; title is not shown.
     */
    void showToast(String title, String code) {
        Toast toast = Toast.makeText(context, code, Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * The work is posted to the main thread, so the loader thread can call this. Each item goes to
     * index 0, so adding A, B, C in that order leaves items as [C, B, A].
     */
    void addItem(final FileEntry item) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout estaVacio = (RelativeLayout) rootView.findViewById(R.id.estaVacio);
                estaVacio.setVisibility(View.GONE);
                items.add(0, item);
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The null check keeps registration to one per instance, matching the single unregister in
     * onDestroy; a registration error is ignored.
     */
    void registerBackReceiver() {
        if (receiver == null) {
            try {
                receiver = new BackReceiver();
                IntentFilter intentFilter = new IntentFilter();
                // Listens only for this one custom action.
                intentFilter.addAction("color.dev.com.magenta.lista.atras");
                context.registerReceiver(receiver, intentFilter);
            } catch (Exception e) {
            }
        }
    }


    /**
     * The receiver, registered once per instance, would keep this fragment and its views alive.
     */
    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is caught so super.onDestroy still runs.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    private class BackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Looks up the general layout on each broadcast and changes nothing else.
            LinearLayout generalL = (LinearLayout) rootView.findViewById(R.id.general);

        }
    }


    void showEmptyState() {
        RelativeLayout estaVacio = (RelativeLayout) rootView.findViewById(R.id.estaVacio);
        estaVacio.setVisibility(View.VISIBLE);
    }

    /**
     * Each call builds a new FeedLayoutManager and FileAdapter over the same items list, then
     * refills that list in the background.
     */
    void loadItems() {

        recyclerView.setHasFixedSize(true);
        layoutManager = new FeedLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileAdapter(items, context);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());



        // The database read runs on a new thread. View changes from here go through mainThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageStore feedStore = new MessageStore(false, "FEED_BORRADO", context);
                final ArrayList<FileEntry> messages = feedStore.loadMessages();
                // The clear is posted rather than done here, so it runs on the UI thread ahead of
                // every addItem post below, and old rows are gone before the new ones arrive.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropping the recycled view pool stops view holders from the previous
                        // adapter from being reused.
                        recyclerView.getRecycledViewPool().clear();
                        items.clear();
                    }
                });
                if (adapter != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                for (int i = 0; i < messages.size(); i++) {
                    addItem(messages.get(i));
                }
                // Captured for the final post; an empty result leaves loaded unchanged and shows
                // the empty state.
                final boolean hasMessages = messages.size() > 0;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMessages) {
                            markLoaded();
                        }
                        if (refreshLayout != null) {
                            try {
                                // An error while stopping the spinner is ignored, and the
                                // empty-state check still runs.
                                refreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                            }
                            if (messages.size() == 0) {
                                showEmptyState();
                            }
                        }
                    }
                });
            }
        }).start();

    }


    /**
     * The first non-empty load calls the host's setupRatingPrompt; later loads do nothing here.
     */
    void markLoaded() {
        if (!loaded) {
            loaded = true;
            ((FragmentoPrincipal)context).setupRatingPrompt();
        }
    }


    /**
     * The viewer isn't opened directly: the host's showAdThen receives the action, and its
     * onAction launches MostrarArchivo for the item.
     */
    void openItem(final FileEntry item) {
        ItemActions.ItemActionListener action = new ItemActions.ItemActionListener() {
            @Override
            public void onAction() {
                MostrarArchivo.launchFromMessage(item, context);
            }
        };
        ((FragmentoPrincipal)context).showAdThen(action);
    }


    /**
     * Linear layout manager whose canScrollVertically returns false, so the list doesn't scroll
     * vertically on its own.
     */
    private static class FeedLayoutManager extends LinearLayoutManager {
        public FeedLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

    }


}
