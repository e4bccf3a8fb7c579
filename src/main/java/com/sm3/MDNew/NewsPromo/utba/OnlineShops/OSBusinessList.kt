/*
 * Lists online-shop companies, either those of one category or a given set of ids, under an
 * optional auto-sliding banner gallery, with page-by-page loading and a name search in the action
 * bar. onCreate reads the tags-by-item array and the id extra, initViews reads colours and sizes
 * and builds the views, and startDataLoad posts a delayed main-looper runnable that queries the
 * companies, builds the banner and installs an ArticleAdapter whose delegate methods in this class
 * supply counts, view types and bound rows. The shown rows live in displayList, grown seven at a
 * time from companies, with a null entry standing for the progress row. Search and banner taps
 * replace companies through setCompanies; cancelSearch and onBackPressed restore allCompanies, and
 * each change is followed by refreshList.
 */
package com.sm3.MDNew.NewsPromo.utba.OnlineShops

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.GalleryPagerAdapter
import app.evsato.AppController
import app.ui.binding.RcViewTopBannerGalleryBinding
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import app.loading.LoadingViewHolder
import app.settings.FeatureSettings
import image.ImageInfoProvider
import theme.ThemeColors
import java.util.Timer
import java.util.Vector
import listener.OnGalleryItemClickListener
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder
import android.text.Editable
import android.text.TextWatcher
import java.util.TimerTask

class OSBusinessList : AppCompatActivity(), ItemClickHandler, AdapterDelegate {

    private lateinit var binding: RcViewTopBannerGalleryBinding
    /**
     * Lists longer than this are paged: a 20-row result starts with rows 0–6, then grows to 14 and
     * to 20 rows as the user scrolls.
     */
    private val PAGE_SIZE = 7   // number of rows to show per page
    /**
     * Added to the last visible position and compared with the adapter's item count. With 7 rows
     * and row 3 last visible, 7 <= 3 + 10 holds, so a first page of seven asks for more on the
     * first scroll event.
     */
    private val LOAD_MORE_THRESHOLD = 10   // trigger loading 10 rows before the end
    /**
     * Set while a page load is pending so scroll events don't queue a second one. It is also left
     * true once every row is shown, and is cleared again by refreshList, startDataLoad and the
     * page runnable.
     */
    private var loadingMore = false
    /**
     * Slide period in milliseconds. Overwritten from the third banner setting when one is present;
     * when the settings are missing it keeps its previous value, 3000 at first.
     */
    private var bannerDelay = 3000L

    // Custom action bar views
    private lateinit var customActionView: View
    /**
     * Both custom views are inflated once and swapped in as the action bar's custom view.
     * onBackPressed compares the current custom view with customActionSearchView to tell whether
     * the search bar is open.
     */
    private lateinit var customActionSearchView: View
    private lateinit var lblActionTitle: TextView
    private lateinit var lblActionSearch: TextView
    private lateinit var txtSearchActionSearch: EditText
    private lateinit var inputMethodMgr: InputMethodManager

    // Handlers for deferred data loading and pagination
    private var dataRunnable: Runnable? = null
    /**
     * Both handlers post to the main looper, so the data runnable and the page runnable run on the
     * UI thread and may touch views and lists directly.
     */
    private val dataHandler: Handler = Handler(Looper.getMainLooper())
    private var moreDataRunnable: Runnable? = null
    private val moreDataHandler: Handler = Handler(Looper.getMainLooper())

    private lateinit var customAdapter: ArticleAdapter
    private lateinit var galleryPgAdapter: GalleryPagerAdapter
    /**
     * A cancelled java.util.Timer can't schedule again, which is why startRefreshTimer creates a
     * new Timer each time instead of reusing this one.
     */
    private var timer: Timer? = null

    /**
     * Banner rows from the repository. Null means no gallery; cancelSearch, onBackPressed and
     * onResume check it before showing the gallery or restarting sliding.
     */
    private var bannerImages: Array<Array<String>?>? = null
    /**
     * Unfiltered result of the data load. Searches never overwrite it, so it is what cancelSearch
     * and onBackPressed restore.
     */
    private var allCompanies: Array<Array<String>>? = null
    /**
     * Rows now in use: all companies, a filtered set or a banner's companies. appendPage copies
     * pages from it, and loadMoreData compares its size with displayList to detect the end.
     */
    private var companies: Array<Array<String>>? = null
    /**
     * What the adapter shows. A null element is the progress row, which getItemViewType reports as
     * type 2 and onItemClick ignores.
     */
    private var displayList: Vector<Array<String>?>? = null



    // Use setCompanies when assigning companies so displayList always reflects pagination state
    private fun setCompanies(value: Array<Array<String>>?) {
        // Keeps displayList in step with companies. Over PAGE_SIZE rows it restarts paging from
        // row 0, so 12 rows give a displayList of rows 0–6; with 5 rows displayList holds all 5. A
        // null value clears both lists, so getItemCount returns 0. The adapter is not notified
        // here, so callers follow with refreshList or install a new adapter.
        if (value != null) {
            companies = value
            // Reset displayList for pagination
            if (value.size > PAGE_SIZE) {
                displayList = null
                appendPage(0)  // load first page
            } else {
                displayList = Vector<Array<String>?>(value.asList())
            }
        } else {
            displayList = null
            companies = null
        }
    }

    // UI state
    private var screenWidth = 0
    private var padding = 0
    private var whiteColor = 0
    private var rowColorEven = 0
    private var rowColorOdd = 0
    private var bannerPauseDelay = 0
    private var bannerBackground = 0
    /**
     * Next banner page that AutoSlideTask selects. It wraps to 0 once it reaches the gallery
     * adapter's count.
     */
    private var lastItemCount = 0

    // View mode constants
    private val MODE_DEFAULT = 1
    private val MODE_SEARCH = 2
    /**
     * Set to MODE_SEARCH only by showSearchResults. onBackPressed then restores the full list
     * instead of closing the search bar or finishing.
     */
    private var viewMode = MODE_DEFAULT

    // Configuration
    private var companyId = ""
    private var controlCompanyId = ""
    private var tags = arrayOf<String>()
    /**
     * Maps a banner id (column 0) to the array ImageInfoProvider.resolve builds from columns 3 and
     * 4. openCompanyDetail reads element 0 as a target type and element 1 as a company id list.
     */
    private var imageInfoMap = HashMap<String, Array<String>>()
    private var imageSize = intArrayOf()
    /**
     * Only its colors array is read: indexes 0 and 1 are the alternating row colours, and index 1
     * is also used for the separators and the default banner background.
     */
    private var bannerHandlerHolder = ThemeColors()

    /**
     * Uses column 1 as the primary icon id, column 3 as a comma list of fallback ids and column 2
     * as the label. Even positions get colors[0] (rowColorOdd) and odd positions colors[1], so row
     * 4 is painted with colors[0].
     */
    private fun bindRow(holder: ShopViewHolder, company: Array<String>, position: Int) {
        val imgId = company[1]
        val imageMapping = company[3]
        val iconId = resolveIconResource(imgId, imageMapping)
        holder.image.setImageResource(iconId)
        holder.label.text = company[2]
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(rowColorOdd)
        } else {
            holder.itemView.setBackgroundColor(rowColorEven)
        }
    }
    private fun setupRecyclerView() {
        val lm = LinearLayoutManager(this)
        lm.isAutoMeasureEnabled = true
        binding.recyclerView.layoutManager = lm
        binding.recyclerView.itemAnimator = DefaultItemAnimator()

        // onScrolled fires on every scroll step, so loadingMore is what stops a second page
        // request while the two-second page runnable is still pending.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // itemCount includes the progress row when one is present. It is compared with the
                // last visible position plus the threshold, not with the first visible position.
                val firstVisible =
                    (binding.recyclerView.layoutManager as LinearLayoutManager).itemCount
                val totalItems =
                    (binding.recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Load the next page when the end of the list comes close
                if (!loadingMore && firstVisible <= totalItems + LOAD_MORE_THRESHOLD) {
                    loadingMore = true
                    loadMoreData()
                }
            }
        })
    }

    /**
     * Shows the companies behind a banner that lists several ids. The search button is hidden
     * before the lookup, so a null result leaves it hidden and the list unchanged. Otherwise the
     * rows switch to those companies, sliding stops, the gallery is hidden and viewMode records
     * search mode for onBackPressed.
     */
    private fun showSearchResults(searchIds: String) {
        lblActionSearch.visibility = View.INVISIBLE

        val results = sm3MDNew.core.repository.getCompaniesByIds(searchIds) ?: return

        viewMode = MODE_SEARCH
        setCompanies(results)
        stopRefreshTimer()
        binding.viewPager.visibility = View.GONE
        refreshList()
    }

    /**
     * Schedules AutoSlideTask with no initial delay and a bannerDelay period. The task runs on the
     * timer's thread and hands each slide to a main-looper Handler, because the ViewPager may only
     * be changed on the UI thread. Stopping first leaves at most one timer running.
     */
    private fun startRefreshTimer() {
        stopRefreshTimer()
        timer = Timer()
        val handler = Handler(Looper.getMainLooper())
        timer!!.schedule(AutoSlideTask(handler, this), 0L, bannerDelay)
    }

    /**
     * Cancels the timer but keeps the field; with no timer the null check makes this a no-op.
     */
    private fun stopRefreshTimer() {
        timer?.cancel()
    }

    // Resolves the image resource for a company row, trying the fallback ids in turn.
    private fun resolveIconResource(lookupKey: String, fallbackKey: String): Int {
        // A result of 0 is treated as no icon for that id, which starts the fallback search.
        var resourceId = sm3MDNew.core.getIconResource(
            2,
            lookupKey.trim().toInt()
        )
        if (resourceId == 0) {
            // Example: lookupKey "7" with fallbackKey "7,12,30" skips 7, tries 12 and then 30, and
            // stops at the first non-zero result. Each entry is trimmed and must parse as an Int,
            // since toInt throws otherwise.
            val imageIds = Regex(",").split(fallbackKey, 0)
            for (imageId in imageIds) {
                if (imageId.trim() != lookupKey.trim()) {
                    resourceId = sm3MDNew.core.getIconResource(
                        2,
                        imageId.trim().toInt()
                    )
                    if (resourceId != 0) break
                }
            }
            if (resourceId == 0) {
                // Used when neither the primary id nor any fallback id has an icon.
                resourceId = R.drawable.b2b_os
            }
        }
        return resourceId
    }

    /**
     * Leaves the search bar: clears the text and focus, hides the keyboard, restores the title
     * bar, restarts sliding when there are banners and shows allCompanies again. viewMode is not
     * changed here.
     */
    private fun cancelSearch() {
        txtSearchActionSearch.setText("")
        txtSearchActionSearch.clearFocus()
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        val actionMgr = supportActionBar!!
        actionMgr.setCustomView(customActionView)

        if (bannerImages != null) {
            binding.viewPager.visibility = View.VISIBLE
            startRefreshTimer()
        }

        setCompanies(allCompanies)
        refreshList()
    }

    /**
     * colors[1] is the even-row colour and colors[0] the odd-row colour. Colours and sizes are
     * read before setupActionBar and setupRecyclerView because the separators and view holders use
     * them. startDataLoad comes last, since its runnable fills the views built here.
     */
    private fun initViews() {
        rowColorEven = bannerHandlerHolder.colors[1]
        rowColorOdd = bannerHandlerHolder.colors[0]
        screenWidth = sm3MDNew.core.getScreenSize(this)[0]
        padding = resources.getDimension(R.dimen.Padding10).toInt()
        imageSize = sm3MDNew.core.getImageSize(20)
        whiteColor = ContextCompat.getColor(this.baseContext, R.color.color_white)
        controlCompanyId = resources.getString(R.string.dirOSControlCompanyID)

        inputMethodMgr = this
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        binding.refreshLayout.isEnabled = false

        setupActionBar()
        setupRecyclerView()
        startDataLoad()
    }

    /**
     * Builds two custom action bar views, the title bar and the search bar, gives their labels
     * white text and the core typeface, and wires their buttons. It runs after onCreate has read
     * tags, since the title comes from tags[1].
     */
    private fun setupActionBar() {
        val actionMgr = supportActionBar!!
        actionMgr.setDisplayShowHomeEnabled(false)
        actionMgr.setDisplayShowTitleEnabled(false)
        actionMgr.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_privileges_gradient))

        customActionView = layoutInflater.inflate(R.layout.custom_action_bar, null)
        customActionSearchView = layoutInflater.inflate(R.layout.action_bar_search, null)

        val separatorActionBarCListTop = customActionView.findViewById<LinearLayout>(R.id.CActionBarLlSeparator)
        separatorActionBarCListTop.visibility = View.VISIBLE
        separatorActionBarCListTop.setBackgroundColor(rowColorEven)

        val separatorActionBarSearchListTop = customActionSearchView.findViewById<LinearLayout>(R.id.ActionBarSearchLlSeparator)
        separatorActionBarSearchListTop.visibility = View.VISIBLE
        separatorActionBarSearchListTop.setBackgroundColor(rowColorEven)

        actionMgr.setCustomView(customActionView)
        actionMgr.setDisplayShowCustomEnabled(true)

        val white = ContextCompat.getColor(this, R.color.color_white)

        // Bind main action bar views
        val actionBarLblMenu = customActionView.findViewById<TextView>(R.id.CActionBarLblMenu)
        lblActionTitle = customActionView.findViewById<TextView>(R.id.CActionBarLblTitle)
        lblActionSearch = customActionView.findViewById<TextView>(R.id.CActionBarLblSearch)

        // Bind search action bar views
        val actionBarSearchLblBack = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        txtSearchActionSearch = customActionSearchView.findViewById<EditText>(R.id.ActionBarSearchTxtSearch)
        val actionBarSearchLblSearch = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        val actionBarSearchLblDel = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)

        // Style main action bar
        actionBarLblMenu.typeface = sm3MDNew.core.typeface
        actionBarLblMenu.setTextColor(white)

        // tags[1] may hold a name joined by the category separator. The view tag keeps the whole
        // string, and the visible title is the part before the first separator, so "A<sep>B" shows
        // "A". No tags give an empty title.
        val strTitleData = if (tags.isNotEmpty()) tags[1] else ""
        val productCategoryDataSeparator = lblActionTitle.resources.getString(R.string.product_category_data_separator)
        val splitTitle = strTitleData.split(productCategoryDataSeparator).toTypedArray()

        lblActionTitle.typeface = null
        lblActionTitle.setTextColor(white)
        lblActionTitle.setTag(R.id.id_nav_group_name, strTitleData)
        lblActionTitle.text = if (splitTitle.size > 1) splitTitle[0] else strTitleData

        // Style search action bar
        txtSearchActionSearch.typeface = null
        txtSearchActionSearch.setTextColor(white)

        lblActionSearch.typeface = sm3MDNew.core.typeface
        lblActionSearch.setTextColor(white)

        actionBarSearchLblBack.typeface = sm3MDNew.core.typeface
        actionBarSearchLblBack.setTextColor(white)

        actionBarSearchLblSearch.typeface = sm3MDNew.core.typeface
        actionBarSearchLblSearch.setTextColor(white)

        actionBarSearchLblDel.typeface = sm3MDNew.core.typeface
        actionBarSearchLblDel.setTextColor(white)

        // Menu button acts as back
        actionBarLblMenu.setOnClickListener {
            onBackPressed()
        }

        // Search field logic
        txtSearchActionSearch.addTextChangedListener(VisibilityTextWatcher(actionBarSearchLblDel))
        txtSearchActionSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Any editor action, not only search, runs the filter and is reported as handled.
        txtSearchActionSearch.setOnEditorActionListener { _, _, _ ->
            filterCompanies(txtSearchActionSearch.text.toString().trim())
            true
        }

        // Swaps in the search bar and opens the keyboard on its field; searching itself starts
        // only from the editor action or the search label.
        lblActionSearch.setOnClickListener {
            actionMgr.setCustomView(customActionSearchView)
            txtSearchActionSearch.requestFocusFromTouch()
            inputMethodMgr.showSoftInput(txtSearchActionSearch, 0)
        }

        actionBarSearchLblBack.setOnClickListener {
            cancelSearch()
        }

        actionBarSearchLblSearch.setOnClickListener {
            filterCompanies(txtSearchActionSearch.text.toString().trim())
        }

        actionBarSearchLblDel.setOnClickListener {
            txtSearchActionSearch.text.clear()
        }
    }

    /**
     * Matches the search text case-insensitively as a substring of column 2 of allCompanies, so
     * each search starts from the full list, not from the previous result. For example, "tea"
     * matches "Green Tea House" and "TEAM Shop". Empty text or no companies leave the list as it
     * is, though the keyboard still closes. A search with no matches still replaces the rows and
     * shows an empty list.
     */
    private fun filterCompanies(searchText: String) {
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)

        if (searchText.isEmpty()) return

        val companies = allCompanies
        if (companies == null || companies.isEmpty()) return
        val cleaned = searchText.trim()
        // Collect matching rows as a list, then convert once to array.
        val filteredList = ArrayList<Array<String>>()
        for (company in companies) {
            val name = company[2]
            if (name.contains(cleaned, true)) {
                filteredList.add(company)
            }
        }
        val filtered = filteredList.toTypedArray()

        stopRefreshTimer()
        binding.viewPager.visibility = View.GONE
        setCompanies(filtered)
        refreshList()
    }

    /**
     * Cancels any pending page load, then posts the data runnable 100 ms later on the main looper.
     * The runnable is built once and reused, and removing it first means repeated calls run it
     * only once.
     */
    private fun startDataLoad() {
        loadingMore = false
        moreDataRunnable?.let { moreDataHandler!!.removeCallbacks(it) }
        if (dataRunnable == null) {
            dataRunnable = Runnable {
                // The source list is chosen in order: tags[2] as a category key when tags were
                // passed, otherwise companyId as an id list, otherwise no companies.
                allCompanies = when {
                    tags.isNotEmpty() -> sm3MDNew.core.repository.getCompaniesByCategory(tags[2])
                    companyId.isNotEmpty() -> sm3MDNew.core.repository.getCompaniesByIds(companyId)
                    else -> null
                }
                setCompanies(allCompanies)

                // The banner is only built for category lists. OSCategoryBusinessList opens this
                // screen with empty tags and an id list for a multi-company banner, and that path
                // hides the gallery.
                if (tags.isNotEmpty()) {
                    val featureSettings = FeatureSettings.read(
                        sm3MDNew.core,
                        resources.getString(R.string.appSetting_feature_banner_ui),
                        controlCompanyId
                    )
                    // Settings arrive as at least three strings: a colour for Color.parseColor, a
                    // limit passed to getBannerRows and the slide period in ms. An empty token
                    // picks that token's default. With fewer than three tokens, colour and limit
                    // are reset but bannerDelay keeps its value.
                    if (featureSettings != null && featureSettings.size >= 3) {
                        bannerBackground = if (featureSettings[0].isNotEmpty()) Color.parseColor(featureSettings[0])
                        else rowColorEven
                        bannerPauseDelay = if (featureSettings[1].isNotEmpty()) featureSettings[1].toInt() else 0
                        bannerDelay = if (featureSettings[2].isNotEmpty()) featureSettings[2].toLong() else 3000L
                    } else {
                        bannerBackground = rowColorEven
                        bannerPauseDelay = 0
                    }
                    bannerImages = sm3MDNew.core.repository.getBannerRows(
                        controlCompanyId, tags[0], bannerPauseDelay
                    )

                    if (bannerImages != null) {
                        val companyIdDir = resources.getString(R.string.dirCompanyID)
                        setupBanner(bannerImages!!, companyIdDir)

                        // Sliding needs two or more banners; a single banner is shown without a
                        // timer.
                        if (bannerImages!!.size > 1) {
                            startRefreshTimer()
                        } else {
                            stopRefreshTimer()
                        }
                    } else {
                        binding!!.viewPager.visibility = View.GONE
                    }
                } else {
                    binding!!.viewPager.visibility = View.GONE
                }

                // A new adapter is created on every run, after setCompanies has filled
                // displayList, so the RecyclerView starts from the finished list.
                customAdapter = ArticleAdapter(this, this)
                binding!!.recyclerView.adapter = customAdapter
            }
        }
        dataHandler!!.removeCallbacks(dataRunnable!!)
        dataHandler!!.postDelayed(dataRunnable as Runnable, 100L)
    }

    /**
     * Fills a new GalleryPagerAdapter from the banner rows and sizes the ViewPager to the height
     * from getImageSize(21) plus padding on both sides; with 10 px padding and a 300 px image that
     * is 320 px. Each item passes columns 0, 2, 1 in that order, with the feature table name and
     * image folder. Null rows are skipped, and only the first row for a given id is resolved into
     * imageInfoMap.
     */
    private fun setupBanner(images: Array<Array<String>?>, companyId: String) {
        imageInfoMap.clear()

        galleryPgAdapter = GalleryPagerAdapter(
            sm3MDNew.core, this,
            21, false, true,
            object : OnGalleryItemClickListener {
                override fun onItemClick(position: Int, data: Any) {
                    openCompanyDetail(position, data as Array<String>)
                }
            }
        )

        val imageBasePath = sm3MDNew.core.getImagePath(
            "tbl_feature", companyId
        )

        for (image in images) {
            if (image != null) {
                val item = arrayOf(image[0], image[2], image[1], "tbl_feature", imageBasePath)
                galleryPgAdapter!!.addItem(item)

                if (!imageInfoMap.containsKey(image[0])) {
                    imageInfoMap[image[0]] = ImageInfoProvider.resolve(this, image[3], image[4])
                }
            }
        }

        val viewPager = binding!!.viewPager
        val height = sm3MDNew.core.getImageSize(21)[1]
        viewPager.layoutParams.height = height + (padding * 2)
        viewPager.setPadding(padding, padding, padding, padding)
        viewPager.setBackgroundColor(bannerBackground)
        viewPager.adapter = galleryPgAdapter
    }

    /**
     * Acts only for banners whose resolved info has type 31. Several comma-separated ids show
     * those companies here through showSearchResults; a single id opens ShopDetailPaging for the
     * first company found. Unknown banners, a position outside bannerImages or an empty result do
     * nothing.
     */
    private fun openCompanyDetail(position: Int, banner: Array<String>) {
        if (imageInfoMap.containsKey(banner[0])) {
            if (bannerImages == null || position < 0 || position >= bannerImages!!.size) return

            val imageInfo = imageInfoMap[banner[0]] ?: return

            if (imageInfo[0].toInt() == 31) {
                if (imageInfo[1].contains(",")) {
                    showSearchResults(imageInfo[1])
                } else {
                    val companies = sm3MDNew.core.repository.getCompaniesByIds(imageInfo[1]) ?: return

                    if (companies.isNotEmpty()) {
                        val intent = Intent(this, ShopDetailPaging::class.java)
                        intent.putExtra(
                            resources.getString(R.string.intentExtraCompanyInfo),
                            companies.first()
                        )
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Drops any pending page runnable and clears loadingMore before redrawing. Otherwise the
     * runnable, which removes the last element as the placeholder, could later act on a list that
     * setCompanies has just replaced.
     */
    private fun refreshList() {
        loadingMore = false
        moreDataRunnable?.let { moreDataHandler!!.removeCallbacks(it) }
        customAdapter.notifyDataSetChanged()
    }

    /**
     * Copies companies from startIndex up to startIndex + PAGE_SIZE into displayList, clipped at
     * the end: with 12 companies, appendPage(7) adds rows 7–11. It creates displayList when it is
     * null and needs companies to be non-null.
     */
    private fun appendPage(startIndex: Int) {
        if (displayList == null) displayList = Vector()
        val endIndex = minOf(startIndex + PAGE_SIZE, companies!!.size)
        for (i in startIndex until endIndex) {
            displayList!!.add(companies!![i])
        }
    }

    /**
     * Adds a null progress row at once, then after two seconds swaps it for the next page. When
     * displayList already holds every company, it returns with loadingMore still true, so
     * scrolling triggers nothing more until refreshList or startDataLoad resets it.
     */
    private fun loadMoreData() {
        val list = displayList ?: return
        if (list.size == companies!!.size) {
            // Already at the end
            loadingMore = true
            return
        }
        // Show the progress row
        list.add(null)
        customAdapter!!.notifyItemInserted(list.size - 1)

        // Append the next page after a delay
        moreDataRunnable = Runnable {
            val target = displayList ?: return@Runnable
            // Remove the progress placeholder
            target.removeAt(target.size - 1)
            // After the placeholder is removed, the size equals the index where the new page
            // starts. With 7 rows plus the placeholder, index 7 is removed, rows 7–13 are appended
            // and 7 insertions are reported at 7.
            val startIndex = target.size
            customAdapter!!.notifyItemRemoved(startIndex)
            // Append the next page from full list
            appendPage(startIndex)
            loadingMore = false
            customAdapter!!.notifyItemRangeInserted(startIndex, target.size - startIndex)
        }
        moreDataHandler.removeCallbacks(moreDataRunnable!!)
        moreDataHandler.postDelayed(moreDataRunnable!!, 2000)
    }

    /**
     * Stops the slide timer and drops a pending first load before the activity finishes, so the
     * runnable doesn't build views after it has closed.
     */
    override fun finish() {
        stopRefreshTimer()
        dataRunnable?.let { dataHandler!!.removeCallbacks(it) }
        super.finish()
    }

    /**
     * Works in three levels. A banner's company list returns to all companies and shows the search
     * button again; an open search bar closes through cancelSearch; otherwise the activity
     * finishes. The search bar check compares with the view now set on the action bar.
     */
    override fun onBackPressed() {
        if (viewMode == MODE_SEARCH) {
            lblActionSearch.visibility = View.VISIBLE
            viewMode = MODE_DEFAULT

            setCompanies(allCompanies)

            if (bannerImages != null) {
                binding.viewPager.visibility = View.VISIBLE
                startRefreshTimer()
            }

            refreshList()
            return
        }
        val mgr = supportActionBar!!
        if (mgr.customView == customActionSearchView) {
            cancelSearch()
            return
        }
        finish()
    }

    /**
     * sm3MDNew.core is created here if no earlier screen set it. Both extras may be missing: tags
     * falls back to an empty array and companyId to an empty string, and with both empty the data
     * load shows no rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (sm3MDNew.core == null) {
            sm3MDNew.core = AppController(this)
        }

        tags = this.intent.extras?.getStringArray(resources.getString(R.string.intentExtraTagsByItem))
            ?: arrayOf()
        companyId = this.intent.extras?.getString(resources.getString(R.string.intentExtraID), "") ?: ""

        binding = RcViewTopBannerGalleryBinding.inflate(layoutInflater!!)
        setContentView(binding!!.root)
        setSupportActionBar(binding!!.toolbar)

        initViews()
    }

    /**
     * Sliding stops while the screen is hidden and restarts in onResume when there are at least
     * two banners.
     */
    override fun onPause() {
        super.onPause()
        stopRefreshTimer()
    }

    override fun onResume() {
        super.onResume()
        if (bannerImages != null && bannerImages!!.size > 1) {
            startRefreshTimer()
        }
    }

    /**
     * Sends the whole row as the company-info extra; ShopDetailPaging reads element 0 as the
     * company id and element 2 as its second tab title. Taps on the progress row, a null entry,
     * are ignored.
     */
    override fun onItemClick(position: Int, action: Int, data: ViewHolder, adapter: ArticleAdapter) {
        if (position >= 0 && position < itemCount) {
            val company = displayList!![position]?: return

            val intent = Intent(this, ShopDetailPaging::class.java)
            intent.putExtra(
                resources.getString(R.string.intentExtraCompanyInfo),
                company
            )
            startActivity(intent)
        }
    }

    /**
     * View type 1 is a company row; any other type, in practice 2 from getItemViewType, gets the
     * progress row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == 1) {
            val itemView: View = (layoutInflater).inflate(R.layout.row1img1front, parent, false)
            return ShopViewHolder(itemView)
        }
        else {
            val itemView: View = (layoutInflater).inflate(R.layout.wait_screen, parent, false)
            return LoadingViewHolder(itemView, this)
        }
    }

    /**
     * Company rows that are empty arrays are left unbound, and progress rows only have their bar
     * set to indeterminate.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val company = displayList!![position]
        when {
            // Company row
            (holder is ShopViewHolder && (company != null && company.isNotEmpty())) -> {
                bindRow(holder, company, position)
            }
            // Loading progress row
            (holder is LoadingViewHolder) -> {
                holder.progressBar.isIndeterminate = true
            }
        }
    }
    /**
     * Every long press is reported as handled and does nothing else.
     */
    override fun onItemLongClick(position: Int, action: Int, data: ViewHolder, adapter: ArticleAdapter): Boolean {
        return true
    }

    override fun getItemCount(): Int {
        return displayList?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (displayList!![position] != null) {
            1
        } else {
            2
        }
    }

    /**
     * Makes the icon a screenWidth square with padding margins on the left, top and bottom, so
     * initViews must set screenWidth, padding and whiteColor before the first holder is created.
     */
    private inner class ShopViewHolder(view: View) : ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.r1Img1F_img)
        val label: TextView = view.findViewById<TextView>(R.id.r1Img1F_Lbl)

        init {
            image.adjustViewBounds = true
            val imgParams = image.layoutParams as RelativeLayout.LayoutParams
            imgParams.leftMargin = padding
            imgParams.topMargin = padding
            imgParams.bottomMargin = padding
            imgParams.width = screenWidth
            imgParams.height = screenWidth

            label.typeface = null
            label.setTextColor(whiteColor)
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    // Runnable task for auto-scrolling the gallery
    private class AutoSlideTask(
        private val handler: Handler,
        private val businessList: OSBusinessList
    ) : TimerTask() {
        /**
         * Runs on the Timer's own thread, so it only posts the slide to the main-looper handler.
         */
        override fun run() {
            handler.post { advanceGallery(businessList) }
        }

        /**
         * Does nothing once the activity is finishing. Otherwise it wraps lastItemCount to 0 at
         * the gallery count, selects that page and advances: with 3 pages the order is 0, 1, 2, 0,
         * 1 and so on.
         */
        private fun advanceGallery(businessList: OSBusinessList) {
            if (businessList.isFinishing) return

            if (businessList.lastItemCount >= businessList.galleryPgAdapter.count) {
                businessList.lastItemCount = 0
            }

            businessList.binding.viewPager.currentItem = businessList.lastItemCount++
        }
    }

    /**
     * Visibility follows count, the number of characters a change inserted. Typing shows the view;
     * a change that inserts nothing, such as a deletion or a clear, hides it.
     */
    private class VisibilityTextWatcher(private val textView: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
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
