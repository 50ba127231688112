/*
 * On any broadcast it is registered for, logs a fixed tag and hands the context to
 * FileService.startIfInstalled.
 */
package newap.msg.com.apdlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastReinicio extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("REINICIO","REINICIO");

        FileService.startIfInstalled(context);
    }
}
