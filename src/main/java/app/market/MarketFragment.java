/*
 * Shows one of four market lists (buy, rate, station price or city), chosen by the integer item
 * type in the fragment arguments, as a pull-to-refresh list with an advertise header and a sources
 * footer. onCreate resolves the market id, the language-based list type and the pin colours.
 * onCreateView then builds the list, and a loader reads rows from the shared store, wraps them in
 * a MarketAdapter and hands that to applyAdapter. A pull starts a background thread that syncs
 * feeds unless the shared marketSyncing flag is already set, then posts to ListRefreshHandler,
 * which reloads the same list on the main thread. Pin labels in rows save selections, and city
 * pins with several detail rows first open a single-choice city dialog.
 */
package app.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.DataStore;
import app.evsato.AppController;
import app.listener.CheckChangeListener;
import text.TextFormatter;
import theme.ThemeColors;

import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance shows one list kind for its whole life; the views it builds (header, footer,
 * adapter) are kept in fields so that reloads can reuse them.
 */
public class MarketFragment extends Fragment {

    /**
     * Adapter last set by the buy, station or city loader; pin handlers call notifyDataSetChanged
     * on it so that pin colours are computed again.
     */
    private MarketAdapter adapter;
    /**
     * Id passed to every store row query; resolved once in onCreate.
     */
    private long marketId;
    /**
     * Which list this page shows: 0 buy, 1 rate, 2 station price, and any other value the city
     * list. Read from the arguments, and 0 when none are given.
     */
    private int itemType;
    /**
     * Index returned by getLanguageIndex; it picks the footer description lines and, through
     * resolveListType, the value of listType.
     */
    private int marketType;
    /**
     * Passed to every PullToRefreshListView constructor; values 1 to 3 follow marketType, and
     * anything else gives 0.
     */
    private int listType;

    /**
     * Resource dimension Padding10 in pixels, used for row, footer and banner margins and for pin
     * padding.
     */
    private int paddingPx;

    /**
     * Advertise header shared by the list. It is set to null once a load finds no rows, and after
     * that it is never rebuilt for this view, since only the create methods call bindAdvertise.
     */
    private View headerView;
    /**
     * Sources footer; passed back into createFooterRow on each load so the same view is refilled
     * rather than inflated again.
     */
    private View footerView;

    /**
     * Created in onCreate on the main thread, so background refresh threads deliver their reload
     * requests there.
     */
    private ListRefreshHandler refreshHandler;

    /**
     * First ad slot: the buy, rate and station lists use slots 3, 4 and 5, while the city list
     * uses a fixed 15.
     */
    private int adBaseIndex = 3;

    /**
     * Last visible-rect top seen for the banner. All scroll callbacks share it, so an unchanged
     * position posts no new offset.
     */
    private int lastScrollTop;

    /**
     * Set each time the city dialog opens; it forwards checkbox changes to onCityChecked.
     */
    private CheckChangeListener checkListener;

    /**
     * The open city dialog; every handler looks up its child views again by id.
     */
    private Dialog cityDialog;

    private String selectedCityId;

    /**
     * Set in onDetach and cleared in onAttach; refresh messages that arrive while it is true are
     * dropped.
     */
    private boolean detached = false;

    /**
     * Unit code read from prefs, passed to convertUnit for the two value columns in each row
     * header.
     */
    private String unitCode;

    /**
     * Pin text colour used when isPinned is true; unpinnedColor is used otherwise.
     */
    private int pinnedColor;
    private int unpinnedColor;

    /**
     * Parsed city entries for the city list, keyed by each entry's last element. selectCity looks
     * up the last word of a row name here to build a two-part label.
     */
    private Hashtable<String, String[]> cityNames = new Hashtable<String, String[]>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared on each attach, so a fragment that is attached again handles refresh messages
        // once more.
        detached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared controller is built and initialised here if it does not exist yet, since
        // every later step reads from it.
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(requireContext());
            sm3MDNew.core.initialize();
        }

        marketId = sm3MDNew.core.resolveId(sm3MDNew.core.sessionKey(), 7);

        marketType = sm3MDNew.core.getLanguageIndex(requireContext());

        // Must run after marketType is set, because it maps that value to listType.
        resolveListType();

        unitCode = com.sm3.MDNew.ygn.Prefs.getUnitCode();

        // Pinned pins draw in black, unpinned ones in the pager background colour.
        pinnedColor = Color.BLACK;
        unpinnedColor = ContextCompat.getColor(requireContext(), R.color.ViewPagerWholeBgColor);

        // Without arguments itemType keeps its default of 0, so the buy list is shown; a missing
        // key also yields 0 from getInt.
        Bundle pageArgs = getArguments();
        if (pageArgs != null) {
            itemType = pageArgs.getInt(getResources().getString(R.string.IntentExtra_ItemType));
        }

        paddingPx = (int) getResources().getDimension(R.dimen.Padding10);

        refreshHandler = new ListRefreshHandler();

        // Only the city list needs names. Each array string is parsed against cityMap and stored
        // under its last element, so a later entry with the same key replaces an earlier one.
        if (itemType == 3) {
            String[] priceCities = getResources().getStringArray(R.array.FuelMarketCities);

            String[] entry = null;
            for (String dataCity : priceCities) {
                entry = sm3MDNew.core.parseCity(dataCity, sm3MDNew.core.cityMap);
                cityNames.put(entry[entry.length - 1], entry);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewItem = null;

        // Any item type other than 0, 1 or 2 falls through to the city list, which matches the
        // city-name setup done for type 3 in onCreate.
        switch (itemType) {
            case 0:
                viewItem = createBuyListView();
                break;
            case 1:
                viewItem = createRateListView();
                break;
            case 2:
                viewItem = createPriceListView();
                break;
            default:
                viewItem = createCityListView();
                break;
        }

        return viewItem;
    }

    /**
     * Builds the buy list: pulling calls onBuyRefresh and the header gets ad slot adBaseIndex. The
     * header and footer tags start at false because applyAdapter unboxes them and would fail on a
     * missing tag. The first load runs synchronously before the view is returned.
     */
    private View createBuyListView() {
        PullToRefreshListView pullListView = new PullToRefreshListView(requireContext(), listType);
        pullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                onBuyRefresh(pullListView, refreshView);
            }
        });

        ListView listView = pullListView.getRefreshableView();
        styleListView(listView);
        headerView = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(), headerView, adBaseIndex + 0, true, R.drawable.cb_ad_fd_3);
        listView.setTag(R.id.ListHeaderView, false);
        listView.setTag(R.id.ListFooterView, false);
        loadBuyList(listView);

        return pullListView;
    }

    /**
     * Same shape as the buy list, with the rate refresh, ad slot adBaseIndex + 1 and the rate
     * loader.
     */
    private View createRateListView() {
        PullToRefreshListView pullListView = new PullToRefreshListView(requireContext(), listType);
        pullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                onRateRefresh(pullListView, refreshView);
            }
        });

        ListView listView = pullListView.getRefreshableView();
        styleListView(listView);
        headerView = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(), headerView, adBaseIndex + 1, true, R.drawable.cb_ad_fd_4);
        listView.setTag(R.id.ListHeaderView, false);
        listView.setTag(R.id.ListFooterView, false);
        loadRateList(listView);

        return pullListView;
    }

    /**
     * Station price list: ad slot adBaseIndex + 2, refreshed by onStationRefresh and filled by
     * loadStationList.
     */
    private View createPriceListView() {
        PullToRefreshListView pullListView = new PullToRefreshListView(requireContext(), listType);
        pullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                onStationRefresh(pullListView, refreshView);
            }
        });

        ListView listView = pullListView.getRefreshableView();
        styleListView(listView);
        headerView = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(), headerView, adBaseIndex + 2, true, R.drawable.cb_ad_fd_5);
        listView.setTag(R.id.ListHeaderView, false);
        listView.setTag(R.id.ListFooterView, false);
        loadStationList(listView);

        return pullListView;
    }

    /**
     * City list, also used for every unknown item type; it takes ad slot 15 rather than an offset
     * from adBaseIndex.
     */
    private View createCityListView() {
        PullToRefreshListView pullListView = new PullToRefreshListView(requireContext(), listType);
        pullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                onCityRefresh(pullListView, refreshView);
            }
        });

        ListView listView = pullListView.getRefreshableView();
        styleListView(listView);
        headerView = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(), headerView, 15, true, R.drawable.cb_ad_fd_15);
        listView.setTag(R.id.ListHeaderView, false);
        listView.setTag(R.id.ListFooterView, false);
        loadCityList(listView);

        return pullListView;
    }

    /**
     * Removes dividers, fading edges, the scroll bar and the cache hint, so rows draw their own
     * spacing over the theme background colour.
     */
    private void styleListView(ListView listView) {
        listView.setCacheColorHint(0);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(R.drawable.my_list_selector);
        ThemeColors themeColors = new ThemeColors();
        int bgColor = themeColors.getBackgroundColor();
        listView.setBackgroundColor(bgColor);
    }

    /**
     * Attaches header, adapter and footer, recording attachment in the list's view tags so that a
     * reload does not add them twice.
     */
    private void applyAdapter(ListView listView, MarketAdapter adapter) {
        boolean headerExists = (Boolean) listView.getTag(R.id.ListHeaderView);

        // The header is added before setAdapter because ListView on older Android releases rejects
        // addHeaderView once an adapter is set. Removing it first guards against a duplicate when
        // the tag is out of date.
        if (headerView != null && !headerExists) {
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView);
            listView.setTag(R.id.ListHeaderView, true);
        }

        listView.setAdapter(adapter);

        // The footer check runs after setAdapter and uses the same tag scheme as the header.
        boolean footerExists = (Boolean) listView.getTag(R.id.ListFooterView);

        if (footerView != null && !footerExists) {
            listView.removeFooterView(footerView);
            listView.addFooterView(footerView);
            listView.setTag(R.id.ListFooterView, true);
        }

        if (headerView != null) {
            MyLinearLayout advertiseLayout = this.headerView.findViewById(R.id.AdvertiseLlBodyMain);
            // The banner body gets side and top margins of paddingPx; the cast expects the layout
            // params of a LinearLayout parent.
            ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) advertiseLayout.getLayoutParams();
            layoutParams.leftMargin = paddingPx;
            layoutParams.topMargin = paddingPx;
            layoutParams.rightMargin = paddingPx;
            advertiseLayout.setLayoutParams(layoutParams);

            // Expects bindAdvertise to have set this Boolean tag, since a missing tag would fail
            // on unboxing. When it is true, taps on the header show or hide the banner body.
            boolean clickAllowed = (Boolean) headerView.getTag(R.id.id_isAllow_click);

            if (clickAllowed) {
                headerView.setOnClickListener((View v) -> toggleAdvertise(v));
            }

            // Moves the banner as the list scrolls
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The field is read again on each callback because a later empty load may set
                    // it to null while this listener is still attached.
                    if (MarketFragment.this.headerView != null) {
                        updateAdvertiseOffset(MarketFragment.this.headerView.findViewById(R.id.AdvertiseBannerView));
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (MarketFragment.this.headerView != null) {
                        updateAdvertiseOffset(MarketFragment.this.headerView.findViewById(R.id.AdvertiseBannerView));
                    }

                }
            });
        }
    }

    /**
     * Adapter in one of two modes: market mode shows one market_row per row of the array, and
     * label mode shows a single row1 item holding a message.
     */
    private class MarketAdapter extends BaseAdapter {

        private int mode;
        /**
         * Mode constants; the mode field holds one of them.
         */
        private int modeMarket = 1;
        private int modeLabel = 2;

        private String label;
        private String[][] rows;
        /**
         * Item count fixed at construction: 1 in label mode, and rows.length or 0 in market mode.
         */
        private int count;

        /**
         * List kind 0 to 3 (3 and any other value mean city), chosen by the loader and passed on
         * to bindMarketRow.
         */
        private int rowType;

        /**
         * Label mode, used when a loader found no rows; count is 1 so the message appears once.
         */
        public MarketAdapter(String label) {
            super();
            this.label = label;
            this.mode = this.modeLabel;
            this.count = 1;
        }

        public MarketAdapter(String[][] rows, int type) {
            super();
            this.rows = rows;
            this.rowType = type;
            // A null array gives a count of 0, so getView is never asked for a row.
            this.count = rows != null ? rows.length : 0;
            this.mode = this.modeMarket;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Items are not looked up by position; views are built straight from the rows.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (mode == modeMarket) {
                v = buildMarketRowView(position, convertView, parent);
            } else {
                v = buildRow1View(position, convertView, parent);
            }
            return v;
        }

        /**
         * Reuses a recycled market_row when one is given. bindMarketRow empties its holders, so
         * content from another position is replaced.
         */
        private View buildMarketRowView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = requireActivity().getLayoutInflater();
                v = vi.inflate(R.layout.market_row, parent, false);
            }

            if (this.rows == null) {
                return v;
            }

            // Each kind reads detail rows from the store using the row's first column, its id.
            String[][] displayRows = null;

            switch (rowType) {
                case 0:
                    displayRows = sm3MDNew.core.store.getBuyDetails(rows[position][0]);
                    bindMarketRow(requireActivity(), v, displayRows, this.rows[position], rowType);
                    break;
                case 1:
                    displayRows = sm3MDNew.core.store.getRateDetails(rows[position][0]);
                    bindMarketRow(requireActivity(), v, displayRows, this.rows[position], rowType);
                    break;
                case 2:
                    displayRows = sm3MDNew.core.store.getStationDetails(rows[position][0]);
                    // Station rows are reordered for the header as {column 1, price title from
                    // column 2, column 0}, so bindMarketRow finds the name in head[0] and the id
                    // in head[2]. A column 2 value of X gives the title "Price (X)".
                    String head = "Price (" + this.rows[position][2] + ")";
                    bindMarketRow(requireActivity(), v, displayRows, new String[]{this.rows[position][1], head, this.rows[position][0]}, rowType);
                    break;
                default:
                    displayRows = sm3MDNew.core.store.getCityDetails(this.rows[position][0]);
                    bindMarketRow(requireActivity(), v, displayRows, this.rows[position], rowType);
                    break;
            }

            // Only the first row gets top padding; later rows add only bottom padding, so the gap
            // between rows is one paddingPx.
            if (position == 0) {
                v.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            } else {
                v.setPadding(paddingPx, 0, paddingPx, paddingPx);
            }

            return v;
        }

        /**
         * The label is styled and set only when the view is inflated; a recycled view keeps the
         * text it already shows.
         */
        private View buildRow1View(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = requireActivity().getLayoutInflater();
                v = vi.inflate(R.layout.row1, parent, false);

                View container = v.findViewById(R.id.r1RlTextViewHolder);
                container.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);

                TextView textView = v.findViewById(R.id.r1_Lbl);
                textView.setTextAppearance(requireContext(), R.style.MyTextStyleBlack);
                textView.setShadowLayer(0, 0, 0, Color.WHITE);
                textView.setTypeface(sm3MDNew.core.typeface);
                textView.setText(TextFormatter.format(this.label));
            }

            v.setPadding(paddingPx, paddingPx, paddingPx, 0);

            return v;
        }
    }

    /**
     * Fills a market_row: the header holder gets a title view and the body holder gets a table
     * from the core builder. Both holders are emptied first because the view may be recycled.
     */
    private void bindMarketRow(Activity activity, View view, String[][] rows, String[] head, int type) {
        LinearLayout header = (LinearLayout) view.findViewById(R.id.MarketRowLlTitleHolder);
        header.removeAllViews();

        ViewGroup body = (LinearLayout) view.findViewById(R.id.MarketRowLlItemHolder);
        body.removeAllViews();

        // Buy rows show BUY, SELL, Time and Source; rate and station rows show three columns; city
        // and other kinds show a two-column price table. Date lookups use head[0], the row id.
        switch (type) {
            case 0:
                String date = sm3MDNew.core.formatDate(sm3MDNew.core.store.findBuyDate(head[0]), "dd/MM", false);
                header.addView(createPriceItem(activity, head, date, type, rows));

                body.addView(sm3MDNew.core.buildTable(activity, new String[]{"BUY", "SELL", "Time", "Source"}, rows, new int[]{0, 1}, 2));
                break;
            case 1:
                String rateDate = sm3MDNew.core.formatDate(sm3MDNew.core.store.findRateDate(head[0]), "dd/MM", false);
                header.addView(createPriceItem(activity, head, rateDate, type, rows));

                body.addView(sm3MDNew.core.buildTable(activity, new String[]{"Rate", "Time", "Source"}, rows, new int[]{0}, 1));
                break;
            case 2:
                // The station header uses head[0] as its label and head[2] as the station id;
                // head[1] becomes the price column title.
                header.addView(createStationRow(activity, head[0], head[2]));

                body.addView(sm3MDNew.core.buildTable(activity, new String[]{head[1], "Time", "Source"}, rows, new int[]{0}, 1));
                break;
            default:
                String priceDate = sm3MDNew.core.formatDate(sm3MDNew.core.store.findSourceDate(head[0]), "dd/MM", false);
                header.addView(createPriceItem(activity, head, priceDate, type, rows));

                body.addView(sm3MDNew.core.buildPriceTable(activity, new String[]{"Price", "Station"}, rows, 0));
                break;
        }
    }

    /**
     * Station header: the name on the left, the pin icon at the right edge and the row's date just
     * left of the pin.
     */
    private View createStationRow(Activity activity, String label, String stationId) {
        ViewGroup h = new RelativeLayout(activity);

        RelativeLayout.LayoutParams lf = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lf.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        TextView lbl = sm3MDNew.core.createTextView(activity, label, R.style.MyTextStyleRedNormal, ContextCompat.getColor(activity, R.color.RedShadowColor), 8, -1);
        h.addView(lbl, lf);

        TextView pinLbl = sm3MDNew.core.createTextView(activity, getResources().getString(R.string.mdLblPinIcon), R.style.MyTextStyleBlackIcon, -1, 0, -1);

        lf = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lf.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lf.addRule(RelativeLayout.CENTER_VERTICAL);

        // Station pins are saved as {stationId, "3"}. isPinned compares both parts, so the same id
        // under another kind is a different pin.
        String[] pinInfo = new String[]{stationId, "3"};

        pinLbl.setPadding(paddingPx, 0, 2 * paddingPx, 0);
        pinLbl.setGravity(Gravity.CENTER_VERTICAL);
        // The id is set before the date's layout reads it for its LEFT_OF rule; without it the
        // date could not be placed next to the pin.
        pinLbl.setId(R.id.MenuPoupuLbl);
        pinLbl.setTag(R.id.PopUpLblInfo, pinInfo);
        h.addView(pinLbl, lf);

        pinLbl.setOnClickListener((View v) -> onStationPinClicked(v));

        if (isPinned(pinInfo)) {
            pinLbl.setTextColor(pinnedColor);
        } else {
            pinLbl.setTextColor(unpinnedColor);
        }

        // The store is created and initialised here if needed, before its station date is read.
        if (sm3MDNew.core.store == null) {
            sm3MDNew.core.store = new DataStore(activity);
        }

        if (!sm3MDNew.core.store.isReady()) {
            sm3MDNew.core.store.initialize();
        }

        String date = sm3MDNew.core.formatDate(sm3MDNew.core.store.findStationDate(stationId), "dd/MM", false);

        TextView sv = sm3MDNew.core.createTextView(activity, date, R.style.MyTextStyleBlackSmall, -1, 8, -1);

        lf = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lf.addRule(RelativeLayout.CENTER_VERTICAL);
        lf.addRule(RelativeLayout.LEFT_OF, pinLbl.getId());
        h.addView(sv, lf);

        return h;
    }

    /**
     * Builds or refills the sources footer: a header row from headers, one row per source entry,
     * then description lines chosen by marketType.
     */
    private View createFooterRow(Activity activity, String[] headers, String[][] rows, View footer) {
        View v = footer;

        if (footer == null) {
            LayoutInflater vi = activity.getLayoutInflater();
            v = vi.inflate(R.layout.market_row, null, false);
        }

        ViewGroup header = (LinearLayout) v.findViewById(R.id.MarketRowLlTitleHolder);
        header.removeAllViews();

        header.addView(createTextRow(activity, headers, R.style.MyTextStyleRedSmall, 5));

        int len = rows != null ? rows.length : 0;

        // With no source rows the footer shows only its header. The body is not cleared, so a
        // reused footer keeps its earlier lines.
        if (len < 1) {
            return v;
        }

        LinearLayout body = (LinearLayout) v.findViewById(R.id.MarketRowLlItemHolder);
        body.removeAllViews();

        for (int i = 0; i < len; i++) {
            body.addView(createTextRow(activity, rows[i], R.style.MyTextStyleBlackSmall, 5));
        }

        // Description lines are read from the MarketDescription array, indexed by marketType.
        String[] descriptions = activity.getResources().getStringArray(R.array.MarketDescription);

        // Type 0 shows description 0 and, when sm3MDNew.flag is false, description 1. Any other
        // type shows its own entry and then entry 0; for example, type 2 shows entries 2 and 0.
        switch (marketType) {
            case 0:
                body.addView(createTextRow(activity, new String[]{descriptions[0]}, R.style.MyTextStyleBlackSmall, 5));
                if (!sm3MDNew.flag) {
                    body.addView(createTextRow(activity, new String[]{descriptions[1]}, R.style.MyTextStyleBlackSmall, 5));
                }
                break;
            default:
                body.addView(createTextRow(activity, new String[]{descriptions[marketType]}, R.style.MyTextStyleBlackSmall, 5));
                body.addView(createTextRow(activity, new String[]{descriptions[0]}, R.style.MyTextStyleBlackSmall, 5));
                break;
        }

        body.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        v.setPadding(paddingPx, 0, paddingPx, paddingPx);

        return v;
    }

    /**
     * Header for buy, rate and city rows. info[0] is the row id, info[1] the name, and info[2] and
     * info[3] are values converted with unitCode; the date goes at the right edge or just left of
     * a pin.
     */
    private View createPriceItem(Activity activity, String[] info, String date, int type, String[][] rows) {
        RelativeLayout rl = new RelativeLayout(activity);

        LinearLayout nameHolder = new LinearLayout(activity);
        nameHolder.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams irlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        irlp.gravity = Gravity.CENTER_VERTICAL;

        String buy = sm3MDNew.core.convertUnit(info[2], unitCode);
        String sell = sm3MDNew.core.convertUnit(info[3], unitCode);

        // City rows (type 3) get no status row; the others show the converted values with status
        // icons before the name.
        if (type != 3) {
            nameHolder.addView(sm3MDNew.core.createStatusRow(activity, new String[]{buy, sell, ""}, sm3MDNew.core.getStatusIcons(activity), 4, "android.widget.LinearLayout", new String[]{DataStore.qMarket, info[0], "-1", ""}, sm3MDNew.core.store.getStorageRoot() + sm3MDNew.core.feedUpdater.currencyPath, 0), irlp);

        }

        TextView label = sm3MDNew.core.createTextView(activity, info[1], R.style.MyTextStyleRedNormal, ContextCompat.getColor(activity, R.color.RedShadowColor), 8, -1);
        nameHolder.addView(label, irlp);

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(rllp);

        rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        nameHolder.setPadding(paddingPx, 0, 0, 0);

        rl.addView(nameHolder, rllp);

        TextView pinLbl = sm3MDNew.core.createTextView(activity, getResources().getString(R.string.mdLblPinIcon), R.style.MyTextStyleBlackIcon, -1, 0, -1);

        // Only buy and city rows carry a pin; the date then sits left of it
        if (type == 0 || type == 3) {
            RelativeLayout.LayoutParams pinlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            pinlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pinlp.addRule(RelativeLayout.CENTER_VERTICAL);

            // The pin key pairs the id with type + 1, so buy rows give "1" and city rows give "4".
            String[] lblInfo = new String[]{info[0], "" + (type + 1)};

            pinLbl.setPadding(paddingPx, 0, 2 * paddingPx, 0);
            pinLbl.setGravity(Gravity.CENTER_VERTICAL);
            pinLbl.setId(R.id.MenuPoupuLbl);
            pinLbl.setTag(R.id.PopUpLblInfo, lblInfo);
            // City pins also carry the row's detail rows and name, so a click can offer a choice
            // of cities.
            if (type == 3) {
                pinLbl.setTag(R.id.id_market_pin, rows);
                pinLbl.setTag(R.id.id_list_type, info[1]);
            }
            rl.addView(pinLbl, pinlp);

            pinLbl.setOnClickListener((View v) -> onPinClicked(v));

            if (isPinned(lblInfo)) {
                pinLbl.setTextColor(pinnedColor);
            } else {
                pinLbl.setTextColor(unpinnedColor);
            }

            // LEFT_OF reads the pin's id, so that id must be assigned before this rule is built.
            rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rllp.addRule(RelativeLayout.CENTER_VERTICAL);
            rllp.addRule(RelativeLayout.LEFT_OF, pinLbl.getId());
        } else {
            // Without a pin, the date takes the right edge itself.
            rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rllp.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        TextView dateLbl = sm3MDNew.core.createTextView(activity, date, R.style.MyTextStyleBlackSmall, -1, 8, -1);

        dateLbl.setGravity(Gravity.CENTER_VERTICAL);

        rl.addView(dateLbl, rllp);

        return rl;
    }

    /**
     * Each label gets width 0 and weight 1, so the labels share the row equally; three labels each
     * take a third.
     */
    private View createTextRow(Activity activity, String[] labels, int style, int padding) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        for (String l : labels) {
            row.addView(sm3MDNew.core.createTextView(activity, l, style, -1, padding, -1), rlp);
        }

        return row;
    }

    /**
     * Loads buy rows for marketId. A null or empty result shows the empty-label message and drops
     * the header and footer; otherwise the rows go to market mode and the footer lists their
     * sources.
     */
    private void loadBuyList(ListView listView) {
        String[][] rows = sm3MDNew.core.store.getBuyRows(marketId);

        int len = rows != null ? rows.length : 0;

        if (len < 1) {
            adapter = new MarketAdapter(sm3MDNew.core.emptyLabel(marketType));

            // Header and footer are taken off the list and their tags reset so that applyAdapter
            // sees a plain list; the fields are then set to null.
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                listView.setTag(R.id.ListHeaderView, false);
            }

            if (footerView != null) {
                listView.removeFooterView(footerView);
                listView.setTag(R.id.ListFooterView, false);
            }

            headerView = null;
            footerView = null;
        } else {
            adapter = new MarketAdapter(rows, 0);
            footerView = createFooterRow(requireActivity(), new String[]{"Source", "Full Name"}, buildSourceKeys(0, rows), footerView);
        }

        applyAdapter(listView, adapter);
    }

    /**
     * Same flow as loadBuyList, with rate rows and kind 1; the adapter is kept in a local variable
     * rather than in the adapter field.
     */
    private void loadRateList(ListView listView) {
        String[][] rows = sm3MDNew.core.store.getRateRows(marketId);

        int len = rows != null ? rows.length : 0;

        MarketAdapter rateAdapter;

        if (len < 1) {
            rateAdapter = new MarketAdapter(sm3MDNew.core.emptyLabel(marketType));

            if (headerView != null) {
                listView.removeHeaderView(headerView);
                listView.setTag(R.id.ListHeaderView, false);
            }

            if (footerView != null) {
                listView.removeFooterView(footerView);
                listView.setTag(R.id.ListFooterView, false);
            }

            headerView = null;
            footerView = null;
        } else {
            rateAdapter = new MarketAdapter(rows, 1);
            footerView = createFooterRow(requireActivity(), new String[]{"Source", "Full Name"}, buildSourceKeys(1, rows), footerView);
        }

        applyAdapter(listView, rateAdapter);
    }

    /**
     * Station rows with kind 2; otherwise the same as loadBuyList.
     */
    private void loadStationList(ListView listView) {
        String[][] rows = sm3MDNew.core.store.getStationRows(marketId);

        int len = rows != null ? rows.length : 0;

        if (len < 1) {
            adapter = new MarketAdapter(sm3MDNew.core.emptyLabel(marketType));

            if (headerView != null) {
                listView.removeHeaderView(headerView);
                listView.setTag(R.id.ListHeaderView, false);
            }

            if (footerView != null) {
                listView.removeFooterView(footerView);
                listView.setTag(R.id.ListFooterView, false);
            }

            headerView = null;
            footerView = null;
        } else {
            adapter = new MarketAdapter(rows, 2);
            footerView = createFooterRow(requireActivity(), new String[]{"Source", "Full Name"}, buildSourceKeys(2, rows), footerView);
        }

        applyAdapter(listView, adapter);
    }

    /**
     * City rows with kind 3; otherwise the same as loadBuyList.
     */
    private void loadCityList(ListView listView) {
        String[][] rows = sm3MDNew.core.store.getCityRows(marketId);

        int len = rows != null ? rows.length : 0;

        if (len < 1) {
            adapter = new MarketAdapter(sm3MDNew.core.emptyLabel(marketType));

            if (headerView != null) {
                listView.removeHeaderView(headerView);
                listView.setTag(R.id.ListHeaderView, false);
            }

            if (footerView != null) {
                listView.removeFooterView(footerView);
                listView.setTag(R.id.ListFooterView, false);
            }

            headerView = null;
            footerView = null;
        } else {
            adapter = new MarketAdapter(rows, 3);
            footerView = createFooterRow(requireActivity(), new String[]{"Source", "Full Name"}, buildSourceKeys(3, rows), footerView);
        }

        applyAdapter(listView, adapter);
    }

    /**
     * Joins the first column of every row into a comma-separated list and asks the store for that
     * kind's source keys; null or empty rows give null.
     */
    private String[][] buildSourceKeys(int type, String[][] rows) {
        String[][] sources = null;
        String sourceKeyString = "";

        int len = rows != null ? rows.length : 0;

        if (len < 1) {
            return sources;
        }

        // Comma-separated source ids of all rows
        for (int i = 0; i < len; i++) {
            // No comma follows the last id, so ids 4, 7 and 9 give "4,7,9".
            sourceKeyString += rows[i][0] + (i < (len - 1) ? "," : "");
        }

        switch (type) {
            case 0:
                sources = sm3MDNew.core.store.getBuyKeys(sourceKeyString);
                break;
            case 1:
                sources = sm3MDNew.core.store.getRateKeys(sourceKeyString);
                break;
            case 2:
                sources = sm3MDNew.core.store.getStationKeys(sourceKeyString);
                break;
            default:
                sources = sm3MDNew.core.store.getCityKeys(sourceKeyString);
                break;
        }

        return sources;
    }

    /**
     * Finds where the list clips the banner and posts a new offset only when that top edge has
     * moved.
     */
    private void updateAdvertiseOffset(final View logo) {
        Rect scrollBounds = new Rect();

        logo.getLocalVisibleRect(scrollBounds);

        if (lastScrollTop != scrollBounds.top) {
            lastScrollTop = scrollBounds.top;
            // Applied through post, so setY runs after the current layout pass on the view's
            // thread.
            logo.post(() -> setParallaxOffset(logo, scrollBounds));
        }
    }

    /**
     * Moves the banner down by half of its hidden top, so it scrolls at half speed: a top of 120
     * gives a y of 60.
     */
    private static void setParallaxOffset(View view, Rect bounds) {
        double y = (bounds.top / 2.0);
        view.setY((float) y);
    }

    /**
     * Flips the banner body between visible and gone, and does nothing when the header lacks that
     * body.
     */
    private static void toggleAdvertise(View headerView) {
        if (headerView.findViewById(R.id.AdvertiseLlBodyMain) == null) {
            return;
        }

        MyLinearLayout adv = headerView.findViewById(R.id.AdvertiseLlBodyMain);

        if (adv == null) {
            return;
        }

        if (adv.getVisibility() == View.GONE) {
            adv.setVisibility(View.VISIBLE);
        } else {
            adv.setVisibility(View.GONE);
        }
    }

    private void onBuyRefresh(final PullToRefreshListView pullView, PullToRefreshBase<ListView> refreshView) {
        // Clears the last-updated label, then runs the sync on a new thread so that network work
        // stays off the main thread.
        pullView.setLastUpdatedLabel("");

        new Thread(() -> refreshBuyData(pullView)).start();
    }

    /**
     * Runs on the background thread and ends by posting message 0, so the handler reloads the buy
     * list on the main thread.
     */
    private void refreshBuyData(PullToRefreshListView pullView) {

        // A sync is already running: only reload the list
        if (sm3MDNew.core.feedUpdater.marketSyncing) {
            // The handler's fields are set before the message is sent, because handleMessage reads
            // them.
            refreshHandler.pullView = pullView;
            refreshHandler.listView = pullView.getRefreshableView();
            refreshHandler.sendEmptyMessage(0);

            return;
        }

        // The flag is shared across all lists; setting it makes any other refresh skip its own
        // sync until this one ends.
        sm3MDNew.core.feedUpdater.marketSyncing = true;
        try {
            sm3MDNew.core.feedUpdater.syncSources(requireActivity());
            sm3MDNew.core.feedUpdater.syncCurrencies(requireActivity(), true);
            sm3MDNew.core.feedUpdater.syncExchangeRates(requireActivity());
            sm3MDNew.core.feedUpdater.syncAll(requireActivity());
        } catch (RuntimeException e) {
            // The list is reloaded with whatever data is stored
        } finally {
            // Cleared in finally even when a sync throws, so later pulls can sync again.
            sm3MDNew.core.feedUpdater.marketSyncing = false;
        }

        refreshHandler.pullView = pullView;
        refreshHandler.listView = pullView.getRefreshableView();
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Rate pulls follow the buy flow and post message 1.
     */
    private void onRateRefresh(final PullToRefreshListView pullView, PullToRefreshBase<ListView> refreshView) {
        pullView.setLastUpdatedLabel("");

        new Thread(() -> refreshRateData(pullView)).start();
    }

    /**
     * Syncs currencies, then international rates, then all, under the same shared flag.
     */
    private void refreshRateData(PullToRefreshListView pullView) {

        if (sm3MDNew.core.feedUpdater.marketSyncing) {
            refreshHandler.pullView = pullView;
            refreshHandler.listView = pullView.getRefreshableView();
            refreshHandler.sendEmptyMessage(1);
            return;
        }

        sm3MDNew.core.feedUpdater.marketSyncing = true;
        try {
            sm3MDNew.core.feedUpdater.syncCurrencies(requireActivity(), true);
            sm3MDNew.core.feedUpdater.syncInternationalRates(requireActivity());
            sm3MDNew.core.feedUpdater.syncAll(requireActivity());
        } catch (RuntimeException e) {
            // The list is reloaded with whatever data is stored
        } finally {
            sm3MDNew.core.feedUpdater.marketSyncing = false;
        }

        refreshHandler.pullView = pullView;
        refreshHandler.listView = pullView.getRefreshableView();
        refreshHandler.sendEmptyMessage(1);
    }

    /**
     * Station pulls follow the buy flow and post message 2.
     */
    private void onStationRefresh(final PullToRefreshListView pullView, PullToRefreshBase<ListView> refreshView) {
        pullView.setLastUpdatedLabel("");

        new Thread(() -> refreshStationData(pullView)).start();
    }

    /**
     * Syncs sources, gold markets and gold prices, then all.
     */
    private void refreshStationData(PullToRefreshListView pullView) {

        if (sm3MDNew.core.feedUpdater.marketSyncing) {
            refreshHandler.pullView = pullView;
            refreshHandler.listView = pullView.getRefreshableView();
            refreshHandler.sendEmptyMessage(2);
            return;
        }

        sm3MDNew.core.feedUpdater.marketSyncing = true;
        try {
            sm3MDNew.core.feedUpdater.syncSources(requireActivity());
            sm3MDNew.core.feedUpdater.syncGoldMarkets(requireActivity());
            sm3MDNew.core.feedUpdater.syncGoldPrices(requireActivity());
            sm3MDNew.core.feedUpdater.syncAll(requireActivity());
        } catch (RuntimeException e) {
            // The list is reloaded with whatever data is stored
        } finally {
            sm3MDNew.core.feedUpdater.marketSyncing = false;
        }

        refreshHandler.pullView = pullView;
        refreshHandler.listView = pullView.getRefreshableView();
        refreshHandler.sendEmptyMessage(2);
    }

    /**
     * City pulls follow the buy flow and post message 3.
     */
    private void onCityRefresh(final PullToRefreshListView pullView, PullToRefreshBase<ListView> refreshView) {
        pullView.setLastUpdatedLabel("");

        new Thread(() -> refreshCityData(pullView)).start();
    }

    /**
     * Syncs sources, fuel types and fuel rates, then all.
     */
    private void refreshCityData(PullToRefreshListView pullView) {

        if (sm3MDNew.core.feedUpdater.marketSyncing) {
            refreshHandler.pullView = pullView;
            refreshHandler.listView = pullView.getRefreshableView();
            refreshHandler.sendEmptyMessage(3);
            return;
        }

        sm3MDNew.core.feedUpdater.marketSyncing = true;
        try {
            sm3MDNew.core.feedUpdater.syncSources(requireActivity());
            sm3MDNew.core.feedUpdater.syncFuelTypes(requireActivity(), true);
            sm3MDNew.core.feedUpdater.syncFuelRates(requireActivity());
            sm3MDNew.core.feedUpdater.syncAll(requireActivity());
        } catch (RuntimeException e) {
            // The list is reloaded with whatever data is stored
        } finally {
            sm3MDNew.core.feedUpdater.marketSyncing = false;
        }

        refreshHandler.pullView = pullView;
        refreshHandler.listView = pullView.getRefreshableView();
        refreshHandler.sendEmptyMessage(3);
    }

    /**
     * Handles messages on the main thread; the message code picks the loader and matches the code
     * each refresh sends.
     */
    private class ListRefreshHandler extends Handler {
        /**
         * Set by the refresh thread just before it sends, so a newer pull overwrites them.
         */
        private PullToRefreshListView pullView;
        private ListView listView;

        @Override
        public void handleMessage(Message msg) {

            // Drops the reload once the fragment is detached, because requireActivity would then
            // throw.
            if (detached) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // The refresh indicator is stopped before the finishing check, so it does not
                    // stay up when the reload is skipped.
                    pullView.onRefreshComplete();

                    if (requireActivity().isFinishing()) {
                        return;
                    }

                    if (listView != null) {
                        // The old adapter is detached before the loader builds and sets a new one.
                        listView.setAdapter(null);
                        loadBuyList(listView);
                    }
                    break;
                case 1:
                    pullView.onRefreshComplete();

                    if (requireActivity().isFinishing()) {
                        return;
                    }

                    if (listView != null) {
                        listView.setAdapter(null);
                        loadRateList(listView);
                    }
                    break;
                case 2:
                    pullView.onRefreshComplete();

                    if (requireActivity().isFinishing()) {
                        return;
                    }

                    if (listView != null) {
                        listView.setAdapter(null);
                        loadStationList(listView);
                    }
                    break;
                case 3:
                    pullView.onRefreshComplete();

                    if (requireActivity().isFinishing()) {
                        return;
                    }

                    if (listView != null) {
                        listView.setAdapter(null);
                        loadCityList(listView);
                    }
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Marks the fragment detached, so pending refresh messages are ignored.
        detached = true;
    }

    /**
     * Looks up info's id and kind in the pinned list, and the first match decides. A third field
     * is parsed as an int and counts when above 0; without one the pin counts. For example,
     * {"5","1","0"} gives false and {"5","1"} gives true.
     */
    private boolean isPinned(String[] info) {
        String[][] pinnedList = sm3MDNew.core.getPinnedList();

        for (String[] pin : pinnedList) {
            if (info[0].equals(pin[0]) && info[1].equals(pin[1])) {
                int status = pin.length > 2 ? Integer.parseInt(pin[2]) : 1;
                return status > 0;
            }
        }

        return false;
    }

    /**
     * Saves the station's {id, "3"} pair and redraws the rows so pin colours follow isPinned.
     */
    private void onStationPinClicked(View v) {
        String[] pinInfo = (String[]) v.getTag(R.id.PopUpLblInfo);

        sm3MDNew.core.saveSelection(pinInfo);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * City pins, which carry detail rows, go through selectCity; other pins are saved straight
     * away.
     */
    private void onPinClicked(View v) {
        String[] pinInfo = (String[]) v.getTag(R.id.PopUpLblInfo);

        if(v.getTag(R.id.id_market_pin) != null) {
            String listType = (String)v.getTag(R.id.id_list_type);
            selectCity((String[][])v.getTag(R.id.id_market_pin), pinInfo, listType);
        }
        else {
            sm3MDNew.core.saveSelection(pinInfo);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * marketType values 1, 2 and 3 map to themselves; any other value, such as 0 or 7, gives 0.
     */
    private void resolveListType() {
        switch (marketType) {
            case 1:
                this.listType = 1;
                break;
            case 2:
                this.listType = 2;
                break;
            case 3:
                this.listType = 3;
                break;
            default:
                this.listType = 0;
                break;
        }
    }

    /**
     * With fewer than two detail rows, the single row's third column is saved at once; otherwise
     * one dialog entry is built per distinct city.
     */
    private void selectCity(String[][] data, String[] info, String head) {
        if (data.length < 2) {
            addToSelection(info, data[0][2]);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Vector<String> cityList = new Vector<String>();
            Vector<String[]> entries = new Vector<String[]>();

            String city = "";
            int len = data.length;

            for (int i = 0; i < len; i++) {
                // The city is the last word of the entry
                city = data[i][1];
                // The city key is the text after the last space, so "A B" gives "B", and a name
                // with no space is kept whole.
                city = city.substring(city.lastIndexOf(" ") + 1);

                // Later rows with the same city are skipped, so each city appears once with the
                // first row's id.
                if (!cityList.contains(city)) {
                    cityList.add(city);
                    // Known cities are labelled with their first two parsed parts joined by a
                    // slash, and unknown ones use the raw word. Each entry is {label, city id,
                    // info[0]}.
                    if (cityNames.containsKey(city)) {
                        String[] cityInfo = cityNames.get(city);
                        entries.add(new String[]{cityInfo[0] + "/" + cityInfo[1], data[i][2], info[0]});
                    } else {
                        entries.add(new String[]{city, data[i][2], info[0]});
                    }
                }
            }

            showCityDialog(entries, info, head);
        }
    }

    /**
     * Builds the choice dialog: the head text as its title, one check row and one spacer per
     * entry, plus OK and close handlers.
     */
    private void showCityDialog(Vector<String[]> cityList, String[] info, String head) {
        cityDialog = sm3MDNew.core.viewBuilder.createChoiceDialog(requireContext());

        checkListener = this::onCityChecked;

        cityDialog.findViewById(R.id.FuelCityChoiceDialogLblOK).setOnClickListener((View v) -> {
            onCityDialogOk(info, v);
        });
        cityDialog.findViewById(R.id.FuelCityChoiceDialogLblClose).setOnClickListener(this::onCityDialogClose);

        selectedCityId = "-1";

        String headLabel = head;
        TextView headLabelView = cityDialog.findViewById(R.id.FuelCityChoiceDialogLblListHeader);
        headLabelView.setText(TextFormatter.format(headLabel));

        ViewGroup root = (LinearLayout) cityDialog.findViewById(R.id.FuelCityChoiceDialogLlListHolder);
        root.removeAllViews();

        int lineColor = ContextCompat.getColor(requireContext(), R.color.TextLinkColor);

        boolean isSelected = false;

        for (int i = 0, size = cityList.size(); i < size; i++) {
            // isAllowed receives the row id, the city id and "4"; its result sets the row's
            // checked state.
            boolean allowed = sm3MDNew.core.isAllowed(cityList.get(i)[2], cityList.get(i)[1], "4");
            // Becomes true once any entry is allowed and then stays true. If none is allowed, OK
            // is hidden until a box is checked.
            isSelected = !isSelected ? allowed : isSelected;
            root.addView(sm3MDNew.core.viewBuilder.createCheckRow(requireContext(), cityList.get(i), i, allowed, checkListener));
            root.addView(sm3MDNew.core.createSpacer(requireContext(), -1, 2, lineColor));
        }

        if (!isSelected) {
            cityDialog.findViewById(R.id.FuelCityChoiceDialogLblOK).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the dialog single-choice: every box is unchecked, then the touched row is set to
     * isChecked and OK is shown or hidden to match.
     */
    private void onCityChecked(boolean isChecked, CompoundButton cb) {
        // Each box's tag holds its list position.
        int index = ((Integer) cb.getTag(R.id.id_list_position)).intValue();

        ViewGroup root = (LinearLayout) cityDialog.findViewById(R.id.FuelCityChoiceDialogLlListHolder);
        int size = root.getChildCount();

        CheckBox c = null;
        int selectedIndex = -1;
        View view = null;

        // Single choice: clear all boxes, then set the touched one
        for (int i = 0; i < size; i++) {
            view = root.getChildAt(i);

            // LinearLayout children are skipped, and every other child is treated as a check row
            // holding the box. A row counts as touched when its view id equals the box's position
            // tag.
            if (!(view instanceof LinearLayout)) {
                c = view.findViewById(R.id.Row1ChkBox1ChkBox);
                c.setChecked(false);
                if (view.getId() == index) {
                    selectedIndex = i;
                }
            }
        }

        // When no row matched, all boxes stay unchecked and OK is left as it was.
        if (selectedIndex >= 0) {
            if (!isChecked) {
                cityDialog.findViewById(R.id.FuelCityChoiceDialogLblOK).setVisibility(View.INVISIBLE);
            } else {
                if (cityDialog.findViewById(R.id.FuelCityChoiceDialogLblOK).getVisibility() != View.VISIBLE) {
                    cityDialog.findViewById(R.id.FuelCityChoiceDialogLblOK).setVisibility(View.VISIBLE);
                }
            }

            c = root.getChildAt(selectedIndex).findViewById(R.id.Row1ChkBox1ChkBox);
            c.setChecked(isChecked);
        }
    }

    /**
     * Saves the first checked box's city id appended to info, or "-1" when none is checked, then
     * closes the dialog and redraws the rows.
     */
    private void onCityDialogOk(String[] info, View v) {
        ViewGroup root = (LinearLayout) cityDialog.findViewById(R.id.FuelCityChoiceDialogLlListHolder);
        int size = root.getChildCount();
        View view = null;
        CheckBox c = null;
        String cityId = "-1";

        for (int i = 0; i < size; i++) {
            view = root.getChildAt(i);

            if (!(view instanceof LinearLayout)) {
                c = view.findViewById(R.id.Row1ChkBox1ChkBox);
                if (c.isChecked()) {
                    cityId = (String) c.getTag(R.id.id_market_pin);
                    break;
                }
            }
        }

        addToSelection(info, cityId);
        cityDialog.dismiss();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes without saving; the rows are redrawn so pins show their stored state.
     */
    private void onCityDialogClose(View v) {
        cityDialog.dismiss();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends extra to a copy of info before saving, so {"12","4"} plus "7" gives {"12","4","7"}.
     */
    private void addToSelection(String[] info, String extra) {
        String[] r = new String[info.length + 1];
        System.arraycopy(info, 0, r, 0, info.length);
        r[info.length] = extra;

        sm3MDNew.core.saveSelection(r);
    }
}
