/*
 * Sets a day count with a seek bar and turns five kinds of saved content on or off with switches,
 * all stored through Prefs. Each switch change writes its pref and then calls
 * FileService.backupRecentFiles right away. Next starts FileService and opens FragmentoPrincipal;
 * back returns to SeleccionarCarpetas.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class SeleccionarGuardado extends Activity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_seleccionar_guardado);
        context = this;

        SeekBar seek = (SeekBar) findViewById(R.id.simpleSeekBar);
        // Set before the listener is attached, so neither the label nor Prefs is updated here. The
        // bar starts at 2 whatever day count is stored.
        seek.setProgress( 2 );
        seek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            // Holds the shown value, which is one more than the bar position, so position 0 shows
            // 1 and position 4 shows 5.
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar mSeekBar, int mProgress, boolean mFromUser) {
                progress = 1+mProgress;
                ((TextView) findViewById( R.id.progreso )).setText( progress + "" );
            }

            @Override
            public void onStartTrackingTouch(SeekBar mSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar mSeekBar) {
                // Saved only when the thumb is released, not on every move. Position 2 stores 3
                // days; dragging only updates the label.
                Prefs.setDays( 1+mSeekBar.getProgress(), SeleccionarGuardado.this );
            }
        } );

        TextView sig = (TextView) findViewById( R.id.siguiente );
        sig.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileService.startFileService( SeleccionarGuardado.this );
                Intent interna = new Intent( SeleccionarGuardado.this, FragmentoPrincipal.class );
                interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( interna );
                finish();
            }
        } );

        TextView atras = (TextView) findViewById( R.id.atras );
        atras.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent interna = new Intent( SeleccionarGuardado.this, SeleccionarCarpetas.class );
                interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( interna );
                finish();
            }
        } );

        Switch audio = (Switch) findViewById( R.id.audio );
        Switch video = (Switch) findViewById( R.id.video );
        Switch imagen = (Switch) findViewById( R.id.imagen );
        Switch nota = (Switch) findViewById( R.id.nota );
        Switch todo = (Switch) findViewById( R.id.todo );

        // The switches are filled from Prefs before their listeners are attached, so setting the
        // start state writes nothing and starts no backup.
        audio.setChecked( Prefs.isAudioEnabled( context ) );
        video.setChecked( Prefs.isVideoEnabled( context ) );
        imagen.setChecked( Prefs.isImageEnabled( context ) );
        nota.setChecked( Prefs.isNoteEnabled( context ) );
        todo.setChecked( Prefs.areFilesEnabled( context ) );

        audio.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setAudioEnabled( isChecked, context );
                // Each toggle saves first and then backs up, so the backup reads the new setting.
                FileService.backupRecentFiles( context );
            }
        } );

        video.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setVideoEnabled( isChecked, context );
                FileService.backupRecentFiles( context );
            }
        } );

        imagen.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setImageEnabled( isChecked, context );
                FileService.backupRecentFiles( context );
            }
        } );

        nota.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setNoteEnabled( isChecked, context );
                FileService.backupRecentFiles( context );
            }
        });

        todo.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setFilesEnabled( isChecked, context );
                FileService.backupRecentFiles( context );
            }
        } );
    }
}
