/*
 * Shows a license page bundled in the app's assets in a WebView, picked by the "TIPO" extra: "1"
 * loads the exoplayer page and "2" loads the design page. The two static helpers start it with
 * FLAG_ACTIVITY_NEW_TASK, so callers can pass any Context, not only an activity.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class Licencia extends Activity {


    public static void showExoplayerLicense(Context context){
        Intent i = new Intent();
        i.setClass(context, Licencia.class);
        i.putExtra("TIPO", "1");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void showDesignLicense(Context context){
        Intent i = new Intent();
        i.setClass(context, Licencia.class);
        i.putExtra("TIPO", "2");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        WebView webView = (WebView) findViewById(R.id.webView1);
        Intent i = getIntent();
        String tipo = i.getStringExtra("TIPO");
        // The two checks are independent and ignore case; any value other than "1" or "2" leaves
        // the WebView blank.
        if (tipo.equalsIgnoreCase("1"))
            webView.loadUrl("file:///android_asset/licencia_exoplayer.html");

        if (tipo.equalsIgnoreCase("2"))
            webView.loadUrl("file:///android_asset/licencia_design.html");
    }
}
