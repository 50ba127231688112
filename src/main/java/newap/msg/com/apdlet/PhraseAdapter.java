/*
 * Shows a list of strings as text rows in a RecyclerView, one row per string in the list given at
 * construction. onCreateViewHolder and onBindViewHolder hand their work to createHolder and
 * bindHolder. A row click is passed with its adapter position to the listener set by
 * setOnItemClickListener, and is ignored when no listener is set.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class PhraseAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so the caller's later edits show here once the adapter is notified;
     * getItemCount reads its size on every call.
     */
    private ArrayList<String> phrases;

    private PhraseClickListener listener;

    PhraseAdapter( Context c, ArrayList<String> phrases ){
        this.phrases = phrases;
    }

    @Override
    public int getItemCount(){
        return phrases.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i ){
        return createHolder( viewGroup, i );
    }

    public PhraseViewHolder createHolder( ViewGroup viewGroup, int i ){
        View view = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.elemento_conversaciones_repetidas, viewGroup, false );
        return new PhraseViewHolder( view );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i ){
        bindHolder( (PhraseViewHolder) viewHolder, i );
    }

    public interface PhraseClickListener {
        void onItemClick(View view, int position );
    }

    public class PhraseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView phraseText;

        PhraseViewHolder( View itemView ){
            super( itemView );
            phraseText = (TextView) itemView.findViewById( R.id.frase );
            itemView.setOnClickListener( this );
        }

        @Override
        public void onClick( View v ){
            if( listener != null ){
                // The position comes from getAdapterPosition, which is -1
                // (RecyclerView.NO_POSITION) if the row is clicked while it is being removed.
                listener.onItemClick( v, getAdapterPosition() );
            }
        }

    }

    public void setOnItemClickListener( PhraseClickListener listener ){
        this.listener = listener;
    }

    public void bindHolder(  PhraseViewHolder viewHolder, int i ){
        // Runs each time a row is shown or reused. The position indexes straight into phrases, so
        // it must be below the list's current size.
        viewHolder.phraseText.setText( phrases.get( i ) );
    }
}
