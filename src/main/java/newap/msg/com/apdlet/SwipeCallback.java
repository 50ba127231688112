/*
 * Lets ItemTouchHelper swipe rows of FileAdapter. Only each row's cardLayout is drawn, selected
 * and cleared through the default UI helper, so the card slides while the rest of the row stays in
 * place. A finished swipe is passed to the listener together with the holder's adapter position.
 * Every callback casts the holder to FileAdapter.FileViewHolder and fails with ClassCastException
 * for any other holder type.
 */
package newap.msg.com.apdlet;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

public class SwipeCallback extends android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback {
    
   public interface OnSwipeListener{
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
    
    private OnSwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, OnSwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener=listener;
    }
    
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                            float dY, int actionState, boolean isCurrentlyActive) {

        // Draws the offset on the card view instead of the whole itemView.
        final RelativeLayout foregroundView = ((FileAdapter.FileViewHolder) viewHolder).cardLayout;

        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the adapter data changed,
        // so the listener must check it before use.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                boolean isCurrentlyActive) {

        final RelativeLayout foregroundView = ((FileAdapter.FileViewHolder) viewHolder).cardLayout;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            final RelativeLayout foregroundView = ((FileAdapter.FileViewHolder) viewHolder).cardLayout;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public boolean onMove(RecyclerView mRecyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reports every drag as accepted but moves no data in the adapter.
        return true;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void clearView(RecyclerView mRecyclerView, RecyclerView.ViewHolder viewHolder) {
        final RelativeLayout foregroundView = ((FileAdapter.FileViewHolder) viewHolder).cardLayout;
        getDefaultUIUtil().clearView(foregroundView);
    }
}
