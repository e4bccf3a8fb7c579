/*
 * Bundles what is needed to fetch and show one image: the activity, target view, server link,
 * local directory and file name, a parent layout label, a size slot and a placeholder drawable.
 * Most values are fixed by the constructor, while path and parentLayout can be set afterwards, and
 * the size is looked up from the slot on demand.
 */
package data;

import android.app.Activity;
import android.widget.ImageView;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

/** One image for {@link app.evsato.ImageLoadTask}: the server file of a table's row, where it is kept, and the view to show it in. */
public class ImageLoadParams {
    private final Activity activity;
    public ImageView imgView;
    private final String serverFile, directory, fileName;
    /**
     * These two are the only non-final fields; path stays null until setPath is called.
     */
    private String parentLayout, path;
    private final int type, placeholder;

    public ImageLoadParams(Activity activity, ImageView imageView, String table, String serverFile, String directory,
                           String fileName, String parentLayout, int type) {
        // Delegates to the full constructor, using R.drawable.wait as the placeholder.
        this(activity, imageView, table, serverFile, directory, fileName, parentLayout, type, R.drawable.wait);
    }

    public ImageLoadParams(Activity activity, ImageView imageView, String table, String serverFile, String directory,
                           String fileName, String parentLayout, int type, int placeholder) {
        this.activity = activity;
        this.imgView = imageView;
        this.serverFile = serverFile;
        this.directory = directory;
        this.fileName = fileName;
        this.parentLayout = parentLayout;
        this.type = type;
        this.placeholder = placeholder;
    }

    public Activity getActivity() {
        return activity;
    }

    public ImageView getImageView() {
        return imgView;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    /** The server's link to the file (the row's image field). */
    public String getUrl() {
        return serverFile;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The image slot (11..21) that decides its size. */
    public int getType() {
        return type;
    }

    /**
     * Not cached: each call reads the static sm3MDNew.core and asks it for the size of this slot.
     */
    public int[] getSize() {
        return sm3MDNew.core.getImageSize(type);
    }

    public int getPlaceholder() {
        return placeholder;
    }

    public String getParentLayout() {
        return parentLayout;
    }

    /**
     * Overwrites the parentLayout value given to the constructor.
     */
    public void setParentLayoutType(String parentLayout) {
        this.parentLayout = parentLayout;
    }
}
