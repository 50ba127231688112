/*
 * Turns single taps on RecyclerView rows into onItemClick calls that carry the tapped child view
 * and its adapter position.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureItemListener implements RecyclerView.OnItemTouchListener {


    GestureDetector gestureDetector;
    private OnItemClickListener listener;


    public GestureItemListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Returning true from onSingleTapUp makes the detector report a tap when the finger lifts.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        View childView = view.findChildViewUnder(event.getX(), event.getY());
        // Returns false in every case, so touches still reach the list, its scrolling and the
        // swipe helper.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(event)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        return false;
    }


    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }


    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }


    public interface OnItemClickListener {

        void onItemClick(View view, int position);

    }


}
