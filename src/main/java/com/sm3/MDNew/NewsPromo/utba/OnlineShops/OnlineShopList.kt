package com.sm3.MDNew.NewsPromo.utba.OnlineShops

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder
import app.evsato.AppController
import app.evsato.ImageLoadTask
import data.ImageLoadParams
import app.ui.binding.RcViewTopBannerGalleryBinding
import app.adapter.GalleryPagerAdapter
import app.loading.LoadingViewHolder
import image.ImageInfoProvider
import listener.OnGalleryItemClickListener
import app.settings.FeatureSettings
import text.TextFormatter
import theme.ThemeColors
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.Vector

/**
 * Displays a paginated list of company/category items with a sliding banner carousel,
 * paging load-more support, and a live search/filter bar.
 *
 * Items are paginated at runtime. A banner/gallery rotates at a configurable interval;
 * banner taps open a business list ([OSBusinessList]) or a company detail view ([ShopDetailPaging]),
 * list rows open a category list ([OSCategoryBusinessList]) or a company detail view.
 */
class OnlineShopList : AppCompatActivity(), ItemClickHandler, AdapterDelegate {

    private lateinit var binding: RcViewTopBannerGalleryBinding
    private lateinit var inputMethodMgr: InputMethodManager
    private lateinit var galleryPgAdapter: GalleryPagerAdapter

    private lateinit var customActionView: View
    private lateinit var customActionSearchView: View

    /**
     * Category rows last passed to updateLists. Their count decides which positions are viewBanner
     * rows.
     */
    private var companies: Array<Array<String>>? = null

    /** Category data keyed by row ID; element 1 is sent as the ID when a category list is opened. */
    private var categoryIds = HashMap<String, Array<String>>()

    /** Row IDs mapped to their split name data; element 1 is used as the banner row title. */
    private var imageInfoMap: HashMap<Int, Array<String>>? = null

    private var allCompanies: Array<Array<String>>? = null
    private var bannerImages: Array<Array<String>?>? = null
    private var featuredCompanies: Array<Array<String>>? = null
    /**
     * Featured rows last passed to updateLists. Positions after the category rows are viewItem
     * rows.
     */
    private var featuredRows: Array<Array<String>>? = null

    /** Master list of all displayable items (main and featured rows). The adapter paginates from this. */
    private var fullList: Vector<Array<String>?>? = null

    /** Currently visible page of items. The adapter renders from this list. */
    private var pagedList: Vector<Array<String>?>? = null

    private lateinit var txtSearchActionSearch: EditText
    private lateinit var lblActionTitle: TextView
    private lateinit var lblActionSearch: TextView
    private lateinit var customAdapter: ArticleAdapter

    private var screenWidth: Int = 0
    private var imageSize: Int = 0
    private var timer: Timer? = null

    /** Page the banner auto-slide shows next. */
    private var currentPage = 0
    private var padding = 0
    private var whiteColor: Int = 0
    private var bannerBackground = 0
    /**
     * Replaced by the third feature setting when that entry is non-empty, and kept as is when
     * settings are missing.
     */
    private var bannerDelay: Long = 3000
    /**
     * Passed to getBannerRows; 0 when unset.
     */
    private var bannerLimit = 0

    /** Adapter view type constant for banner rows. */
    private val viewBanner = 3

    /** Adapter view type constant for regular item rows. */
    private val viewItem = viewBanner + 1

    /** Number of rows added to the visible list per page. */
    private val pageSize = 7

    /** Distance from the end of the list that triggers a load-more request. */
    private val loadMoreThreshold = 10

    /**
     * Runs the data-load runnable. moreDataHandler runs the delayed page loads, so each can be
     * cancelled on its own.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val moreDataHandler = Handler(Looper.getMainLooper())

    /** Gallery item details keyed by banner ID; element 0 is the target type, element 1 its IDs. */
    private val galleryDetails = HashMap<String, Array<String>>()

    /** Guards against duplicate load-more triggers. */
    private var isLoadingMore = false

    private var dataRunnable: Runnable? = null
    private var moreDataRunnable: Runnable? = null

    /** Company ID used for settings, category and image directory lookups. */
    private var companyId = ""

    /** Alternating row colours; index 1 is also the default banner and separator colour. */
    private val rowColors = ThemeColors().colors

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (sm3MDNew.core == null) sm3MDNew.core = AppController(this)

        binding = RcViewTopBannerGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before initViews, whose setupActionBar reads supportActionBar with !!.
        setSupportActionBar(binding.toolbar)
        (application as sm3DIRApplication).firebaseAnalytics.setCurrentScreen(
            this,
            resources.getString(R.string.NewsPromoOnlineShopScreenName),
            null
        )

        initViews()
    }

    /**
     * Initializes UI state, loads configuration from resources,
     * and kicks off the initial data load.
     */
    private fun initViews() {
        inputMethodMgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        padding = resources.getDimension(R.dimen.Padding10).toInt()
        screenWidth = sm3MDNew.core.getScreenSize(this)[0]
        imageSize = resources.getDimension((R.dimen.Dimen_80)).toInt()
        whiteColor = ContextCompat.getColor(baseContext, R.color.color_white)

        // This control company id is used below for settings, rows and image paths.
        companyId = resources.getString(R.string.dirOSControlCompanyID)

        // The RecyclerView needs its layout manager before the first load attaches the adapter.
        setupActionBar()
        setupRecyclerView()
        setupRefresh()

        scheduleDataLoad(false)
    }

    /**
     * Configures the action bar with a gradient background,
     * inflates the custom toolbar and search bar views, and wires up click listeners
     * for back navigation, search activation, and search/cancel actions.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar!!
        actionBar!!.setDisplayShowHomeEnabled(false)
        actionBar!!.setDisplayShowTitleEnabled(false)
        actionBar!!.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_privileges_gradient))

        customActionView = layoutInflater.inflate(R.layout.custom_action_bar, null)
        customActionSearchView = layoutInflater.inflate(R.layout.action_bar_search, null)

        //setup separators
        var separator = customActionView.findViewById<LinearLayout>(R.id.CActionBarLlSeparator)
        separator.visibility = View.VISIBLE
        separator.setBackgroundColor(rowColors[1])

        separator = customActionSearchView.findViewById<LinearLayout>(R.id.ActionBarSearchLlSeparator)
        separator.visibility = View.VISIBLE
        separator.setBackgroundColor(rowColors[1])

        actionBar!!.customView = customActionView
        actionBar!!.setDisplayShowCustomEnabled(true)

        val whiteColor = ContextCompat.getColor(this, R.color.color_white)

        val lblActionMenu = customActionView.findViewById<TextView>(R.id.CActionBarLblMenu)
        lblActionTitle = customActionView.findViewById<TextView>(R.id.CActionBarLblTitle)
        lblActionSearch = customActionView.findViewById<TextView>(R.id.CActionBarLblSearch)

        val lblActionSearchCancel = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        txtSearchActionSearch = customActionSearchView.findViewById<EditText>(R.id.ActionBarSearchTxtSearch)
        val lblActionSearchSearch = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        val lblActionSearchDel = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)

        lblActionMenu.typeface = sm3MDNew.core.typeface
        lblActionMenu.setTextColor(whiteColor)

        // The title text is picked from the OnlineShopsLabel array by the current language index.
        // The raw label also goes into the view tag.
        val requestCode = resources.getStringArray(R.array.OnlineShopsLabel)[sm3MDNew.core.getLanguageIndex(this)]
        lblActionTitle.typeface = sm3MDNew.core.typeface
        lblActionTitle.setTextColor(whiteColor)
        lblActionTitle.setTag(R.id.id_nav_group_name, requestCode)
        lblActionTitle.text = TextFormatter.format(requestCode)

        txtSearchActionSearch.typeface = null
        txtSearchActionSearch.setTextColor(whiteColor)

        lblActionSearch.typeface = sm3MDNew.core.typeface
        lblActionSearch.setTextColor(whiteColor)

        lblActionSearchCancel.typeface = sm3MDNew.core.typeface
        lblActionSearchCancel.setTextColor(whiteColor)

        lblActionSearchSearch.typeface = sm3MDNew.core.typeface
        lblActionSearchSearch.setTextColor(whiteColor)

        lblActionSearchDel.typeface = sm3MDNew.core.typeface
        lblActionSearchDel.setTextColor(whiteColor)

        lblActionMenu.setOnClickListener { onBackPressed() }

        txtSearchActionSearch.addTextChangedListener(VisibilityTextWatcher(lblActionSearchDel))
        // Called before the listener is attached, so no search runs here.
        txtSearchActionSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Every editor action runs the search. Returning true consumes it.
        txtSearchActionSearch.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            performSearch(txtSearchActionSearch.text.toString().trim())
            true
        })

        lblActionSearch.setOnClickListener {
            actionBar!!.setCustomView(customActionSearchView)
            txtSearchActionSearch.requestFocusFromTouch()
            inputMethodMgr.showSoftInput(txtSearchActionSearch, 0)
        }

        //cancel search
        lblActionSearchCancel.setOnClickListener { cancelSearch() }

        //run search
        lblActionSearchSearch.setOnClickListener {
            performSearch(txtSearchActionSearch.text.toString().trim())
        }

        //clear search text
        lblActionSearchDel.setOnClickListener { txtSearchActionSearch.text.clear() }
    }

    /**
     * Configures the RecyclerView with a linear layout manager, default item animator,
     * and an [RecyclerView.OnScrollListener] that triggers load-more when approaching the list end.
     */
    private fun setupRecyclerView() {
        val linearLayoutMgr = LinearLayoutManager(this)
        linearLayoutMgr.isAutoMeasureEnabled = true
        binding.recyclerView.setLayoutManager(linearLayoutMgr)
        binding.recyclerView.setItemAnimator(DefaultItemAnimator())

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount =
                    (binding.recyclerView.getLayoutManager() as LinearLayoutManager).itemCount
                val lastVisibleItemIndex =
                    (binding.recyclerView.getLayoutManager() as LinearLayoutManager).findLastVisibleItemPosition()

                // A load starts when totalItemCount <= lastVisibleItemIndex + 10. Example: 7 rows
                // with row 2 last visible gives 7 <= 12.
                if (!isLoadingMore && totalItemCount <= lastVisibleItemIndex + loadMoreThreshold) {
                    // Set before loadMoreData so scroll events during the 2 s wait do not queue a
                    // second page.
                    isLoadingMore = true
                    loadMoreData()
                }
            }
        })
    }

    /**
     * Configures the swipe-to-refresh layout. Refreshes the company's data on a background
     * thread before re-loading all data.
     */
    private fun setupRefresh() {
        binding.refreshLayout.setColorSchemeResources(R.color.colorAccent)
        binding.refreshLayout.setOnRefreshListener {
            val handler = Handler(Looper.getMainLooper())
            // Syncs off the main thread, then hides the spinner and reloads on the main thread.
            Thread {
                sm3MDNew.core.evsaTo.syncCompanyAll(companyId)
                handler.postDelayed({
                    binding.refreshLayout.setRefreshing(false)
                    scheduleDataLoad(true)
                }, 0)
            }.start()
        }
    }

    /**
     * Queues the data-loading operation on the main thread.
     * Reads banner settings, queries categories, resolves category names,
     * and populates both the item list and gallery.
     *
     * @param isRefresh If true, preserves the existing adapter. The runnable is created once,
     * so later calls reuse the value of the first call.
     */
    private fun scheduleDataLoad(isRefresh: Boolean) {
        // Cleared so the reloaded list can page again.
        isLoadingMore = false
        moreDataRunnable?.let { moreDataHandler.removeCallbacks(it) }

        if (dataRunnable==null) {
            dataRunnable = Runnable {

                //get setting for banner
                val aSTokens = FeatureSettings.read(
                    sm3MDNew.core,
                    resources.getString(R.string.appSetting_feature_banner_ui),
                    companyId
                )

                //tokens: background color, banner limit, slide interval
                if (aSTokens!=null && aSTokens.size>=3) {
                    // Color.parseColor throws IllegalArgumentException for a colour string it
                    // cannot parse.
                    val bgColor = aSTokens[0]
                    bannerBackground = (if (bgColor.isEmpty()) rowColors[1] else { Color.parseColor(bgColor) })

                    val limit = aSTokens[1]
                    bannerLimit = (if (limit.isNotEmpty()) limit.toInt() else 0)

                    val delay = aSTokens[2]
                    bannerDelay = (if (delay.isNotEmpty()) delay.toLong() else 3000L)
                }
                else {
                    bannerBackground = rowColors[1]
                    bannerLimit = 0
                }

                //banner image
                bannerImages = sm3MDNew.core.repository.getBannerRows(companyId, resources.getString(R.string.feature_OSMainBannerPrefix), bannerLimit)

                //all companies
                allCompanies = sm3MDNew.core.repository.getCategoryRows(companyId, "0")

                //create category ids for sending on click
                if (allCompanies!=null) {
                    //split name data per row
                    imageInfoMap = HashMap<Int, Array<String>>()
                    val separator = resources.getString(R.string.product_category_data_separator)

                    // Every row needs a numeric column 0. Its column 1, split on the separator,
                    // gives the banner title at element 1.
                    for (eArray in allCompanies!!) {
                        imageInfoMap?.put(
                                eArray[0].toInt(),
                                eArray[1].split(separator).toTypedArray()
                        )
                    }

                    //encode row ids
                    val encodedIds = sm3MDNew.core.encodeIds(
                            sm3MDNew.core.joinIds(
                                    allCompanies!!.map { it[0] }.toTypedArray()
                            )
                    )

                    // An empty encoded id string skips the query, and a null result becomes an
                    // empty map. openCategoryList then passes "" as the id.
                    categoryIds = if (encodedIds.isNotEmpty()) { sm3MDNew.core.repository.getParentIdMap(encodedIds) ?: HashMap() } else HashMap()
                }
                else {
                    imageInfoMap = null
                    categoryIds = HashMap()
                }

                //init views
                updateLists(allCompanies, null)

                //gallery
                if (bannerImages!=null) {
                    setupGallery(bannerImages!!, companyId)

                    // A single banner shows without sliding.
                    if (bannerImages!!.size>1) startTimer() else stopTimer()
                }
                else binding.viewPager.visibility = View.GONE

                if (!isRefresh) {
                    customAdapter = ArticleAdapter(this, this)
                    binding.recyclerView.adapter = customAdapter
                }
            }
        }

        // Removing first keeps repeated calls within 100 ms to a single run.
        mainHandler.removeCallbacks(dataRunnable!!)
        mainHandler.postDelayed(dataRunnable!!, 100)
    }

    /**
     * Populates the [GalleryPagerAdapter] with banner entries and applies layout/padding/background
     * styling.
     *
     * @param bannerImages The banner rows.
     * @param companyId The company ID for image path resolution.
     */
    private fun setupGallery(bannerImages: Array<Array<String>?>, companyId: String) {
        galleryDetails.clear()

        // Each tap reports the pager position and the item array built below.
        galleryPgAdapter = GalleryPagerAdapter(sm3MDNew.core, this, 21, false, true, object : OnGalleryItemClickListener { override fun onItemClick( position: Int, extraData: Any) = onGalleryClick(position, extraData as Array<String>)})

        val imageBasePath = sm3MDNew.core.getImagePath("tbl_feature", companyId)

        for (i in bannerImages.indices) {
            // Null banner rows are skipped. The pager item order is [col 0, col 2, col 1, table,
            // path], and the first target info per banner id is kept.
            if (bannerImages[i]==null) continue

            //add gallery
            galleryPgAdapter.addItem(
                arrayOf(
                    bannerImages[i]!![0],
                    bannerImages[i]!![2],
                    bannerImages[i]!![1],
                    "tbl_feature",
                    imageBasePath
                )
            )

            //register details
            if (!galleryDetails.containsKey(bannerImages[i]!![0])) galleryDetails[bannerImages[i]!![0]] = ImageInfoProvider.resolve(this, bannerImages[i]!![3], bannerImages[i]!![4])
        }

        //set sizes
        //gallery
        val h = sm3MDNew.core.getImageSize(21)[1]
        val llParams = binding.viewPager.layoutParams
        // Pager height is the image height plus padding on both sides, e.g. 200 + 2 * 10 = 220 px.
        llParams.height = h + 2 * padding

        binding.viewPager.setPadding(padding, padding, padding, padding)

        //setup background
        binding.viewPager.setBackgroundColor(bannerBackground)

        //set gallery
        binding.viewPager.setAdapter(galleryPgAdapter)
    }

    /**
     * Handles banner gallery click events by decoding the banner's target type and
     * navigating to the corresponding company detail or business list.
     *
     * @param position The clicked banner position.
     * @param item The clicked banner item data.
     */
    private fun onGalleryClick(position: Int, item: Array<String>) {
        // The position is checked against bannerImages, whose size counts skipped null rows too.
        if (galleryDetails.containsKey(item[0]) && bannerImages !=null && position >= 0 && position < bannerImages!!.size) {
            val cTokens = galleryDetails[item[0]] ?: return

            // Only type 31 is handled; other types do nothing.
            when (cTokens[0].toInt()) {
                31 -> { //company
                    //get ids and check if they are more than one -> navigate to list
                    if (cTokens[1].contains(",")) openBusinessList(arrayOf(), cTokens[1])
                    else { //single company -> navigate to company details
                        val businessRow = sm3MDNew.core.repository.getCompaniesByIds(cTokens[1]) ?: return

                        if (businessRow.isNotEmpty()) {
                            val intent = Intent(this, ShopDetailPaging::class.java)
                            intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), businessRow.first() as Array<String>)
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes the company-and-featured merged item list and applies pagination if needed.
     *
     * @param allItems The full list of all company rows.
     * @param featuredItems Optional array of featured item rows.
     */
    private fun updateLists(allItems: Array<Array<String>>?, featuredItems: Array<Array<String>>?) {
        companies = allItems
        featuredRows = featuredItems

        // Example: 12 category rows and no featured rows make a fullList of 12. With pageSize 7,
        // rows 0 to 6 show first and rows 7 to 11 after one load.
        if ((allItems==null || allItems.isEmpty()) && (featuredItems==null || featuredItems.isEmpty())) {
            fullList = null
        }
        else {
            //add
            fullList = Vector()
            if (allItems!=null) fullList!!.addAll(allItems)
            if (featuredItems!=null) fullList!!.addAll(featuredItems)
        }

        //process list
        if (fullList!=null) {
            if (fullList!!.size>pageSize) {
                // Set to null first so appendPage starts a fresh Vector.
                pagedList = null
                appendPage(0)
            }
            else pagedList = fullList
        }
        else {
            pagedList = null
        }
    }

    /**
     * Copies a contiguous slice of items from [fullList] into [pagedList], used when
     * the total dataset exceeds [pageSize].
     *
     * @param start The starting index in [fullList] to copy from.
     */
    private fun appendPage(start: Int) {
        if (fullList == null || fullList!!.isEmpty()) return

        if (pagedList == null) pagedList = Vector()

        // Example: start 7 with 12 rows adds rows 7 to 11, then the loop stops at the end.
        val end = start + pageSize
        for (i in start until end) {
            if (i >= fullList!!.size) break

            pagedList!!.add(fullList!![i])
        }
    }

    /**
     * Simulates an asynchronous data fetch by appending a loading placeholder to the
     * paged list, then removing it and loading the next page after a 2-second delay.
     * Sets [isLoadingMore] to true when all items are already displayed.
     */
    private fun loadMoreData() {
        if (pagedList == null || fullList == null || fullList!!.isEmpty()) return

        // Keeps the flag set when all rows show, so scrolling stops requesting pages until
        // finishLoadMore or a reload clears it.
        if (pagedList!!.size == fullList!!.size) {
            isLoadingMore = true
            return
        }

        // The null row renders as the loading row, because getItemViewType returns 2 for it.
        pagedList!!.add(null)
        customAdapter.notifyItemInserted(pagedList!!.size - 1)

        moreDataRunnable = Runnable {
            //remove null
            if (pagedList == null) return@Runnable
            // The list is re-read when the runnable runs, since a search may have replaced it
            // during the wait; finishLoadMore cancels this runnable in that case.
            pagedList!!.removeAt(pagedList!!.size - 1)
            // After the placeholder is removed, the size is both its old position and the first
            // index of the new page.
            var scrollPosition = pagedList!!.size
            customAdapter.notifyItemRemoved(scrollPosition)

            //load new page
            appendPage(scrollPosition)

            isLoadingMore = false

            customAdapter.notifyItemRangeInserted(scrollPosition, pagedList!!.size - scrollPosition)
        }

        //simulate wait
        moreDataHandler.removeCallbacks(moreDataRunnable!!)
        moreDataHandler.postDelayed(moreDataRunnable!!, 2000)
    }

    /**
     * Handles item click events by dispatching to category navigation ([viewBanner]) or
     * company detail navigation (any other type) based on the adapter's view type.
     *
     * @param position The clicked row position.
     * @param viewType The adapter view type of the clicked row.
     * @param holder The RecyclerView ViewHolder of the clicked row.
     * @param adapter The adapter that owns the clicked item.
     */
    override fun onItemClick(position: Int, viewType: Int, holder: ViewHolder, adapter: ArticleAdapter) {
        if (position < 0 || position >= getItemCount()) return

        val product = pagedList!![position]!!

        // viewType comes from the adapter, i.e. getItemViewType for this row.
        if (viewType == viewBanner) openCategoryList(product)
        else openShopDetail(product)
    }

    /**
     * Inflates the appropriate layout for each adapter view type:
     * banner rows, item rows, or a loading row.
     *
     * @param parent The parent ViewGroup.
     * @param viewType The adapter view type to inflate.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder = when (viewType) {
        viewBanner -> {
            val view = layoutInflater.inflate(R.layout.os_banner_item, parent, false)
            BannerViewHolder(view)
        }

        viewItem -> {
            val view = layoutInflater.inflate(R.layout.row1img1front, parent, false)
            ItemViewHolder(view)
        }

        else -> { //loading row
            val view = layoutInflater.inflate(R.layout.wait_screen, parent, false)
            LoadingViewHolder(view, this)
        }
    }

    /**
     * Binds item data to the correct ViewHolder based on the adapter view type.
     * Populates banner images/titles or item icons/labels, and applies alternating row colors.
     *
     * @param holder The ViewHolder to bind data into.
     * @param position The adapter position to bind.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (position < 0 || position >= getItemCount() || pagedList == null) return

        val item = pagedList!!.get(position) ?: return
        val viewType = getItemViewType(position)

        if (holder is BannerViewHolder && viewType == viewBanner) bindBannerRow(holder, item, position)
        else if (holder is ItemViewHolder && viewType == viewItem) bindItemRow(holder, item, position)
        else if (holder is LoadingViewHolder) holder.progressBar.isIndeterminate = true
    }

    /**
     * Populates a banner row with category data: shows the category image when the row
     * names one, otherwise hides the image, and sets the alternating row color.
     *
     * @param holder The banner ViewHolder to bind data into.
     * @param item The data row containing category info.
     * @param position The adapter position for alternating colors.
     */
    private fun bindBannerRow(holder: BannerViewHolder, item: Array<String>, position: Int) {
        //get category name
        holder.title.text = imageInfoMap?.get(item[0].toInt())?.let { if (it.size>1) it[1] else item[1] } ?: item[1]

        //image
        if (item[4].trim().isEmpty()) {
            // With no image file in column 4, the title takes the fixed imageSize height instead.
            holder.image.visibility = View.GONE

            holder.title.layoutParams.height = imageSize
        }
        else {
            holder.image.visibility = View.VISIBLE

            holder.title.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            //load image
            ImageLoadTask(this).execute(
                ImageLoadParams(
                    this, holder.image, "tbl_product",
                    item[4],
                    sm3MDNew.core.getImagePath("tbl_product", companyId),
                    item[5], "android.support.constraint.ConstraintLayout", 20
                )
            )
        }

        //alternate colors
        if (position%2==0) holder.itemView.setBackgroundColor(rowColors[0])
        else holder.itemView.setBackgroundColor(rowColors[1])
    }

    /**
     * Populates an item row with icon and label, resolving the icon from the row's
     * category IDs, and sets the alternating row color.
     *
     * @param holder The item ViewHolder to bind data into.
     * @param item The data row containing category info.
     * @param position The adapter position for alternating colors.
     */
    private fun bindItemRow(holder: ItemViewHolder, item: Array<String>, position: Int) {
        //find icon and set image resource
        val catPlainIds = item[1]
        // Column 1 is the primary icon id, column 3 the comma list of fallback ids, column 2 the
        // label.
        val catEncIds = item[3]

        val icon = resolveIcon(catPlainIds, catEncIds)
        holder.image.setImageResource(icon)

        //set label
        holder.title.text = item[2]

        //alternate colors
        if (position%2==0) holder.itemView.setBackgroundColor(rowColors[0])
        else holder.itemView.setBackgroundColor(rowColors[1])
    }

    /**
     * Resolves a display icon for a category ID. If none is found, tries each of the
     * comma-separated IDs in [undesiredIds] in order and returns the first match,
     * falling back to [R.drawable.b2b_os].
     *
     * @param ids The primary category ID.
     * @param undesiredIds Comma-separated alternative category IDs.
     * @return The resolved drawable resource ID.
     */
    private fun resolveIcon(ids: String, undesiredIds: String): Int {
        // Example: ids "5" and undesiredIds "5,8,12" try 5, then 8, then 12. Each entry must parse
        // as an Int; an empty undesiredIds splits into one empty entry, which toInt() rejects.
        var icon = sm3MDNew.core.getIconResource(2, ids.trim().toInt())
        if (icon==0) {
            //find items related to ids
            val tokens = Regex(",").split(undesiredIds, 0)

            for (eCatId in tokens) {
                if (eCatId.trim() == ids.trim()) continue //already searched

                //test id
                icon = sm3MDNew.core.getIconResource(2, eCatId.trim().toInt())
                if (icon!=0) break
            }

            if (icon==0) icon = R.drawable.b2b_os
        }

        return icon
    }

    /**
     * Cancels an active search: resets the search field, hides the keyboard,
     * restores the default toolbar, and re-displays the banner and full item list.
     */
    private fun cancelSearch() {
        //reset text and focus
        txtSearchActionSearch.setText("")
        txtSearchActionSearch.clearFocus()

        //hide soft key pad
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)

        //return title
        supportActionBar!!.setCustomView(customActionView)

        //return slide
        if (bannerImages!=null) {
            binding.viewPager.visibility = View.VISIBLE

            startTimer()
        }

        //make refresh enable
        binding.refreshLayout.setEnabled(true)

        //restore list
        updateLists(allCompanies, featuredCompanies)
        // Rebuilds the list from allCompanies and featuredCompanies, then cancels any pending page
        // so it cannot edit the new list.
        finishLoadMore()
    }

    /**
     * Performs a case-insensitive filtered search across company names and featured
     * item names, replacing the displayed list with matching results only.
     *
     * @param text The search text to filter by. Empty string is ignored.
     */
    private fun performSearch(text: String) {
        //hide keypad
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)

        //check text
        if (text.isEmpty() || (featuredCompanies==null || featuredCompanies!!.isEmpty()) && (allCompanies==null || allCompanies!!.isEmpty())) return

        // The trimmed copy shadows the parameter and is what gets matched. In the check above, &&
        // binds tighter than ||, so it returns when the text is empty or when both lists are
        // empty.
        val text = text.trim()

        //filter companies
        val searchCompanyResult = allCompanies?.let { list ->
            val arr = ArrayList<Array<String>>()

            for (eArray in list) {
                // Category rows match on column 1 and featured rows on column 2,
                // case-insensitively.
                val eName = eArray[1]

                if (eName.contains(text, true)) arr.add(eArray)
            }

            arr.toTypedArray()
        }

        //filter featured
        val searchFeaturedResult = featuredCompanies?.let { list ->
            if (list.isEmpty()) null else {
                val arr = ArrayList<Array<String>>()

                for (eArray in list) {
                    val eName = eArray[2]

                    if (eName.contains(text, true)) arr.add(eArray)
                }

                arr.toTypedArray()
            }
        }

        //hide banner
        stopTimer()

        //disable refresh
        binding.refreshLayout.setEnabled(false)

        // The banner and pull-to-refresh stay off while results show; cancelSearch turns both back
        // on.
        binding.viewPager.visibility = View.GONE

        //show search results
        updateLists(searchCompanyResult, searchFeaturedResult)

        finishLoadMore()
    }

    /** Opens the shop detail activity for the given row. */
    private fun openShopDetail(product: Array<String>) {
        val intent = Intent(this, ShopDetailPaging::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), product)
        startActivity(intent)
    }

    /**
     * Opens the business list for a given set of selected tags and company IDs.
     * Used for multi-company banner clicks.
     */
    private fun openBusinessList(tokens: Array<String>, ids: String) {
        val intent = Intent(this, OSBusinessList::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraTagsByItem), tokens)
        // The ids pass through encodeIds before OSBusinessList reads them as its companyId.
        intent.putExtra(resources.getString(R.string.intentExtraID), sm3MDNew.core.encodeIds(ids))
        startActivity(intent)
    }

    /**
     * Opens the category-based business list for a selected row.
     * The ID is looked up in the [categoryIds] map by the row's first column.
     */
    private fun openCategoryList(product: Array<String>) {
        val intent = Intent(this, OSCategoryBusinessList::class.java)
        val cTokens = categoryIds.get(product[0])
        // Empty when the row has no parent-id entry.
        val ids = cTokens?.get(1) ?: ""
        intent.putExtra(resources.getString(R.string.intentExtraTagsByItem), product)
        intent.putExtra(resources.getString(R.string.intentExtraID), ids)
        startActivity(intent)
    }

    override fun onItemLongClick(position: Int, viewType: Int, holder: ViewHolder, adapter: ArticleAdapter): Boolean = false

    override fun getItemCount(): Int = if (pagedList==null ||pagedList!!.isEmpty()) 0 else pagedList!!.size

    override fun finish() {
        stopTimer()
        dataRunnable?.let { mainHandler.removeCallbacks(dataRunnable!!) }
        moreDataRunnable?.let { moreDataHandler.removeCallbacks(moreDataRunnable!!) }

        super.finish()
    }

    /**
     * Classifies the adapter view type for each row based on whether it comes from
     * the [companies] array, the [featuredRows] array, or is a loading placeholder (null).
     *
     * @param position The adapter position to classify.
     * @return [viewBanner], [viewItem], 2 for the loading row, or -1.
     */
    override fun getItemViewType(position: Int): Int {
        if (pagedList!!.get(position) == null) return 2

        val cCount = if (companies.isNullOrEmpty()) 0 else companies!!.size
        val fCount = if (featuredRows.isNullOrEmpty()) 0 else featuredRows!!.size

        // Example: 5 category rows and 3 featured rows make positions 0 to 4 viewBanner and 5 to 7
        // viewItem. With only category rows, every row is viewBanner.
        if (cCount>0 && fCount>0) return if (position<cCount) viewBanner else viewItem
        else {
            if (cCount>0 && position<cCount) return viewBanner
            else {
                if (fCount>0) return viewItem
            }
        }

        //should never happen
        return -1
    }

    override fun onBackPressed() {
        val actionBar = supportActionBar!!

        // Back closes the search bar first, then the screen.
        if (actionBar!!.customView == customActionSearchView) cancelSearch()
        else finish()
    }

    override fun onResume() {
        super.onResume()

        // Sliding resumes only when there is more than one banner.
        if (bannerImages!=null &&  bannerImages!!.size>1) startTimer()
    }

    override fun onPause() {
        super.onPause()
        stopTimer()
    }

    /** Starts the gallery auto-slide timer at the configured [bannerDelay] interval. */
    private fun startTimer() {
        stopTimer()

        timer = Timer()
        // The Timer thread cannot touch views, so each slide is posted to the main thread.
        val handler = Handler(Looper.getMainLooper())
        timer!!.schedule(AutoSlideTask(handler, this), 0, bannerDelay)
    }

    /** Cancels the active auto-slide timer. */
    private fun stopTimer() { timer?.cancel() }

    /**
     * TimerTask that auto-advances the banner gallery to the next page,
     * starting over after the last one.
     */
    class AutoSlideTask(private val mHandler: Handler, private val view: OnlineShopList): TimerTask() {
        override fun run() {
            mHandler.post {
                // Example with 3 pages: 0, 1, 2, 0, scrolling smoothly between pages.
                if (view.currentPage >= view.galleryPgAdapter.count) view.currentPage = 0
                view.binding.viewPager.setCurrentItem(view.currentPage++, true)
            }
        }
    }

    /**
     * ViewHolder for banner rows. Displays an image above a title label.
     * Styles the image view for fitting with padding.
     * Applies null typeface for inherited default font.
     *
     * @param itemView The inflated banner row layout.
     */
    private inner class BannerViewHolder(itemView : View) : ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById<View>(R.id.OSBannerItemImgV) as ImageView
        val title: TextView = itemView.findViewById<View>(R.id.OSBannerItemLblTitle) as TextView

        init {
            title.typeface = null

            image.adjustViewBounds = true
            image.scaleType = ImageView.ScaleType.FIT_CENTER

            val llParams = image.layoutParams as ConstraintLayout.LayoutParams

            llParams!!.height = ViewGroup.LayoutParams.WRAP_CONTENT

            llParams!!.leftMargin = padding
            llParams!!.topMargin = padding
            llParams!!.rightMargin = padding
        }
    }

    /**
     * ViewHolder for item rows. Displays an icon sized by [screenWidth]
     * with a label. Sets white text color and the default typeface.
     *
     * @param itemView The inflated item row layout.
     */
    private inner class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById<View>(R.id.r1Img1F_img) as ImageView
        val title: TextView = itemView.findViewById<View>(R.id.r1Img1F_Lbl) as TextView

        init {
            image.adjustViewBounds = true
            val rlParams = image.layoutParams as RelativeLayout.LayoutParams

            rlParams!!.leftMargin = padding
            rlParams!!.topMargin = padding
            rlParams!!.bottomMargin = padding
            rlParams!!.width = screenWidth
            rlParams!!.height = screenWidth

            title.typeface = null
            title.setTextColor(whiteColor)

            //set height
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * TextWatcher that toggles the delete button visibility based on search
     * text length. Shows the delete button when non-empty, hides it when empty.
     *
     * @param mView The delete button view to toggle visibility.
     */
    private class VisibilityTextWatcher(private val mView: View) : TextWatcher {
        override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Keyed on the whole text length, so the delete label stays visible while any text
         * remains.
         */
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) { mView.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE }

        override fun afterTextChanged(view: Editable) {}
    }

    /**
     * Cancels any pending load-more runnable, resets the loading flag,
     * and notifies the adapter that the data set changed.
     */
    private fun finishLoadMore() {
        // Called whenever the list is replaced. A stale pending page would otherwise strip the
        // last row of the new list.
        isLoadingMore = false
        moreDataRunnable?.let { moreDataHandler.removeCallbacks(moreDataRunnable!!) }

        customAdapter.notifyDataSetChanged()
    }
}
