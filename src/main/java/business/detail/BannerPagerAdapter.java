/*
 * Turns each gallery row into one Page fragment and passes the row in the fragment's arguments
 * under "row", so the page can be rebuilt from them alone. A page shows the thumbnail read from
 * the local path of [2], or the wait picture when none can be read. It then hands the local path
 * of [3] to ImageLoadTask, along with the folder core.feedUpdater.dealImagePath under the storage
 * root and a file name from core.uniqueFileName.
 */
package business.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import analytics.AnalyticsKeys;
import app.evsato.AppController;
import app.evsato.ImageLoadTask;
import data.ImageLoadParams;

/**
 * The pictures of a business's online gallery, a page each: the rows of tbl_MD_onlineB_Img ([1] the thumbnail's
 * link, [2] its file, [3] the picture's link). A page shows the thumbnail until the picture is kept (downloaded once).
 */
public class BannerPagerAdapter extends FragmentStatePagerAdapter {
    private final String[][] rows;

    public BannerPagerAdapter(FragmentManager manager, Context context, String[][] rows) {
        // Only the shown page is resumed; the neighbouring pages the pager keeps are held at
        // started.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.rows = rows;
    }

    @Override
    public int getCount() {
        // A null row array gives an empty pager instead of a NullPointerException.
        return rows == null ? 0 : rows.length;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Page page = new Page();
        Bundle args = new Bundle();
        args.putStringArray("row", rows[position]);
        page.setArguments(args);
        return page;
    }

    /** One picture across the page. */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
            String[] row = requireArguments().getStringArray("row");
            AppController core = sm3MDNew.core;
            String root = core.store.getStorageRoot();
            FrameLayout page = new FrameLayout(requireContext());
            ImageView image = new ImageView(requireContext());
            image.setAdjustViewBounds(true);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the picture takes the full width and is
            // centred, and adjustViewBounds makes its height follow the picture's proportions.
            page.addView(image, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            Bitmap thumbnail = core.readBitmap(core.toLocalPath(row[2], root));
            if (thumbnail != null) image.setImageBitmap(thumbnail); else image.setImageResource(R.drawable.wait);
            String link = core.toLocalPath(row[3], root);
            // No load starts when row[3] gives a null or empty path, so the thumbnail or wait
            // picture stays.
            if (link != null && !link.isEmpty()) new ImageLoadTask(requireActivity()).execute(new ImageLoadParams(
                    requireActivity(), image, AnalyticsKeys.BUSINESS_ONLINE_IMAGE_TABLE, link,
                    root + core.feedUpdater.dealImagePath, core.uniqueFileName(link), FrameLayout.class.getName(), 14));
            return page;
        }
    }
}
