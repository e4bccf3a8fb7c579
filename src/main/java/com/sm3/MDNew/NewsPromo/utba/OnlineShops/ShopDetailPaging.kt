/*
 * Shows one shop: a products tab with a ProductListFragment and, when the company record has a
 * value at index 9, a second details tab with a ShopDetailFragment. A right-side drawer offers
 * categories, price sort and search, and expandable buttons offer ordering and Messenger. The
 * company-info array from the intent gives the id at index 0 and the second tab title at index 2.
 * setupViews styles the screen and calls loadCompany, which builds from the cached record and then
 * refreshes, or waits behind a dialog for a background catalogue sync. setupData then sets
 * tabCount, shop and count info, the pager, the drawer categories and the button state in that
 * order; drawer actions change the ProductListFragment found in the fragment manager and reload it
 * through viewBuilder.
 */
package com.sm3.MDNew.NewsPromo.utba.OnlineShops

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import app.article.list.ProductListFragment
import app.evsato.AppController
import app.ui.binding.BusinessDetailMainBinding

import com.sm3.MDNew.NewsPromo.utba.ProductOrder
import com.sm3.MDNew.NewsPromo.utba.UTBABsnCategoryMain
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew

import shop.ShopDetailFragment

import theme.ThemeColors

import text.TextFormatter

import java.util.Vector
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity

class ShopDetailPaging : FragmentActivity() {

    /**
     * Row passed by the list screens as company info: index 0 is the company id and index 2 the
     * second tab title. It becomes an empty array when the extra is missing.
     */
    private var companyArgs: Array<String> = emptyArray()

    private lateinit var binding: BusinessDetailMainBinding

    /**
     * Company record. Element 0 is the product filter and the item type for the category screen,
     * and a value at element 9 adds the second tab.
     */
    private var companyInfo: Array<String?>? = null
    /**
     * Element 0 enables ordering and the "Online Shop" title; element 1 is the Messenger id.
     */
    private var shopInfo: Array<String?>? = null
    /**
     * Element 0, as an Int, is the count badge value.
     */
    private var productCountInfo: Array<String?>? = null
    private lateinit var inputMethodManager: InputMethodManager
    private var categories: Array<Array<String?>?>? = null

    private lateinit var searchView: View
    private lateinit var drawerRlActionBar: RelativeLayout
    private lateinit var categoryListView: ListView
    private lateinit var searchBarTxtSearch: EditText
    private var themeColor = ThemeColors().getColors()[0]
    private var whiteColor = 0
    private var padding10 = 0
    /**
     * Selected pager page, updated by the page listener and reset to 0 whenever a new adapter is
     * set.
     */
    private var currentTab = 0
    private var defaultPriceOrder = 0
    private var priceAscOrder = 0
    private var priceDescOrder = 0
    private var hasOnlineShop = false
    private var hasFbMessenger = false
    /**
     * Recorded in updateInfoLabels; the expand button reads the same fact from orderLabel's tag.
     */
    private var hasFirstInfo = false
    /**
     * 1 or 2. The pager's getCount returns it, and onBackPressed uses it to choose its handling.
     */
    private var tabCount = 1
    private val categoryRequestCode = 1
    private val orderRequestCode = 11
    private val mainTabIndex = 0
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (sm3MDNew.core == null) {
            sm3MDNew.core = AppController(this)
        }

        companyArgs = intent.extras
            ?.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
            ?: emptyArray()

        binding = BusinessDetailMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
    }

    /**
     * With two tabs on the first tab, an open search bar closes first, then an open drawer (edge 5
     * is the value of Gravity.RIGHT, the edge closeDrawer uses), and only then does the activity
     * finish. On the second tab it finishes directly. With one tab the default back handling runs.
     */
    override fun onBackPressed() {
        if (tabCount > 1) {
            if (currentTab == mainTabIndex) {
                if (searchView.visibility == View.VISIBLE) {
                    searchView.visibility = View.GONE
                    inputMethodManager.hideSoftInputFromWindow(
                        searchBarTxtSearch.windowToken,
                        0
                    )
                    drawerRlActionBar.visibility = View.VISIBLE
                } else if (binding.drawerLayout.isDrawerOpen(5)) {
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

    /**
     * A return from the category screen resets the product fragment to mode 12 with no keyword or
     * field, whatever the result code. A return from the order screen reloads the count badge.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == categoryRequestCode) {
            val productFragment = findShopFragment() ?: return

            productFragment.setSearchMode(12)
            productFragment.setSearchKeyword("")
            productFragment.setSearchField(null)

            sm3MDNew.core.viewBuilder.reloadFragment(
                supportFragmentManager,
                productFragment
            )
        } else if (requestCode == orderRequestCode) {
            productCountInfo = sm3MDNew.core.repository.getProductCountInfo(companyArgs[0])
            updateCountLabel()
        }
    }

    /**
     * hasFbMessenger is read here before updateInfoLabels uses it. The page listener keeps
     * currentTab, the filter icon and the button panel in step with the selected tab. loadCompany
     * runs last because setupData needs the drawer list and buttons built here.
     */
    private fun setupViews() {
        padding10 = resources.getDimension(R.dimen.Padding10).toInt()
        whiteColor = ContextCompat.getColor(this, R.color.appColorWhite)

        inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        defaultPriceOrder = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        priceAscOrder = resources.getInteger(R.integer.ORDER_PRICE_ASC)
        priceDescOrder = resources.getInteger(R.integer.ORDER_PRICE_DESC)
        hasFbMessenger =
            sm3MDNew.core.isAppInstalled(
                resources.getString(R.string.fbMessengerPkgName)
            )

        binding.filterIcon.setBackgroundColor(themeColor)
        binding.filterIcon.setTextColor(whiteColor)
        binding.filterIcon.text =
            TextFormatter.format(
                binding.filterIcon.resources.getString(
                    R.string.mdLblFilterIcon
                )
            )
        binding.filterIcon.typeface = sm3MDNew.core.typeface

        binding.filterIcon.setOnClickListener {
            binding.drawerLayout.openDrawer(Gravity.RIGHT)
        }

        setupActionBar()
        setupInfoButtons()

        binding.pagerTabStrip.setGravity(Gravity.CENTER_VERTICAL)
        binding.pagerTabStrip.setTabIndicatorColor(whiteColor)
        binding.pagerTabStrip.setBackgroundColor(themeColor)

        binding.viewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) { }

                override fun onPageSelected(position: Int) {
                    currentTab = position
                    updateTabVisibility(currentTab)
                }

                override fun onPageScrollStateChanged(state: Int) { }
            }
        )

        loadCompany()
    }

    /**
     * searchBarTxtSearch is looked up before setupFilterViews; the filter bar is added to the
     * header first, then the search bar on top of it, hidden until the search label is tapped.
     */
    private fun setupActionBar() {
        binding.drawerPanel.setBackgroundColor(whiteColor)

        searchView = layoutInflater.inflate(R.layout.action_bar_search, null)
            .also {
                it.id = R.id.id_custom_text_view
            }

        searchBarTxtSearch = searchView.findViewById(R.id.ActionBarSearchTxtSearch)

        val title = findViewById<RelativeLayout>(R.id.ListviewWithCustomTitleRlTitle)
        title.setBackgroundColor(whiteColor)
        title.removeAllViews()
        title.addView(
            layoutInflater.inflate(R.layout.action_bar_filter, null),
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Taken from the filter bar just added; it is hidden while the search bar is shown and
        // shown again when search closes.
        drawerRlActionBar = title.findViewById(R.id.ActionBarFilterMainRl)
        setupFilterViews()

        title.addView(
            searchView,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        setupSearchViews()
        searchView.visibility = View.GONE

        findViewById<LinearLayout>(R.id.ListViewWithCustomTitleLlSeparator)
            .setBackgroundColor(
                ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)
            )

        categoryListView = findViewById(R.id.ListviewWithCustomTitleLstV)
        categoryListView.divider =
            ContextCompat.getDrawable(this, R.drawable.list_divider_gray)
        categoryListView.dividerHeight = 1

        categoryListView.setOnItemClickListener { _, _, position, _ ->
            openShopItem(position)
        }

        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(view: View) { }
            override fun onDrawerClosed(view: View) { }
            // While another tab is showing, a drag or any slide of the drawer closes it again, so
            // the drawer only opens on the product tab.
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_DRAGGING &&
                    currentTab != mainTabIndex
                ) {
                    closeDrawer()
                }
            }

            override fun onDrawerSlide(view: View, slideOffset: Float) {
                if (currentTab != mainTabIndex) {
                    closeDrawer()
                }
            }
        })
    }

    /**
     * The expand, order and Messenger buttons share one oval drawable; the count badge gets its
     * own. The expand button's active flag starts false, and the order and Messenger buttons start
     * hidden.
     */
    private fun setupInfoButtons() {
        val bg = sm3MDNew.core.createBackground(
            this,
            GradientDrawable.OVAL,
            themeColor,
            0,
            0,
            0,
            null
        )

        binding.expandButton.background = bg
        binding.expandButton.setTextColor(whiteColor)
        binding.expandButton.setTag(R.id.id_isItemActive, false)
        binding.expandButton.typeface = sm3MDNew.core.typeface

        binding.orderLabel.background = bg
        binding.orderLabel.setTextColor(whiteColor)
        binding.orderLabel.typeface = sm3MDNew.core.typeface

        binding.countLabel.background =
            sm3MDNew.core.createBackground(
                this,
                GradientDrawable.OVAL,
                themeColor,
                0,
                0,
                0,
                null
            )
        binding.countLabel.setTextColor(whiteColor)

        binding.countLabel.typeface = sm3MDNew.core.typeface

        binding.messengerButton.background = bg
        binding.messengerButton.setTextColor(whiteColor)
        binding.messengerButton.visibility = View.GONE
        binding.messengerButton.typeface = sm3MDNew.core.typeface

        binding.orderButton.visibility = View.GONE

        // Toggles the order and Messenger buttons using the tags set by updateInfoLabels, where a
        // missing tag counts as false, then flips its own active flag.
        binding.expandButton.setOnClickListener { view ->
            val isActive =
                view.getTag(R.id.id_isItemActive) as Boolean
            if (isActive) {
                binding.orderButton.visibility = View.GONE
                binding.messengerButton.visibility = View.GONE
            } else {
                val hasCall = binding.orderLabel.tag as Boolean?
                    ?: false
                binding.orderButton.visibility =
                    if (hasCall) View.VISIBLE else View.GONE

                val hasMessage = binding.messengerButton.tag as Boolean?
                    ?: false
                binding.messengerButton.visibility =
                    if (hasMessage) View.VISIBLE else View.GONE
            }
            view.setTag(
                R.id.id_isItemActive,
                !isActive
            )
        }

        binding.orderButton.setOnClickListener {
            openOrder()
        }

        binding.messengerButton.setOnClickListener {
            openMessenger(shopInfo!![1]!!)
        }
    }

    /**
     * Below Android O the labels get the core typeface set explicitly. The price labels toggle
     * their order with the theme colour for active and transparent for inactive.
     */
    private fun setupFilterViews() {
        val bgColor = themeColor
        val transparent = ContextCompat.getColor(
            this,
            R.color.TransparentColor
        )

        val filterLabel =
            binding.drawerPanel.findViewById<TextView>(
                R.id.ActionBarFilterLblFilter
            )
        val priceHtoL =
            binding.drawerPanel.findViewById<TextView>(
                R.id.ActionBarFilterLblPriceHtoL
            )
        val priceLtoH =
            binding.drawerPanel.findViewById<TextView>(
                R.id.ActionBarFilterLblPriceLtoH
            )
        val searchLabel =
            binding.drawerPanel.findViewById<TextView>(
                R.id.ActionBarFilterLblSearch
            )

        if (Build.VERSION.SDK_INT <
            Build.VERSION_CODES.O
        ) {
            filterLabel.typeface = sm3MDNew.core.typeface
            priceHtoL.typeface = sm3MDNew.core.typeface
            priceLtoH.typeface = sm3MDNew.core.typeface
            searchLabel.typeface = sm3MDNew.core.typeface
        }

        // Hides the product fragment's tag filter when it has one, otherwise asks it to show its
        // direct filter; the drawer closes either way.
        filterLabel.setOnClickListener {
            val productFragment = findShopFragment() ?: return@setOnClickListener

            if (productFragment.hasTagFilter()) {
                productFragment.hideTagFilter()
            } else {
                productFragment.showDirectFilter()
            }

            closeDrawer()
        }

        priceHtoL.setOnClickListener { view ->
            togglePriceOrder(view as TextView, bgColor, transparent)
        }

        priceLtoH.setOnClickListener { view ->
            togglePriceOrder(view as TextView, bgColor, transparent)
        }

        searchLabel.setOnClickListener {
            searchView.visibility = View.VISIBLE
            drawerRlActionBar.visibility = View.GONE
        }
    }

    /**
     * The clear label's visibility follows the characters each edit inserts, and any editor action
     * submits the search.
     */
    private fun setupSearchViews() {
        val black = ContextCompat.getColor(this, R.color.appColorBlack)
        val hint = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)

        searchView.setBackgroundColor(
            ContextCompat.getColor(this, R.color.appColorWhite)
        )

        val backLabel =
            searchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        val clearLabel =
            searchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        val searchLabel =
            searchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)

        if (Build.VERSION.SDK_INT <
            Build.VERSION_CODES.O
        ) {
            backLabel.typeface = sm3MDNew.core.typeface
            clearLabel.typeface = sm3MDNew.core.typeface
            searchLabel.typeface = sm3MDNew.core.typeface
        }

        backLabel.setTextColor(black)
        clearLabel.setTextColor(black)
        searchLabel.setTextColor(black)

        searchBarTxtSearch.setTextColor(black)
        searchBarTxtSearch.setHintTextColor(hint)
        searchBarTxtSearch.addTextChangedListener(
            VisibilityTextWatcher(clearLabel)
        )
        searchBarTxtSearch.setOnEditorActionListener { _, _, _ ->
            submitSearch()
            true
        }

        backLabel.setOnClickListener {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(
                searchBarTxtSearch.windowToken,
                0
            )
            drawerRlActionBar.visibility = View.VISIBLE
        }

        clearLabel.setOnClickListener {
            searchBarTxtSearch.text.clear()
        }

        searchLabel.setOnClickListener {
            submitSearch()
        }
    }

    /**
     * companyArgs must hold the id at index 0; an empty id stops here with no data. needsRefresh
     * holds when the id isn't numeric, has no tbl_company row or the company is disabled, and the
     * screen then waits for the sync. Otherwise the cached record builds the screen at once and
     * the background sync later calls setupData again, which rebuilds the pager and resets
     * currentTab to 0.
     */
    private fun loadCompany() {
        val companyId =
            companyArgs[0].ifEmpty { "" }
        if (companyId.isEmpty()) return

        sm3MDNew.core.setCompanyId(companyId)

        val companyNumber = companyId.toIntOrNull()
        val needsRefresh =
            companyNumber == null ||
                !sm3MDNew.core.repository.rowExists(
                    "tbl_company",
                    " _id = $companyNumber"
                ) || sm3MDNew.core.isCompanyDisabled(companyId)

        if (needsRefresh) {
            loadData(true)
        } else {
            companyInfo =
                sm3MDNew.core.repository.getCompanyInfo(
                    companyId.toInt()
                )
            setupData()
            loadData(false)
        }
    }

    /**
     * The catalogue sync and record reload run off the main thread; the dialog is closed from that
     * thread, and setupData is posted to the main looper because it changes views.
     */
    private fun loadData(showProgress: Boolean) {
        if (showProgress) {
            displayProgress()
        }

        val handler = Handler(Looper.getMainLooper())
        // Refreshes the company data off the main thread, then rebuilds the screen on it
        Thread {
            sm3MDNew.core.evsaTo.syncCompanyCatalog(companyArgs[0])
            companyInfo =
                sm3MDNew.core.repository.getCompanyInfo(
                    companyArgs[0].toInt()
                )
            dismissProgress()
            handler.postDelayed({ setupData() }, 0)
        }.start()
    }

    /**
     * The order matters: tabCount and shopInfo must be set before setPagerAdapter, because the
     * adapter's getCount reads tabCount and its constructor reads shopInfo for the first title.
     * updateTabVisibility then reapplies the tab state.
     */
    private fun setupData() {
        // Two tabs only when companyInfo is non-empty and element 9 is neither null nor empty; the
        // record must then have at least ten elements.
        tabCount = if (
            companyInfo != null &&
            companyInfo!!.isNotEmpty() &&
            !companyInfo!![9].isNullOrEmpty()
        ) {
            2
        } else {
            1
        }

        productCountInfo =
            sm3MDNew.core.repository.getProductCountInfo(companyArgs[0])
        shopInfo =
            sm3MDNew.core.repository.getCompanyDetails(companyArgs[0])

        setPagerAdapter()
        setupCategoryList(companyArgs[0])
        updateInfoLabels()
        updateTabVisibility(currentTab)
    }

    /**
     * A new adapter on each call; currentTab returns to 0 because the new pager starts on the
     * first page.
     */
    private fun setPagerAdapter() {
        currentTab = 0
        binding.viewPager.adapter =
            ShopPagerAdapter()
    }

    /**
     * A null category list sets hasOnlineShop false, which hides the filter icon in
     * updateTabVisibility.
     */
    private fun setupCategoryList(companyId: String) {
        categories = sm3MDNew.core.repository.getCategories(
            companyId,
            "",
            null
        )
        hasOnlineShop = categories != null
        categoryListView.adapter =
            CategoryAdapter()
    }

    /**
     * No shop info, or both elements null, hide the expand button. Otherwise the tags on
     * orderLabel and messengerButton record what the expand button may show; Messenger also needs
     * the app installed.
     */
    private fun updateInfoLabels() {
        if (shopInfo == null ||
            (shopInfo!![0] == null && shopInfo!![1] == null)
        ) {
            binding.expandButton.visibility = View.GONE
            updateCountLabel()
            return
        }

        binding.expandButton.visibility = View.VISIBLE
        hasFirstInfo = shopInfo!![0] != null
        binding.orderLabel.tag = hasFirstInfo
        binding.messengerButton.tag =
            hasFbMessenger && shopInfo!![1] != null
        updateCountLabel()
    }

    /**
     * Example: "3" shows the badge with 3 and moves the order label down by padding10, while "0",
     * an empty value or no info hides it and resets the margin. A present value must parse as an
     * Int.
     */
    private fun updateCountLabel() {
        val params =
            binding.orderLabel.layoutParams as RelativeLayout.LayoutParams

        if (productCountInfo == null ||
            productCountInfo!![0].isNullOrEmpty() ||
            productCountInfo!![0]!!.toInt() < 1
        ) {
            binding.countLabel.visibility = View.GONE
            params.topMargin = 0
        } else {
            binding.countLabel.text =
                TextFormatter.format(
                    productCountInfo!![0]
                )
            binding.countLabel.visibility =
                View.VISIBLE
            params.topMargin = padding10
        }
    }

    /**
     * The filter icon needs both the product tab and loaded categories; the button panel needs
     * only the product tab.
     */
    private fun updateTabVisibility(tabIndex: Int) {
        binding.filterIcon.visibility =
            if (tabIndex == mainTabIndex && hasOnlineShop) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.buttonPanel.visibility =
            if (tabIndex == mainTabIndex) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Each price label toggles its own order and resets the other label. A tap on high-to-low when
     * it isn't active sets descending and highlights it; a second tap restores the default order
     * and clears it. Low-to-high works the same with ascending. The fragment is then reloaded and
     * the drawer closed.
     */
    private fun togglePriceOrder(
        view: TextView,
        activeColor: Int,
        inactiveColor: Int
    ) {
        val productFragment =
            findShopFragment() ?: return

        if (view.id == R.id.ActionBarFilterLblPriceHtoL) {
            if (productFragment.getOrderType() != priceDescOrder) {
                productFragment.setOrderType(priceDescOrder)
                view.setBackgroundColor(activeColor)
            } else {
                productFragment.setOrderType(defaultPriceOrder)
                view.setBackgroundColor(inactiveColor)
            }
            binding.drawerPanel
                .findViewById<TextView>(R.id.ActionBarFilterLblPriceLtoH)
                .setBackgroundColor(inactiveColor)
        } else {
            if (productFragment.getOrderType() != priceAscOrder) {
                productFragment.setOrderType(priceAscOrder)
                view.setBackgroundColor(activeColor)
            } else {
                productFragment.setOrderType(defaultPriceOrder)
                view.setBackgroundColor(inactiveColor)
            }
            binding.drawerPanel
                .findViewById<TextView>(R.id.ActionBarFilterLblPriceHtoL)
                .setBackgroundColor(inactiveColor)
        }

        sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, productFragment)
        closeDrawer()
    }

    /**
     * Empty text does nothing. Otherwise the trimmed text becomes the product fragment's keyword,
     * the fragment is reloaded and the drawer closes.
     */
    private fun submitSearch() {
        if (searchBarTxtSearch.text.isEmpty()) return

        inputMethodManager.hideSoftInputFromWindow(
            searchBarTxtSearch.windowToken,
            0
        )

        val keyword =
            searchBarTxtSearch.text.toString().trim()
        val productFragment =
            findShopFragment() ?: return

        productFragment.setSearchKeyword(keyword)
        sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, productFragment)
        closeDrawer()
    }

    /**
     * Opens a VIEW intent on the Messenger URI prefix from resources followed by the tag.
     */
    private fun openMessenger(messengerTag: String) {
        val uri = Uri.parse(
            StringBuilder(
                resources.getString(R.string.fbMessengerUriPrefix)
            )
                .append(messengerTag)
                .toString()
        )

        startActivity(
            Intent(Intent.ACTION_VIEW, uri)
        )
    }

    /**
     * Needs productCountInfo loaded. It sends shopInfo[0] and the company id under the
     * intentExtraCurLat key and waits for orderRequestCode, which refreshes the badge.
     */
    private fun openOrder() {
        if (productCountInfo == null) return

        startActivityForResult(
            Intent(this, ProductOrder::class.java).apply {
                putExtra(
                    resources.getString(
                        R.string.intentExtraCompanyInfo
                    ),
                    shopInfo!![0]
                )
                putExtra(
                    resources.getString(
                        R.string.intentExtraCurLat
                    ),
                    companyArgs[0]
                )
            },
            orderRequestCode
        )
    }

    /**
     * Positions under categoryLimit filter the product fragment to that category: the keyword is
     * cleared, mode is 13, column 2 is the field and column 1 the status text. The extra "More
     * Category" row opens UTBABsnCategoryMain with companyInfo for a result. The drawer closes in
     * every case.
     */
    private fun openShopItem(index: Int) {
        if (currentTab != mainTabIndex) {
            closeDrawer()
        }

        if (index < sm3MDNew.core.categoryLimit) {
            val productFragment =
                findShopFragment() ?: return
            productFragment.setSearchKeyword(null)
            productFragment.setSearchMode(13)
            productFragment.setSearchField(
                categories!![index]!![2])
            productFragment.setStatusText(
                categories!![index]!![1] ?: "")

            sm3MDNew.core.viewBuilder.reloadFragment(
                supportFragmentManager,
                productFragment
            )
        } else {
            startActivityForResult(
                Intent(this, UTBABsnCategoryMain::class.java).apply {
                    putExtra(
                        resources.getString(
                            R.string.intentExtraCompanyInfo
                        ),
                        companyInfo
                    )
                    putExtra(
                        resources.getString(
                            R.string.intentExtraItemType
                        ),
                        companyInfo!![0]
                    )
                },
                categoryRequestCode
            )
        }

        closeDrawer()
    }

    /**
     * The first call only creates the wait dialog with the label for the current language; later
     * calls show the same dialog again.
     */
    private fun displayProgress() {
        val dialog = progressDialog
        if (dialog == null) {
            progressDialog =
                sm3MDNew.core.viewBuilder.createWaitDialog(
                    this,
                    resources.getStringArray(R.array.PleaseWaitLabels)[
                        sm3MDNew.core.getLanguageIndex(this)
                    ]
                )
        } else {
            dialog.show()
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing.
     */
    private fun dismissProgress() {
        progressDialog
            ?.takeIf { it.isShowing }
            ?.dismiss()
    }

    /**
     * Takes the first ProductListFragment the fragment manager holds, whichever page is selected;
     * null makes every caller return early.
     */
    private fun findShopFragment():
            ProductListFragment? =
        supportFragmentManager.fragments
            .firstOrNull { it is ProductListFragment }
                as ProductListFragment?

    private fun closeDrawer() {
        binding.drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    /**
     * Titles are fixed when the adapter is built: page 0 is "Online Shop" when shopInfo[0] exists,
     * else "Online Catalogue", and page 1 is companyArgs[2]. So shopInfo must be loaded first, and
     * companyArgs needs at least three entries.
     */
    private inner class ShopPagerAdapter :
        FragmentPagerAdapter(supportFragmentManager) {

        private var fragments =
            Vector<Fragment?>()
        private val titles: Array<String>

        init {
            val hasFirstTab =
                shopInfo != null &&
                        shopInfo!![0] != null
            titles = arrayOf(
                if (hasFirstTab) {
                    "Online Shop"
                } else {
                    "Online Catalogue"
                },
                companyArgs[2]
            )
        }

        override fun getCount(): Int = tabCount

        override fun getPageTitle(position: Int): CharSequence? =
            if (position < titles.size) {
                TextFormatter.format(
                    titles[position]
                )
            } else {
                super.getPageTitle(position)
            }

        /**
         * Caches fragments per position. Example: with an empty cache, position 1 grows the Vector
         * to size 2 with null at 0 and a new page at 1, and a later request for position 0 fills
         * that null.
         */
        override fun getItem(position: Int): Fragment {
            if (fragments.size > 0 &&
                fragments.size > position
            ) {
                if (fragments[position] == null) {
                    fragments[position] =
                        createPage(position)
                }
            } else {
                fragments.setSize(position + 1)
                fragments[position] =
                    createPage(position)
            }
            return fragments[position]!!
        }

        /**
         * Page 0 is the product list; every other page is a ShopDetailFragment that receives
         * companyArgs under the company-info key.
         */
        private fun createPage(position: Int): Fragment {
            return if (position == 0) {
                createProductPage()
            } else {
                ShopDetailFragment().apply {
                    arguments = Bundle().apply {
                        putStringArray(
                            this@ShopDetailPaging.resources.getString(
                                R.string.intentExtraCompanyInfo
                            ),
                            companyArgs
                        )
                    }
                }
            }
        }

        /**
         * Search mode 12, filtered by companyInfo[0] or by the raw id when no record is loaded,
         * with the theme colour for the cart icon and white text.
         */
        private fun createProductPage():
                ProductListFragment =
            ProductListFragment().apply {
                arguments = Bundle().apply {
                    putStringArray(
                        this@ShopDetailPaging.resources.getString(
                            R.string.intentExtraCompanyInfo
                        ),
                        companyInfo
                    )
                }
                setSearchMode(12)
                setCategoryFilter(
                    if (companyInfo != null) {
                        companyInfo!![0]!!
                    } else {
                        companyArgs[0]
                    }
                )
                setAnalyticScreenName(
                    this@ShopDetailPaging.resources.getString(
                        R.string.NewsPromoOnlineShopDetailScreenName
                    ))
                setCartIconColor(themeColor)
                setTextColor(whiteColor)
            }

        /**
         * When the container's first child is the PagerTabStrip, each of its children is cast to
         * TextView and given top padding and the core typeface.
         */
        override fun instantiateItem(
            container: ViewGroup,
            position: Int
        ): Any {
            val strip =
                container.getChildAt(0)
            if (strip != null &&
                strip is PagerTabStrip
            ) {
                for (
                index in 0 until
                strip.childCount
                ) {
                    (strip.getChildAt(index) as TextView)
                        .apply {
                            setPadding(
                                0,
                                padding10,
                                0,
                                0
                            )
                            typeface = sm3MDNew.core.typeface
                        }
                }
            }

            return super.instantiateItem(
                container,
                position
            )
        }
    }

    private inner class CategoryAdapter : BaseAdapter() {

        /**
         * Caps the rows at categoryLimit plus one: with a limit of 5 and 8 categories there are 6
         * rows, and the sixth reads "More Category".
         */
        override fun getCount(): Int =
            when {
                categories == null -> 0
                categories!!.size >
                        sm3MDNew.core.categoryLimit -> {
                    sm3MDNew.core.categoryLimit + 1
                }

                else -> categories!!.size
            }

        override fun getItem(position: Int): Any =
            position

        override fun getItemId(position: Int): Long =
            position.toLong()

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val view =
                convertView
                    ?: layoutInflater
                        .inflate(R.layout.row1, parent, false)
                        .also {
                            (
                                    it.findViewById<TextView>(R.id.r1_Lbl)).apply {
                                typeface = sm3MDNew.core.typeface
                                setTextColor(
                                    ContextCompat.getColor(
                                        this@ShopDetailPaging,
                                        R.color.appColorBlack
                                    )
                                )
                            }
                        }

            // Positions at or past the limit show "More Category"; others show column 1 of their
            // category.
            val text =
                if (position >=
                    sm3MDNew.core.categoryLimit
                ) {
                    "More Category"
                } else {
                    categories!![position]!![1]
                }

            (view.findViewById<TextView>(
                R.id.r1_Lbl
            )).text =
                TextFormatter.format(text)

            return view
        }
    }

    private class VisibilityTextWatcher(private val textView: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        /**
         * Visibility follows count, the characters inserted by this change: typing shows the view,
         * and a deletion or clear hides it.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (count > 0) {
                if(textView.visibility != View.VISIBLE) {
                    textView.visibility = View.VISIBLE
                }
            } else {
                textView.visibility = View.GONE
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
}
