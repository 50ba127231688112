/*
 * Shows one saved item from a message: an image, video or audio file under external storage, or
 * plain text when no path is given. onCreate reads the DIRECCION and MENSAJE extras, sets a title
 * from the file name and picks a viewer by file type. Each show method first calls stopPlayers,
 * which halts any running playback or image load and hides all three media panels, then reveals
 * its own panel. Audio plays through a SimpleExoPlayer rebuilt on every play press, whose state
 * listener keeps the audio button in step. Video uses the layout's VideoView. The share button
 * shares the file, or the text when there is no path.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class MostrarArchivo extends Activity  {

    VideoView videoView;
    ImageLoadTask2 imageTask;
    Context context ;
    RelativeLayout playVideoLayout,playAudioLayout,playImageLayout;
    ImageView audioButton;
    MediaPlayer mediaPlayer=null;
    boolean videoPlaying = false, audioPlaying = false;

    /**
     * Puts the text into the se_ha_detectado string resource in place of its %mensaje placeholder,
     * then offers a system chooser to send it as text/plain.
     */
    public static void shareText(String text,Context context) {
        text= context.getResources().getString(R.string.se_ha_detectado).replace("%mensaje",text);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent .putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.compartir_con)));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity. An empty file
     * path makes onCreate show the message text instead of a file.
     */
    public static void launchFromMessage(FileEntry fileEntry, Context context) {
        Intent i = new Intent(context, MostrarArchivo.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("DIRECCION", fileEntry.getFilePath());
        i.putExtra("MENSAJE", fileEntry.getMessage());
        context.startActivity(i);
    }

    /**
     * Must run before any panel is made visible, because it is what assigns the three layout
     * fields that the show methods then use. The ExoPlayer is only paused here; it is released on
     * the next audio play press or in onDestroy.
     */
    void stopPlayers() {
        if ( player!= null) {
            player.setPlayWhenReady(false);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }

        // Cancelling the pending image load keeps a slow load from filling the image view after
        // another viewer has taken over.
        if (imageTask != null) {
            imageTask.cancel(true);
        }

        playAudioLayout= (RelativeLayout)findViewById(R.id.play_audio);
        playVideoLayout= (RelativeLayout)findViewById(R.id.play_video);
        playImageLayout= (RelativeLayout)findViewById(R.id.play_imagen);

        playAudioLayout.setVisibility(View.GONE);
        playImageLayout.setVisibility(View.GONE);
        playVideoLayout.setVisibility(View.GONE);
    }
    /**
     * An empty string does nothing. The text is split at its first colon only, so "Sender: hi:
     * there" gives a first line "Sender" and a second " hi: there". With no colon only the first
     * line is set and the second keeps its earlier text.
     */
    void showText(String text) {
        if (text.length() > 0) {
            stopPlayers();
            RelativeLayout playText = (RelativeLayout) findViewById(R.id.play_texto);
            playText.setVisibility(View.VISIBLE);
            String[] textArray = text.split(":", 2);
            TextView tt1 = (TextView) findViewById(R.id.ttitulo1);
            TextView tt2 = (TextView) findViewById(R.id.ttitulo2);
            tt1.setText(textArray[0]);
            if (textArray.length > 1) {
                tt2.setText(textArray[1]);
            }

        }
    }
    void showImage(String direccion) {

        // The relative path is joined to the external storage root and any "//" is collapsed, so a
        // root "/sdcard" and a path "/Media/a.jpg" give "/sdcard/Media/a.jpg".
        final String fullPath =(Environment.getExternalStorageDirectory().toString()+ direccion).replace("//", "/");
        stopPlayers();
        playImageLayout.setVisibility(View.VISIBLE);
        ImageView view = (ImageView) findViewById(R.id.playImagen);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the same file in an outside app through ActividadArchivos.
                ActividadArchivos.openFile(fullPath, context);
            }
        });
        // The task is kept in a field so stopPlayers can cancel it.
        imageTask = new ImageLoadTask2(view, context);
        imageTask.execute(Uri.parse(new File(fullPath).toString()));
    }

    void showAudio(String direccion) {
        final String fullPath = (Environment.getExternalStorageDirectory().toString() + direccion).replace("//", "/");
        stopPlayers();
        playAudioLayout.setVisibility(View.VISIBLE);
        audioButton = (ImageView) findViewById(R.id.playAudio);
        audioButton.setImageResource(R.drawable.ic_play);
        // Resets to the stopped state each time this panel is shown, so the first press always
        // plays.
        audioPlaying = false;
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every press of play builds a new source and player from scratch, after releasing
                // the previous player.
                if (!audioPlaying) {
                    audioPlaying = true;
                    // Releasing the previous player before building a new one leaves at most one
                    // player holding a decoder.
                    if (player != null) player.release();
                    audioButton.setImageResource(R.drawable.ic_stop);
                    // Two separate bandwidth meters are made: one is given to the player, the
                    // other to the data source factory.
                    playerBandwidthMeter = new DefaultBandwidthMeter();
                    extractorsFactory = new DefaultExtractorsFactory();
                    trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                    trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
                    bandwidthMeter = new DefaultBandwidthMeter();
                    mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "WhatsRemoved"), bandwidthMeter);
                    // The source is built from the plain path, and every play press makes a new
                    // player, so playback always starts from the beginning.
                    mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(fullPath)));
                    player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(playerBandwidthMeter).build();
                    player.prepare(mediaSource);
                    // The listener is added before playback is requested, so the READY and ENDED
                    // changes that follow update the button.
                    player.addListener(playerListener);
                    player.setPlayWhenReady(true);

                } else {
                    // Only pauses; the else branch can only be reached after a play press has
                    // built a player.
                    player.setPlayWhenReady(false);
                    audioButton.setImageResource(R.drawable.ic_play);
                    audioPlaying = false;
                }
            }
        });
    }

    void showVideo(String direccion) {
        final String fullPath = (Environment.getExternalStorageDirectory().toString() + direccion).replace("//", "/");
        stopPlayers();
        playVideoLayout.setVisibility(View.VISIBLE);
        final ImageView playButton = (ImageView) findViewById(R.id.playVideo);
        playButton.setImageResource(R.drawable.ic_play);
        // Resets to the stopped state each time the panel is shown.
        videoPlaying = false;
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActividadArchivos.openFile(fullPath, context);
            }
        });
        // When the video ends, the button goes back to play so the next press restarts it.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoPlaying = false;
                playButton.setImageResource(R.drawable.ic_play);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!videoPlaying) {
                    playButton.setImageResource(R.drawable.ic_stop);
                    videoPlaying = true;
                    // The path is set again on every play press, so after stopPlayback the video
                    // starts over from the beginning.
                    videoView.setVideoPath(fullPath);
                    videoView.start();
                } else {
                    playButton.setImageResource(R.drawable.ic_play);
                    videoPlaying = false;
                    if (videoView != null) {
                        videoView.stopPlayback();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed and the theme chosen before setContentView, since both only
        // take effect if set before the content view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Prefs.getBoolPref("TEMA", false, this)){
            setTheme(R.style.AppTheme_Dark);
        }
        setContentView(R.layout.mostrar_archivo);
        context = this;
        ((TextView) findViewById(R.id.ttitulo)).setText("");
        final String direccion = getIntent().getStringExtra("DIRECCION");
        final String mensaje = getIntent().getStringExtra("MENSAJE");
        // With no path extra the screen stays empty; returning here also leaves the share button
        // with no click listener.
        if (direccion == null) {
            return;
        }
        if (direccion.length() > 0) {
            String tit = direccion;
            if (tit.length() > 0) {
                // Title is the file name without extension or "(n)" suffix
                String nArchivo = "" + direccion.charAt(direccion.length() - 1);
                String[] partes;
                // A path ending in "/" names a folder, so the last part before the trailing slash
                // is used. The two appended spaces keep a final element in the split array,
                // because String.split drops trailing empty strings: "/Media/Fotos/" splits into
                // "", "Media", "Fotos", "  " and gives "Fotos".
                if (nArchivo.contains("/")) {
                    partes = (direccion + "  ").split("/");
                    nArchivo = partes[partes.length - 2];
                } else {
                    partes = (direccion + "  ").split("/");
                    nArchivo = partes[partes.length - 1];
                }
                // The appended "..." leaves a name with no dot unchanged by the split on ".",
                // which still yields the whole name as its first part. For "photo (1).jpg" the
                // result is "photo " with the space kept, since trim runs before the split on "(".
                nArchivo = nArchivo.trim() + "...";
                nArchivo = nArchivo.split("[.]")[0].trim().split("\\(")[0];
                tit = nArchivo;
            }
            ((TextView) findViewById(R.id.ttitulo)).setText(tit);

            File f = new File((Environment.getExternalStorageDirectory().toString() + direccion).replace("//", "/"));

            // File.length is zero both for an empty file and for one that does not exist, so both
            // end in the bad-download toast.
            if (f.length() > 0) {
                // Types are tested in order image, video, audio; any other file is handed to an
                // outside app.
                if (FileAdapter.isImage(direccion)) {
                    showImage(direccion);
                } else if (FileAdapter.isVideo(direccion)) {
                    showVideo(direccion);
                } else if (FileAdapter.isAudioOrVoice(direccion)) {
                    showAudio(direccion);
                } else {

                    ActividadArchivos.openFile((Environment.getExternalStorageDirectory().toString() + direccion).replace("//", "/"), context);
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.archivo_mal_descargado), Toast.LENGTH_LONG).show();
            }
        } else {
            showText(mensaje);
        }

        // The final path and message captured here decide what is shared: the file when the path
        // is non-empty, otherwise the text.
        findViewById(R.id.tshare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (direccion.length() > 0) {
                    ActividadArchivos.shareFile((Environment.getExternalStorageDirectory().toString() + direccion).replace("//", "/"), context);
                } else {
                    shareText(mensaje,context);

                }
            }
        });
    }

    /**
     * The audio player holds its decoder until it is released.
     */
    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * Audio pipeline state, replaced on each play press; only the player is kept beyond that
     * press, for pausing and release.
     */
    private BandwidthMeter playerBandwidthMeter ;
    private ExtractorsFactory extractorsFactory;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private TrackSelector trackSelector;
    private DefaultBandwidthMeter bandwidthMeter;
    private DataSource.Factory mediaDataSourceFactory;
    private MediaSource mediaSource;
    private SimpleExoPlayer player;


    /**
     * audioButton is assigned in showAudio before any player exists, so it is set by the time
     * these callbacks run.
     */
    Player.EventListener playerListener =  new Player.EventListener() {
        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters q) {

        }

        @Override
        public void onRepeatModeChanged(int i) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        // Only READY and ENDED change the audio button. Every other state leaves it as it is.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_READY) {
                audioButton.setImageResource(R.drawable.ic_stop);
                audioPlaying = true;
            }
            if (playbackState == Player.STATE_ENDED) {
                audioButton.setImageResource(R.drawable.ic_play);
                audioPlaying = false;
            }
        }

    };

}
