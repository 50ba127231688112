/*
 * Asks for storage permission and notification listener access before the folder selection screen.
 * step says what advance still needs: 2, which accept sets, needs both; 1 needs only notification
 * access; 3 needs only storage; 0 means nothing is pending. advance reads the current state and
 * then opens SeleccionarCarpetas, requests storage permission, or shows a dialog that leads to the
 * notification listener settings. onResume and the permission result both call back into this, so
 * the flow carries on after the user returns from a system screen.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class SeleccionarCarpetasPregunta extends Activity {

    boolean storagePermitted = false;
    boolean notificationAccess = false;
    int step = 0;

    /**
     * The secure setting lists flattened component names joined by ':'. For example,
     * "a.b/a.b.Svc:c.d/c.d.Svc" returns true when either package equals ours. Entries that do not
     * parse are skipped, and an empty or null setting gives false.
     */
    public static boolean isNotificationListenerEnabled( Context context ){
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString( context.getContentResolver(), "enabled_notification_listeners" );
        if (!TextUtils.isEmpty( flat )) {
            final String [] names = flat.split( ":" );
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString( names[i] );
                if( cn != null ) if( TextUtils.equals( pkgName, cn.getPackageName() ) ) return true;
            }
        }
        return false;
    }

    private AlertDialog createDialog(){
        // Yes opens the notification listener settings and falls back to the app settings screen
        // if that cannot be started; if that fails too, nothing happens. No just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder( this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.notification_listener_service)
                .setMessage(R.string.notification_listener_service_explanation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        try{
                            startActivity( new Intent( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" ) );
                        } catch (Exception e) {
                            try {
                                startActivity( new Intent( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" ) );
                            } catch (Exception e1) {
                                try {
                                    startActivity( new Intent( android.provider.Settings.ACTION_APPLICATION_SETTINGS ) );
                                } catch (Exception e2){}
                            }
                        }
                    }
                } )
                .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                } );
        return builder.create();
    }

    /**
     * Reads the permission state again first, so a grant made in system settings is seen.
     */
    void advance(){
        refreshStatus();
        if( step == 3 ){
            if( storagePermitted ){
                openFolderSelection();
            }
            else
            {
                requestStoragePermission();
            }
        }
        else
        if( step == 2 ){
            if( storagePermitted ){
                if( notificationAccess ){
                    openFolderSelection();
                } else {
                    showPermissionDialog();
                }
            }
            else
            {
                requestStoragePermission();
            }
        }
        else
        if( step == 1 ){
            if( notificationAccess ) {
                openFolderSelection();
            }
            else
            {
                showPermissionDialog();
            }
        }
    }

    void refreshStatus(){
        storagePermitted = MensajeService.hasStoragePermissions( this );
        notificationAccess = isNotificationListenerEnabled( this );
    }

    void openFolderSelection(){
        // The current step is saved as INSTALACION; Splash goes straight to FragmentoPrincipal
        // whenever that value is above 0.
        Prefs.putIntPref( "INSTALACION", step, SeleccionarCarpetasPregunta.this );
        Intent interna = new Intent( SeleccionarCarpetasPregunta.this, SeleccionarCarpetas.class );
        interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( interna );
        finish();
    }

    void requestStoragePermission(){
        // The answer arrives in onRequestPermissionsResult.
        android.support.v4.app.ActivityCompat.requestPermissions( SeleccionarCarpetasPregunta.this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 123 );
    }

    /**
     * The permission result and the resume that follows it both ask, so a dialog still showing is
     * kept rather than shown twice.
     */
    AlertDialog permissionDialog;
    void showPermissionDialog(){
        try {
            if( permissionDialog != null && permissionDialog.isShowing() ) return;
            permissionDialog = createDialog();
            permissionDialog.show();
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // The theme has to be set before setContentView, or it does not apply to the inflated
        // layout.
        if( Prefs.getBoolPref( "TEMA", false, this ) ) setTheme( R.style.AppTheme_Dark );
        setContentView( R.layout.actividad_seleccionar_carpetas_pregunta );
        TextView policy = (TextView) findViewById( R.id.politica );
        TextView accept = (TextView) findViewById( R.id.baceptar );
        TextView cancel = (TextView) findViewById( R.id.bcancelar );
        accept.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                step = 2;
                advance();
            }
        } );
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing 1 marks setup as passed, so Splash skips it on the next launch even
                // though no permission was granted.
                Prefs.putIntPref( "INSTALACION", 1, SeleccionarCarpetasPregunta.this );
                Intent interna = new Intent( SeleccionarCarpetasPregunta.this, FragmentoPrincipal.class );
                interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( interna );
                finish();
            }
        } );
        policy.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent interna = new Intent( SeleccionarCarpetasPregunta.this, Privacidad.class );
                interna.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( interna );
            }
        } );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        // Only the first result, for write access, is checked. An empty array, which the system
        // gives when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            android.util.Log.e( "value", "Permission Granted, Now you can use local drive ." );
            storagePermitted = true;
            FileService.startFileService( getApplicationContext() );
            // Step 3 needs only storage and goes on now; the other steps also need notification
            // access first.
            if( ( step == 3 ) || ( isNotificationListenerEnabled( this ) ) ) {
                openFolderSelection();
            }
            else
            {
                showPermissionDialog();
            }
        } else {
            // Denial ends the flow until accept is pressed again, so the resume that follows does
            // not ask again.
            android.util.Log.e( "value", "Permission Denied, You cannot use local drive ." );
            step = 0;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshStatus();
        // While step is 0 nothing is pending, so returning to this screen does not re-prompt.
        if( step > 0 ) advance();
    }
}
