/*
 * Lets the user browse the folder tree of external storage as a list that expands and collapses.
 * onCreate walks storage on a background thread and keeps every folder outside /WhatsRemoved/ in
 * allFolders, marking only top-level ones as selected. It copies the selected ones into
 * shownFolders and then calls setupRecycler on the UI thread; in this class, selected means shown.
 * A row click toggles the folder's direct children and rebuilds the list through setupRecycler.
 * Next starts FileService and opens SeleccionarGuardado; back opens SeleccionarCarpetasPregunta.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

public class SeleccionarCarpetas extends Activity {

    ArrayList<FolderItem> shownFolders = new ArrayList<>();
    ArrayList<FolderItem> allFolders = new ArrayList<>();
    ArrayList<String> paths = new ArrayList<>();

    Context context;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    RelativeLayout loadingLayout;

    // Collects every folder below the given one, as paths relative to external storage
    public static ArrayList<String> listFolders( File file, boolean includeEmpty ){
        // The storage prefix is removed with a plain string replace, so if storage is /sdcard then
        // /sdcard/DCIM becomes /DCIM. When includeEmpty is false the start folder itself is left
        // out, which keeps the root out of the result; every recursive call passes true, so each
        // subfolder adds its own path.
        ArrayList<String> paths = new ArrayList<>();
        if( includeEmpty )
            paths.add( 0, file.getAbsolutePath().replace( Environment.getExternalStorageDirectory() + "", "" ) );
        // listFiles returns null for an unreadable folder, and such a folder then adds no
        // children.
        File[] files = file.listFiles();
        if( files != null )
            for( File f : files )
                if( f.isDirectory() ) {
                    ArrayList<String> nextPaths = listFolders( f, true );
                    // Each child's paths are inserted one at a time at index 0, so the result is
                    // not in any useful order; onCreate sorts it afterwards.
                    if( nextPaths != null ) for( int i = 0; i < nextPaths.size(); i++ ) paths.add( 0, nextPaths.get( i ) );
                }
        return paths;
    }

    /**
     * Starts the rotation on the spinner and shows the loading layout. Any failure is swallowed.
     * hideLoading hides the same loadingLayout, so it relies on this having set the field first.
     */
    void showLoading(){
        try{
            ImageView image = (ImageView) findViewById( R.id.cargando );
            Animation rotation = AnimationUtils.loadAnimation( SeleccionarCarpetas.this, R.anim.girar );
            image.startAnimation( rotation );
            loadingLayout = (RelativeLayout) findViewById( R.id.layout_carga );
            loadingLayout.setVisibility( View.VISIBLE );
        }catch(Exception e){}
    }

    /**
     * Rebuilds the list view from shownFolders, and position is passed to recyclerView.scrollToPosition after the
     * rows are re-added. Each click calls this again with a new listener and adapter.
     */
    void setupRecycler( int position ){
        recyclerView = (RecyclerView) findViewById( R.id.recycler_view );
        recyclerView.setHasFixedSize( true );
        // User drag scrolling is turned off for this list.
        layoutManager = new NonScrollingLayoutManager( context );
        recyclerView.setLayoutManager( layoutManager );
        ProgressHolder.ProgressListener progressListener = new ProgressHolder.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // progress is the index of the clicked row in shownFolders at the moment of the
                // click.
                String path = shownFolders.get( progress ).path;
                // The leading slash makes an empty first part, so "/A" splits into two parts and
                // "/A/B" into three; depth is compared by this count.
                String [] parts = path.split( "/" );
                Log.debug("Click",  path );
                shownFolders = new ArrayList<>();
                boolean inside = false;
                // Toggles the direct children of the clicked folder, up to its next sibling
                for( int i = allFolders.size()-1; i >= 0; i-- )
                {
                    if( allFolders.get( i ).path.equals ( path ) )
                    {
                        inside = true;
                    }
                    else
                    if( inside )
                    {
                        if(!( allFolders.get( i ).path.split( "/" ).length == parts.length ) )
                        {
                            if( allFolders.get( i ).path.split( "/" ).length == parts.length + 1 )
                            {
                                allFolders.get(i).toggle();
                            }
                        }
                        else
                        {
                            inside = false;
                        }
                    }
                }
                // Rebuilt in allFolders order, which is the reverse of sorted order.
                for(int i = 0; i < allFolders.size(); i++ )
                {
                    if( allFolders.get(i).selected )
                    {
                        shownFolders.add( allFolders.get(i) );
                    }
                }
                int clickedIndex = 0;
                for( int i = 0; i < shownFolders.size(); i++){
                    if( shownFolders.get( i ).path.equals( path ) ) clickedIndex = i;
                }
                // addFolder prepends, so the order flips and the clicked folder at index k lands
                // at size-1-k. With 5 shown and the click at index 1, diff is 3.
                int diff = shownFolders.size() - 1 - clickedIndex;
                if( diff < 0 ) diff *= -1;
                setupRecycler( diff );
            }
        };
        // FolderAdapter is given shownFolders and this listener; a row click comes back here as
        // onProgress with the row index.
        adapter = new FolderAdapter( shownFolders, context, progressListener );
        recyclerView.setAdapter( adapter );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );
        // shownFolders is only changed in place on the UI thread, so it stays the list object
        // given to FolderAdapter above. The thread reads a copy taken here.
        final ArrayList<FolderItem> folders = new ArrayList<>( shownFolders );
        // Each step is posted to the UI queue in order: the clear, the notify, one addFolder per
        // folder, then the scroll. They therefore run in that order, and the list refills in the
        // reverse of the copy's order. Example: a copy of [C, B, A] leaves shownFolders as [A, B,
        // C].
        new Thread( new Runnable() {
            @Override
            public void run() {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Drops row views kept by the recycler so that no rows from the previous
                        // adapter get reused.
                        recyclerView.getRecycledViewPool().clear();
                        shownFolders.clear();
                    }
                } );
                if( adapter != null ) {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    } );
                }
                for( int i = 0; i < folders.size(); i++) addFolder( folders.get( i ) );
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition( position );
                    }
                } );
            }
        }).start();
    }

    /**
     * Can be called from any thread. The insert and the notify run together on the UI thread, so
     * the adapter never sees a change without its notify.
     */
    void addFolder( final FolderItem item ){
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                shownFolders.add( 0, item );
                adapter.notifyDataSetChanged();
            }
        } );
    }

    void hideLoading(){
        loadingLayout.setVisibility( View.GONE );
    }

    /**
     * The same FolderItem objects are shared by allFolders and shownFolders, so a toggle through
     * either list is seen in both. path is relative to storage, as listFolders returns it.
     */
    class FolderItem
    {
        String path;
        boolean selected;
        FolderItem( String path, boolean selected ){
            this.path = path;
            this.selected = selected;
        }
        public void toggle(){
            selected = !selected;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_seleccionar_carpetas);
        context = this;
        showLoading();
        new Thread( new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because walking all of storage can take a long time.
                paths = listFolders( new File( Environment.getExternalStorageDirectory() + "" ), false );
                // Collator sorts by the device locale's rules rather than by raw character codes.
                Collections.sort( paths, Collator.getInstance() );
                for( int i = 0; i < paths.size(); i++ )
                {
                    // Adding "/" makes both "/WhatsRemoved" and its subfolders match, while a name
                    // such as "/WhatsRemovedX" does not match.
                    if( !( paths.get( i ) + "/" ).contains( "/WhatsRemoved/" ) )
                    {
                        String[] parts = paths.get( i ).split( "/" );
                        Log.debug( "elemento", parts.length + " // " + paths.get( i ) );
                        // "/DCIM" splits into ["", "DCIM"], so two parts means a top-level folder;
                        // only these start out shown.
                        boolean topLevel = ( parts.length == 2 );
                        // Inserting at index 0 stores the sorted paths in reverse, and the click
                        // handler's backward loop depends on that.
                        allFolders.add( 0, new FolderItem( paths.get( i ), topLevel ) );
                    }
                }
                shownFolders = new ArrayList<>();
                for(int i = 0; i < allFolders.size(); i++ )
                {
                    if( allFolders.get(i).selected )
                    {
                        shownFolders.add( allFolders.get(i) );
                    }
                }
                // setupRecycler and hideLoading touch views, so they must run on the UI thread.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        setupRecycler( 0 );
                        hideLoading();
                    }
                } );
            }
        } ).start();

        TextView sig = (TextView) findViewById( R.id.siguiente );
        sig.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                FileService.startFileService( SeleccionarCarpetas.this );
                Intent interna = new Intent( SeleccionarCarpetas.this, SeleccionarGuardado.class );
                interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( interna );
                // finish() closes this screen, so back from the next screen does not return here.
                finish();
            }
        } );

        TextView atras = (TextView) findViewById( R.id.atras );
        atras.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent interna = new Intent( SeleccionarCarpetas.this, SeleccionarCarpetasPregunta.class );
                interna.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( interna );
                finish();
            }
        } );
    }

    private static class NonScrollingLayoutManager extends LinearLayoutManager{
        public NonScrollingLayoutManager( Context context ){ super( context ); }
        @Override public boolean canScrollVertically(){ return false; }
    }
}
