/*
 * Shows one company in a two-page pager: a detail page, plus a product list page that appears only
 * when the company has stored items. The company id is resolved from the intent; cached rows are
 * shown at once, and a catalog sync on a worker thread then reloads the data on the main thread.
 * Each reload rebuilds the pager, the category drawer list and the order/messenger buttons from
 * the same shared arrays and tabCount. The right-hand drawer offers filtering, price sorting and
 * keyword search, and only works while the product page (index 1) is selected. Every filter action
 * changes the current ProductListFragment and reloads it through the view builder.
 */
package com.sm3.MDNew.Category

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import business.detail.BusinessDetailFragment
import business.detail.BusinessDetailViewModel
import app.article.list.ProductListFragment
import app.ui.binding.BusinessDetailMainBinding
import app.evsato.AppController
import text.TextFormatter
import com.sm3.MDNew.NewsPromo.utba.ProductOrder
import com.sm3.MDNew.NewsPromo.utba.UTBABsnCategoryMain
import com.sm3.MDNew.NewsPromo.utba.VisibilityTextWatcher
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import java.util.Vector

/**
 * Company detail screen with dynamic tabs.
 * Tab 1 is always Business detail.
 * Tab 2 (Product list) is only shown when the company has items.
 */
class BusinessDetailMain : FragmentActivity() {

    // --- View binding ---
    private lateinit var binding: BusinessDetailMainBinding
    /**
     * Created on first access, which is the observe call in onCreate; the ViewModel is scoped to
     * this activity.
     */
    private val viewModel: BusinessDetailViewModel by lazy { ViewModelProvider(this)[BusinessDetailViewModel::class.java] }

    // --- Intent data ---
    private lateinit var bIntentInfo: BusinessIntentExtraInfo

    // --- Drawer / Filter views ---
    private lateinit var searchView: View
    /**
     * Filter row of the drawer header; it is hidden while the search bar is open and shown again
     * when the bar closes.
     */
    private lateinit var drawerRlActionBar: RelativeLayout
    /**
     * Holds the category rows; it is assigned in setupActionBar and must exist before
     * loadCategories runs.
     */
    private lateinit var categoryListView: ListView
    /**
     * Wait dialog, created lazily by showProgress; the isInitialized checks guard every use before
     * the first creation.
     */
    private lateinit var pDialog: Dialog

    // --- Search bar ---
    private lateinit var searchBarTxtSearch: EditText
    /**
     * Used to hide the soft keyboard whenever the search bar is closed or a search is submitted.
     */
    private lateinit var inputMethodManager: InputMethodManager

    // --- State ---
    private var companyInfo: Array<String?>? = null
    /**
     * Company details; a non-null element 0 enables the order button and a non-null element 1 is
     * the messenger id.
     */
    private var companyInfoStrings: Array<String?>? = null
    /**
     * Product count summary; element 0 is parsed as an integer to drive the count banner.
     */
    private var companyCategoryInfo: Array<String?>? = null
    /**
     * Category rows from the repository; element 1 is the display label and element 2 is the
     * search field value.
     */
    private var categoryItems: Array<Array<String?>?>? = null
    /**
     * Number of pager pages: 1 = detail only, 2 = detail plus product list. The pager adapter
     * reads it for getCount.
     */
    private var tabCount = 1
    /**
     * Top padding in pixels, taken from Padding10, used for the tab labels and the banner margin.
     */
    private var tabTopPadding: Int = 0
    /**
     * Index of the selected pager page; only page 1 enables the drawer, the filter icon and the
     * button panel.
     */
    private var pagerMode = 0
    /**
     * Request code for the category screen; the order screen uses a literal 11 instead.
     */
    private val CATEGORY_REQUEST_CODE = 1

    // --- Price order values ---
    private var orderPriceDefault = 0
    /**
     * The three order values come from integer resources and are compared against the fragment's
     * current order type to toggle sorting.
     */
    private var orderPriceAsc = 0
    private var orderPriceDesc = 0

    // Whether category items exist
    private var hasCategories = false

    // Cached flags
    private var messengerInstalled = false
    /**
     * Set from companyInfoStrings element 0 in updateTabs.
     */
    private var hasItems = false

    // Company ID
    private var companyId: String = ""

    // ============================================================
    // Initialization
    // ============================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        // The intent extra is required; if it is absent, the !! makes onCreate fail with a
        // NullPointerException.
        super.onCreate(savedInstanceState)
        bIntentInfo = intent.getParcelableExtra(resources.getString(R.string.IntentExtra_BusinessIntentInfo))!!

        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = BusinessDetailMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViews()

        // Observe ViewModel for dynamic tab visibility
        viewModel.packages.observe(this) { packages ->
            // Only update tabs if relevant to current state
            if (binding.expandButton.visibility != View.VISIBLE) return@observe
            
            // Acts only while the expand button is visible. If every package is in the known set
            // (or the list is empty), the buttons are hidden and the second tab is retitled.
            if (!hasUnknownPackage(packages)) {
                binding.expandButton.visibility = View.GONE
                // Update title locally
                val adapter = binding.viewPager.adapter as BusinessDetailPagerAdapter
                // Changes the titles array of the adapter in place; the cast assumes setupPager
                // has already installed a BusinessDetailPagerAdapter.
                adapter.titles[1] = "Online Catalog"
            }
        }
    }

    /**
     * Order matters: setupActionBar must run before loadCompany, because loadCompany can reach
     * loadCategories, which uses categoryListView.
     */
    private fun initViews() {
        // Init core if needed
        if (sm3MDNew.core == null) {
            // The shared core is created lazily here, so every later sm3MDNew.core access in this
            // activity relies on this step.
            sm3MDNew.core = AppController(this)
        }

        // getDimension returns pixels as a float; toInt truncates it.
        tabTopPadding = resources.getDimension(R.dimen.Padding10).toInt()
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        orderPriceDefault = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        orderPriceAsc = resources.getInteger(R.integer.ORDER_PRICE_ASC)
        orderPriceDesc = resources.getInteger(R.integer.ORDER_PRICE_DESC)

        // Checked once at startup; later changes to installed apps are not seen until the activity
        // is recreated.
        messengerInstalled = sm3MDNew.core.isAppInstalled(resources.getString(R.string.fbMessengerPkgName))

        // Setup Filter Icon
        val filterIcon = binding.filterIcon
        // The label is rendered as an icon glyph through the shared core typeface.
        filterIcon.text = TextFormatter.format(filterIcon.resources.getString(R.string.mdLblFilterIcon))
        filterIcon.typeface = sm3MDNew.core.typeface
        filterIcon.setOnClickListener {
            // Opens the right-hand drawer. The drawer listener closes it again unless page 1 is
            // selected.
            binding.drawerLayout.openDrawer(Gravity.RIGHT)
        }

        // Setup CustomActionBar
        setupActionBar()

        // Load company data
        loadCompany()

        // Setup buttons
        setupButtons()

        // Tab Strip styling
        val tabStrip = binding.pagerTabStrip
        // Tab strip styling is applied once here; per-tab padding and typeface are applied in the
        // adapter's instantiateItem.
        tabStrip.setGravity(Gravity.CENTER_VERTICAL)
        tabStrip.setTabIndicatorColor(ContextCompat.getColor(this, R.color.appColorWhite))

        // ViewPager listener for filter icon and filter row
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Keeps pagerMode in step with the visible page. The filter icon needs page 1 and
            // loaded categories; the button panel needs page 1 only.
            override fun onPageSelected(position: Int) {
                pagerMode = position
                if (pagerMode == 1 && hasCategories) {
                    binding.filterIcon.visibility = View.VISIBLE
                } else {
                    binding.filterIcon.visibility = View.GONE
                }
                if (pagerMode == 1) {
                    binding.buttonPanel.visibility = View.VISIBLE
                } else {
                    binding.buttonPanel.visibility = View.GONE
                }
            }
            // Scroll callbacks are not needed; only page selection changes state.
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    // ============================================================
    // Data loading
    // ============================================================

    private fun loadCompany() {
        // An empty id means no company could be resolved, so only the detail tab is shown and
        // nothing is loaded or synced.
        companyId = resolveCompanyId()

        if (companyId.isEmpty()) {
            tabCount = 1
            setupPager()
            return
        }

        // Registers the id with the core before any repository lookups or sync for this company.
        sm3MDNew.core.setCompanyId(companyId)

        // Check if company exists locally and if it's expired
        val exists = sm3MDNew.core.repository.rowExists("tbl_company", " _id = $companyId")
        // A stored, enabled company is drawn from local rows first and then synced quietly.
        // Otherwise the screen waits behind the progress dialog until the sync finishes.
        if (exists && !sm3MDNew.core.isCompanyDisabled(companyId)) {
            // Show stored data now and refresh in background without a progress dialog
            loadCompanyData()
            refreshList()
            loadDataAsync(false)
        } else {
            // Refresh in background with a progress dialog
            loadDataAsync(true)
        }
    }

    /**
     * Fills the three company arrays and tabCount from the repository. For example, countItems
     * returning 4 gives tabCount 2, and 0 gives tabCount 1.
     */
    private fun loadCompanyData() {
        companyInfo = sm3MDNew.core.repository.getCompanyInfo(Integer.parseInt(companyId))

        // With no company row, tabCount drops to 1 and the other arrays keep whatever values they
        // had before.
        if (companyInfo == null) {
            tabCount = 1
            return
        }

        // The 0 and false arguments are passed through to the repository's item count unchanged.
        val itemCount = sm3MDNew.core.repository.countItems(companyId, 0, false)
        tabCount = if (itemCount > 0) 2 else 1

        companyCategoryInfo = sm3MDNew.core.repository.getProductCountInfo(companyId)
        companyInfoStrings = sm3MDNew.core.repository.getCompanyDetails(companyId)
    }

    /**
     * Rebuilds the pager first, then the drawer categories, then the button flags and banner, all
     * from the fields loadCompanyData set.
     */
    private fun refreshList() {
        setupPager()
        loadCategories()
        updateTabs()
    }

    /**
     * The expand button is shown only when at least one of order info (element 0) or messenger id
     * (element 1) exists.
     */
    private fun updateTabs() {
        val info = companyInfoStrings
        if (info == null || (info[0] == null && info[1] == null)) {
            binding.expandButton.visibility = View.GONE
            updateBanner()
            return
        }

        binding.expandButton.visibility = View.VISIBLE

        hasItems = info[0] != null
        // The flags travel to the expand button's click handler through view tags, not through
        // fields.
        binding.orderLabel.setTag(hasItems) // reuse tag storage
        // The messenger is offered only when the app is installed and a messenger id is present.
        binding.messengerButton.setTag(messengerInstalled && info[1] != null)

        updateBanner()
    }

    /**
     * Example: summary[0] = "3" shows the count label with a top margin of tabTopPadding; null, ""
     * or "0" hides it and sets the margin to 0.
     */
    private fun updateBanner() {
        val params = binding.orderLabel.layoutParams as RelativeLayout.LayoutParams

        val summary = companyCategoryInfo
        // toInt throws NumberFormatException if element 0 holds non-numeric text.
        if (summary == null || summary[0].isNullOrEmpty() || summary[0]!!.toInt() < 1) {
            binding.countLabel.visibility = View.GONE
            params.topMargin = 0
        } else {
            binding.countLabel.text = TextFormatter.format(summary[0])
            binding.countLabel.visibility = View.VISIBLE
            params.topMargin = tabTopPadding
        }
    }

    /**
     * A new adapter is created on every call, so its titles and cached fragments always reflect
     * the current fields and tabCount.
     */
    private fun setupPager() {
        if (tabCount < 2) {
            binding.pagerTabStrip.visibility = View.GONE
        } else {
            binding.pagerTabStrip.visibility = View.VISIBLE
        }
        binding.viewPager.adapter = BusinessDetailPagerAdapter()
    }

    // ============================================================
    // Progress / background loading
    // ============================================================

    private fun showProgress() {
        // The first call builds the dialog through createWaitDialog with the label for the current
        // language index; later calls reuse it by calling show().
        if (!::pDialog.isInitialized) {
            pDialog = sm3MDNew.core.viewBuilder.createWaitDialog(
                this,
                resources.getStringArray(R.array.PleaseWaitLabels)[sm3MDNew.core.getLanguageIndex(this)]
            )
        } else {
            pDialog.show()
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called after a quiet sync
     * too.
     */
    private fun hideProgress() {
        if (::pDialog.isInitialized && pDialog.isShowing) {
            pDialog.dismiss()
        }
    }

    /**
     * The catalog sync runs on a plain worker thread; all view work is posted back to the main
     * looper.
     */
    private fun loadDataAsync(showProgress: Boolean) {
        if (showProgress) showProgress()

        val handler = Handler(Looper.getMainLooper())
        Thread {
            // Blocks only the worker thread; a failure here ends the thread before anything is
            // posted.
            sm3MDNew.core.evsaTo.syncCompanyCatalog(companyId)
            // A zero delay posts the reload to run as soon as the main thread is free, after the
            // sync has returned.
            handler.postDelayed({
                loadCompanyData()
                hideProgress()
                // Detaches the current adapter before refreshList installs a new one, so the pager
                // is rebuilt from the refreshed tabCount.
                binding.viewPager.adapter = null
                refreshList()
            }, 0)
        }.start()
    }

    // ============================================================
    // Category list
    // ============================================================

    private fun loadCategories() {
        // An empty filter string and null are passed unchanged; hasCategories is false only when
        // the repository returns null, not when it returns an empty array.
        categoryItems = sm3MDNew.core.repository.getCategories(companyId, "", null)
        hasCategories = categoryItems != null
        categoryListView.adapter = CategoryListAdapter()
    }

    // ============================================================
    // Drawer / Filter actions
    // ============================================================

    private fun closeDrawer() {
        // Every drawer in this screen opens from the right edge, so all open and close calls use
        // Gravity.RIGHT.
        binding.drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    /**
     * Rows below categoryLimit filter the product list in place. The extra last row opens the full
     * category screen, whose result is handled in onActivityResult.
     */
    private fun onCategorySelected(position: Int) {
        if (pagerMode != 1) closeDrawer()

        if (position < sm3MDNew.core.categoryLimit) {
            // Does nothing when the pager's current fragment is not a product list.
            val fragment = getCurrentFragment() ?: return
            fragment.setSearchKeyword(null)
            fragment.setSearchMode(13)
            // Search mode 13 plus the category's element 2 as the field; element 1 is shown as the
            // status text.
            fragment.setSearchField(categoryItems!![position]!![2])
            fragment.setStatusText(categoryItems!![position]!![1] ?: "")
            sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        } else {
            // "More category" - launch category activity
            val intent = Intent(this, UTBABsnCategoryMain::class.java)
            intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
            // companyInfo must be loaded here; a null value throws on the !!.
            intent.putExtra(resources.getString(R.string.intentExtraItemType), companyInfo!![0])
            startActivityForResult(intent, CATEGORY_REQUEST_CODE)
        }
        closeDrawer()
    }

    /**
     * Looks the fragment up by the pager's container id and returns null for the detail page or
     * when nothing is attached.
     */
    private fun getCurrentFragment(): ProductListFragment? {
        val frag = supportFragmentManager.findFragmentById(R.id.UTBAPgDrawerViewPager)
        return if (frag is ProductListFragment) frag else null
    }

    /**
     * Example: [1, 3] returns false, [2, 7] returns true, and [] returns false.
     */
    private fun hasUnknownPackage(packages: IntArray): Boolean {
        if (packages.isEmpty()) return false
        val known = intArrayOf(1, 2, 3, 4, 5)
        for (p in packages) {
            if (p !in known) return true
        }
        return false
    }

    /**
     * Prefers the entry of allItems selected by the Arritem intent int and falls back to phones;
     * element 8 of whichever array is used is passed to resolveId.
     */
    private fun resolveCompanyId(): String {
        val infoList = bIntentInfo.allItems
        if (infoList != null) {
            // allItems being non-null implies the extras bundle exists here; a missing bundle
            // throws on the !!.
            val bundle = intent.extras!!
            val arrItem = bundle.getInt(resources.getString(R.string.IntentExtra_Arritem))
            val repo = sm3MDNew.core.repository
            val idFromItem = repo.resolveId(infoList[0][arrItem][8])
            if (idFromItem.isNotEmpty()) return idFromItem
            return repo.resolveId(bIntentInfo.phones[8])
        }
        return sm3MDNew.core.repository.resolveId(bIntentInfo.phones[8])
    }

    // ============================================================
    // CustomActionBar
    // ============================================================

    private fun setupActionBar() {
        val colorWhite = ContextCompat.getColor(this, R.color.appColorWhite)

        // Header background
        binding.drawerPanel.setBackgroundColor(colorWhite)

        // The search bar and the filter row share the title container; only one of them is visible
        // at a time.
        searchView = layoutInflater.inflate(R.layout.action_bar_search, null)
        searchView.id = R.id.id_custom_text_view
        searchBarTxtSearch = searchView.findViewById(R.id.ActionBarSearchTxtSearch)

        val titleRl = findViewById<RelativeLayout>(R.id.ListviewWithCustomTitleRlTitle)
        titleRl.setBackgroundColor(colorWhite)
        // Clears any views from the layout before the filter row and the search bar are added.
        titleRl.removeAllViews()

        val filterView = layoutInflater.inflate(R.layout.action_bar_filter, null)
        val filterParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        titleRl.addView(filterView, filterParams)
        drawerRlActionBar = titleRl.findViewById(R.id.ActionBarFilterMainRl)
        // setupFilterButtons runs after the filter view is attached; it finds its labels through
        // drawerPanel.
        setupFilterButtons()

        val searchParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        titleRl.addView(searchView, searchParams)
        // setupSearchBar needs searchView and searchBarTxtSearch, which were assigned just above.
        setupSearchBar()
        // The search bar starts hidden and is opened by the drawer's search label.
        searchView.visibility = View.GONE

        // Category list
        findViewById<LinearLayout>(R.id.ListViewWithCustomTitleLlSeparator)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor))
        categoryListView = findViewById(R.id.ListviewWithCustomTitleLstV)
        categoryListView.setDivider(ContextCompat.getDrawable(this, R.drawable.list_divider_gray))
        // The divider height is in pixels; one pixel keeps a thin line between category rows.
        categoryListView.dividerHeight = 1
        categoryListView.setOnItemClickListener { _, _, position, _ ->
            onCategorySelected(position)
        }

        // Closing on slide and on drag blocks the drawer on the detail page, so it stays usable
        // only on page 1.
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (pagerMode != 1) closeDrawer()
            }
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_DRAGGING && pagerMode != 1) closeDrawer()
            }
        })
    }

    /**
     * The four drawer labels act on the current product list fragment; the labels are looked up in
     * drawerPanel each time this runs.
     */
    private fun setupFilterButtons() {
        val colorTransparent = ContextCompat.getColor(this, R.color.TransparentColor)
        val colorDark = ContextCompat.getColor(this, R.color.MainCategoryListDark)

        val lblFilter = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblFilter)
        val lblPriceHtoL = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceHtoL)
        val lblPriceLtoH = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceLtoH)
        val lblSearch = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblSearch)

        // On API levels below 26 the icon typeface is set in code; from 26 up the labels keep the
        // typeface from their layout.
        if (Build.VERSION.SDK_INT < 26) {
            lblFilter.typeface = sm3MDNew.core.typeface
            lblPriceHtoL.typeface = sm3MDNew.core.typeface
            lblPriceLtoH.typeface = sm3MDNew.core.typeface
            lblSearch.typeface = sm3MDNew.core.typeface
        }

        lblFilter.setOnClickListener {
            val fragment = getCurrentFragment() ?: return@setOnClickListener
            // The filter label toggles: it hides an active tag filter, otherwise it opens the
            // direct filter.
            if (fragment.hasTagFilter()) {
                fragment.hideTagFilter()
            } else {
                fragment.showDirectFilter()
            }
            closeDrawer()
        }

        lblPriceHtoL.setOnClickListener { onPriceSortClick(it as TextView, colorDark, colorTransparent) }
        lblPriceLtoH.setOnClickListener { onPriceSortClick(it as TextView, colorDark, colorTransparent) }

        lblSearch.setOnClickListener {
            searchView.visibility = View.VISIBLE
            drawerRlActionBar.visibility = View.GONE
        }
    }

    /**
     * Toggles the price order on the tapped label and always clears the other label, so at most
     * one is highlighted. Example: default order, tap high-to-low gives orderPriceDesc; tap it
     * again gives orderPriceDefault.
     */
    private fun onPriceSortClick(label: TextView, activeColor: Int, inactiveColor: Int) {
        val fragment = getCurrentFragment() ?: return
        if (label.id == R.id.ActionBarFilterLblPriceHtoL) {
            if (fragment.getOrderType() != orderPriceDesc) {
                fragment.setOrderType(orderPriceDesc)
                label.setBackgroundColor(activeColor)
            } else {
                fragment.setOrderType(orderPriceDefault)
                label.setBackgroundColor(inactiveColor)
            }
            binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceLtoH)
                .setBackgroundColor(inactiveColor)
        } else {
            if (fragment.getOrderType() != orderPriceAsc) {
                fragment.setOrderType(orderPriceAsc)
                label.setBackgroundColor(activeColor)
            } else {
                fragment.setOrderType(orderPriceDefault)
                label.setBackgroundColor(inactiveColor)
            }
            binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceHtoL)
                .setBackgroundColor(inactiveColor)
        }
        // The order change only reaches the list after the fragment is reloaded.
        sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    /**
     * Wires the search bar: the delete label's visibility follows the text through
     * VisibilityTextWatcher; back restores the filter row; search and the keyboard action both
     * submit.
     */
    private fun setupSearchBar() {
        val colorBlack = ContextCompat.getColor(this, R.color.appColorBlack)
        val colorHint = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)

        searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.appColorWhite))

        val btnBack = searchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        val btnDel = searchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        val btnSearch = searchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)

        if (Build.VERSION.SDK_INT < 26) {
            btnBack.typeface = sm3MDNew.core.typeface
            btnDel.typeface = sm3MDNew.core.typeface
            btnSearch.typeface = sm3MDNew.core.typeface
        }

        btnBack.setTextColor(colorBlack)
        btnDel.setTextColor(colorBlack)
        btnSearch.setTextColor(colorBlack)

        searchBarTxtSearch.setTextColor(colorBlack)
        searchBarTxtSearch.setHintTextColor(colorHint)
        searchBarTxtSearch.addTextChangedListener(VisibilityTextWatcher(btnDel))

        // Any editor action, whatever the action id, submits the search and is reported as
        // handled.
        searchBarTxtSearch.setOnEditorActionListener { _, _, _ ->
            submitSearch()
            true
        }

        btnBack.setOnClickListener {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
            drawerRlActionBar.visibility = View.VISIBLE
        }

        btnDel.setOnClickListener {
            searchBarTxtSearch.text.clear()
        }

        btnSearch.setOnClickListener { submitSearch() }
    }

    /**
     * Empty input is ignored and the keyboard stays open; otherwise the trimmed keyword is set and
     * the list reloads.
     */
    private fun submitSearch() {
        if (searchBarTxtSearch.text.isEmpty()) return
        inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
        val keyword = searchBarTxtSearch.text.toString().trim()
        val fragment = getCurrentFragment() ?: return
        fragment.setSearchKeyword(keyword)
        sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    // ============================================================
    // Buttons (Order + Messenger)
    // ============================================================

    private fun setupButtons() {
        // Applies the same below-26 typeface rule as the drawer labels.
        if (Build.VERSION.SDK_INT < 26) {
            binding.expandButton.typeface = sm3MDNew.core.typeface
            binding.orderLabel.typeface = sm3MDNew.core.typeface
            binding.countLabel.typeface = sm3MDNew.core.typeface
            binding.messengerButton.typeface = sm3MDNew.core.typeface
        }

        binding.orderButton.visibility = View.GONE
        binding.messengerButton.visibility = View.GONE
        // Keyed tag storing whether the expand menu is open; it starts as false, so the first tap
        // opens it.
        binding.expandButton.setTag(R.id.id_isItemActive, false)

        // Opening shows each button only if updateTabs stored a true flag in its tag; closing
        // always hides both. The keyed tag flips on every tap.
        binding.expandButton.setOnClickListener { view ->
            val isActive = view.getTag(R.id.id_isItemActive) as Boolean
            if (isActive) {
                binding.orderButton.visibility = View.GONE
                binding.messengerButton.visibility = View.GONE
            } else {
                // A tag that has not been set counts as false, so the buttons stay hidden until
                // updateTabs has run.
                val hasItems = if (binding.orderLabel.tag != null) binding.orderLabel.tag as Boolean else false
                binding.orderButton.visibility = if (hasItems) View.VISIBLE else View.GONE
                
                val hasMessenger = if (binding.messengerButton.tag != null) binding.messengerButton.tag as Boolean else false
                binding.messengerButton.visibility = if (hasMessenger) View.VISIBLE else View.GONE
            }
            view.setTag(R.id.id_isItemActive, !isActive)
        }

        binding.orderButton.setOnClickListener { openProductOrder() }

        binding.messengerButton.setOnClickListener {
            // The button is shown only when element 1 was non-null in updateTabs, which is what
            // these !! operators rely on.
            openMessenger(companyInfoStrings!![1]!!)
        }
    }

    private fun openProductOrder() {
        // Nothing opens until the product count summary has been loaded.
        if (companyCategoryInfo == null) return
        val intent = Intent(this, ProductOrder::class.java)
        val key = resources.getString(R.string.intentExtraCompanyInfo)
        intent.putExtra(key, companyInfoStrings!![0])
        intent.putExtra(resources.getString(R.string.intentExtraCurLat), companyId)
        // Request code 11 is matched in onActivityResult to refresh the count banner after
        // ordering.
        startActivityForResult(intent, 11)
    }

    private fun openMessenger(fbId: String) {
        // The URI is the prefix resource followed by the id, opened by whichever app handles
        // ACTION_VIEW for it.
        val pageId = resources.getString(R.string.fbMessengerUriPrefix) + fbId
        val uri = Uri.parse(pageId)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    // ============================================================
    // Result / Lifecycle
    // ============================================================

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked; returning from the category screen always resets the
        // list to mode 12 with no keyword and no field.
        if (requestCode == CATEGORY_REQUEST_CODE) {
            val fragment = getCurrentFragment() ?: return
            fragment.setSearchMode(12)
            fragment.setSearchKeyword("")
            fragment.setSearchField(null)
            sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        } else if (requestCode == 11) {
            // Re-reads the product count so the banner reflects orders placed on the order screen.
            companyCategoryInfo = sm3MDNew.core.repository.getProductCountInfo(companyId)
            updateBanner()
        }
    }

    /**
     * With two tabs on page 1, back closes the search bar first, then the drawer, then the
     * activity; on other pages it finishes directly; with one tab the default behaviour applies.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (tabCount > 1) {
            if (pagerMode == 1) {
                if (searchView.visibility == View.VISIBLE) {
                    searchView.visibility = View.GONE
                    inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
                    drawerRlActionBar.visibility = View.VISIBLE
                } else if (binding.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    closeDrawer()
                } else {
                    finish()
                }
            } else {
                finish()
            }
        } else {
            super.onBackPressed()
        }
    }

    // ============================================================
    // Inner classes
    // ============================================================

    private inner class CategoryListAdapter : BaseAdapter() {
        /**
         * Example: categoryLimit 10 and 15 categories give 11 rows, the last being "More
         * Category"; 7 categories give 7 rows.
         */
        override fun getCount(): Int {
            val items = categoryItems ?: return 0
            return if (items.size > sm3MDNew.core.categoryLimit) sm3MDNew.core.categoryLimit + 1 else items.size
        }

        /**
         * The item is just its position; callers index categoryItems themselves.
         */
        override fun getItem(position: Int): Any = position
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The typeface and colour are set only when a row is inflated, because recycled rows
            // already carry them.
            val view = convertView ?: layoutInflater.inflate(R.layout.row1, parent, false).apply {
                val label = findViewById<TextView>(R.id.r1_Lbl)
                label.typeface = sm3MDNew.core.typeface
                label.setTextColor(ContextCompat.getColor(this@BusinessDetailMain, R.color.appColorBlack))
            }
            val label = view.findViewById<TextView>(R.id.r1_Lbl)
            val text = if (position >= sm3MDNew.core.categoryLimit) {
                "More Category"
            } else {
                // Uses the category's element 1 as the row label.
                categoryItems!![position]!![1]
            }
            label.text = TextFormatter.format(text)
            return view
        }
    }

    /**
     * Builds the pages lazily and caches each fragment by position for as long as this adapter
     * lives.
     */
    private inner class BusinessDetailPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        /**
         * Holds one slot per position; a null slot means that page has not been created yet.
         */
        private var fragments = Vector<Fragment?>()
        val titles: Array<String>

        init {
            titles = resources.getStringArray(R.array.BusinessDetailPagerTitle)
            // Without order info (element 0), the second tab is titled "Online Catalog" instead of
            // using its resource title.
            if (companyInfoStrings == null || companyInfoStrings!![0] == null) {
                titles[1] = "Online Catalog"
            }
        }

        /**
         * Position 0 is the detail page. Any other position is a product list in search mode 12,
         * filtered by companyInfo element 0, or by companyId when companyInfo is null.
         */
        private fun createFragment(position: Int): Fragment {
            return if (position == 0) {
                BusinessDetailFragment()
            } else {
                val frag = ProductListFragment()
                val bundle = Bundle()
                bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                frag.setSearchMode(12)
                frag.arguments = bundle
                // A non-null companyInfo must have a non-null element 0, or the !! throws.
                val categoryValue = if (companyInfo != null) companyInfo!![0]!! else companyId
                frag.setCategoryFilter(categoryValue)
                frag.setCartIconColor(ContextCompat.getColor(this@BusinessDetailMain, R.color.MainCategoryListDark))
                frag.setTextColor(ContextCompat.getColor(this@BusinessDetailMain, R.color.color_black))
                frag
            }
        }

        /**
         * Example: empty cache and position 1 gives setSize(2) and then [null, list]; a later
         * position 0 fills its null slot without resizing.
         */
        override fun getItem(position: Int): Fragment {
            if (fragments.size > 0 && fragments.size > position) {
                if (fragments[position] == null) {
                    fragments[position] = createFragment(position)
                }
            } else {
                fragments.setSize(position + 1)
                fragments[position] = createFragment(position)
            }
            return fragments[position]!!
        }

        /**
         * Reads the activity's field on each call.
         */
        override fun getCount(): Int = tabCount

        /**
         * Before each page is created, the first child of the pager, if it is the tab strip, gets
         * top padding and the core typeface on every child; each child is cast to TextView.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val tabStrip = container.getChildAt(0)
            if (tabStrip is PagerTabStrip) {
                for (i in 0 until tabStrip.childCount) {
                    val tab = tabStrip.getChildAt(i) as TextView
                    tab.setPadding(0, tabTopPadding, 0, 0)
                    tab.typeface = sm3MDNew.core.typeface
                }
            }
            return super.instantiateItem(container, position)
        }

        /**
         * Titles outside the resource array fall back to the base class.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return if (position < titles.size) TextFormatter.format(titles[position]) else super.getPageTitle(position)
        }
    }
}
