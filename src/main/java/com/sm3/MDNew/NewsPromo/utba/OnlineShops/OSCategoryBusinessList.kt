/*
 * Shows one level of the online-shop category tree: sub-category rows followed by the companies of
 * that category, under an optional auto-sliding banner gallery, with seven-row paging and a name
 * search. onCreate needs the tags-by-item array (index 0 banner prefix, 1 title, 2 category key)
 * and reads the id extra as the parent id; initialize builds the views, and loadData posts a
 * runnable that loads banners, category rows, their parent-id map and companies. updateList merges
 * category rows and companies into moreData and pages them into data, and getItemViewType relies
 * on that order. A category row opens this same screen one level down, a company opens
 * ShopDetailPaging, and a banner opens a company or an OSBusinessList of several ids.
 */
package com.sm3.MDNew.NewsPromo.utba.OnlineShops

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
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
import app.adapter.GalleryPagerAdapter
import app.loading.LoadingViewHolder
import app.evsato.AppController
import app.evsato.ImageLoadTask
import data.ImageLoadParams
import listener.OnGalleryItemClickListener
import app.settings.FeatureSettings
import theme.ThemeColors
import app.ui.binding.RcViewTopBannerGalleryBinding
import image.ImageInfoProvider
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import java.util.HashMap
import java.util.Timer
import java.util.Vector
import android.text.Editable
import android.text.TextWatcher
import java.util.TimerTask

class OSCategoryBusinessList : AppCompatActivity(), ItemClickHandler, AdapterDelegate {
    private var whiteColor = 0
    private var bannerBackBG = 0
    /**
     * Limit passed to getBannerRows; 0 when the settings give none.
     */
    private var bannerLimi = 0
    private var position = 0
    private var padding = 0
    private var screenW = 0
    /**
     * Title height used for category rows that have no image.
     */
    private var bannerItemMinH = 0
    private lateinit var binding: RcViewTopBannerGalleryBinding
    private lateinit var customActionV: View
    private lateinit var customActionSearchV: View
    private lateinit var txtSearchActionSearch: EditText
    private lateinit var lblActionSearch: TextView
    private lateinit var lblActionTitle: TextView
    private lateinit var inputMethodM: InputMethodManager
    /**
     * View type for category rows. itemType, one higher, is for company rows, and 2 is the
     * progress row.
     */
    private val bannerType = 3
    private var dataRunnable: Runnable? = null
    private var moreDataRunnable: Runnable? = null
    private var timer: Timer? = null
    private lateinit var customAdapter: ArticleAdapter
    private lateinit var galleryPgAdapter: GalleryPagerAdapter
    private val colors = ThemeColors()
    private val dataHandler = Handler(Looper.getMainLooper())
    private var moreDataHandler = Handler(Looper.getMainLooper())
    private var loading = false
    private val colorResource = ThemeColors().colors
    private val itemType = bannerType + 1
    /**
     * Tags-by-item array from the intent: index 0 is the banner prefix, 1 the title and 2 the
     * category key for companies.
     */
    private var args = arrayOf<String>()
    /**
     * Parent id from the intent, passed to getCategoryRows to list this level's categories.
     */
    private var tags = ""
    /**
     * Category rows as loaded. They stay unfiltered so that closeSearch can restore them.
     */
    private var lines: Vector<Array<String>?>? = null
    /**
     * Category rows of the current list, all or filtered. Its size is the position where company
     * rows begin in getItemViewType.
     */
    private var copyData: Vector<Array<String>?>? = null
    /**
     * Rows the adapter shows; a null entry is the progress row.
     */
    private var data: Vector<Array<String>?>? = null
    /**
     * Whole current list, category rows first and then companies; data is paged from it.
     */
    private var moreData: Vector<Array<String>?>? = null
    /**
     * Page size: lists over seven rows start with seven and grow by seven per load.
     */
    private val cAction = 7
    /**
     * Maps a category id (column 0 as Int) to column 1 split on the category separator;
     * bindBannerRow takes its title from element 1.
     */
    private var CafeData: HashMap<Int, Array<String>>? = null
    /**
     * Banner rows; null hides the gallery, and onGalleryClick checks positions against its size.
     */
    private var GalleryTagsInfo: Array<Array<String>>? = null
    /**
     * Company rows of the current list; only its size is read, in getItemViewType.
     */
    private var copyGalleryTags: Array<Array<String>>? = null
    /**
     * Companies of this category, unfiltered, used again by closeSearch.
     */
    private var extraData: Array<Array<String>>? = null
    /**
     * Example: with 7 rows and row 6 last visible, 7 <= 6 + 10 holds, so loading starts on the
     * first scroll event.
     */
    private val cTimer = 10 // COUNT -> REMAINING POS. FOR COMPULSORY LOAD MORE DATA
    /**
     * Slide period in ms, taken from the third banner setting; it starts at 3000 and keeps its
     * value when the settings are missing.
     */
    private var cTime = 3000L
    /**
     * Maps a banner id to its resolved info: element 0 is the target type and element 1 the
     * company ids, read by onGalleryClick.
     */
    private val GalleryDetail = HashMap<String, Array<String>>()
    /**
     * Maps a category id to a row from getParentIdMap; element 1 becomes the parent id passed when
     * that category is opened.
     */
    private var bCatgoMap = HashMap<String, Array<String>>()
    /**
     * Control company id from resources, used for settings, banner and category rows, and image
     * folders.
     */
    private var CID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (sm3MDNew.core == null) sm3MDNew.core = AppController(this)
        // The tags array extra is required, because !! throws when it is absent; the id extra
        // defaults to an empty string. openCat here and OnlineShopList both pass the two extras.
        args = intent.extras?.getStringArray(this.resources.getString(R.string.intentExtraTagsByItem))!!
        tags = intent.extras?.getString(this.resources.getString(R.string.intentExtraID), "")!!
        binding = RcViewTopBannerGalleryBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        (application as sm3DIRApplication).firebaseAnalytics.setCurrentScreen(
            this, this.resources.getString(R.string.NewsPromoOnlineShopCategoryScreenName), null
        )
        initialize()
    }

    // --- GALLERY ---
    private fun onGalleryClick(position: Int, feature: Array<String>) {
        // Acts only for banners whose info has type 31 and whose position lies inside
        // GalleryTagsInfo. Several comma-separated ids open OSBusinessList with empty tags and the
        // encoded ids, and that screen lists those companies without a banner. A single id opens
        // ShopDetailPaging for the first company found.
        if (GalleryDetail.containsKey(feature[0])) {
            val galleryPosLength = GalleryTagsInfo ?: return
            if (position >= 0 && position < galleryPosLength.size) {
                val features = GalleryDetail[feature[0]] ?: return
                if (features[0].toInt() == 31) {
                    if (features[1].contains(",")) {
                        openBusinessList(arrayOf(), features[1])
                        return
                    }

                    val shops = sm3MDNew.core.repository.getCompaniesByIds(features[1])
                        ?: return
                    if (shops.isNotEmpty()) {
                        val intent = Intent(this, ShopDetailPaging::class.java)
                        intent.putExtra(
                            this.resources.getString(R.string.intentExtraCompanyInfo),
                            shops.first()
                        )
                        startActivity(intent)
                    }
                }
            }
        }
    }

    // --- ACTIONS ---
    private fun initialize() {
        // Sizes and colours are read before the action bar and view holders use them. CID must be
        // set before loadData, whose runnable reads it for settings, rows and image paths.
        inputMethodM = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        padding = this.resources.getDimension(R.dimen.Padding10).toInt()
        screenW = sm3MDNew.core.getScreenSize(this)[0]
        bannerItemMinH = this.resources.getDimension(R.dimen.Dimen_80).toInt() // DEFAULT --> LBL ONLY
        whiteColor = ContextCompat.getColor(this.baseContext, R.color.color_white)
        binding.refreshLayout.isEnabled = false
        CID = resources.getString(R.string.dirOSControlCompanyID)
        setupActionBar()
        setupRecyclerView()
        loadData()
    }

    // --- RECYCLER VIEW ---
    private fun setupRecyclerView() {
        // SETTING RECYCLER VIEW
        binding.recyclerView.layoutManager =
            LinearLayoutManager(this@OSCategoryBusinessList).apply {
                isAutoMeasureEnabled = true
            }
        binding.recyclerView.itemAnimator = DefaultItemAnimator()
        // Compares the adapter's total item count with the last visible position plus cTimer;
        // loading prevents a second request while one is pending.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView1: RecyclerView, dx: Int, dy: Int
            ) {
                super.onScrolled(recyclerView1, dx, dy)
                val visibleItemCount =
                    (binding.recyclerView.layoutManager as LinearLayoutManager).itemCount
                val firstLastVisibleItemPosition =
                    (binding.recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (!loading) {
                    if (visibleItemCount <= firstLastVisibleItemPosition + cTimer) {
                        //LOAD MORE CONTENTS
                        loading = true
                        loadMoreItems()
                    }
                }
            }
        })
    }

    // --- RECYCLER VIEWS ---
    override fun getItemCount(): Int {
        // Returns 0 for a null or empty data list.
        return if (data != null && data!!.isNotEmpty()) data!!.size else 0
    }

    /**
     * Classifies by position, since data holds category rows before companies. Example: 3 category
     * rows and 10 companies give bannerType for positions 0–2 and itemType from 3 on. With only
     * companies every non-null row is itemType, and -1 is returned when neither list has rows.
     */
    override fun getItemViewType(position: Int): Int {
        if (data!![position] == null) return 2
        val galleryPosLength = if (copyData != null && copyData!!.isNotEmpty()) {
            copyData!!.size
        } else 0
        val extraPosLength = if (copyGalleryTags != null && copyGalleryTags!!.isNotEmpty()) {
            copyGalleryTags!!.size
        } else 0
        if (galleryPosLength > 0 && extraPosLength > 0) {
            return if (position < galleryPosLength) bannerType
            else itemType
        } else if (galleryPosLength > 0 && position < galleryPosLength) return bannerType
        else if (extraPosLength > 0) return itemType
        return -1
    }

    /**
     * Any type other than bannerType and itemType, including 2 and -1, gets the progress row
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == bannerType) {
            val view = layoutInflater.inflate(R.layout.os_banner_item, parent, false)
            BannerViewHolder(view)
        } else if (viewType == itemType) {
            val view = layoutInflater.inflate(R.layout.row1img1front, parent, false)
            ItemViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.wait_screen, parent, false)
            LoadingViewHolder(view, this)
        }
    }

    /**
     * Returns early for out-of-range positions or null rows. Otherwise the holder's class and the
     * recomputed view type must agree before a row is bound.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (position < 0 || position >= getItemCount() || data == null || data!![position] == null) return
        val rowData = data!![position]
        val viewType = getItemViewType(position)
        if (viewHolder is BannerViewHolder && viewType == bannerType) {
            bindBannerRow(viewHolder, rowData!!, position)
        } else if (viewHolder is ItemViewHolder && viewType == itemType) {
            bindItemRow(viewHolder, rowData!!, position)
        } else if (viewHolder is LoadingViewHolder) {
            viewHolder.progressBar.isIndeterminate = true
        }
    }

    // --- BINDERS ---
    private fun bindBannerRow(holder: BannerViewHolder, row: Array<String>, position: Int) {
        // The title is element 1 of the split name in CafeData when the split gave at least two
        // parts, else the raw column 1; "Food<sep>Drinks" shows "Drinks". This is the opposite
        // part from the action bar title, which shows the first part.
        if (CafeData == null) holder.titleLabel.text =
            row[1] else {
            val label = CafeData!![row[0].toInt()]
            if (label != null && label.size > 1) {
                holder.titleLabel.text = label[1]
            } else holder.titleLabel.text = row[1]
        }
        val imagePath = row[4]
        // An empty column 4 hides the image and fixes the title height at bannerItemMinH. A named
        // image restores a wrap-content title and loads the image through ImageLoadTask from CID's
        // product folder, passing column 5 with it.
        if (imagePath.trim().isEmpty()) {
            holder.image.visibility = View.GONE
            holder.titleLabel.layoutParams.height =
                bannerItemMinH // SET DEFAULT_MIN BANNER IF IMG PATH == EMPTY
        } else {
            holder.image.visibility = View.VISIBLE
            holder.titleLabel.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            ImageLoadTask(this).execute(
                ImageLoadParams(
                    this,
                    holder.image,
                    "tbl_product",
                    row[4],
                    sm3MDNew.core.getImagePath(
                        "tbl_product", CID
                    ),
                    row[5],
                    "android.support.constraint.ConstraintLayout",
                    20
                )
            )
        }

        // Even positions use colours[0] and odd ones colours[1]; positions count category and
        // company rows together.
        if (position % 2 == 0) holder.itemView.setBackgroundColor(colorResource[0]) else holder.itemView.setBackgroundColor(
            colorResource[1]
        )
    }

    /**
     * Sets the fallback icon from getCategoryIcon first, using columns 1 and 3. When column 5
     * names an image, ImageLoadTask is then started for the same ImageView with column 6, so the
     * icon is in place before the load begins. Column 2 is the label.
     */
    private fun bindItemRow(holder: ItemViewHolder, row: Array<String>, position: Int) {
        // SET ICON
        val icon = getCategoryIcon(row[1], row[3])
        holder.image.setImageResource(icon)
        val img = row[5]
        if (!img.isNullOrEmpty()) { // IF IMAGE
            ImageLoadTask(this).execute(
                ImageLoadParams(
                    this,
                    holder.image,
                    "tbl_product",
                    row[5],
                    sm3MDNew.core.getImagePath(
                        "tbl_product", CID
                    ),
                    row[6],
                    RelativeLayout::class.java.name,
                    1
                )
            )
        }
        holder.label.text = row[2]
        if (position % 2 == 0) holder.itemView.setBackgroundColor(colorResource[0]) else holder.itemView.setBackgroundColor(
            colorResource[1]
        )
    }

    /**
     * Lookup order: the primary id, then each comma-separated id other than it in turn, then
     * b2b_os. A result of 0 means no icon, and every id must parse as an Int.
     */
    private fun getCategoryIcon(imgTag: String, tagKey: String): Int {
        val rID = sm3MDNew.core.getIconResource(2, imgTag.trim().toInt())
        return if (rID == 0) {
            val tagSplit = Regex(",").split(tagKey, 0)
            var resId = 0
            for (i in tagSplit) {
                if (i.trim() == imgTag.trim()) continue
                resId = sm3MDNew.core.getIconResource(2, i.trim().toInt())
                if (resId != 0) break
            }
            if (resId == 0) resId = R.drawable.b2b_os
            resId
        } else rID
    }

    /*ITEM CLICK*/
    override fun onItemClick(pos: Int, type: Int, viewHolder: ViewHolder, adapter: ArticleAdapter) {
        // Chooses by the type argument. A bannerType row (category) opens this screen for that
        // category. Any other row is looked up by the ids in column 1, and the first company found
        // is opened; the row itself is opened when nothing is found or the first result is empty.
        if (pos in 0 until getItemCount()) {
            val row = data!![pos]
            if (type == bannerType) openCat(row!!)
            else {
                var para = row!!
                val shops = sm3MDNew.core.repository.getCompaniesByIds(row[1])
                if (shops != null && shops.isNotEmpty()) {
                    if (shops.first().isNotEmpty()) para = shops.first()
                }
                openShopDetail(para)
            }
        }
    }

    /**
     * Long presses are reported as not handled.
     */
    override fun onItemLongClick(
        pos: Int, type: Int, viewHolder: ViewHolder, adapter: ArticleAdapter
    ): Boolean {
        return false
    }

    private fun openShopDetail(contents: Array<String>) {
        val intent = Intent(this, ShopDetailPaging::class.java)
        intent.putExtra(this.resources.getString(R.string.intentExtraCompanyInfo), contents)
        startActivity(intent)
    }

    /**
     * OSBusinessList receives contents as its tags and the encoded ids as its id; with empty
     * contents it lists those companies without a banner.
     */
    private fun openBusinessList(contents: Array<String>, tag: String) {
        val intent = Intent(this, OSBusinessList::class.java)
        intent.putExtra(this.resources.getString(R.string.intentExtraTagsByItem), contents)
        intent.putExtra(this.resources.getString(R.string.intentExtraID), sm3MDNew.core.encodeIds(tag))
        startActivity(intent)
    }

    /**
     * The row becomes the next screen's tags array, so its columns 0, 1 and 2 are read there as
     * banner prefix, title and category key. bCatgoMap's element 1 becomes the parent id, or an
     * empty string when the row has no entry.
     */
    private fun openCat(contents: Array<String>) {
        val intent = Intent(this, OSCategoryBusinessList::class.java)
        val parentId = bCatgoMap[contents[0]]?.get(1) ?: ""
        intent.putExtra(this.resources.getString(R.string.intentExtraTagsByItem), contents)
        intent.putExtra(this.resources.getString(R.string.intentExtraID), parentId)
        startActivity(intent)
    }

    // --- ACTION BAR SETUP ---
    private fun setupActionBar() {
        // Builds the title bar and the search bar, gives their labels white text and the core
        // typeface, and wires back, open-search, search, close and clear actions.
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_privileges_gradient))
        val mInflater = layoutInflater
        customActionV = mInflater.inflate(R.layout.custom_action_bar, null)
        customActionSearchV = mInflater.inflate(R.layout.action_bar_search, null)

        // SEPARATOR
        val llSeparator = customActionV.findViewById<LinearLayout>(R.id.CActionBarLlSeparator)
        llSeparator.visibility = View.VISIBLE
        llSeparator.setBackgroundColor(colors.colors[1])
        val llSeparatorS = customActionSearchV.findViewById<LinearLayout>(R.id.ActionBarSearchLlSeparator)
        llSeparatorS.visibility = View.VISIBLE
        llSeparatorS.setBackgroundColor(colors.colors[1])
        actionBar.customView = customActionV
        actionBar.setDisplayShowCustomEnabled(true)
        val mWhite = ContextCompat.getColor(this, R.color.color_white)
        val lblActionBack = customActionV.findViewById<TextView>(R.id.CActionBarLblMenu) // BACK
        lblActionTitle = customActionV.findViewById(R.id.CActionBarLblTitle)
        lblActionSearch = customActionV.findViewById(R.id.CActionBarLblSearch)
        val lblSearchBack = customActionSearchV.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        txtSearchActionSearch = customActionSearchV.findViewById(R.id.ActionBarSearchTxtSearch)
        val lblSearch = customActionSearchV.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        val lblDel = customActionSearchV.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        lblActionBack.typeface = (sm3MDNew.core.typeface)
        lblActionBack.setTextColor(mWhite)
        lblActionTitle.typeface = (null)
        lblActionTitle.setTextColor(mWhite)

        // ADD CAT TITLE INTO ITS TAG
        val pTitle = if (args.isNotEmpty()) args[1] else ""
        // The view tag keeps the whole title; the visible text is the part before the first
        // separator, so "A<sep>B" shows "A".
        val pTitleS = pTitle.split(
            lblActionTitle.resources.getString(R.string.product_category_data_separator)
        ).toTypedArray()
        lblActionTitle.setTag(R.id.id_nav_group_name, pTitle)
        lblActionTitle.text = if (pTitleS.size > 1) pTitleS[0] else pTitle
        txtSearchActionSearch.typeface = (null)
        txtSearchActionSearch.setTextColor(mWhite)
        lblActionSearch.typeface = (sm3MDNew.core.typeface)
        lblActionSearch.setTextColor(mWhite)
        lblSearchBack.typeface = (sm3MDNew.core.typeface)
        lblSearchBack.setTextColor(mWhite)
        lblSearch.typeface = (sm3MDNew.core.typeface)
        lblSearch.setTextColor(mWhite)
        lblDel.typeface = (sm3MDNew.core.typeface)
        lblDel.setTextColor(mWhite)
        lblActionBack.setOnClickListener { onBackPressed() }
        txtSearchActionSearch.addTextChangedListener(VisibilityTextWatcher(lblDel))
        txtSearchActionSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Any editor action runs the filter and is reported as handled.
        txtSearchActionSearch.setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? ->
            filterBySearch(txtSearchActionSearch.text.toString().trim())
            true
        }
        lblActionSearch.setOnClickListener {
            actionBar.customView = customActionSearchV
            txtSearchActionSearch.requestFocusFromTouch()
            inputMethodM.showSoftInput(txtSearchActionSearch, 0)
        }
        lblSearchBack.setOnClickListener { closeSearch() }
        lblSearch.setOnClickListener { filterBySearch(txtSearchActionSearch.text.toString().trim()) }
        lblDel.setOnClickListener { txtSearchActionSearch.text.clear() }
    }

    /**
     * Restores the unfiltered category rows and companies, puts the title bar back and redraws
     * through refreshAdapter.
     */
    private fun closeSearch() {
        txtSearchActionSearch.setText("")
        txtSearchActionSearch.clearFocus()
        inputMethodM.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        val actionBar = supportActionBar!!
        actionBar.customView = customActionV
        updateList(lines, extraData)
        refreshAdapter()
    }

    /**
     * Closes the search bar when it is the current custom view; otherwise finishes.
     */
    override fun onBackPressed() {
        val actionBar = supportActionBar!!
        if (actionBar.customView == customActionSearchV) {
            closeSearch()
            return
        }
        finish()
    }

    // --- LOADING DATA ---
    private fun loadData() {
        // Builds the data runnable once and reposts it 100 ms ahead on the main looper. Inside,
        // the order matters: settings come before banner rows because they give the limit,
        // category rows before CafeData and bCatgoMap, then updateList, then the gallery, and the
        // adapter last so it starts from the filled data list.
        loading = false
        moreDataRunnable?.let { moreDataHandler.removeCallbacks(it) }

        // A local copy of the field allows the null check to smart-cast; the new runnable is
        // stored back into the field.
        var dataRunnable = dataRunnable
        if (dataRunnable == null) {
            dataRunnable = Runnable {

                // BANNER SETTINGS
                val appS = this@OSCategoryBusinessList.resources
                val featureKey = appS.getString(R.string.appSetting_feature_banner_ui)
                val settings: Array<String>? = FeatureSettings.read(sm3MDNew.core, featureKey, this@OSCategoryBusinessList.CID)
                // At least three tokens are needed: a colour for Color.parseColor, the banner
                // limit and the slide period in ms. An empty token picks that token's default.
                if (settings!=null && settings.size >=3) {
                    bannerBackBG = if (settings[0].isEmpty()) colorResource[1]
                    else Color.parseColor(settings[0])

                    bannerLimi = if (settings[1].isNotEmpty()) settings[1].toInt()
                    else 0

                    cTime = if (settings[2].isNotEmpty()) settings[2].toLong()
                    else 3000L
                }
                else {
                    bannerBackBG = colorResource[1]
                    bannerLimi = 0
                }

                this.GalleryTagsInfo = sm3MDNew.core.repository.getBannerRows(this@OSCategoryBusinessList.CID,this.args[0],bannerLimi)
                // A null result from getCategoryRows means this level has no sub-categories.
                this.lines = sm3MDNew.core.repository.getCategoryRows(CID, tags)?.let { Vector<Array<String>?>(it.asList()) }

                if (this.lines != null) {
                    this.CafeData = HashMap()
                    val catSeparator = this@OSCategoryBusinessList.resources.getString(R.string.product_category_data_separator)
                    for (row in this.lines!!) {
                        this.CafeData?.set(
                            row!![0].toInt(),
                            row[1].split(catSeparator).toTypedArray()
                        )
                    }

                    // Category ids are joined and encoded into one string. An empty string skips
                    // the parent-id query, and a null answer from it also gives an empty map.
                    val idList = lines!!.map { it?.get(0) }.toTypedArray()
                    val sanitized = sm3MDNew.core.joinIds(idList)
                    val idsCSV = sm3MDNew.core.encodeIds(sanitized)

                    val getContentData = if(idsCSV.isEmpty()) HashMap<String, Array<String>>()
                    else sm3MDNew.core.repository.getParentIdMap(idsCSV) ?: HashMap<String, Array<String>>()

                    this.bCatgoMap = getContentData
                } else {
                    this.CafeData = null
                    this.bCatgoMap = HashMap()
                }

                // EXTRA DATA
                this.extraData = if (this.args[2].isNotEmpty())
                    sm3MDNew.core.repository.getCompaniesByCategory(
                        this.args[2]
                ) else null

                // Companies were fetched only when args[2] is non-empty. The list is built before
                // the adapter exists, so no notification is needed here.
                updateList(this.lines, this.extraData)
                if (this.GalleryTagsInfo != null) {
                    setupGallery(this.GalleryTagsInfo!!, this.CID)
                    if (this.GalleryTagsInfo!!.size > 1) startAutoScroll()
                    else stopAutoScroll()
                } else binding.viewPager.visibility = View.GONE
                this.customAdapter = ArticleAdapter(this,this)
                binding.recyclerView.adapter = this.customAdapter
            }
            this.dataRunnable = dataRunnable
        }
        this.dataHandler.removeCallbacks(dataRunnable)
        this.dataHandler.postDelayed(dataRunnable, 100)
    }

    // --- AUTO SLIDE GALLERY ---
    override fun onPause() {
        // Sliding stops while hidden and resumes in onResume when there are two or more banners.
        super.onPause()
        stopAutoScroll()
    }

    override fun onResume() {
        super.onResume()
        if (this.GalleryTagsInfo != null && this.GalleryTagsInfo!!.size > 1) startAutoScroll()
    }

    /**
     * A cancelled Timer can't be reused, so a new one is created. The first slide runs at once and
     * then every cTime ms, each posted to the main looper.
     */
    private fun startAutoScroll() {
        stopAutoScroll()
        this.timer = Timer() // RE-INIT
        this.timer?.schedule(AutoSlideTask(
            Handler(Looper.getMainLooper()),
            this
        ), 0, cTime)
    }

    private fun stopAutoScroll() {
        this.timer?.cancel()
    }

    // --- GALLERY ---
    private fun setupGallery(galleryTags: Array<Array<String>>, cid: String) {
        // Fills a new GalleryPagerAdapter from the banner rows: columns 0, 2, 1 with the feature
        // table and image folder. Only the first row for a given id is resolved into
        // GalleryDetail. The ViewPager gets the getImageSize(21) height plus padding on both
        // sides.
        this.GalleryDetail.clear()
        this.galleryPgAdapter = GalleryPagerAdapter(
            sm3MDNew.core,
            this,
            21,
            false,
            true,
            object : OnGalleryItemClickListener {
                override fun onItemClick(position: Int, extraData: Any) {
                    onGalleryClick(position, extraData as Array<String>)
                }
            }
        )

        val imgPath = sm3MDNew.core.getImagePath(
            "tbl_feature", cid
        )
        for (t in galleryTags) {
            if (t == null) continue
            this.galleryPgAdapter.addItem(
                arrayOf(
                    t[0], t[2], t[1], "tbl_feature", imgPath
                )
            )

            // CACHE DATA
            if (!this.GalleryDetail.containsKey(t[0])) {
                this.GalleryDetail[t[0]] = ImageInfoProvider.resolve(this, t[3], t[4])
            }
        }
        val gHeight =
            sm3MDNew.core.getImageSize(21)[1]
        val layoutParams = binding.viewPager.layoutParams
        layoutParams.height = gHeight + 2 * padding
        binding.viewPager.setPadding(padding, padding, padding, padding)
        binding.viewPager.setBackgroundColor(this.bannerBackBG)
        binding.viewPager.adapter = this.galleryPgAdapter
    }

    // --- MORE DATA LOAD ---
    private fun refreshAdapter() {
        // Drops a pending page runnable before redrawing, because that runnable removes the last
        // element as its placeholder and would otherwise act on the newly built list.
        loading = false
        if (moreDataRunnable != null) moreDataHandler.removeCallbacks(moreDataRunnable!!)
        customAdapter.notifyDataSetChanged()
    }

    /**
     * Returns when there is nothing to page. When data already holds all of moreData, loading
     * stays true, so no further page is asked for until refreshAdapter or loadData clears it.
     * Otherwise a null progress row is added and, two seconds later, swapped for the next seven
     * rows: with 7 rows, index 7 is removed, firstLoad(7) appends rows 7–13 and 7 insertions are
     * reported at 7.
     */
    private fun loadMoreItems() {
        if (data == null || moreData == null || moreData!!.isEmpty()) return
        if (data?.size == moreData?.size) {
            loading = true
            return
        }
        data?.add(null) // ADD PROGRESS -- LOAD SCREEN
        customAdapter.notifyItemInserted((data?.size ?: 1) - 1)

        // LOAD DT AFTER 2 SEC.
        moreDataRunnable = Runnable {
            if (data == null) {
                return@Runnable
            }
            data?.removeAt((data?.size ?: 1) - 1)
            val scrollPosition = data?.size ?: 1
            customAdapter.notifyItemRemoved(scrollPosition)
            firstLoad(scrollPosition)
            loading = false
            customAdapter.notifyItemRangeInserted(scrollPosition, (data?.size ?: scrollPosition) - scrollPosition)
        }
        moreDataHandler.removeCallbacks(moreDataRunnable!!)
        moreDataHandler.postDelayed(moreDataRunnable!!, 2000)
    }

    // --- REMOVE CALL BACKS... ---
    override fun finish() {
        // Stops the timer and removes both pending runnables so none of them touches views after
        // the activity starts closing.
        stopAutoScroll()
        if (dataRunnable != null) dataHandler.removeCallbacks(dataRunnable!!)
        if (moreDataRunnable != null) moreDataHandler.removeCallbacks(moreDataRunnable!!)
        super.finish()
    }

    /**
     * Builds moreData as category rows followed by companies and records both in copyData and
     * copyGalleryTags for getItemViewType. data becomes the first page for lists over seven rows,
     * otherwise the whole list: 4 categories and 9 companies give 13 rows, of which data gets the
     * first 7. No rows at all leave data null. The adapter is not notified here.
     */
    private fun updateList(lines: Vector<Array<String>?>?, galleryTags: Array<Array<String>>?) {
        this.copyData = if (lines != null) Vector(lines) else null
        this.copyGalleryTags = galleryTags
        if ((lines == null || lines.isEmpty()) && (galleryTags == null || galleryTags.isEmpty())) {
            this.moreData = null
        } else {
            this.moreData = Vector()
            if (lines != null) this@OSCategoryBusinessList.moreData!!.addAll(lines)
            if (galleryTags != null) this@OSCategoryBusinessList.moreData!!.addAll(galleryTags.toList())
        }

        if (this.moreData != null) {
            // data is set to null first so firstLoad builds a new Vector instead of appending to
            // the old page; short lists share the moreData Vector itself.
            if (this.moreData!!.size > cAction) {
                this.data = null // SET DATA TO NULL FIRST
                firstLoad(0)
            } else this.data = this.moreData
        } else this.data = null
    }

    // --- FILTER - SEARCH ---
    private fun filterBySearch(keyword: String) {
        // Matches case-insensitively, category rows by column 1 (the full joined name) and
        // companies by column 2. The results replace the list through updateList and
        // refreshAdapter, while lines and extraData stay unfiltered. Empty text, or nothing to
        // search, returns after the keyboard closes. Auto-slide stops, but the gallery is not
        // hidden here.
        inputMethodM.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        if (keyword.isEmpty()) return
        if ((this.lines == null || this.lines?.isEmpty() == true) &&
            (this.extraData == null || this.extraData?.isEmpty()!!)
        ) return
        val key = keyword.trim()
        val listRes = this.lines?.let {
            it.toTypedArray().filter {
                it!![1].contains(key, true)
            }.toTypedArray()
        }

        val resGallary = extraData?.filter { it[2].contains(key, true) }?.toTypedArray()

        // UPDATE LIST
        this.stopAutoScroll()
        // An empty Vector, not null, is passed when no category rows match, so copyData is empty
        // and every shown row is typed as a company.
        val resultList = Vector<Array<String>?>()
        if (listRes != null) resultList.addAll(listRes.toList())
        updateList(resultList, resGallary)
        refreshAdapter()
    }

    // -- PAGE LOAD ---
    private fun firstLoad(start: Int) {
        // Appends moreData from start up to start + 7 to data, clipped at its end, and creates
        // data when it is null. It serves the first page (start 0) in updateList and later pages
        // in loadMoreItems.
        if (this.moreData == null || this.moreData!!.isEmpty()) return
        if (this.data == null) this.data = Vector()
        val resultS = start
        val resultE = resultS + cAction
        for (i in resultS until resultE) {
            if (i >= this.moreData!!.size) break
            data!!.add(moreData!![i])
        }
    }

    // --- RECYCLER VIEW HOLDERS ---
    private inner class BannerViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Keeps the image's aspect ratio with adjustViewBounds and FIT_CENTER, at wrap-content
         * height, with padding margins on three sides. The image must sit in a ConstraintLayout
         * for the cast, and padding must already be set.
         */
        private val imageView: ImageView = itemView.findViewById(R.id.OSBannerItemImgV)
        private val titleView: TextView = itemView.findViewById(R.id.OSBannerItemLblTitle)

        val image: ImageView
            get() = imageView
        val titleLabel: TextView
            get() = titleView

        init {
            titleLabel.typeface = (null)
            imageView.adjustViewBounds = true
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            val constraintParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            constraintParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            constraintParams.leftMargin = padding
            constraintParams.topMargin = padding
            constraintParams.rightMargin = padding
        }
    }

    /**
     * Makes the icon a screenW square with padding margins, so initialize must have set screenW,
     * padding and whiteColor before any holder is created.
     */
    private inner class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.r1Img1F_img)
        private val labelView: TextView = itemView.findViewById(R.id.r1Img1F_Lbl)

        // GET METHODS
        val image: ImageView
            get() = imageView
        val label: TextView
            get() = labelView

        init {
            imageView.adjustViewBounds = true
            val imageParams = imageView.layoutParams as RelativeLayout.LayoutParams
            imageParams.leftMargin = padding
            imageParams.topMargin = padding
            imageParams.bottomMargin = padding
            imageParams.width = screenW
            imageParams.height = screenW
            label.typeface = (null)
            label.setTextColor(whiteColor)
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    // Current position in the gallery
    private var galleryPosition: Int = 0

    /**
     * Task that handles auto-sliding of the gallery.
     */
    private class AutoSlideTask(
        private val handler: Handler,
        private val categoryList: OSCategoryBusinessList
    ) : TimerTask() {
        /**
         * Runs on the Timer's thread and only posts the slide to the main-looper handler.
         */
        override fun run() {
            handler.post { advanceGallery(categoryList) }
        }

        /**
         * Does nothing once finishing. Otherwise it wraps galleryPosition to 0 at the gallery
         * count, then shows that page and advances, so 3 pages cycle 0, 1, 2, 0.
         */
        private fun advanceGallery(categoryList: OSCategoryBusinessList) {
            if (categoryList.isFinishing) return

            if (categoryList.galleryPosition >= categoryList.galleryPgAdapter.count) {
                categoryList.galleryPosition = 0
            }

            categoryList.binding.viewPager.currentItem = categoryList.galleryPosition++
        }
    }

    /**
     * TextWatcher to manage visibility of views based on input text.
     */
    private class VisibilityTextWatcher(private val textView: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        /**
         * Visibility follows count, the characters inserted by the change: typing shows the view,
         * and a deletion or clear hides it.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (count > 0) {
                if (textView.visibility != View.VISIBLE) {
                    textView.visibility = View.VISIBLE
                }
            } else {
                textView.visibility = View.GONE
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }
}
