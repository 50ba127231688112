/*
 * Turns notifications from other apps into message lines and tracks each app's current list to
 * catch messages that change in place. forwardNotification parses a StatusBarNotification on the
 * caller's thread and passes the lines to this service in an Intent. onStartCommand then runs
 * processNotifications on a new thread guarded by a one-permit semaphore. processNotifications
 * compares the new lines with the list last stored for the package in MessageStore. It either
 * archives replaced text in the "FEED_BORRADO" store and posts a notice, or records the newest
 * line in a history store, and then overwrites the stored list.
 */
package newap.msg.com.apdlet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableString;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MensajeService extends Service {

	/**
	 * Holds both outputs of parseNotification: the lines grouped by sender, and the lines as
	 * collected before splitting and grouping.
	 */
	public static class ParsedResult{
		ArrayList<String> groupedLines;
		ArrayList<String> rawLines;
		ParsedResult(ArrayList<String> groupedLines, ArrayList<String> rawLines){
			this.groupedLines = groupedLines;
			this.rawLines = rawLines;
		}
	}

	/**
	 * Parses on the caller's thread. The grouped list goes in "NOTIFICACION" and the raw lines in
	 * "NOTIFICACION_DESORDENADAS", and the grouped list becomes lines in processNotifications. Failure
	 * to start the service is swallowed.
	 */
	static void forwardNotification(StatusBarNotification sbn, Context context) {
		Intent serviceIntent = new Intent(context, MensajeService.class);
		ParsedResult parsedResult= parseNotification(sbn, context);
		serviceIntent.putExtra("NOTIFICACION", parsedResult.groupedLines);
		serviceIntent.putExtra("NOTIFICACION_DESORDENADAS", parsedResult.rawLines);
		serviceIntent.putExtra("APP", sbn.getPackageName());
		try {
			context.getApplicationContext().startService(serviceIntent);
		}catch(Exception e){
	
		}
	}

	/**
	 * Returns early only when the package has a stored entry with notifying turned off; a package
	 * with no entry still gets a notice. Tapping the notice opens Splash.
	 */
	static void postNotification(String title, String message, String pkg, Context ctx){
		Prefs.AppEntry app = Prefs.getApp(pkg,ctx);

		if (app != null && !app.isNotifying())
			return;

		Intent intent = new Intent(ctx,Splash.class);
		// Using the truncated current time as the request code gives each pending intent its own
		// code.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int)System.currentTimeMillis(), intent, 0);
		
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(ctx)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentTitle(title)
					.setAutoCancel(true)
					.setContentText(message)
					.setSmallIcon(R.drawable.notificacion)
					.setWhen(System.currentTimeMillis())
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent).build();
			
			NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
			// A fixed id is used, so each new notice replaces the previous one instead of
			// stacking.
			nm.notify(987687,notification);
		}else{
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// On Android O and later a notification must name a channel. Both channels are
			// registered on every call; registering an id that already exists does not reset the
			// user's settings for it.
			NotificationChannel noti = new NotificationChannel("coordevcom.NOTIFICACION","Canal de Notificaciones",NotificationManager.IMPORTANCE_DEFAULT);
			noti.enableLights(false);
            noti.enableVibration(false);
			noti.setShowBadge(false);
			noti.setLightColor(Color.GREEN);
			noti.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			nm.createNotificationChannel(noti);
			
			NotificationChannel aler = new NotificationChannel("colordevcom.ALERTA","Canal de Alertas",NotificationManager.IMPORTANCE_HIGH);
			aler.enableLights(false);
			aler.enableVibration(true);
			aler.setShowBadge(true);
			aler.setLightColor(Color.GRAY);
			aler.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			nm.createNotificationChannel(aler);
			
			
			Notification notificationa = new Notification.Builder(ctx.getApplicationContext(),"coordevcom.NOTIFICACION")
			.setStyle(new Notification.BigTextStyle().bigText(message))
			.setContentTitle(title)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.notificacion)
			.setContentIntent(pendingIntent)
			.setWhen(System.currentTimeMillis()).build();
			// A fixed id here too, so a newer notice replaces the one already shown.
			nm.notify(102,notificationa);
		}
	}

	/**
	 * Before Android M, permissions are granted at install, so the answer is true; from M on, the
	 * runtime grant is checked.
	 */
	public static boolean hasReadStoragePermission(Context ctx){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		else
			return ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Builds message lines from three sources in order, each tried only while the list is still
	 * empty: the inbox-style text lines, then the big text, then the plain text. Inbox lines and
	 * big text without ": " get the title as sender. All three are tagged with the conversation
	 * name. Each line is then split into sender and text and regrouped by sender.
	 */
	public static ParsedResult parseNotification(StatusBarNotification sbn, Context context) {

		ArrayList<String> message_list = new ArrayList<String>();

		String notification_author = "";
		try {
			notification_author =
					sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
		}catch(Exception e){

		}
		
		if (notification_author == null)
			notification_author = "";

		// A title equal to "WhatsApp" names no conversation, so it is cleared and lines get no
		// tag.
		if (notification_author.equalsIgnoreCase("WhatsApp")){
			notification_author = "";
		}

		// For a title like "Ana @ Team", the part after " @ " is kept, here "Team", as the
		// conversation name used to tag lines.
		if (notification_author.length() > 0 && notification_author.contains(" @ ")){
			try {
				notification_author =
						notification_author.split(" @ ")[1].trim();
			}catch(Exception e){

			}
		}

		Log.debug("TITULO", "="+notification_author);

		CharSequence[] es =  sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

		if (es != null && es.length > 0){
			//Tenemos muchos mensajes

			for (CharSequence charSequence : es) {
				if (!TextUtils.isEmpty(charSequence)){

					String the_text = charSequence.toString();
					Log.debug("C0PO", the_text);
					if (!the_text.contains(": ")){
						Log.debug("C2", "="+sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
						// A line without ": " gets the title as sender; e.g. title "Ana" and text
						// "hi" give "Ana: hi".
						the_text = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE)+": "+the_text;
					}
					Log.debug("C1PO", the_text);
					String tagged = "";
					// Inserts " @ author" before the first colon only, so "Ana: hi at 10:30" with author
					// "G" becomes "Ana @ G: hi at 10:30". Lines that already contain the author are
					// left as they are.
					if (notification_author.length() > 0 && !the_text.contains(notification_author)){
						for (int i_ = 0; i_ < the_text.length();i_++){
							if (i_ == the_text.indexOf(':'))
								tagged += " @ "+notification_author+"";

							tagged += ""+the_text.charAt(i_);
						}
						the_text = tagged;
					}

					message_list.add(the_text);
					Log.debug("C3PO", the_text);
				}
			}
		}
		// Big text is first read as a SpannableString. If the cast fails or yields nothing, it is
		// read again as a plain String.
		if (message_list.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			String bignotification = null;
			try {
				bignotification = 
						((SpannableString)sbn.getNotification().extras.get(Notification.EXTRA_BIG_TEXT)).toString();
			}catch(Exception e){
			}
			if (bignotification == null || bignotification.length() == 0){
				try {
					bignotification =
							sbn.getNotification().extras.getString(Notification.EXTRA_BIG_TEXT);
				}catch(Exception e){
				}
			}
			if (bignotification != null){
				try {
					Log.debug("C0PX", bignotification);
					if (!bignotification.contains(": ")){
						bignotification = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE)+": "+bignotification;
					}
					Log.debug("C2PX", bignotification);
					String tagged = "";
					if (notification_author.length() > 0 && !bignotification.contains(notification_author)){
						for (int i_ = 0; i_ < bignotification.length();i_++){
							// Same tagging as for text lines, with the colon appended in the same
							// step.
							if (i_ == bignotification.indexOf(':'))
								tagged += " @ "+notification_author+""+bignotification.charAt(i_);
							else
								tagged +=  ""+bignotification.charAt(i_);
						}
						bignotification = tagged;
					}

					message_list.add(bignotification);
					Log.debug("C3PX", bignotification);
				}catch(Exception e){
				}
			}
		}
		// Plain text gets the tag but no title prefix, so a text without a colon ends up with an
		// empty sender.
		if (message_list.size() == 0){
			CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
			String notification = text == null ? null : text.toString();
			if (notification != null){
				String tagged = "";
				if (notification_author.length() > 0 && !notification.contains(notification_author)){
					for (int i_ = 0; i_ < notification.length();i_++){
						if (i_ == notification.indexOf(':'))
							tagged += " @ "+notification_author+""+notification.charAt(i_);
						else
							tagged += ""+notification.charAt(i_);
					}					
					notification = tagged;
				}
				message_list.add(notification);
				Log.debug("NUI7O3", notification);
			}
		}




		ArrayList<ParsedLine> parsedLines = new ArrayList<ParsedLine>();
		for (int j_ = 0; j_ < message_list.size();j_++){

			String sender = "";
			String content = "";
			boolean check = false;

			// Splits at the first ':' only: the text before it is the sender, and the rest,
			// further colons included, is the content. Example: "Ana @ G: hi at 10:30" gives
			// sender "Ana @ G" and content "hi at 10:30". A line without a colon keeps an empty
			// sender.
			for (int i_ = 0; i_ < message_list.get(j_).length();i_++){
				if (!check && ("" +message_list.get(j_).charAt(i_)).contains(":")){
					check = true;
					sender = content;
					content = "";					
				}else
					content += ""+message_list.get(j_).charAt(i_);
			}


			parsedLines.add(new ParsedLine(sender.trim(), content.trim()));
		}

		// Groups lines by base sender name in first-seen order, so each sender's lines sit
		// together in grouped as "sender: text".
		ArrayList<String> baseNames = new ArrayList<String>();
		ArrayList<String> grouped = new ArrayList<String>();

		// Example: senders A, B, A give grouped lines A, A, B. A base name already seen is skipped
		// so that its lines are not added twice.
		for (int i = 0; i < parsedLines.size();i++){
			boolean push = true;
			for (int j = 0; j < baseNames.size();j++){
				if (baseNames.get(j).equals(parsedLines.get(i).getBaseName()))
					push = false;
			}
			if (push){
				baseNames.add(parsedLines.get(i).getBaseName());
				for (int j = 0; j < parsedLines.size();j++){
					if (parsedLines.get(i).getBaseName().equals(parsedLines.get(j).getBaseName())){
						grouped.add(""+parsedLines.get(j).sender+": "+parsedLines.get(j).text);
					}
				}

			}
		}

		return new ParsedResult(grouped, message_list);
	}

	/**
	 * Same version rule as hasReadStoragePermission, applied to write access.
	 */
	public static boolean hasWriteStoragePermission(Context ctx){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		else
			return ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Both grants must hold; the setup screen asks for them together.
	 */
	public static boolean hasStoragePermissions(Context ctx){
		return hasReadStoragePermission(ctx) && hasWriteStoragePermission(ctx);
	}

	/**
	 * One message line split into sender and text. A sender of the form "person @ conversation" is
	 * rewritten so that the sender is the conversation and the text starts with "person: ".
	 */
	static class ParsedLine{
		String sender;
		String text;
		boolean hasSender;
		ParsedLine(String sender,String text){
			this.sender = sender.trim().trim();
			this.text = text.trim().trim();
			hasSender = sender.contains(" @ ");
			if (hasSender){
				// Example: sender "Ana @ G" with text "hi" becomes sender "G" with text "Ana: hi".
				this.text = sender.split(" @ ")[0]+": "+this.text;
				this.sender = sender.split(" @ ")[1];
			}
		}
		/**
		 * Cuts off a trailing count so variants of one sender group together: the first "("
		 * followed by a digit, at or after the second character, ends the name. Example: "Team (3
		 * messages)" gives "Team " with its trailing space. "Bob" has no match and is returned
		 * whole, as is any sender of two characters or fewer.
		 */
		String getBaseName(){
			String s = sender;
			if (s.length() > 0)
				s = "" + s.charAt(0);
			if (sender.length() > 2){
				for (int i_ = 1;i_ < sender.length()-1;i_++)
					if ("(".contains(""+sender.charAt(i_))
							&&
							("0123456789").contains(""+sender.charAt(i_+1))
							)
						return s;
					else
						s += ""+sender.charAt(i_);
			}
			return sender;
		}		
	}

	/**
	 * Serializes processNotifications across worker threads. tryAcquire waits at most 15 seconds,
	 * and the work runs even if no permit was obtained. Only a permit that was obtained is
	 * released.
	 */
	final Semaphore lock = new Semaphore(1);

	/**
	 * When the lengths match and the list is not a one-step shift, each differing slot is checked
	 * with classifyMessage. If it passes, the stored old text goes to the "FEED_BORRADO" store and
	 * a notice is posted. Otherwise the newest line is added to the history store. Either way the
	 * per-package list is then replaced by lines.
	 */
	void processNotifications(String pkg, ArrayList<String> rawLines, ArrayList<String> lines, Context ctx){
		// The stored list is loaded and this store closed at once; each later step opens its own
		// store for the same package.
		MessageStore currentStore = new MessageStore(false, pkg,this);

		ArrayList<FileEntry> stored = currentStore.loadMessages();
		currentStore.close();

		// Example: stored [a, b, c] and lines [b, c, d] is a one-step shift, so it falls to the
		// else branch and only d is recorded. Stored [a, b, c] and lines [a, X, c] are compared
		// slot by slot, and only X is checked.
		if (stored.size() == lines.size() && !isSameAsLast(stored, lines)){//If there are deleted messages insert them as change notifications

			for (int i_ = 0; i_ < stored.size();i_++){

				if (!stored.get(i_).message.equals(lines.get(i_))){
					// For a WhatsApp package this passes only when the new text contains a
					// deletion word (code 9). Text from other packages always gives 5 and passes.
					if (MachineLearning.classifyMessage(pkg, lines.get(i_)) >= 5) {
						// The stored entry is stamped with the current time and the package before
						// it is copied into the archive store.
						stored.get(i_).setTime(""+System.currentTimeMillis());
						stored.get(i_).setArtist("");
						stored.get(i_).setInfo(pkg);

						MessageStore feedStore = new MessageStore(false,"FEED_BORRADO",this);
						feedStore.insertMessage(stored.get(i_));

						feedStore.close();
						postNotification(getResources().getString(R.string.notificacion_detectada), stored.get(i_).getMessage(), pkg,this);
					}
				}
			}
		}else if (lines.get(lines.size()-1).length() > 0){//Check if this was new, if it was insert it as latest notification
			try {
				String ultimoStado = lines.get(lines.size()-1);

				// The package's preference keeps the newest line last recorded, so repeated
				// updates ending in the same line add no history entry.
				if (!Prefs.getStringPref(pkg,"",this).equals(ultimoStado)){
					Prefs.putStringPref(pkg,ultimoStado,this);
					MessageStore historyStore = new MessageStore(true,pkg,this);
					historyStore.insertMessage(new FileEntry(ultimoStado,"","","",""+System.currentTimeMillis(),2));
					historyStore.close();
				}
			}catch(Exception e){
				Log.debug("ULTIMO", "Excepcion"+e.toString());
			}
		}
		//Just insert into database
		try {
			// Clearing and then reinserting keeps the stored list equal to the latest lines, with
			// every entry of type 0.
			MessageStore oldStore = new MessageStore(false,pkg,this);
			oldStore.clearMessages();
			oldStore.close();
		}catch(Exception e){
			
		}
		
		MessageStore newStore = new MessageStore(false, pkg,this);

		// Entries are stored in the order of lines, so slot positions stay comparable on the next
		// call.
		for (int i_ = 0; i_ < lines.size();i_++){
			newStore.insertMessage(new FileEntry(lines.get(i_),"","","",""+System.currentTimeMillis(),0));
		}

		newStore.close();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			ArrayList<String> lines = null;
			ArrayList<String> rawLines = null;
			String pkg = null;
			try {
				// Extras are read inside try; a failure leaves lines null, and this start then
				// does nothing.
				lines = intent.getStringArrayListExtra("NOTIFICACION");
				rawLines = intent.getStringArrayListExtra("NOTIFICACION_DESORDENADAS");
				pkg = intent.getStringExtra("APP");
			}catch(Exception e){

			}
			if (lines != null){
				final String app = pkg;
				final ArrayList<String> grouped = lines;
				final ArrayList<String> raw = rawLines;

				// Each start gets its own thread, so database work runs off the main thread; the
				// lock orders these threads.
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean acquired = false;
						try {
							try {
								acquired = MensajeService.this.lock.tryAcquire(1, 15, TimeUnit.SECONDS);
							}catch(Exception e){
							}
							try {
								MensajeService.this.processNotifications(app, raw, grouped, MensajeService.this);
								if (acquired) MensajeService.this.lock.release();
							}catch (Exception e){
								if (acquired) MensajeService.this.lock.release();
							}
						}catch(OutOfMemoryError e){
							if (acquired) MensajeService.this.lock.release();
						}
					}
				}).start();			
			}//EndIf extra notification message LIST should exist
		}catch(OutOfMemoryError e){
			// No permit was taken on this thread, so none is released.
		}
		// With START_NOT_STICKY, if the process is killed the system does not restart the service
		// to deliver this work again.
		return START_NOT_STICKY;
	}
	
	/**
	 * True only when the sizes match, there are at least two entries, and each stored entry from
	 * position 1 on equals, ignoring case, the new entry one position earlier. That is the pattern
	 * when the oldest line dropped off and a new one was appended. A list of one entry never
	 * counts.
	 */
	boolean isSameAsLast(ArrayList<FileEntry> stored, ArrayList<String> lines){
		if (stored.size()!=lines.size() )
			return false;
		boolean all_same = stored.size() > 1;
		//Each stored message is compared with the previous position of the new list
		for (int n_ = 1; n_ < stored.size();n_ += 1){
			if (!stored.get(n_).message.equalsIgnoreCase(lines.get(n_-1)))
				all_same = false;
		}
		return all_same;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started through startService; binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
