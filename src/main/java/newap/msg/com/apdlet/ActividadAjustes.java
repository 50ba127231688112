/*
 * Settings screen that wires each row and switch in its layout to an action. Every listener goes
 * through the activity field, which onCreate sets before attaching any of them. Tapping a row
 * opens another screen, a system settings page, a mail composer or a license dialog. The switches
 * store their state through Prefs as soon as they change. The theme switch and the back button
 * both return to FragmentoPrincipal and close this screen.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

public class ActividadAjustes extends Activity {
	/**
	 * Holds this activity once onCreate runs; it stays null before that, so listeners and
	 * onBackPressed depend on onCreate having run first.
	 */
	Context activity;

	/**
	 * Opens this settings screen from any caller's context, with no extra intent flags.
	 */
	public static void launch (Context activity) {
		Intent intent = new Intent (activity, ActividadAjustes.class);
		activity.startActivity (intent);
	}
	/**
	 * Starts the main screen and finishes this one before the default back handling runs.
	 */
	@Override public void onBackPressed () {
		FragmentoPrincipal.launch (activity);
		ActividadAjustes.this.finish ();
		super.onBackPressed ();
	}
	@Override public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.actividad_ajustes_usando);
		// Assigned before any listener below is created, because every listener reads this field.
		activity = this;

		
		RelativeLayout deleteforme = (RelativeLayout) findViewById (R.id.borrar);
		RelativeLayout policy = (RelativeLayout) findViewById (R.id.politica);
		RelativeLayout runagain = (RelativeLayout) findViewById (R.id.instalacion);
		RelativeLayout exo = (RelativeLayout) findViewById (R.id.exoplayer);
		RelativeLayout design = (RelativeLayout) findViewById (R.id.design);
		RelativeLayout battery = (RelativeLayout) findViewById (R.id.permiso_bateria);
		RelativeLayout oem = (RelativeLayout) findViewById (R.id.permiso_adicional);
		RelativeLayout mail = (RelativeLayout) findViewById (R.id.correo);

		policy.setOnClickListener (new View.OnClickListener () {
			public void onClick (View view) {
					Intent intent = new Intent (activity, Privacidad.class);
				intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity (intent);
			}
		});
		
		mail.setOnClickListener (new View.OnClickListener () {

				public void onClick (View view) {
				    // The mailto URI has no subject or body, so it only fills in the recipient.
				    Intent intent = new Intent (Intent.ACTION_SENDTO, Uri.fromParts ("mailto", "support@app.example", null));
					intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				    try {
						activity.startActivity (intent);
				    } catch (ActivityNotFoundException e) {
				        // Se ignora si no hay ninguna aplicación que pueda manejar esta intención
				    }
				}
			});

		// Finishing after starting the setup screen removes settings from the back stack, so
		// pressing back from setup will not return here.
		runagain.setOnClickListener (new View.OnClickListener () {
				public void onClick (View view) {
					Intent i = new Intent (activity, InstalacionSimple.class);
					activity.startActivity (i);
					((Activity) activity).finish ();
				}
			});
			
			battery.setOnClickListener (new View.OnClickListener () {
				public void onClick (View view) {
					  // Any exception is swallowed, so if the system cannot open this settings
					  // page the tap simply does nothing.
					  try {
						Intent intent = new Intent ();
						intent.setAction (Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
						intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity (intent);
					  } catch (Exception e) {
					  }
				}
			});
			
			oem.setOnClickListener (new View.OnClickListener () {
				public void onClick (View view) {
					FragmentoPrincipal.openAutostartSettings (ActividadAjustes.this);
				}
			});
			
			// The extra-permission row is shown only when findAutostartId returns a nonzero id; a
			// result of 0 hides it with GONE, so it takes no space.
			oem.setVisibility (FragmentoPrincipal.findAutostartId (activity) != 0 ? View.VISIBLE: View.GONE);
			
			Switch tema = findViewById (R.id.tema);
			// The stored state, false by default, is applied before the listener is attached, so
			// restoring it does not trigger the relaunch below.
			tema.setChecked (Prefs.getBoolPref ("TEMA",false,activity));
		    tema.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged (CompoundButton button, boolean isChecked) {
						// The new value is stored first, then the main screen is started and this
						// screen finished.
						Prefs.putBoolPref ("TEMA", isChecked, activity);
						FragmentoPrincipal.launch (activity);
						ActividadAjustes.this.finish ();
					}
				});
				
			exo.setOnClickListener (new View.OnClickListener () {
					public void onClick (View view) {
						Licencia.showExoplayerLicense (activity);
					}
			});
		    
			design	.setOnClickListener (new View.OnClickListener () {
					public void onClick (View view) {
						Licencia.showDesignLicense (activity);
					}
				});
		    
		    Switch audio = findViewById (R.id.audio);
		    Switch video = findViewById (R.id.video);
		    Switch imagen = findViewById (R.id.imagen);
		    Switch nota = findViewById (R.id.nota);
		    Switch todo = findViewById (R.id.todo);
		    
		    // As with the theme switch, these initial states are set before any listener exists,
		    // so loading them writes nothing back.
		    audio.setChecked (Prefs.isAudioEnabled (activity));
		    video.setChecked (Prefs.isVideoEnabled (activity));
		    imagen.setChecked (Prefs.isImageEnabled (activity));
		    nota.setChecked (Prefs.isNoteEnabled (activity));
		    todo.setChecked (Prefs.areFilesEnabled (activity));

		    // Each of these switches saves its own flag immediately; unlike the theme switch, none
		    // of them restarts a screen.
		    audio.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged (CompoundButton button, boolean isChecked) {
				    Prefs.setAudioEnabled (isChecked, activity);
			    }
		    });
		    
		    video.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton button, boolean isChecked) {
					Prefs.setVideoEnabled (isChecked, activity);
				}
			});
			
			imagen.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton button, boolean isChecked) {
					Prefs.setImageEnabled (isChecked, activity);
				}
			});
			
			nota.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton button, boolean isChecked) {
					Prefs.setNoteEnabled (isChecked, activity);
				}
			});
			
			todo.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton button, boolean isChecked) {
					Prefs.setFilesEnabled (isChecked, activity);
				}
			});
		    }
}
