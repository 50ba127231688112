/*
 * Declares a no-argument callback that FeedFragment hands to its host activity.
 */
package newap.msg.com.apdlet;

public class ItemActions {

    public interface ItemActionListener {

        void onAction();

    }

}
