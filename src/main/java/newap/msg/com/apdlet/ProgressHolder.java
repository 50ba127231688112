/*
 * Declares a callback that receives an integer progress value.
 */
package newap.msg.com.apdlet;

public class ProgressHolder {

    public interface ProgressListener {

        void onProgress(int progress);

    }

}
