/*
 * Fetches a bitmap for each ImageLoadParams and fits it into its ImageView. In the background, an
 * existing file at directory plus file name is reused; otherwise the URL is downloaded and saved
 * there. The progress step then decodes the file on the UI thread at a size chosen by view type,
 * sets it on the view and adjusts the view's layout params. Both steps go through the shared
 * sm3MDNew.core, which the constructor creates if it is missing.
 */
package app.evsato;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.sm3.MDNew.ygn.sm3MDNew;

import java.io.File;

import data.ImageLoadParams;

public class ImageLoadTask extends AsyncTask<ImageLoadParams, ImageLoadParams, Void> {

    public ImageLoadTask(Activity activity) {

        // Both the background and the UI steps call through sm3MDNew.core, so it must exist before
        // execute.
        if (sm3MDNew.core == null)
            sm3MDNew.core = new AppController(activity);
    }

    @Override
    protected Void doInBackground(ImageLoadParams... params) {

        for (ImageLoadParams imgParam : params) {
            if (imgParam == null)
                continue;

            // Each item publishes its own progress, so views update one by one.
            loadBitmap(imgParam);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(ImageLoadParams... values) {
        super.onProgressUpdate(values);

        for (ImageLoadParams imgParam : values) {
            if (imgParam == null)
                continue;

            applyBitmap(imgParam);
        }
    }

    /**
     * Directory and file name are joined without a separator, so the directory must already end
     * with one for the file to go inside it.
     */
    private void loadBitmap(ImageLoadParams param) {

        String path = param.getDirectory();
        String name = param.getFileName();

        File file = new File(path + name);

        if (!file.exists()) {

            // Only a missing file triggers a download; a failed download or save leaves the path
            // null.
            Bitmap bitmap = sm3MDNew.core.downloadBitmap(param.getUrl());

            if (bitmap != null) {
                String imagePath = sm3MDNew.core.saveBitmap(
                        bitmap, false, true, path + name, null, true, path, false);
                if (imagePath != null)
                    param.setPath(imagePath);
                else
                    param.setPath(null);
            } else
                param.setPath(null);
        } else
            param.setPath(path + name);

        // Published even on failure, so applyBitmap can show a placeholder.
        publishProgress(param);
    }

    private void applyBitmap(ImageLoadParams param) {

        ImageView imageView = param.getImageView();

        if (param.getActivity() == null || param.getActivity().isFinishing())
            return;

        String imagePath = param.getPath();

        int imgViewType = param.getType();

        // Without a file, only type 15 gets the placeholder image; other types leave the view as
        // it was.
        if (imagePath == null) {
            if (imgViewType == 15)
                sm3MDNew.core.setDefaultImage(imageView, param.getPlaceholder(), true);

            return;
        }

        int[] imgSize;

        // Type 16 uses the size given by the caller; all other types ask the core for a size by
        // type.
        if (imgViewType == 16)
            imgSize = param.getSize();
        else
            imgSize = sm3MDNew.core.getImageSize(imgViewType);

        // The decode runs here, on the UI thread, at the target size.
        Bitmap bitmap = sm3MDNew.core.loadBitmap(imagePath,
                imgSize);

        if (bitmap == null) {
            if (imgViewType == 15)
                sm3MDNew.core.setDefaultImage(imageView, param.getPlaceholder(), true);

            return;
        }

        // Type 21 is scaled once more to the target size after decoding.
        if (imgViewType == 21)
            bitmap = ViewBuilder.scaleBitmap(bitmap, imgSize);

        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);

        // Parent class names are compared case-insensitively against full class names; only types
        // 14 and 15 look at the constraint flag.
        final String className = param.getParentLayout();
        boolean isRelativeLayout = className
                .equalsIgnoreCase("android.widget.RelativeLayout");
        boolean isConstraintLayout = className
                .equalsIgnoreCase("android.support.constraint.ConstraintLayout");

        // Every branch edits the existing layout params in place, so the view must already have
        // them. For types 17 and 18, the width comes from scaling the bitmap to the target size,
        // and the flag differs between the two. Type 20 keeps the params unchanged.
        switch (imgViewType) {
            case 12:
            case 19:
                if (isRelativeLayout)
                    imageView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                else
                    imageView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

                imageView.getLayoutParams().height = imgSize[1];

                break;

            case 13:
                imageView.getLayoutParams().width = imgSize[0];

                if (isRelativeLayout)
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                else
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                break;

            case 14:
                if (isConstraintLayout)
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                else if (isRelativeLayout)
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                else
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

                imageView.getLayoutParams().width = imgSize[0];
                break;

            case 15:
                if (isRelativeLayout) {
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                } else if (isConstraintLayout) {
                    imageView.getLayoutParams().width = 0;
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                } else {
                    imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                }
                imageView.getLayoutParams().width = imgSize[0];
                break;

            case 16:
                imageView.getLayoutParams().width = 0;
                imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                break;

            case 17: {
                int[] scaledSize = sm3MDNew.core.getScaledSize(bitmap, imgSize, true);
                imageView.getLayoutParams().width = scaledSize[0];
                imageView.getLayoutParams().height = scaledSize[1];
                break;
            }

            case 18: {
                int[] scaledSize = sm3MDNew.core.getScaledSize(bitmap, imgSize, false);
                imageView.getLayoutParams().width = scaledSize[0];
                imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                break;
            }

            case 20:
                break;

            default:
                imageView.getLayoutParams().width = imgSize[0];
                imageView.getLayoutParams().height = imgSize[1];
        }

        imageView.requestLayout();

    }

}
