/*
 * Binds a list of FileEntry records to RecyclerView rows and renders each row as either a text
 * message with an app icon or a file card. On each bind, a date header is shown when the entry's
 * formatted date differs from the one before it, and any image load left on a recycled holder is
 * cancelled. For file entries, the artist path is classified by extension through the static
 * helpers: the thumbnail is loaded for images, a fixed logo is shown for video, audio and voice,
 * and the extension text is shown for everything else. The card background colour comes from
 * colorForExtension.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<FileEntry> items;
    /**
     * Icon for message rows that have no package name; it stays null when the two-argument
     * constructor is used, so R.drawable.icono is used instead.
     */
    private Drawable defaultIcon;
    /**
     * Looks up app icons by package name for message rows; each adapter builds its own instance
     * from the context.
     */
    private AppCatalog thumbnails;

    public FileAdapter(List<FileEntry> items, Context context) {
        this.context = context;
        this.items = items;
        this.thumbnails=new AppCatalog(context);
    }

    public FileAdapter(List<FileEntry> items, Drawable defaultIcon, Context context) {
        this.context = context;
        this.items = items;
        this.defaultIcon=defaultIcon;
        this.thumbnails=new AppCatalog(context);
    }
    
    /**
     * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz" and ".bashrc" gives
     * "bashrc". Because String.split drops trailing empty pieces, "file", "file." and "" all give
     * the label "Archivo".
     */
    public static String getExtension(String filename){
        String[] parts=filename.split("[.]");
        
        if(parts.length>1){
            return parts[parts.length-1];
        }
        return "Archivo";
    }

    /**
     * Lowercases only the file name, then tests it with endsWith against each entry of the
     * matching FileService array; isVideo, isAudio and isVoice follow the same pattern.
     */
    public static boolean isImage(String filename){
        filename=filename.toLowerCase();
        for(int i=0;i<FileService.imageExtensions.length;i+=1){
            if(filename.endsWith(FileService.imageExtensions[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * Maps 0–15 to a single lowercase hex character; any other value, including negatives (which
     * take the first branch), gives a one-character result only for 0–15, and values above 15 give
     * "0".
     */
    public static String toHexDigit(int digit){
        if(digit<=9){
            return ""+digit;
        } else if(digit==10){
            return "a";
        } else if(digit==11){
            return "b";
        } else if(digit==12){
            return "c";
        } else if(digit==13){
            return "d";
        } else if(digit==14){
            return "e";
        } else if(digit==15){
            return "f";
        }
        return "0";
    }

    public static boolean isVideo(String filename){
        filename=filename.toLowerCase();
        for(int i=0;i<FileService.videoExtensions.length;i+=1){
            if(filename.endsWith(FileService.videoExtensions[i])){
                return true;
            }
        }
        return false;
    }

    public static boolean isAudioOrVoice(String filename){
        return isAudio(filename) || isVoice(filename);
    }

    public static boolean isAudio(String filename){
        filename=filename.toLowerCase();
        for(int i=0;i<FileService.audioExtensions.length;i+=1){
            if(filename.endsWith(FileService.audioExtensions[i])){
                return true;
            }
        }
        return false;
    }

    public static boolean isVoice(String filename){
        filename=filename.toLowerCase();
        for(int i=0;i<FileService.voiceExtensions.length;i+=1){
            if(filename.endsWith(FileService.voiceExtensions[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * Known extensions get a fixed colour. Any other extension gets a colour derived from its
     * characters, so the same extension always gets the same colour, and the result is an ARGB int
     * from Color.parseColor.
     */
    public static int colorForExtension(String extension){
        String ext = "." + extension.toLowerCase();
        String color="#ffffff";

        // Matching tests for substrings of "." plus the extension, so "docm" matches ".doc" and
        // the checks run in order, with the first match winning.
        if(ext.toString().contains(".doc") || ext.toString().contains(".docx")){
            color="#3F51B5";
        } else if(ext.toString().contains(".pdf")){
            color="#EF5350";
        } else if(ext.toString().contains(".ppt") || ext.toString().contains(".pptx")){
            color="#4DB6AC";
        } else if(ext.toString().contains(".xls") || ext.toString().contains(".xlsx")){
            color="#4CAF50";
        } else if(ext.toString().contains(".zip") || ext.toString().contains(".rar")){
            color="#7E57C2";
        } else if(ext.toString().contains(".rtf")){
            color="#FFCA28";
        } else if(ext.toString().contains(".wav") || ext.toString().contains(".mp3")){
            color="#795548";
        } else if(ext.toString().contains(".gif")){
            color="#78909C";
        } else if(ext.toString().contains(".jpg") || ext.toString().contains(".jpeg") || ext.toString().contains(".png")){
            color="#009688";
        } else if(ext.toString().contains(".txt")){
            color="#CDDC39";
        } else if(ext.toString().contains(".3gp") || ext.toString().contains(".mpg")){
            color="#EC407A";
        } else {
            // Derive a color from the extension's letters and digits
            while(ext.length()<6){
                ext=ext+ext;
            }
            String alpha="";

            for(int i=0;i<ext.length();i+=1){
                // Keeps only lowercase ASCII letters and digits; the leading dot and any other
                // symbols are dropped.
                if("abcdefghijklmnopqrstuvwxyz0123456789".contains(""+ext.charAt(i))){
                    alpha+=ext.charAt(i);
                }
            }

            // An extension made entirely of symbols falls back to a fixed seed, so the steps below
            // always have digits to work with.
            if(alpha.length()==0){
                alpha="samplename";
            }
            
            // Each letter becomes its two-digit alphabet position, so alpha then holds digits
            // only; digits already present pass through unchanged.
            alpha=alpha.replace("a","01")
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

            // Doubling guarantees at least twelve digits, which the six lookups below need for
            // indexes 0 to 11.
            while (alpha.length() < 20) {
                alpha = alpha + alpha;
            }

            // Each pair is read as a two-digit number when it lies in 00–15; otherwise only its
            // first digit is taken. Each x is therefore 0–15, one hex character. Example: "abc"
            // gives ".abc.abc", then "abcabc", then "010203010203", which yields 1,2,3,1,2,3 and
            // "#94123123".
            int x1 = (parseDigits(""+alpha.charAt(0)) == 0 || parseDigits(""+alpha.charAt(0)) == 1) && parseDigits(""+alpha.charAt(1)) <= 5 ? parseDigits(""+alpha.charAt(0)+""+alpha.charAt(1)+"") : parseDigits(""+alpha.charAt(0)+""+"");
            int x2 = (parseDigits(""+alpha.charAt(2)) == 0 || parseDigits(""+alpha.charAt(2)) == 1) && parseDigits(""+alpha.charAt(3)) <= 5 ? parseDigits(""+alpha.charAt(2)+""+alpha.charAt(3)+"") : parseDigits(""+alpha.charAt(2)+""+"");
            int x3 = (parseDigits(""+alpha.charAt(4)) == 0 || parseDigits(""+alpha.charAt(4)) == 1) && parseDigits(""+alpha.charAt(5)) <= 5 ? parseDigits(""+alpha.charAt(4)+""+alpha.charAt(5)+"") : parseDigits(""+alpha.charAt(4)+""+"");
            int x4 = (parseDigits(""+alpha.charAt(6)) == 0 || parseDigits(""+alpha.charAt(6)) == 1) && parseDigits(""+alpha.charAt(7)) <= 5 ? parseDigits(""+alpha.charAt(6)+""+alpha.charAt(7)+"") : parseDigits(""+alpha.charAt(6)+""+"");
            int x5 = (parseDigits(""+alpha.charAt(8)) == 0 || parseDigits(""+alpha.charAt(8)) == 1) && parseDigits(""+alpha.charAt(9)) <= 5 ? parseDigits(""+alpha.charAt(8)+""+alpha.charAt(9)+"") : parseDigits(""+alpha.charAt(8)+""+"");
            int x6 = (parseDigits(""+alpha.charAt(10)) == 0 || parseDigits(""+alpha.charAt(10)) == 1) && parseDigits(""+alpha.charAt(11)) <= 5 ? parseDigits(""+alpha.charAt(10)+""+alpha.charAt(11)+"") : parseDigits(""+alpha.charAt(10)+""+"");
            
            final String hex10Base=toHexDigit(x1)+toHexDigit(x2)+toHexDigit(x3)+toHexDigit(x4)+toHexDigit(x5)+toHexDigit(x6);

            // Adds the fixed alpha byte 0x94 in front of the six derived hex digits, giving the
            // #AARRGGBB form that Color.parseColor accepts.
            color="#94"+hex10Base;
        }

        return Color.parseColor(color);
    }

    /**
     * Removes every non-digit, then parses the rest; Integer.parseInt throws NumberFormatException
     * if no digits remain.
     */
    public static int parseDigits(String val){
        val=""+val;
        return Integer.parseInt(val.replaceAll("[\\D]", ""));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento,parent, false);
        FileViewHolder viewHolder=new FileViewHolder(v);

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row type, so createFileViewHolder ignores viewType and always inflates
        // R.layout.elemento.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((FileViewHolder)viewHolder, i);
    }

    /**
     * Holders are recycled, so every branch sets the visibility and content of each view it uses,
     * overwriting what an earlier item left behind.
     */
    public void bindViewHolder(final FileViewHolder holder, int i) {
        String fecha="";
        // Stands in for the previous date at position 0, where no previous item exists.
        String fechaAnterior="ewfwefwefwe";

        fecha=items.get(i).formatDate();
        
        if(holder.deletedLayout!=null){
            holder.deletedLayout.setBackgroundColor(Color.parseColor("#f76767"));
        }

        // Stops an image load started for the item this recycled holder showed before, so that
        // load does not fill fileImage for the new item.
        if(holder.loadTask!=null){
            holder.loadTask.cancel(true);
        }
        if(i>0){
            fechaAnterior=items.get(i-1).formatDate();
        }

        // Shows a date header only at the first entry of each run of entries with the same date,
        // which assumes the list is ordered by date.
        if(!fecha.equals(fechaAnterior)){
            holder.dateCardLayout.setVisibility(View.VISIBLE);

            holder.dateText.setText(fecha);
        } else {
            holder.dateCardLayout.setVisibility(View.GONE);
        }

        FileEntry entry=items.get(i);

        // An empty artist marks a message row: the file card is hidden and the text comes from
        // getMessage.
        if(entry.getArtist().length()<=0){
            holder.fileLayout.setVisibility(View.GONE);
           
            String authorMSG=items.get(i).getMessage();
            String packageName=items.get(i).getInfo();

            // Splits only at the first colon, so "group:hi:there" shows author "group" and the
            // text "hi:there". Without a colon, the author is blank.
            if(authorMSG.contains(":")){
                String[] parts=authorMSG.split(":",2);
                holder.authorText.setText(parts[0]);
                holder.nameText.setText(parts[1]);
            } else {
                holder.authorText.setText("");
                holder.nameText.setText(authorMSG);
            }

            holder.timeText.setText(items.get(i).formatTime());

            if(holder.loadTask!=null){
                holder.loadTask.cancel(true);
            }
            
            // Icon precedence is the app icon for a non-empty package name, then the constructor's
            // defaultIcon, then the bundled icono resource.
            if(packageName.length()>0){
                Drawable drawable=thumbnails.getAppIcon(packageName);
                holder.iconImage.setImageDrawable(drawable);
            } else if(defaultIcon!=null){
                holder.iconImage.setImageDrawable(defaultIcon);
            } else {
                holder.iconImage.setImageResource(R.drawable.icono);
            }

            
        } else {
            holder.fileLayout.setVisibility(View.VISIBLE);

            String info=entry.getArtist();

            if(info.length()>0){
                // Appending two spaces keeps a trailing segment in the split, because Java drops
                // trailing empty pieces. So "/a/b/" gives "b", and "/dir/photo.jpg" gives
                // "photo.jpg  ".
                if((""+info.charAt(info.length()-1)).contains("/")){
                    info=(info+"  ");
                    String[] parts=info.split("/");
                    info=parts[parts.length-2];
                } else {
                    info=(info+"  ");
                    String[] parts=info.split("/");
                    info=parts[parts.length-1];
                }
                
                // Keeps the text before the first dot, then the text before the first "(", e.g.
                // "photo (2).jpg" shows "photo ".
                info=(info.trim()+"...").split("[.]")[0].trim().split("\\(")[0];
            }
            
            holder.infoText.setText(info);
            // The extension is taken from the whole path, so a dot in a folder name with none in
            // the file name gives a value such as "v2/file".
            holder.backgroundLayout.setBackgroundColor(colorForExtension(getExtension(entry.getArtist())));
            Log.v("FOLDER",entry.getArtist());
            holder.extensionText.setVisibility(View.GONE);
            holder.logoImage.setVisibility(View.GONE);
            
            if(isImage(entry.getArtist())){
                // The entry path is treated as relative to external storage, and any doubled slash
                // from the join is collapsed to one.
                File imgFile=new  File((Environment.getExternalStorageDirectory().toString()+entry.getArtist()).replace("//","/"));
                Uri url=Uri.parse(imgFile.toString());

                // The task is kept on the holder so a later bind of this holder can cancel it.
                holder.loadTask=new ImageLoadTask2(holder.fileImage, context);
                holder.loadTask.execute(url);
            } else {
                holder.fileImage.setVisibility(View.GONE);
                
                // Video is tested before audio and audio before voice, so a name matching more
                // than one list gets the first logo.
                if(isVideo(entry.getArtist())){
                    holder.logoImage.setVisibility(View.VISIBLE);
                    holder.logoImage.setImageResource(R.drawable.icono_video);
                } else if(isAudio(entry.getArtist())){
                    holder.logoImage.setVisibility(View.VISIBLE);
                    holder.logoImage.setImageResource(R.drawable.icono_audio);
                } else if(isVoice(entry.getArtist())){
                    holder.logoImage.setVisibility(View.VISIBLE);
                    holder.logoImage.setImageResource(R.drawable.icono_voz);
                } else {
                    holder.extensionText.setVisibility(View.VISIBLE);
                    holder.extensionText.setText(getExtension(entry.getArtist()));
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createFileViewHolder(viewGroup, i);
    }

    /**
     * Looks up each child view once per inflated row; cardLayout is the part that SwipeCallback
     * moves during a swipe.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public TextView nameText;
        public TextView infoText;
        public TextView authorText;
        public TextView timeText;
        public TextView extensionText;
        public RelativeLayout deletedLayout;
        public RelativeLayout cardLayout;
        public RelativeLayout fileLayout;
        public RelativeLayout backgroundLayout;
        public ImageView iconImage;
        public ImageView fileImage;
        public ImageView logoImage;
        public TextView dateText;
        public RelativeLayout dateCardLayout;
        /**
         * The load started by the most recent image bind of this holder, or null if none has
         * started yet.
         */
        ImageLoadTask2 loadTask;

        public FileViewHolder(View itemView) {
            super(itemView);

            this.itemView=itemView;
            this.nameText=(TextView)itemView.findViewById(R.id.mensaje);
            this.infoText=(TextView)itemView.findViewById(R.id.info);
            this.authorText=(TextView)itemView.findViewById(R.id.autor);
            this.timeText=(TextView)itemView.findViewById(R.id.hora);
            this.extensionText=(TextView)itemView.findViewById(R.id.extension);
            this.deletedLayout=(RelativeLayout)itemView.findViewById(R.id.borrado);
            this.cardLayout = (RelativeLayout) itemView.findViewById(R.id.tarjeta);
            this.iconImage=(ImageView)itemView.findViewById(R.id.imageView2);
            this.fileImage=(ImageView)itemView.findViewById(R.id.imagen_archivo);
            this.logoImage=(ImageView)itemView.findViewById(R.id.imagen_logo);
            this.fileLayout=(RelativeLayout)itemView.findViewById(R.id.archivo);
            this.backgroundLayout=(RelativeLayout)itemView.findViewById(R.id.fondo_archivo);
            this.dateText=(TextView)itemView.findViewById(R.id.fechaString);
            this.dateCardLayout = (RelativeLayout) itemView.findViewById(R.id.tarjetaFecha);
        }

    }
}
