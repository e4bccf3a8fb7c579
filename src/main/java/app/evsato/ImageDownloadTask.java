/*
 * Downloads the images described by ImageRequest objects off the main thread, stores them under
 * local paths, records each URL and local-path pair in the database, and then shows each bitmap in
 * its ImageView. Each request goes from doInBackground to downloadImage, which works out the
 * source URL, saves the image and reads it back as a bitmap. It then hands the request to
 * onProgressUpdate, which calls showImage on the UI thread. All methods share the helper, its
 * database handle and the screen size that the constructor captures.
 */
package app.evsato;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sm3.MDNew.ygn.sm3MDNew;

import java.io.File;

import analytics.AnalyticsKeys;
import app.storage.ImageRequest;

public class ImageDownloadTask extends AsyncTask<ImageRequest, ImageRequest, Void> {

    /**
     * Database handle shared with the helper when it has one; storeRecord writes the URL and path
     * records through it.
     */
    private AnalyticsKeys database;

    /**
     * Screen width and height, captured once in the constructor; buildRequestUrl puts them into
     * the width and height placeholders.
     */
    private int[] screenSize;

    private AppController helper;

    public ImageDownloadTask(Activity activity, AppController appUtils) {

        this.helper = appUtils;

        screenSize = helper.getScreenSize(activity);

        database = helper.database;

        // The helper may not hold a database, so a private one is created and opened here.
        if (database == null) {
            database = new AnalyticsKeys(activity);
            database.open();
        }

        // A handle shared with the helper may have been closed elsewhere, so it is reopened before
        // any background work uses it.
        if (!database.isOpen())
            database.open();
    }

    @Override
    protected Void doInBackground(ImageRequest... params) {
        // Requests are handled one after another and null entries are skipped; each one publishes
        // its own progress, so images appear as soon as each finishes rather than after the whole
        // batch.
        for (ImageRequest param : params) {

            if (param == null)
                continue;

            downloadImage(param);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(ImageRequest... values) {
        super.onProgressUpdate(values);

        for (ImageRequest request : values) {
            // A null path means the download or save did not produce a file, so there is nothing
            // to show.
            if (request == null || request.getPath() == null)
                continue;

            showImage(request);
        }
    }

    /**
     * An existing file at the save path is reused without any network call. Otherwise the source
     * is the request's URL, or, if that is blank, a URL filled in from the template. For an
     * extension such as ".GIF", lowercasing gives ".gif", so the animated extension key is used as
     * the placeholder name instead of the plain one.
     */
    private void downloadImage(ImageRequest imageRequest) {

        String path = null;

        String savePath = imageRequest.getSavePath();

        File file = new File(savePath);

        if (!file.exists()) {

            if (imageRequest.getUrl() == null
                    || imageRequest.getUrl().trim().length() < 1)
                path = buildRequestUrl(imageRequest.getUrlTemplate(), imageRequest.getCode(),
                        imageRequest.getSubType(), imageRequest.getExtension(), imageRequest.getExtension()
                                .toLowerCase().equals(".gif") ? sm3MDNew.core.feedUpdater.animatedExtensionKey : sm3MDNew.core.feedUpdater.extensionKey);
            else
                path = imageRequest.getUrl();

            // pic starts as the directory alone and only gets a file name appended when the URL
            // ends with the expected extension.
            String pic = imageRequest.getDirectory();

            if (path != null) {
                // A remote URL ending in the extension gets a unique local file name. Type 2
                // records its local path with the preview suffix. The code, subtype, URL and local
                // name are stored, encoded with the database key.
                if (path.endsWith(imageRequest.getExtension())) {
                    pic = pic + helper.uniqueFileName(path);
                    if (imageRequest.getType() == 2)
                        imageRequest.setLocalPath(pic + helper.feedUpdater.previewSuffix);
                    else
                        imageRequest.setLocalPath(pic);
                    storeRecord(database, imageRequest.getTableName(), imageRequest.getCode(),
                            imageRequest.getSubType() + "", path, pic,
                            database.getKey());
                } else if (path.startsWith(helper.store.getStorageRoot())) {
                    pic = path;
                }
            }

            // GIF data is written as the downloaded bytes instead of being decoded into a Bitmap,
            // so the file keeps its original content.
            if (imageRequest.getExtension().toLowerCase().equals(".gif")) {

                byte[] source = sm3MDNew.core.downloadBytes(path);

                if (source != null) {
                    try {
                        sm3MDNew.core.writeFile(source, pic);
                        // The path is set only after a successful write; if the write throws, the
                        // request keeps whatever path it had.
                        imageRequest.setPath(pic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {

                Bitmap bitmap = helper.downloadBitmap(path);

                if (bitmap != null) {

                    // The flags come back in the order screen-size, create-directory, original, as
                    // resolveFlags builds them.
                    boolean[] parameters = resolveFlags(imageRequest.getType(), imageRequest.getSubType());

                    boolean getScreenSize = parameters[0];
                    boolean createDir = parameters[1];
                    boolean isOriginal = parameters[2];

                    try {
                        // A source already under the storage root is not saved again; only the
                        // path that will be shown is worked out.
                        if (path.startsWith(helper.store.getStorageRoot())) {
                            applyImage(imageRequest, bitmap, path);
                        } else {
                            // A remote image is saved with the flags for its type, and the path
                            // that the save returns is what gets shown.
                            String createdPath = helper.saveBitmap(bitmap,
                                    getScreenSize, createDir, pic, path,
                                    isOriginal, imageRequest.getDirectory(), false);

                            applyImage(imageRequest, bitmap, createdPath);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    // Clearing the path makes onProgressUpdate skip this request.
                    imageRequest.setPath(null);
                }

            }

        } else
            imageRequest.setPath(savePath);

        // The bitmap is read here, on the background thread, so the UI thread only has to assign
        // it.
        imageRequest.setBitmap(helper.readBitmap(imageRequest.getPath()));

        // Hands the request to onProgressUpdate on the UI thread.
        publishProgress(imageRequest);
    }

    /**
     * Picks the path that will be shown, by type. Type 3 uses the path as given. Type 2 appends
     * the preview suffix, so "dir/a" becomes "dir/a" plus the suffix. Type 7 saves a further copy
     * named with the suffix and uses the path that save returns. Every other type uses the path
     * unchanged.
     */
    private void applyImage(ImageRequest imageRequest, Bitmap bitmap, String path) {

        switch (imageRequest.getType()) {

            case 2:
            case 3:

                if (imageRequest.getType() == 3)
                    imageRequest.setPath(path);
                else
                    imageRequest.setPath(path + helper.feedUpdater.previewSuffix);

                break;

            case 7:

                String schammeFilePath = sm3MDNew.core.saveBitmap(bitmap, false, false, path
                        + helper.feedUpdater.previewSuffix, path, true, imageRequest
                        .getDirectory(), true);

                imageRequest.setPath(schammeFilePath);

                break;


            default:

                imageRequest.setPath(path);

        }

    }

    /**
     * Returns without changes when there is no view, the activity is missing or finishing, or no
     * bitmap was read.
     */
    private void showImage(ImageRequest imageRequest) {

        final ImageView imageView = imageRequest.getImageView();

        if (imageView == null) {
            return;
        }

        if (imageRequest.getActivity() == null || imageRequest.getActivity().isFinishing()) {
            return;
        }

        Bitmap bitmap = imageRequest.getBitmap();
        if (bitmap == null) {
            return;
        }

        int imageType = imageRequest.getType();
        // Width and height for the view come from the bitmap together with the type and subtype.
        int[] size = helper.getImageSize(bitmap, imageType, imageRequest.getSubType());

        imageView.setAdjustViewBounds(true);

        imageView.setImageBitmap(bitmap);

        // The parent class name must not be null; lowercasing both sides makes the match
        // case-insensitive.
        final String layoutType = imageRequest.getParentLayout().toLowerCase();

        if (layoutType.equals(LinearLayout.class.getName().toLowerCase())) {

            LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
                    size[0], size[1]);

            // Only inside a LinearLayout does the type set gravity: type 3 centers horizontally
            // and type 4 vertically.
            if (imageType == 3)
                linParams.gravity = Gravity.CENTER_HORIZONTAL;
            else if (imageType == 4)
                linParams.gravity = Gravity.CENTER_VERTICAL;

            imageView.setLayoutParams(linParams);
        } else if (layoutType.equals(RelativeLayout.class.getName()
                .toLowerCase())) {

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    size[0], size[1]);
            imageView.setLayoutParams(relativeParams);
        } else {

            // For other parents the existing params are resized in place; if the view has none,
            // the bitmap is still set but its size is left alone.
            LayoutParams layoutParams = imageView.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.width = size[0];
                layoutParams.height = size[1];
            }
        }

        // Needed so the changed size takes effect.
        imageView.requestLayout();

    }

    /**
     * Returns {getScreenSize, createDir, isOriginal}, and createDir is false in every case. For
     * example, type 6 with alignment 1 gives {false, false, false}, like type 30. Type 6 with
     * alignment 0 gives {false, false, true}, like type 2. An unlisted type such as 1 gives {true,
     * false, true}.
     */
    private boolean[] resolveFlags(int imageType, int img_align) {

        boolean getScreenSize;
        boolean createDir = false;
        boolean isOriginal;

        switch (imageType) {

            case 30:
                getScreenSize = false;
                isOriginal = false;
                break;
            case 6:
                if (img_align == 1) {
                    getScreenSize = false;
                    isOriginal = false;
                    break;
                }
                // any other alignment is handled like types 2, 3 and 7
            case 2:
            case 3:
            case 7:
                getScreenSize = false;
                isOriginal = true;
                break;
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
                getScreenSize = false;
                isOriginal = false;
                break;
            default:
                getScreenSize = true;
                isOriginal = true;
                break;

        }

        return new boolean[]{getScreenSize, createDir, isOriginal};
    }

    /**
     * Names and values are paired by position. A type of 0 or more fills five placeholders,
     * including priority. A type of -1 or less leaves priority out. The last name is the key the
     * caller picked, either animated or plain, and it is paired with the extension.
     */
    private String buildRequestUrl(String base64Image, String code, int type,
                                   String extension, String image_path) {
        // Fills the placeholders of the request template; the type is only sent when it is set

        String str;

        if (type > -1) {

            str = sm3MDNew.core.feedUpdater.fillTemplate(
                    base64Image,
                    new String[]{sm3MDNew.core.feedUpdater.idKey, sm3MDNew.core.feedUpdater.priorityKey,
                            sm3MDNew.core.feedUpdater.widthKey, sm3MDNew.core.feedUpdater.heightKey,
                            image_path},
                    new String[]{code, type + "", screenSize[0] + "",
                            screenSize[1] + "", extension});
        } else {
            str = sm3MDNew.core.feedUpdater.fillTemplate(
                    base64Image,
                    new String[]{sm3MDNew.core.feedUpdater.idKey, sm3MDNew.core.feedUpdater.widthKey,
                            sm3MDNew.core.feedUpdater.heightKey, image_path},
                    new String[]{code, screenSize[0] + "",
                            screenSize[1] + "", extension});

        }


        return str;

    }

    /**
     * Only the typed-image table inserts a row; the others update one. The typed-image table and
     * the fallback table take {path, url}, while the image and online tables take {url, path}.
     * Each value is encoded with appId. The type is passed only to the typed-image and online
     * calls. Any unmatched table name goes to updateTableImage.
     */
    private void storeRecord(AnalyticsKeys database, String dbTable, String code, String type, String url,
                             String path, String appId) {

        if (dbTable.equals(AnalyticsKeys.TABLE_TYPED_IMAGE))
            database.insertImage(code, new String[] {
                    sm3MDNew.core.encode(appId, path),
                    sm3MDNew.core.encode(appId, url) },
                    type);
        else if (dbTable.equals(AnalyticsKeys.TABLE_IMAGE))
            database.updateImage(code, new String[] {
                    sm3MDNew.core.encode(appId, url),
                    sm3MDNew.core.encode(appId, path) });

        else if (dbTable.equals("tbl_MD_onlineB_Img"))
            database.updateOnlineImage(code, type, new String[] {
                    sm3MDNew.core.encode(appId, url),
                    sm3MDNew.core.encode(appId, path) });
        else
            database.updateTableImage(dbTable, code, new String[] { sm3MDNew.core.encode(appId, path),
                    sm3MDNew.core.encode(appId, url) });

    }

}
