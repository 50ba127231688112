package newap.msg.com.apdlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMessagesFragment extends android.support.v4.app.Fragment {
    ArrayList<FileEntry> messages = new ArrayList<>();
    VideoView videoView;
    Context context;
    RelativeLayout playVideoLayout;
    RelativeLayout playAudioLayout;
    RelativeLayout playImageLayout;
    private RecyclerView recyclerView;
    private SimpleExoPlayer player;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    View rootView;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    BackReceiver backReceiver;
    ImageLoadTask2 currentTask;
    Drawable appIcon;
    ImageView playButton;
    SwipeRefreshLayout swipeRefresh;
    String senderFilter="";
    PhraseAdapter filterAdapter=null;
    /**
     * This placeholder entry gives appEntry a package name before setAppEntry is called.
     */
    public Prefs.AppEntry appEntry=new Prefs.AppEntry("",0);
    public String appName="";
    boolean loaded=false;
    int openCounter=1230;
    MediaPlayer mediaPlayer =null;
    boolean ready=false;
    boolean isPlaying=false;
    GestureItemListener itemTouchListener;
    /**
     * Loads run one after another, so the clear and add posts of two loads never interleave.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public static void shareMessage(String title, String message, Context context) {
        // The "%mensaje" placeholder in the localized text is replaced with the message body.
        String txt=context.getResources().getString(R.string.se_ha_detectado).replace("%mensaje",message);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
        context.startActivity(Intent.createChooser(sendIntent,context.getResources().getString(R.string.compartir_con)));
    }

    void returnToMain(){
        ((FragmentoPrincipal)context).restartActivity();
    }

    /**
     * This registers at most once per fragment instance. backReceiver is assigned before
     * registering, so after an exception it stays non-null and registration is not attempted
     * again.
     */
    void registerBackReceiver(){
        if(backReceiver==null){
            try {
                backReceiver=new BackReceiver();
                IntentFilter backFilter = new IntentFilter();
                backFilter.addAction("color.dev.com.magenta.lista.atras");
                context.registerReceiver(backReceiver, backFilter);
            }catch (Exception e){
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context must be set before getAppName, which reads the package manager from it.
        context = getActivity();
        appName=getAppName(appEntry.packageName);
        try{
            rootView = inflater.inflate(R.layout.fragmento_app, container, false);

            ImageView imageView=(ImageView)rootView.findViewById(R.id.imageView5);
            appIcon=new AppCatalog(context).getAppIcon(appEntry.packageName);
            imageView.setImageDrawable(appIcon);

            TextView appNameText=(TextView)rootView.findViewById(R.id.textView14);
            appNameText.setText(appName);

            final Switch switchApp=(Switch)rootView.findViewById(R.id.switch_notificaciones);
            switchApp.setChecked(appEntry.isNotifying());
            switchApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.setAppNotify(appEntry.packageName,isChecked,context);
                }
            });

            registerBackReceiver();

            swipeRefresh=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
            swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2, R.color.refresh_progress_3);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh() {
                    loadMessages();
                }
            });
            loadMessages();

            RelativeLayout delete=(RelativeLayout) rootView.findViewById(R.id.borrar);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button acts. After it, the activity restarts even
                            // if clearing the stored messages threw.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    try{
                                        MessageStore dbHelper=new MessageStore(true,appEntry.packageName,context);
                                        dbHelper.clearMessages();
                                        dbHelper.close();
                                    }catch (Exception e){
                                    }
                                    returnToMain();
                                    break;
                            }
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage(getResources().getString(R.string.quieres_borrar_todo))
                            .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
                }
            });

        }catch (OutOfMemoryError e){
            // On OutOfMemoryError the activity restarts, and the method still returns whatever
            // rootView holds.
            showToast("ERROR!","ERROR!");
            ((FragmentoPrincipal)context).restartActivity();
        }
        return rootView;
    }

    public AppMessagesFragment newInstance(Prefs.AppEntry entry){
        AppMessagesFragment fragment = new AppMessagesFragment();
        fragment.setAppEntry(entry);
        return fragment;
    }

    private static class NoScrollLayoutManager extends LinearLayoutManager{

        public NoScrollLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    void showToast(String title,String content){
        Toast.makeText(context,content,Toast.LENGTH_LONG).show();
    }

    void addMessage(final FileEntry newMessage){
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.estaVacio).setVisibility(View.GONE);
                messages.add(0,newMessage);
                adapter.notifyDataSetChanged();
            }
        });
    }

    void showEmptyView(){
        rootView.findViewById(R.id.estaVacio).setVisibility(View.VISIBLE);
    }

    /**
     * Each call rebuilds the layout manager and adapter and reloads from the database on the
     * loader thread. It runs on view creation, on every swipe refresh and on every filter change.
     */
    void loadMessages(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new NoScrollLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileAdapter(messages,appIcon,context);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The tap listener of an earlier load is replaced, so one tap opens one message.
        recyclerView.removeOnItemTouchListener(itemTouchListener);
        itemTouchListener = new GestureItemListener(context, new GestureItemListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // position indexes messages, which holds the filtered, reversed list currently
                // shown.
                showMessage(messages.get(position));
            }
        });
        recyclerView.addOnItemTouchListener(itemTouchListener);

        loader.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList <FileEntry> stored= new MessageStore(true,appEntry.packageName,context).loadMessages();
                // Only the first 100 loaded messages feed the sender chips. maxItem becomes
                // min(100, stored.size()), so 3 messages give 3 senders and 250 messages give 100.
                int maxItem=100;
                if(stored.size()<=maxItem)
                    maxItem=stored.size();
                ArrayList<String> senders=new ArrayList<>();

                // The sender is the text before the first ':' of a message
                for(int i=0;i<maxItem;i++){
                    try{
                        // A message with no ':' yields its whole trimmed text as the sender. An
                        // exception skips that message and the scan goes on.
                        String sender=stored.get(i).getMessage().split(":")[0].trim();
                        senders.add(sender);
                    }catch (Exception e){
                    }
                }
                final ArrayList<SenderCount> counter=new ArrayList<>();

                for(int i=0;i<senders.size();i++){
                    boolean exists=false;
                    for(int j=0;j<counter.size();j++){
                        // The exists flag keeps a sender from being counted twice. Counting is a
                        // linear search, so the cost grows with senders times distinct names.
                        if(!exists&&counter.get(j).name.equals(senders.get(i))){
                            counter.get(j).increment();
                            exists=true;
                        }
                    }
                    if(!exists){
                        counter.add(new SenderCount(senders.get(i),1));
                    }
                }
                // The sort is ascending, and the loop below inserts each name at index 0, which
                // reverses it. Example: senders A, B, A give counts A=2 and B=1, sorted to B, A,
                // then reversed to A, B. Collections.sort is stable, so tied senders end up in
                // reverse order of first appearance.
                Collections.sort(counter,new Comparator<SenderCount>() {
                    @Override
                    public int compare(SenderCount lhs, SenderCount rhs) {
                        return Integer.compare(lhs.count,rhs.count);
                    }
                });
                // Most frequent senders first, preceded by the "show all" entry
                final ArrayList<String> finalSenders=new ArrayList<>();
                for(int i=0;i<counter.size();i++){
                    finalSenders.add(0,counter.get(i).name);
                }
                // This entry is added last at index 0, so "show all" is always position 0, which
                // the click handler below relies on. In the example the chips become [show all, A,
                // B].
                finalSenders.add(0,getResources().getString(R.string.mostrar_todo));

                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView conv_recycler_view = (RecyclerView) rootView.findViewById(R.id.conversaciones);
                        RecyclerView.LayoutManager recyclerLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                        conv_recycler_view.setLayoutManager(recyclerLayoutManager);
                        filterAdapter=new PhraseAdapter(context,finalSenders);
                        filterAdapter.setOnItemClickListener(new PhraseAdapter.PhraseClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // Position 0 clears the filter. Any other position filters by that
                                // exact trimmed sender name and reloads everything.
                                if(position==0){
                                    senderFilter="";
                                }else {
                                    senderFilter=finalSenders.get(position);
                                }
                                loadMessages();
                            }
                        });
                        conv_recycler_view.setAdapter(filterAdapter);
                    }
                });

                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.getRecycledViewPool().clear();
                        messages.clear();
                    }
                });
                if(adapter!=null){
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // The filter runs over every loaded message, not just the first 100 used for the
                // chips. Each addMessage inserts at index 0, so the shown order is the reverse of
                // stored: [m1, m2, m3] becomes [m3, m2, m1].
                for (int i = 0; i < stored.size(); i++) {
                    if(senderFilter.length()==0||stored.get(i).getMessage().split(":")[0].trim().equals(senderFilter)){
                        addMessage(stored.get(i));
                    }
                }
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if(swipeRefresh!=null){
                            try{
                                swipeRefresh.setRefreshing(false);
                            }catch(Exception e){


                            }
                            // The empty view depends on the unfiltered count, so a filter that
                            // matches nothing leaves it hidden. The check is also skipped when
                            // swipeRefresh is null.
                            if(stored.size()==0){
                                showEmptyView();
                            }
                        }
                    }
                });
            }
        });
        // This runs right after the load is queued, so a refresh or a filter change always
        // closes an open message detail.
        hideView(rootView.findViewById(R.id.general));
    }

    Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        // Only READY and ENDED change the button icon and isPlaying; any other state leaves both
        // unchanged.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if(playbackState==Player.STATE_READY){
                playButton.setImageResource(R.drawable.ic_stop);
                isPlaying=true;
            }
            if(playbackState==Player.STATE_ENDED){
                playButton.setImageResource(R.drawable.ic_play);
                isPlaying=false;
            }
        }

        @Override
        public void onRepeatModeChanged(int i) {
        }
        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {

        }
    };

    /**
     * Every playback source is stopped and a pending image load is cancelled before the three
     * player layouts are hidden. This way, opening another message never leaves the previous media
     * running.
     */
    void hidePlayers(){
        if(player!=null){
            player.setPlayWhenReady(false);
        }
        if(mediaPlayer !=null){
            mediaPlayer.stop();
        }
        if(videoView!=null){
            videoView.stopPlayback();
        }
        if(currentTask!=null) {
            currentTask.cancel(true);
        }
        playAudioLayout=(RelativeLayout)rootView.findViewById(R.id.play_audio);
        playVideoLayout=(RelativeLayout)rootView.findViewById(R.id.play_video);
        playImageLayout=(RelativeLayout)rootView.findViewById(R.id.play_imagen);
        playAudioLayout.setVisibility(View.GONE);
        playImageLayout.setVisibility(View.GONE);
        playVideoLayout.setVisibility(View.GONE);
    }

    String getAppName(String packageName){
        PackageManager pm=context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // A package that is not installed falls back to this app's own name.
        return (String)(ai != null ? pm.getApplicationLabel(ai) : getResources().getString(R.string.app_name));
    }

    public void showView(View v){
        v.setVisibility(View.VISIBLE);
    }

    void showMessage(final FileEntry message){
        // openCounter starts at 1230, so the first message opened already passes the threshold
        // and tries an interstitial. The counter resets to 0 only when an ad is shown, and from
        // there the seventh open (counter 7) tries again. While no ad is shown, the counter keeps
        // growing and every open retries.
        openCounter+=1;
        if(openCounter>6){
            boolean adShown=((FragmentoPrincipal)context).tryShowInterstitial();
            if (adShown) {
                openCounter=0;
            }
        }
        LinearLayout panel=((LinearLayout)rootView.findViewById(R.id.general));
        panel.setVisibility(View.VISIBLE);
        showView(panel);
        TextView ttitulo=(TextView)rootView.findViewById(R.id.ttitulo);
        TextView tmensaje=(TextView)rootView.findViewById(R.id.tmensaje);
        hidePlayers();
        // Warn when the attached file is missing or empty on external storage
        if(message.getArtist()!=null&&message.getArtist().length()>0){
            if(MensajeService.hasStoragePermissions(context)){
                android.util.Log.v("Directorio","="+message.getArtist());
                // No separator is inserted, so getArtist() has to start with one to form a path
                // under external storage. File.length() is 0 for a missing file, which gives the
                // same warning as an empty one. The check only runs when storage permissions are
                // held.
                File file=new File(Environment.getExternalStorageDirectory().toString()+message.getArtist());
                long length=file.length();
                if(length<=0){
                    Toast.makeText(context,context.getResources().getString(R.string.archivo_mal_descargado),Toast.LENGTH_LONG).show();
                }
            }
        }

        ttitulo.setText(message.getUser());
        tmensaje.setText(message.getMessage());

        ImageView tshare=(ImageView)rootView.findViewById(R.id.tshare);

        tshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message with an attached file shares the file; any other message shares its
                // text.
                if(message.getArtist().length()>0){
                    ActividadArchivos.shareFile(message.getArtist(),context);
                }else {
                    shareMessage(message.getUser(),message.getMessage(),context);
                }
            }
        });
    }

    /**
     * Any broadcast with the back action closes the message detail panel.
     */
    private class BackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LinearLayout panel=(LinearLayout)rootView.findViewById(R.id.general);
            hideView(panel);
        }
    }
    public void hideView(View v){
        v.setVisibility(View.GONE);
    }

    /**
     * The receiver, registered once per instance, would keep this fragment and its views alive.
     */
    @Override
    public void onDestroy() {
        try {
            context.unregisterReceiver(backReceiver);
        }catch (Exception e){
        }
        loader.shutdown();
        super.onDestroy();
    }
    public void setAppEntry(Prefs.AppEntry entry){
        appEntry=entry;
    }

    class SenderCount{
        /**
         * A sender is created on first sight, so its count starts at 1.
         */
        SenderCount(String name, int count){
            this.name=name;
            this.count=count;
        }
        String name;
        int count;
        void increment(){
            count+=1;
        }
    }
}
