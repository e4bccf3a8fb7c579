/*
 * Builds each banner page when the pager asks for it, as a FrameLayout. The page holds a centred
 * ImageView sized by the controller for the slot, plus a white title on a translucent strip along
 * the bottom when showTitle is set. Items are only appended, through addItem, which notifies the
 * pager. The page view itself is the object the pager keeps, so isViewFromObject compares by
 * identity and destroyItem removes that view. showImage shows the kept file from the item's
 * folder, else the default drawable while a download starts. A download casts the context to
 * Activity, so an Activity must be passed whenever an item has a server file.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.sm3.MDNew.ygn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.evsato.AppController;
import app.evsato.ImageLoadTask;
import app.evsato.ViewBuilder;
import data.ImageLoadParams;
import listener.OnGalleryItemClickListener;
import text.TextFormatter;

/**
 * The banner pager: a page for each item {id, image server file, title, table, local folder}, showing its picture
 * in the image slot's size (the kept file, else downloaded into the folder), its title over it when asked; a tap
 * tells the listener the page's position and item when the pages are clickable.
 */
public class GalleryPagerAdapter extends PagerAdapter {
    private final AppController core;
    private final Context context;
    private final int slot;
    private final boolean showTitle, clickable;
    private final OnGalleryItemClickListener listener;
    private final List<String[]> items = new ArrayList<>();

    public GalleryPagerAdapter(AppController core, Context context, int slot, boolean showTitle, boolean clickable,
                               OnGalleryItemClickListener listener) {
        this.core = core;
        this.context = context;
        this.slot = slot;
        this.showTitle = showTitle;
        this.clickable = clickable;
        this.listener = listener;
    }

    public void addItem(String[] item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String[] item = items.get(position);
        // For the banner slot 15 on a screen 1080 pixels wide, this is {1080, 540}: full width and
        // half as tall.
        int[] size = core.getImageSize(slot);
        FrameLayout page = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(image, new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));
        showImage(image, item, size);
        if (showTitle) page.addView(createTitle(item[2]),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
        // The position and the item are captured with the page; items are only ever appended, so
        // the position stays that item's.
        if (clickable && listener != null) page.setOnClickListener(v -> listener.onItemClick(position, item));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /** The item's picture: its kept file when there, else downloaded (the default banner meanwhile or when none). */
    private void showImage(ImageView image, String[] item, int[] size) {
        String serverFile = item[1] == null ? "" : item[1];
        // For example, server file "img/a.jpg", slot 15 and id "42" give "42_15.jpg". A blank
        // server file gives "", which skips the file check below.
        String name = core.buildFileName(serverFile, slot, item[0]);
        // The folder is joined without a separator, so it must end in "/".
        File file = new File(item[4] + name);
        // loadBitmap already narrows the picture to the slot's width and keeps its shape.
        Bitmap bitmap = !name.isEmpty() && file.isFile() ? core.loadBitmap(file.getPath(), size) : null;
        if (bitmap != null) {
            image.setImageBitmap(ViewBuilder.scaleBitmap(bitmap, size));
            return;
        }
        core.setDefaultImage(image, R.drawable.cb_utba_default, true);
        // When the item has no server file, the default image stays.
        if (serverFile.isEmpty()) return;
        Activity activity = (Activity) context;
        new ImageLoadTask(activity).execute(new ImageLoadParams(activity, image, item[3], serverFile, item[4], name,
                FrameLayout.class.getName(), slot, R.drawable.cb_utba_default));
    }

    private TextView createTitle(String text) {
        TextView title = new TextView(context);
        int padding = (int) context.getResources().getDimension(R.dimen.Padding5);
        // The horizontal padding is twice the vertical.
        title.setPadding(padding * 2, padding, padding * 2, padding);
        title.setTypeface(core.typeface);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0x80000000);
        title.setText(TextFormatter.format(text));
        return title;
    }
}
