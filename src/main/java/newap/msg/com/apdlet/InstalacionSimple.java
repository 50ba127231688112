/*
 * Runs the first-run setup: once the user taps accept, it walks a step number through two grants,
 * notification-listener access and storage permission, and then opens the app selection screen.
 * advanceSetup re-reads both grants through refreshState. For the current step it either asks for
 * the first missing grant and returns, or calls openNextScreen. Granting listener access happens
 * in system settings, so onResume calls advanceSetup again when the user comes back.
 * onRequestPermissionsResult continues the flow after the storage dialog. The step reached is
 * saved under the "INSTALACION" preference before the activity finishes.
 */
package newap.msg.com.apdlet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InstalacionSimple extends Activity  {

	boolean storagePermitted = false;
	boolean listenerEnabled = false;
	/**
	 * Set to 1 by the accept button; while it is 0, setup has not started, so onResume and
	 * advanceSetup take no action.
	 */
	int step = 0;
	
	/**
	 * True unless the stored "INSTALACION" value is 1; the default of 1 makes a missing preference
	 * count as not pending.
	 */
	static boolean isStorageStepPending(Context ctx){
		return Prefs.getIntPref("INSTALACION", 1, ctx) != 1;
	}
	
	/**
	 * True unless the stored "INSTALACION" value is 3; with no stored value the default 1 makes
	 * this true.
	 */
	static boolean isListenerStepPending(Context ctx){
		return Prefs.getIntPref("INSTALACION", 1, ctx) != 3;
	}
	
	/**
	 * Reads the secure setting that lists enabled listeners as colon-separated flattened component
	 * names, e.g. "pkg.a/pkg.a.Svc:pkg.b/pkg.b.X". Returns true as soon as one entry parses to a
	 * component in this app's package. An empty or missing setting, or entries that fail to parse,
	 * give false.
	 */
	public static boolean isNotificationListenerEnabled(Context context) {
	    String pkgName = context.getPackageName();
	    final String flat = Settings.Secure.getString(context.getContentResolver(),
	    		 "enabled_notification_listeners");
	    if (!TextUtils.isEmpty(flat)) {
	        final String[] names = flat.split(":");
	        for (int i = 0; i < names.length; i++) {
	            final ComponentName cn = ComponentName.unflattenFromString(names[i]);
	            if (cn != null) {
	                if (TextUtils.equals(pkgName, cn.getPackageName())) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * The yes button tries three settings screens in turn, moving to the next one when starting an
	 * activity throws, and gives up silently if the last also fails. The no button only closes the
	 * dialog.
	 */
	private AlertDialog buildListenerDialog() {
		AlertDialog.Builder listenerDialogBuilder = new AlertDialog.Builder(InstalacionSimple.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		listenerDialogBuilder.setTitle(R.string.notification_listener_service);
		listenerDialogBuilder.setMessage(R.string.notification_listener_service_explanation);
		listenerDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" ));
				}catch(Exception e2){
					try {
						startActivity(new Intent( Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS ));
					}catch(Exception e1){
						try {
							startActivity(new Intent( Settings.ACTION_APPLICATION_SETTINGS ));
						}catch(Exception e3){
														
						}
					}
				}
			}
		});
		
		listenerDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		return listenerDialogBuilder.create();
	}
	
	/**
	 * Step 1 needs only listener access; step 2 needs storage, then listener access; step 3 needs
	 * storage only. The first missing grant is requested and the method returns; it is re-entered
	 * from onResume or onRequestPermissionsResult. Once nothing is missing it moves on, and any
	 * other step value does nothing.
	 */
	void advanceSetup(){
		refreshState();

		if (step == 1){
			if (!listenerEnabled){
				showListenerDialog();
				return;
			}
		}else if (step == 2){
			if (!storagePermitted){
				requestStoragePermission();
				return;
			}
			if (!listenerEnabled){
				showListenerDialog();
				return;
			}
		}else if (step == 3){
			if (!storagePermitted){
				requestStoragePermission();
				return;
			}			
		}else{
			return;
		}
		openNextScreen();
	}
	
	/**
	 * Re-reads both grants so decisions follow the current system state, not values cached before
	 * the user left for settings.
	 */
	void refreshState(){
		storagePermitted = MensajeService.hasStoragePermissions(this);//Permisos de almacenamiento!
		listenerEnabled = isNotificationListenerEnabled(this);
	}
	
	/**
	 * Saves the step reached, starts the app selection screen, and finishes so that back does not
	 * return to setup.
	 */
	void openNextScreen(){
		Prefs.putIntPref("INSTALACION", step, InstalacionSimple.this);
		Intent i = new Intent(InstalacionSimple.this,SeleccionarAplicaciones.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}
	
	/**
	 * Asks for write and read storage together; the answer arrives in onRequestPermissionsResult,
	 * which looks only at the first result, the write permission.
	 */
	void requestStoragePermission(){
		ActivityCompat.requestPermissions(this, 
    			new String[]{
    				Manifest.permission.WRITE_EXTERNAL_STORAGE,
    				Manifest.permission.READ_EXTERNAL_STORAGE
    			},
    			123);
	}
	
	/**
	 * Any failure building or showing the dialog is swallowed, which leaves the user on this
	 * screen.
	 */
	void showListenerDialog(){
		try {
			AlertDialog alert = buildListenerDialog();
			alert.show();
		}catch(Exception e){
			
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme has to be set before setContentView for the inflated layout to use it.
		if (Prefs.getBoolPref("TEMA", false, this))
			this.setTheme(R.style.AppTheme_Dark);
		
		setContentView(R.layout.fragmento_instalacion_simple);
		RelativeLayout aceptar = (RelativeLayout)findViewById(R.id.aceptar);
		TextView politica = (TextView)findViewById(R.id.politica);
		aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A non-zero step lets onResume keep advancing the setup after the user comes back
				// from settings.
				step = 1;
				advanceSetup();
			}
		});
		politica.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(InstalacionSimple.this, Privacidad.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		
		
		RelativeLayout seleccionarOpciones = (RelativeLayout)findViewById(R.id.permisos_adicionales);
		LinearLayout seleccionadorOpciones = (LinearLayout) findViewById(R.id.selector_opciones);
		// The extra-permissions section is hidden when FragmentoPrincipal.findAutostartId returns
		// 0.
		seleccionadorOpciones.setVisibility(FragmentoPrincipal.findAutostartId(InstalacionSimple.this) == 0 ? View.GONE : View.VISIBLE);
		seleccionarOpciones.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentoPrincipal.openAutostartSettings(InstalacionSimple.this);							
			}
		});
		
		
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only the first entry, the write permission, is checked. A denial only logs, and the user
	    // stays on this screen.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        android.util.Log.e("value", "Permission Granted, Now you can use local drive .");
            storagePermitted = true;       
	        
           
            
	        // Once storage is granted, the file service is started before setup continues.
	        FileService.startFileService(getApplicationContext());
	        
	        // Step 3 needs nothing more after storage. For other steps, the flow goes on to the
	        // listener prompt unless listener access is already on.
	        if (step == 3 || isNotificationListenerEnabled(this))
        		openNextScreen();
        	else
        		showListenerDialog();
	    } else {
	        android.util.Log.e("value", "Permission Denied, You cannot use local drive .");
	    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Grants are refreshed on every resume; until the accept tap, step is 0 and nothing else
		// happens.
		refreshState();
		if (step > 0)
			advanceSetup();					
	}
}
