/*
 * Shows page items as icon rows in a RecyclerView, with a selection bar that is visible only on
 * selected items. onCreateViewHolder and onBindViewHolder hand their work to createHolder and
 * bindHolder. A click on a row is passed with its adapter position to the one listener set through
 * setOnItemClickListener, and is dropped while no listener is set. Icons are looked up in an
 * AppCatalog built once from the context given to the constructor.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so the owner's later changes to this list show once a notify method is
     * called; getItemCount reads its size on every call.
     */
    private ArrayList<FragmentoPrincipal.PageItem> items;

    private OnItemClickListener listener;

    private AppCatalog thumbnails;

    AppAdapter(Context c, ArrayList<FragmentoPrincipal.PageItem> items ){
        this.items = items;
        thumbnails = new AppCatalog( c );
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i ){
        return createHolder( viewGroup, i );
    }

    public AppViewHolder createHolder( ViewGroup viewGroup, int i ){
        View view = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.elemento_app_horizontal, viewGroup, false );
        return new AppViewHolder( view );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i ){
        bindHolder( (AppViewHolder) viewHolder, i );
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position );
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView thumbnail;
        RelativeLayout selectionBar;

        AppViewHolder( View itemView ){
            super( itemView );
            thumbnail = (ImageView) itemView.findViewById( R.id.imagen );
            selectionBar = (RelativeLayout) itemView.findViewById( R.id.barra );
            itemView.setOnClickListener( this );
        }

        @Override
        public void onClick( View v ){
            if( listener != null ){
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or before a layout pass, so listeners get -1 in that window.
                listener.onItemClick( v, getAdapterPosition() );
            }
        }

    }

    public void setOnItemClickListener( OnItemClickListener listener ){
        this.listener = listener;
    }

    public void bindHolder(  AppViewHolder viewHolder, int i ){
        try {
            // An empty package name shows the fallback drawable without asking AppCatalog. Any
            // exception in this block is caught below, and the row then keeps whatever its
            // recycled view showed before.
            if( items.get( i ).page.packageName.length() > 0 ) {
                Drawable app = thumbnails.getAppIcon( items.get( i ).page.packageName );
                viewHolder.thumbnail.setImageDrawable( app );
            } else {
                viewHolder.thumbnail.setImageResource( R.drawable.icono );
            }
            // Visibility is set both ways because row views are reused: if only VISIBLE were set,
            // a recycled row would keep the bar on for an unselected item.
            viewHolder.selectionBar.setVisibility( items.get( i ).selected ? View.VISIBLE : View.GONE );
        } catch ( Exception e ){}
    }
}
