package newap.msg.com.apdlet;

import android.app.Activity;

/**
 * This class shares its name with android.util.Log, so real logging elsewhere uses the full name.
 */
public class Log extends Activity {
	// Debug logging is disabled; messages are discarded.
	static final void debug(String tag, String message){
	}
}
