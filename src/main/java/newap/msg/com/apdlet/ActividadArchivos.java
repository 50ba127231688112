/*
 * Shows the files of one folder under external storage as a two-column grid, newest first, and
 * lets the user open, share or clear them. onCreate reads the folder from Prefs, sets the header
 * text and wires the refresh and delete controls. loadFiles then scans the folder on a background
 * thread and feeds entries back through runOnUiThread into the items list that the adapter wraps.
 * The adapter shows images with an async thumbnail load and shows other files as a colored box
 * holding the extension, with the color derived by colorForExtension. openFile and shareFile hand
 * a FileProvider content URI to other apps.
 */
package newap.msg.com.apdlet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the files of one folder under external storage. The folder comes from Prefs, not from
 * the intent, so callers go through openFolder.
 */
public class ActividadArchivos extends Activity {
	/**
	 * Set to this activity in onCreate and passed to Prefs, the adapter and every static helper.
	 */
	Context context;
	/**
	 * Shared by reference with ItemAdapter, so this list is what the grid shows; it is only
	 * changed inside runOnUiThread blocks, keeping it on the UI thread where the adapter reads it.
	 */
	ArrayList<FileEntry> items=new ArrayList<FileEntry>();
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;

	SwipeRefreshLayout refreshLayout;
	/**
	 * Path relative to the external storage root; file names are appended to it with no separator
	 * added, so it is expected to begin and end with a slash, e.g. "/Docs/".
	 */
	String folderPath="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_archivos);
		context=ActividadArchivos.this;
		folderPath=Prefs.getOpenFolder(context);
		// A blank folder leaves nothing to list, so the screen is closed through onBackPressed.
		if(folderPath.trim().length()==0){
			onBackPressed();
		}
		findViewById(R.id.volver).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Example: "/Docs/Work/" loses its end slashes to give "Docs/Work", which is shown as
		// "Docs, Work"; a path of two characters or fewer gives an empty title.
		String title=folderPath;
		try {
			// Drop the first and last character of the path
			String sinExtremos="";
			for(int x=1;x<title.length()-1;x++){
				sinExtremos+=title.charAt(x);
			}
			title=sinExtremos;
		}catch(Exception e){
			onBackPressed();
		}
		((TextView)findViewById(R.id.nombre)).setText(title.replace("/",", "));

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2,
				R.color.refresh_progress_3);
		// A pull re-runs the whole scan, which rebuilds the list from scratch.
		refreshLayout.setOnRefreshListener((new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFiles();
			}
		}));

		items.clear();
		loadFiles();

		findViewById(R.id.borrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								try {
									// Without storage permission nothing is touched, but the
									// activity still closes.
									if(MensajeService.hasStoragePermissions(context)) {
										// Joins the absolute storage root with folderPath and
										// collapses any doubled slash at the join.
										File fDelete = new File((Environment.getExternalStorageDirectory().getAbsolutePath() +folderPath).replace("//", "/"));
										// createAppFolders is called right after the folder is
										// cleared.
										FileService.clearDirectory(fDelete);
										FileService.createAppFolders();
									}
								}catch(Exception e){}
								// The screen closes after Yes whether the clearing ran, was
								// skipped or threw.
								ActividadArchivos.this.finish();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};

				// Both buttons share one listener, which switches on the button that was pressed.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setMessage(getResources().getString(R.string.quieres_borrar_todo)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
						.setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
			}
		});
	}

	@Override
	public void onBackPressed(){
		finish();
		super.onBackPressed();

	}

	/**
	 * Grid layout manager with vertical scrolling turned off, so the RecyclerView does not scroll
	 * by itself; loadFiles uses it with two columns.
	 */
	private static class NonScrollingGridManager extends GridLayoutManager {
		public NonScrollingGridManager(Context context, int spanCount) {
			super(context, spanCount);
		}
		@Override
		public boolean canScrollVertically() {
			return false;
		}
	}

	/**
	 * Without storage permission it only stops the refresh spinner that a pull started. Each call
	 * builds a new adapter, but it wraps the same items list.
	 */
	void loadFiles() {
		if(MensajeService.hasStoragePermissions(context)) {
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(true);
				}

			// The view, layout manager and adapter are set again on each call; the new adapter
			// wraps the same items list, so entries already there stay visible until the clear
			// below runs.
			recyclerView = (RecyclerView) findViewById(R.id.rv_images);
			recyclerView.setHasFixedSize(true);
			layoutManager = new NonScrollingGridManager(context,2);

			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(layoutManager);

			adapter = new ItemAdapter(context, items);
			recyclerView.setAdapter(adapter);
			recyclerView.setItemAnimator(new DefaultItemAnimator());


			new Thread(new Runnable() {
				@Override
				public void run() {


				// Only the directory listing and the sort happen on this thread; every change to
				// items is posted back to the UI thread.
				String ruta = Environment.getExternalStorageDirectory().toString() + folderPath;
				ArrayList<FileEntry> orden = new ArrayList<>();
				// listFiles returns null when the path is not a readable directory, which leaves
				// the list empty.
				File[] files = new File(ruta).listFiles();
				if (files != null) {
					for (int x = 0; x < files.length; x++) {
						// Any name containing ".nomedia" is hidden. Each FileEntry gets only the
						// name and the last-modified time in milliseconds, passed as text.
						if (!files[x].getName().contains(".nomedia")) {
							orden.add(new FileEntry("", "", files[x].getName(), "", files[x].lastModified() + "", 0));
						}
					}
				}
				// Newest first
				Collections.sort(orden, new Comparator<FileEntry>() {
					@Override
					public int compare(final FileEntry object1, final FileEntry object2) {
						return Long.compare(object2.modified, object1.modified);
					}
				});

					// Posts from one thread run in posting order, so the pool clear, the list
					// clear and the notify run before any addItem below adds an entry.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recyclerView.getRecycledViewPool().clear();
							items.clear();
						}
					});
					if(adapter!=null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				Log.v("Borrado","="+orden.size());
				for (int x = 0; x < orden.size(); x++) {
							Log.v("Borrado", "=" + orden.get(x).getName());
							// Each entry is posted separately and triggers a full
							// notifyDataSetChanged, so the grid fills in one entry at a time.
							addItem(orden.get(x));
						}

						// This post is queued after all the add posts, so the spinner stops only
						// after the last entry is in.
						if (refreshLayout != null) {
							ActividadArchivos.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshLayout.setRefreshing(false);
								}
							});
						}
					}
				}).start();

		}else if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

	}

	/**
	 * Posts the add to the UI thread, because the adapter reads items there; this lets the scan
	 * thread call it.
	 */
	void addItem(final FileEntry t){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.add(t);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Adapter over the activity's items list; it inflates actividad_archivos_elemento for each
	 * holder and binds holders through bindHolder.
	 */
	private class ItemAdapter  extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {
		private Context context;
		// Storing the list of file entries
		private ArrayList<FileEntry> items = new ArrayList<FileEntry>();
		// Parameterized Constructor of the Class Adapter
		public ItemAdapter(Context context, ArrayList<FileEntry> items) {
			this.context = context;
			// Keeps the caller's list object itself, so later changes to the activity's items show
			// here after a notify.
			this.items = items;
		}
		@Override
		public ItemAdapter.ItemHolder onCreateViewHolder(ViewGroup group, int i) {
			return createHolder(group,i);
		}

		@Override
		public void onBindViewHolder(ItemAdapter.ItemHolder v, int i) {
			bindHolder(v,i);
		}

		// Returns the Total Count of the items in the Array
		@Override
		public int getItemCount() {
			return items.size();
		}
		// Inflates the item layout.
		public ItemHolder createHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.actividad_archivos_elemento, parent, false);
			ItemHolder listHolder = new ItemHolder(v);
			return listHolder;
		}
		public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			// Storing the Views of the Layout

			public ImageView imageView;
			public RelativeLayout colorBox;
			public TextView extensionText;
			public ImageView shareButton;
			public RelativeLayout spaceView;
			/**
			 * Thumbnail load started by the last bind of this holder, kept so that a rebind can
			 * cancel it.
			 */
			ImageLoadTask2 task;

			public ItemHolder(View itemView) {
				super(itemView); // Finding all the Views of the layout
				imageView = (ImageView) itemView.findViewById(R.id.imagen);
				colorBox = (RelativeLayout) itemView.findViewById(R.id.extension);
				extensionText = (TextView) itemView.findViewById(R.id.extension_texto);
				shareButton = (ImageView) itemView.findViewById(R.id.compartir);
				spaceView = (RelativeLayout) itemView.findViewById(R.id.espacio);
				itemView.setOnClickListener(this);
			}
			@Override
			public void onClick(View v) {
				// NO_POSITION comes back when the item was removed or the data changed before
				// layout caught up, and the click is ignored then.
				int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {

					try {
						// The full path joins the storage root, folderPath and the name; any error
						// while opening is dropped.
						openFile(Environment.getExternalStorageDirectory().toString() + folderPath + items.get(position).getName(), ActividadArchivos.this.context);
					}catch(Exception e){}

				}
			}
		}
		public void bindHolder(final ItemHolder holder, int position) {
			final FileEntry item = items.get(position);
			try {
				// Only the last cell shows the spacer view, which gives extra room after the final
				// row.
				if (position == items.size() - 1) {
					holder.spaceView.setVisibility(View.VISIBLE);
				} else {
					holder.spaceView.setVisibility(View.GONE);
				}
			}catch(Exception e){}
			// Holders are reused, so a load still running for an earlier item is cancelled before
			// it can put its image on this view.
			if(holder.task!=null){
				holder.task.cancel(true);
			}
			if (isImage(item.getName())) {
				holder.imageView.setVisibility(View.VISIBLE);
				holder.colorBox.setVisibility(View.GONE);

				// A placeholder drawable shows until the new load sets the real image.
				holder.imageView.setImageResource(R.drawable.icono);
				// Uri.parse of a plain file path gives a URI with no scheme that holds only the
				// path.
				Uri myUri = Uri.parse(new File(Environment.getExternalStorageDirectory().toString() + folderPath + item.getName()).toString());
				holder.task = new ImageLoadTask2(holder.imageView,context);
				holder.task.execute(myUri);
			} else {
				// INVISIBLE rather than GONE keeps the image view's space in the layout.
				holder.imageView.setVisibility(View.INVISIBLE);
				holder.colorBox.setVisibility(View.VISIBLE);
				// The same extension text sets both the box color and its label; a file name
				// without a dot shows "Archivo".
				holder.colorBox.setBackgroundColor(colorForExtension(getExtension(item.getName())));
				holder.extensionText.setText(getExtension(item.getName()));
			}
			// The listener is replaced on every bind so that it always refers to the item now at
			// this position.
			holder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareFile(Environment.getExternalStorageDirectory().toString() + folderPath + item.getName(), ActividadArchivos.this.context);
				}
			});
		}
	}


	/**
	 * Saves the folder first because onCreate reads it back from Prefs.
	 */
	public static void openFolder(String path,Context context){
		Prefs.setOpenFolder(path, context);
		context.startActivity(new Intent(context, ActividadArchivos.class));
	}

	/**
	 * Returns the hex digit for 0 to 15. Any value above 15 becomes "0", while a negative value
	 * comes back as its decimal text, e.g. -3 gives "-3".
	 */
	public static String toHexDigit(int number) {
		if(number<=9){
			return number+"";
		}else{
			if(number==10){
				return "a";
			}else if(number==11){
				return "b";
			}else if(number==12){
				return "c";
			}else if(number==13){
				return "d";
			}else if(number==14){
				return "e";
			}else if(number==15){
				return "f";
			}else{
				return "0";
			}
		}
	}

	public static boolean isImage(String path){
				// Matching is by substring on the lowercased path, so "Photo.JPG" counts as an
				// image and so does "a.png.txt".
				String compara=path.toLowerCase();
				for (int x = 0; x < imageExtensions().length; x++) {
					if(compara.contains("."+imageExtensions()[x])){
						return true;
					}
				}
	return false;
	}

	public static int colorForExtension(String extension_arg){
		String final_color="#ffffff";
		// The leading dot makes the substring checks match on extensions. Since they are contains
		// tests, "docm" becomes ".docm", which contains ".doc" and so gets the document color.
		String extension_fix="."+extension_arg.toLowerCase();
		if(extension_fix.toString().contains(".doc")||extension_fix.toString().contains(".docx")){
			final_color="#3F51B5";
		}else if(extension_fix.toString().contains(".pdf")){
			final_color="#EF5350";
		}else if(extension_fix.toString().contains(".ppt")||extension_fix.toString().contains(".pptx")){
			final_color="#4DB6AC";
		}else if(extension_fix.toString().contains(".xls")||extension_fix.toString().contains(".xlsx")){
			final_color="#4CAF50";
		}else if(extension_fix.toString().contains(".zip")||extension_fix.toString().contains(".rar")){
			final_color="#7E57C2";
		}else if(extension_fix.toString().contains(".rtf")){
			final_color="#FFCA28";
		}else if(extension_fix.toString().contains(".wav")||extension_fix.toString().contains(".mp3")){
			final_color="#795548";
		}else if(extension_fix.toString().contains(".gif")){
			final_color="#78909C";
		}else if(extension_fix.toString().contains(".jpg")||extension_fix.toString().contains(".jpeg")||extension_fix.toString().contains(".png")){
			final_color="#009688";
		}else if(extension_fix.toString().contains(".txt")){
			final_color="#CDDC39";
		}else if(extension_fix.toString().contains(".3gp")||extension_fix.toString().contains(".mpg")){
			final_color="#EC407A";
		}else{
			// Derive a color from the extension's letters
			final_color="94";
			// Doubles the dotted text until it has at least six characters, e.g. ".key" becomes
			// ".key.key".
			while(extension_fix.length()<6){
				extension_fix+=extension_fix;
			}
			String extension_mod="";
			// Keeps only lowercase letters and digits and drops the dots, so ".key.key" gives
			// "keykey".
			for(int x=0;x<extension_fix.length();x++){
				String caracteres="abcdefghijklmnopqrstuvwxyz0123456789";
				if(caracteres.contains(extension_fix.charAt(x)+"")){
					extension_mod+=extension_fix.charAt(x);
				}
			}

			// This is empty when no letter or digit is left; a fixed word is used then, so the
			// steps below always have input.
			if(extension_mod.length()==0){
				extension_mod="ernesto";
			}

			// Each letter becomes its two-digit position in the alphabet. The replacements only
			// add digits, so later ones never touch earlier output. "keykey" gives "110525110525".
			extension_mod=extension_mod
					.replace("a","01")
					.replace("b","02")
					.replace("c","03")
					.replace("d","04")
					.replace("e","05")
					.replace("f","06")
					.replace("g","07")
					.replace("h","08")
					.replace("i","09")
					.replace("j","10")
					.replace("k","11")
					.replace("l","12")
					.replace("m","13")
					.replace("n","14")
					.replace("o","15")
					.replace("p","16")
					.replace("q","17")
					.replace("r","18")
					.replace("s","19")
					.replace("t","20")
					.replace("u","21")
					.replace("v","22")
					.replace("w","23")
					.replace("x","24")
					.replace("y","25")
					.replace("z","26");

			// Doubling to at least 20 digits makes sure indexes 0 to 11, read below, exist.
			// "110525110525" grows to 24 digits.
			while(extension_mod.length()<20){
				extension_mod+=extension_mod;
			}

			// Six position pairs (0-1, 2-3 up to 10-11) each give one hex digit. If the first
			// digit is 0 or 1 and the second at most 5, both are read as a number from 0 to 15;
			// otherwise only the first digit is used. For "110525110525...", 11 gives b, 05 gives
			// 5, and 2 (followed by 5) gives 2, then b, 5 and 2 again, so "key" maps to
			// "#94b52b52".
			String digits="";
			if((parseDigits("" + extension_mod.charAt(0))==0||parseDigits("" + extension_mod.charAt(0))==1)&&parseDigits(""+extension_mod.charAt(1))<=5) {
				digits += extension_mod.charAt(0);
				digits += extension_mod.charAt(1);
			}else{
				digits+=extension_mod.charAt(0);
			}
			final_color+=toHexDigit(parseDigits(digits));

			digits="";
			if((parseDigits("" + extension_mod.charAt(2))==0||parseDigits("" + extension_mod.charAt(2))==1)&&parseDigits(""+extension_mod.charAt(3))<=5) {
				digits += extension_mod.charAt(2);
				digits += extension_mod.charAt(3);
			}else{
				digits+=extension_mod.charAt(2);
			}
			final_color+=toHexDigit(parseDigits(digits));

			digits="";
			if((parseDigits("" + extension_mod.charAt(4))==0||parseDigits("" + extension_mod.charAt(4))==1)&&parseDigits(""+extension_mod.charAt(5))<=5) {
				digits += extension_mod.charAt(4);
				digits += extension_mod.charAt(5);
			}else{
				digits+=extension_mod.charAt(4);
			}
			final_color+=toHexDigit(parseDigits(digits));

			digits="";
			if((parseDigits("" + extension_mod.charAt(6))==0||parseDigits("" + extension_mod.charAt(6))==1)&&parseDigits(""+extension_mod.charAt(7))<=5) {
				digits += extension_mod.charAt(6);
				digits += extension_mod.charAt(7);
			}else{
				digits+=extension_mod.charAt(6);
			}
			final_color+=toHexDigit(parseDigits(digits));

			digits="";
			if((parseDigits("" + extension_mod.charAt(8))==0||parseDigits("" + extension_mod.charAt(8))==1)&&parseDigits(""+extension_mod.charAt(9))<=5) {
				digits += extension_mod.charAt(8);
				digits += extension_mod.charAt(9);
			}else{
				digits+=extension_mod.charAt(8);
			}
			final_color+=toHexDigit(parseDigits(digits));

			digits="";
			if((parseDigits("" + extension_mod.charAt(10))==0||parseDigits("" + extension_mod.charAt(10))==1)&&parseDigits(""+extension_mod.charAt(11))<=5) {
				digits += extension_mod.charAt(10);
				digits += extension_mod.charAt(11);
			}else{
				digits+=extension_mod.charAt(10);
			}
			final_color+=toHexDigit(parseDigits(digits));

			final_color="#"+final_color;
		}
		// Color.parseColor reads both the six-digit #RRGGBB strings above and the eight-digit
		// derived one.
		return Color.parseColor(final_color);
	}

	public static void openFile(String path,Context context){
		try {
			File file = new File(path);
			// The authority is the package name plus ".provider", which has to match the app's
			// declared FileProvider. A file outside that provider's configured paths makes this
			// throw IllegalArgumentException, which is caught below.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			String type="*/*";
			// The type comes from substring tests on the whole path, and the first match wins, so
			// a folder name holding ".pdf" also sets the type.
			if(path.toString().contains(".doc")||path.toString().contains(".docx")){
				type="application/msword";
			}else if(path.toString().contains(".pdf")){
				type="application/pdf";
			}else if(path.toString().contains(".ppt")||path.toString().contains(".pptx")){
				type="application/vnd.ms-powerpoint";
			}else if(path.toString().contains(".xls")||path.toString().contains(".xlsx")){
				type="application/vnd.ms-excel";
			}else if(path.toString().contains(".zip")||path.toString().contains(".rar")){
				type=path.toString().contains(".zip")?"application/zip":"application/x-rar-compressed";
			}else if(path.toString().contains(".rtf")){
				type="application/rtf";
			}else if(path.toString().contains(".wav")||path.toString().contains(".mp3")){
				type="audio/x-wav";
			}else if(path.toString().contains(".gif")){
				type="image/gif";
			}else if(path.toString().contains(".jpg")||path.toString().contains(".jpeg")||path.toString().contains(".png")){
				type="image/jpeg";
			}else if(path.toString().contains(".txt")){
				type="text/plain";
			}else if(path.toString().contains(".ogg")){
				type="audio/ogg";
			}else if(path.toString().contains(".opus")){
				type="audio/opus";
			}else if(path.toString().contains(".3gp")||path.toString().contains(".mpg")||path.toString().contains(".mpeg")||path.toString().contains(".mpe")||path.toString().contains(".mp4")||path.toString().contains(".avi")){
				type="video/*";
			}else{
				type="*/*";
			}
			intent.setDataAndType(uri, type);
			// NEW_TASK allows the start from a non-Activity context, and the read-grant flag lets
			// the chosen app open the content URI.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// If no installed app handles the type, ActivityNotFoundException is caught and
			// nothing happens.
			context.startActivity(intent);
		}catch(ActivityNotFoundException e) {}catch(IllegalArgumentException e) {}


	}

	/**
	 * Lowercase names without the dot, because isImage adds the dot and lowercases the path
	 * itself.
	 */
	static String[] imageExtensions(){
		return new String[]{"jpg","png","gif","jpeg"};
	}

	public static int parseDigits(String content) {
		content=""+content;
		// Strips every non-digit before parsing, so "0a5" gives 5. Text with no digits throws
		// NumberFormatException, and so does null, which the concatenation turns into "null".
		return Integer.parseInt(content.replaceAll("[\\D]", ""));
	}

	/**
	 * Sends the file through the system chooser as an EXTRA_STREAM content URI with a wildcard
	 * MIME type; failures while building the URI or starting the chooser are dropped.
	 */
	static void shareFile(String name, Context context){
		Uri path = null;
			try {
				File archivo = new File(name);
				path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", archivo);

			}catch(Exception e){}
			try {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("*/*");
				share.putExtra(Intent.EXTRA_STREAM, path);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.compartir_archivo)));
			}catch(Exception e){}
	}

	public static String getExtension(String nombre){
		// Splits on literal dots and returns the last piece: "report.final.pdf" gives "pdf" and
		// ".bashrc" gives "bashrc". A name with no dot, or with only a trailing one such as
		// "notes.", splits into one piece and gives "Archivo".
		String[] dividir=nombre.split("[.]");
		if(dividir.length>1){
			return dividir[dividir.length-1];
		}else{
			Log.v("TIPO?",nombre);
			return "Archivo";
		}

	}
}
