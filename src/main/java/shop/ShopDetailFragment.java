package shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import app.evsato.AppController;
import app.evsato.ImageLoadTask;
import app.ui.binding.ShopAboutBinding;
import app.web.ArticleWebViewClient;
import data.ImageLoadParams;
import text.TextFormatter;

/**
 * A shop's "about" page (ShopDetailPaging's 2nd tab): its banner, name and about text, read from its synced row
 * (the row of the id at [0] of the company row in R.string.intentExtraCompanyInfo).
 */
public class ShopDetailFragment extends Fragment {
    private static final String TABLE = "tbl_company";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller is built here if none exists yet, since every step below uses it.
        if (sm3MDNew.core == null) sm3MDNew.core = new AppController(requireContext());
        ShopAboutBinding binding = ShopAboutBinding.inflate(inflater, container, false);
        binding.toolbar.setVisibility(View.GONE); // the paging screen shows the shop's bar
        // Colour 0 is transparent, so the page's own background shows through the web view.
        binding.webView.setBackgroundColor(0);
        binding.webView.getSettings().setDefaultTextEncodingName(getString(R.string.htmlEncoding));
        binding.webView.setWebViewClient(new ArticleWebViewClient(requireContext()));

        String[] args = requireArguments().getStringArray(getString(R.string.intentExtraCompanyInfo));
        // With no arguments or an empty array the lookup is skipped; a non-numeric id also yields
        // no row.
        String[] company = args == null || args.length == 0 ? null : loadCompany(args[0]);
        if (company == null) {
            // Without the synced row, the name comes from [2] of the arguments when present, and
            // the banner is the default.
            binding.titleLabel.setText(TextFormatter.format(args != null && args.length > 2 ? args[2] : ""));
            sm3MDNew.core.setDefaultImage(binding.bannerImage, R.drawable.cb_utba_default, true);
            return binding.getRoot();
        }
        binding.titleLabel.setText(TextFormatter.format(company[2]));
        showBanner(binding, company);
        // Both URLs are empty; the about text at [9] is wrapped into an HTML body.
        binding.webView.loadDataWithBaseURL("", sm3MDNew.core.buildHtmlBody(company[9], sm3MDNew.core.toHtmlSize(""),
                true), getString(R.string.htmlMimeType), getString(R.string.htmlEncoding), "");
        return binding.getRoot();
    }

    /** The company's synced row (UtbaDBControl.getCompanyInfo); null when it is not there. */
    private static String[] loadCompany(String id) {
        try {
            return sm3MDNew.core.repository.getCompanyInfo(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The banner: its kept file, else downloaded into the company's folder; the default banner when it has none. */
    private void showBanner(ShopAboutBinding binding, String[] company) {
        // An empty image field at [3] means there is no banner to fetch.
        if (company[3].isEmpty()) {
            sm3MDNew.core.setDefaultImage(binding.bannerImage, R.drawable.cb_utba_default, true);
            return;
        }
        // The image path is per company, built from the table name and the id at [0].
        new ImageLoadTask(requireActivity()).execute(new ImageLoadParams(requireActivity(), binding.bannerImage, TABLE,
                company[3], sm3MDNew.core.getImagePath(TABLE, company[0]), company[5], "android.widget.LinearLayout",
                15, R.drawable.cb_utba_default));
    }
}
