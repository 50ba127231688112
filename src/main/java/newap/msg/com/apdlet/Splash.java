/*
 * Shows the splash layout and, half a second later, opens FragmentoPrincipal if INSTALACION is
 * above 0, or InstalacionSimple if it is not. Before the wait, it calls
 * FileService.backupRecentFiles and starts FileService.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Splash extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // requestWindowFeature must come before setContentView; the framework throws if content
        // was added first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        if( Prefs.getBoolPref( "TEMA", false, this ) ) setTheme( R.style.AppTheme_Dark );
        setContentView( R.layout.splash );

        Intent interna;

        // SeleccionarCarpetasPregunta writes INSTALACION: cancel stores 1, and opening folder
        // selection stores the step.
        if( Prefs.getIntPref( "INSTALACION", 0 , this ) > 0 ){
            interna = new Intent( this, FragmentoPrincipal.class );

        } else {
            interna = new Intent( this, InstalacionSimple.class );
        }

        interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        final Intent intent = interna;

        FileService.backupRecentFiles( Splash.this );

        FileService.startFileService( this );

        // The wait runs on its own thread so the UI thread stays free to draw the splash. The next
        // activity is then started back on the UI thread.
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Splash.this.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        startActivity( intent );
                        Splash.this.finish();
                    }
                } );
            }
        }.start();

    }
}
