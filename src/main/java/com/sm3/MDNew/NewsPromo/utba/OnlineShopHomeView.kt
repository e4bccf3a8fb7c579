/*
 * Shows one company's products in a single-page ViewPager and gives it a right-hand drawer with a
 * category list, price sort toggles, a filter toggle and a search bar. onCreate reads the company
 * id and builds every view. ensureCompanyData then either shows locally stored rows at once and
 * syncs in the background, or shows a wait dialog and syncs first. The sync thread refills
 * categoryInfo, promoInfo and companyInfo, then posts refreshUi to the main looper, which rebuilds
 * the pager, category list and buttons from those arrays. Drawer actions change the
 * ProductListFragment found in the pager container and reload it through viewBuilder.
 */
package com.sm3.MDNew.NewsPromo.utba

import android.app.Dialog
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
import androidx.viewpager.widget.PagerTabStrip
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import app.evsato.AppController
import app.ui.binding.BusinessDetailMainBinding
import text.TextFormatter
import app.article.list.ProductListFragment
import theme.ThemeColors
import java.util.Vector

class OnlineShopHomeView : FragmentActivity() {

    private lateinit var binding: BusinessDetailMainBinding
    /**
     * Each row is a string array: index 1 is the label shown in the drawer and index 2 is passed
     * to the fragment as the search field. It stays null until loadCategories runs.
     */
    private var categories: Array<Array<String?>?>? = null
    /**
     * A non-null index 0 enables the order button and the "Online Shop" tab title. Index 1 is
     * appended to the messenger URI prefix.
     */
    private var companyInfo: Array<String?>? = null
    /**
     * Index 0 is the fragment's category filter and the item type sent to the category screen.
     * When this is null, loadCompanyData stops early and the other two arrays keep their previous
     * values.
     */
    private var categoryInfo: Array<String?>? = null
    /**
     * Index 0 is parsed as an integer count for countLabel. It is reloaded when the order screen
     * (request code 11) returns.
     */
    private var promoInfo: Array<String?>? = null
    private var progressDialog: Dialog? = null
    /**
     * onActivityResult resets the fragment for this code whatever the result code is.
     */
    private val CATEGORY_REQUEST_CODE = 1

    private var textColor = 0
    private var hasMessenger = false
    /**
     * Mirrors whether the repository returned a category array. It blocks dragging the drawer open
     * and hides the filter icon.
     */
    private var hasCategories = false
    /**
     * The three order values come from integer resources, and updateSortFilter switches the
     * fragment between them.
     */
    private var defaultPriceOrder = 0
    private var ascPriceOrder = 0
    private var descPriceOrder = 0
    /**
     * Used both as the top padding of the tab labels and as countLabel's top margin on orderLabel.
     */
    private var topPadding = 0
    private var companyId = ""
    private var primaryColor = ThemeColors().getColors()[0]
    private lateinit var inputMethodManager: InputMethodManager

    // ActionBar UI elements
    private lateinit var searchView: View
    private lateinit var rlDrawerTitle: RelativeLayout
    private lateinit var categoryListView: ListView
    private lateinit var priceHighToLowLabel: TextView
    private lateinit var priceLowToHighLabel: TextView
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = BusinessDetailMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the extra is missing, companyId stays empty, so ensureCompanyData loads nothing and
        // no pager adapter is ever set.
        intent.extras?.let {
            companyId = it.getString(resources.getString(R.string.intentExtraID), "")
        }

        textColor = ContextCompat.getColor(this, R.color.appColorWhite)
        initViews()
    }

    private fun initViews() {
        // Every later call reads the shared sm3MDNew.dfc, so it must exist before anything below
        // runs.
        if (sm3MDNew.dfc == null) {
            sm3MDNew.dfc = AppController(this)
        }

        topPadding = resources.getDimension(R.dimen.Padding10).toInt()
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        defaultPriceOrder = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        ascPriceOrder = resources.getInteger(R.integer.ORDER_PRICE_ASC)
        descPriceOrder = resources.getInteger(R.integer.ORDER_PRICE_DESC)
        // Only combined with a non-null companyInfo[1] does this show the messenger button, in
        // updateButtons.
        hasMessenger = sm3MDNew.dfc.isAppInstalled(resources.getString(R.string.fbMessengerPkgName))

        binding.filterIcon.apply {
            text = TextFormatter.format(resources.getString(R.string.mdLblFilterIcon))
            typeface = sm3MDNew.dfc.typeface
            setTextColor(textColor)
            setOnClickListener { binding.drawerLayout.openDrawer(Gravity.RIGHT) }
        }

        // setupActionBar must run before ensureCompanyData, because refreshUi sets an adapter on
        // categoryListView, which is assigned only in setupActionBar.
        setupActionBar()
        ensureCompanyData()
        styleButtons()
        styleTabs()
    }

    private fun setupActionBar() {
        binding.drawerPanel.setBackgroundColor(textColor)

        val inflater = layoutInflater
        // Inflated without a parent and only attached to rlDrawerTitle after the filter bar, so
        // both bars share the drawer title area.
        searchView = inflater.inflate(R.layout.action_bar_search, null).apply {
            id = R.id.id_custom_text_view
        }

        rlDrawerTitle = findViewById(R.id.ListviewWithCustomTitleRlTitle)
        rlDrawerTitle.setBackgroundColor(textColor)
        // The title area is emptied and then holds the filter bar and the search bar, both full
        // width. Only one is visible at a time: the search bar starts GONE, and showing it hides
        // ActionBarFilterMainRl.
        rlDrawerTitle.removeAllViews()

        val drawerTitle = inflater.inflate(R.layout.action_bar_filter, null)
        rlDrawerTitle.addView(drawerTitle, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT))

        // This must follow addView, because the labels are looked up through rlDrawerTitle.
        setupFilterLabels()
        rlDrawerTitle.addView(searchView, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT))

        setupSearchBar()
        searchView.visibility = View.GONE

        findViewById<LinearLayout>(R.id.ListViewWithCustomTitleLlSeparator)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor))

        categoryListView = findViewById<ListView>(R.id.ListviewWithCustomTitleLstV).apply {
            setDivider(ContextCompat.getDrawable(this@OnlineShopHomeView, R.drawable.list_divider_gray))
            dividerHeight = 1
            // The position goes straight to openCategory. When the list is capped, the last row's
            // position equals categoryLimit.
            setOnItemClickListener { _, _, position, _ -> openCategory(position) }
        }

        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {
                // Keep the drawer shut while there are no categories to show
                if (newState == DrawerLayout.STATE_DRAGGING && !hasCategories) {
                    closeDrawer()
                }
            }
        })
    }

    private fun openCategory(clickItemIndex: Int) {
        // Positions below the limit filter in place. For example, with a limit of 5 and 8
        // categories the adapter shows 6 rows: positions 0 to 4 reload the fragment and position 5
        // ("More Category") opens UTBABsnCategoryMain.
        if (clickItemIndex < sm3MDNew.dfc.categoryLimit) {
            // When no ProductListFragment is found, the method returns before closeDrawer, so the
            // drawer stays open.
            val fragment = getProductFragment() ?: return
            fragment.setSearchMode(13)
            fragment.setSearchField(categories!![clickItemIndex]!![2])
            fragment.setStatusText(categories!![clickItemIndex]!![1] ?: "")
            sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        } else {
            val intent = Intent(this, UTBABsnCategoryMain::class.java).apply {
                putExtra(resources.getString(R.string.intentExtraCompanyInfo), categoryInfo)
                putExtra(resources.getString(R.string.intentExtraItemType), categoryInfo!![0])
            }
            // When this screen returns, onActivityResult sets search mode 12 and clears the
            // keyword and field.
            startActivityForResult(intent, CATEGORY_REQUEST_CODE)
        }
        closeDrawer()
    }

    private fun setupFilterLabels() {
        val lblFilter = rlDrawerTitle.findViewById<TextView>(R.id.ActionBarFilterLblFilter)
        priceHighToLowLabel = rlDrawerTitle.findViewById(R.id.ActionBarFilterLblPriceHtoL)
        priceLowToHighLabel = rlDrawerTitle.findViewById(R.id.ActionBarFilterLblPriceLtoH)
        val lblSearch = rlDrawerTitle.findViewById<TextView>(R.id.ActionBarFilterLblSearch)

        val activeBg = ContextCompat.getColor(this, R.color.MainCategoryListDark)
        val inactiveBg = ContextCompat.getColor(this, R.color.TransparentColor)

        // Below Android O the labels get the controller's typeface. From O on they are left with
        // whatever typeface they already have.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            listOf(lblFilter, priceHighToLowLabel, priceLowToHighLabel, lblSearch).forEach {
                it.typeface = sm3MDNew.dfc.typeface
            }
        }

        lblFilter.setOnClickListener {
            getProductFragment()?.let {
                // Toggles the fragment's filter: an existing tag filter is hidden, otherwise the
                // direct filter is shown. The drawer closes only if a fragment was found.
                if (it.hasTagFilter()) it.hideTagFilter() else it.showDirectFilter()
                closeDrawer()
            }
        }

        // Both sort labels share one handler, which tells them apart by view id.
        priceHighToLowLabel.setOnClickListener { updateSortFilter(it as TextView, activeBg, inactiveBg) }
        priceLowToHighLabel.setOnClickListener { updateSortFilter(it as TextView, activeBg, inactiveBg) }

        // Swaps the drawer title to the search bar. lblBack and onBackPressed swap it back.
        lblSearch.setOnClickListener {
            searchView.visibility = View.VISIBLE
            rlDrawerTitle.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.GONE
        }
    }

    private fun setupSearchBar() {
        val lblBack = searchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        val lblDel = searchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        val lblSearch = searchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        searchEditText = searchView.findViewById(R.id.ActionBarSearchTxtSearch)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            listOf(lblBack, lblDel, lblSearch).forEach { it.typeface = sm3MDNew.dfc.typeface }
        }

        val enabledColor = ContextCompat.getColor(this, R.color.appColorBlack)
        val hintColor = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)

        searchView.setBackgroundColor(textColor)
        listOf(lblBack, lblDel, lblSearch).forEach { it.setTextColor(enabledColor) }
        searchEditText.apply {
            setTextColor(enabledColor)
            setHintTextColor(hintColor)
            addTextChangedListener(VisibilityTextWatcher(lblDel))
            // Any editor action, whatever its id or key event, starts a search and is consumed by
            // returning true.
            setOnEditorActionListener { _, _, _ ->
                performSearch()
                true
            }
        }

        lblBack.setOnClickListener {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
            rlDrawerTitle.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.VISIBLE
        }

        // Clearing the text does not reload the fragment, so the last keyword stays applied until
        // the next search.
        lblDel.setOnClickListener { searchEditText.text.clear() }
        lblSearch.setOnClickListener { performSearch() }
    }

    private fun loadData(showMsg: Boolean) {
        if (showMsg) showProgress()

        // Repository and sync work runs on the new thread. Only the pager and view updates are
        // posted to the main looper, with zero delay, after the sync and reads finish.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            // The fragment lookup and adapters later read the fields written here, which is why
            // refreshUi is posted only after loadCompanyData returns.
            sm3MDNew.dfc.evsaTo.syncCompanyCatalog(companyId)
            loadCompanyData()
            hideProgress()

            handler.postDelayed({
                // The old adapter is detached first, so refreshUi's new TabPagerAdapter picks up a
                // title based on the freshly loaded companyInfo.
                binding.viewPager.adapter = null
                refreshUi()
            }, 0)
        }.start()
    }

    private fun styleButtons() {
        // One drawable is shared by expandButton, orderLabel and messengerButton. countLabel
        // builds its own.
        val bgButton = sm3MDNew.dfc.createBackground(this, 1, primaryColor, 0, 0, 0, null)

        binding.expandButton.apply {
            typeface = sm3MDNew.dfc.typeface
            background = bgButton
            setTextColor(textColor)
        }

        binding.orderLabel.apply {
            typeface = sm3MDNew.dfc.typeface
            background = bgButton
            setTextColor(textColor)
        }

        binding.countLabel.apply {
            typeface = sm3MDNew.dfc.typeface
            background = sm3MDNew.dfc.createBackground(this@OnlineShopHomeView, 1, primaryColor, 0, 0, 0, null)
            setTextColor(textColor)
        }

        binding.messengerButton.apply {
            typeface = sm3MDNew.dfc.typeface
            background = bgButton
            setTextColor(textColor)
            visibility = View.GONE
        }

        binding.buttonPanel.visibility = View.VISIBLE
        binding.orderButton.visibility = View.GONE

        // The tag records whether the extra buttons are shown. On the first click the tag is
        // false, so the allowed buttons appear and the tag becomes true. The next click hides both
        // and sets it back to false.
        binding.expandButton.setTag(R.id.id_isItemActive, false)
        binding.expandButton.setOnClickListener {
            val isAnimating = it.getTag(R.id.id_isItemActive) as Boolean
            if (isAnimating) {
                binding.orderButton.visibility = View.GONE
                binding.messengerButton.visibility = View.GONE
            } else {
                // updateButtons stores these tags as Booleans. Before it runs they are null and
                // count as false.
                val addToCartEnabled = binding.orderLabel.tag as Boolean? ?: false
                if (addToCartEnabled) binding.orderButton.visibility = View.VISIBLE
                else binding.orderButton.visibility = View.GONE

                val messengerEnabled = binding.messengerButton.tag as Boolean? ?: false
                if (messengerEnabled) binding.messengerButton.visibility = View.VISIBLE
                else binding.messengerButton.visibility = View.GONE
            }
            it.setTag(R.id.id_isItemActive, !isAnimating)
        }

        binding.orderButton.setOnClickListener { openProductOrder() }
        // Reachable only while the messenger button is visible, which updateButtons allows only
        // when companyInfo[1] is non-null.
        binding.messengerButton.setOnClickListener { openMessenger(companyInfo!![1]!!) }
    }

    private fun styleTabs() {
        binding.pagerTabStrip.apply {
            setGravity(Gravity.CENTER_VERTICAL)
            setTabIndicatorColor(textColor)
            setTextColor(textColor)
            setBackgroundColor(primaryColor)
        }
    }

    private fun loadCompanyData() {
        // companyId must parse as an Int here; a non-numeric id throws NumberFormatException.
        categoryInfo = sm3MDNew.dfc.repository.getCompanyInfo(companyId.toInt())
        if (categoryInfo == null) return
        promoInfo = sm3MDNew.dfc.repository.getProductCountInfo(companyId)
        companyInfo = sm3MDNew.dfc.repository.getCompanyDetails(companyId)
    }

    private fun ensureCompanyData() {
        // An empty id skips the sync, the data load and the UI refresh entirely.
        if (companyId.isEmpty()) return

        sm3MDNew.dfc.setCompanyId(companyId)
        // With a stored company row that is not disabled, cached data is shown at once and synced
        // quietly. Otherwise the user waits behind the dialog until the sync finishes.
        if (sm3MDNew.dfc.repository.rowExists("tbl_company", " _id = $companyId") && !sm3MDNew.dfc.isCompanyDisabled(companyId)) {
            loadCompanyData()
            refreshUi()
            loadData(false)
        } else {
            loadData(true)
        }
    }

    private fun updateButtons() {
        // && binds tighter than ||, so the expand button is hidden when companyInfo is null or
        // both entries are null. For example, [null, "x"] keeps it visible.
        if (companyInfo == null || companyInfo!![0] == null && companyInfo!![1] == null) {
            binding.expandButton.visibility = View.GONE
            updatePromoBanner()
            return
        }

        binding.expandButton.visibility = View.VISIBLE
        binding.orderLabel.tag = companyInfo!![0] != null
        binding.messengerButton.tag = hasMessenger && companyInfo!![1] != null
        updatePromoBanner()
    }

    private fun openProductOrder() {
        // Opens only once promoInfo is loaded. Request code 11 makes onActivityResult reload the
        // count banner.
        if (promoInfo == null) return
        val intent = Intent(this, ProductOrder::class.java).apply {
            putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo!![0])
            putExtra(resources.getString(R.string.intentExtraCurLat), companyId)
            putExtra(resources.getString(R.string.intentExtraPrimaryColor), primaryColor)
            putExtra(resources.getString(R.string.intentExtraTextColor), textColor)
        }
        startActivityForResult(intent, 11)
    }

    private fun openMessenger(messengerId: String) {
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse(resources.getString(R.string.fbMessengerUriPrefix) + messengerId)))
    }

    private fun showProgress() {
        // The first call only creates the dialog through createWaitDialog. show() is called here
        // only when the dialog already exists.
        if (progressDialog == null) {
            progressDialog = sm3MDNew.dfc.viewBuilder.createWaitDialog(
                this, resources.getStringArray(R.array.PleaseWaitLabels)[sm3MDNew.dfc.getLanguageIndex(this)])
        } else {
            progressDialog!!.show()
        }
    }

    private fun hideProgress() {
        progressDialog?.let { if (it.isShowing) it.dismiss() }
    }

    private fun getProductFragment(): ProductListFragment? {
        // Returns null when the pager container holds no ProductListFragment, and every caller
        // then does nothing.
        return supportFragmentManager.findFragmentById(R.id.UTBAPgDrawerViewPager) as? ProductListFragment
    }

    /**
     * Each label cycles between its order and the default, and the opposite label is always
     * cleared. For example, with ascending order active, tapping HtoL sets descending, highlights
     * HtoL and clears LtoH; tapping HtoL again restores the default order.
     */
    private fun updateSortFilter(ctrl: TextView, activeBg: Int, inactiveBg: Int) {
        val fragment = getProductFragment() ?: return

        if (ctrl.id == R.id.ActionBarFilterLblPriceHtoL) {
            if (fragment.getOrderType() != descPriceOrder) {
                fragment.setOrderType(descPriceOrder)
                ctrl.setBackgroundColor(activeBg)
            } else {
                fragment.setOrderType(defaultPriceOrder)
                ctrl.setBackgroundColor(inactiveBg)
            }
            priceLowToHighLabel.setBackgroundColor(inactiveBg)
        } else {
            if (fragment.getOrderType() != ascPriceOrder) {
                fragment.setOrderType(ascPriceOrder)
                ctrl.setBackgroundColor(activeBg)
            } else {
                fragment.setOrderType(defaultPriceOrder)
                ctrl.setBackgroundColor(inactiveBg)
            }
            priceHighToLowLabel.setBackgroundColor(inactiveBg)
        }

        sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    private fun performSearch() {
        // Only empty text is rejected. Whitespace-only text passes and is searched as an empty
        // string after trim.
        if (searchEditText.text.length == 0) return

        inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        val searchKey = searchEditText.text.toString().trim()

        getProductFragment()?.let {
            it.setSearchKeyword(searchKey)
            sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, it)
            closeDrawer()
        }
    }

    private fun closeDrawer() {
        binding.drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    private fun refreshUi() {
        // The pager comes first, so its tab title reflects companyInfo at this moment. The
        // categories and button tags follow.
        bindCategoryAdapter()
        loadCategories()
        updateButtons()
    }

    private fun loadCategories() {
        categories = sm3MDNew.dfc.repository.getCategories(companyId, "", null)
        // A non-null but empty array still counts as having categories, even though the list then
        // shows no rows.
        hasCategories = categories != null
        categoryListView.adapter = CategoryListAdapter()

        if (hasCategories) binding.filterIcon.visibility = View.VISIBLE
        else binding.filterIcon.visibility = View.GONE
    }

    private fun bindCategoryAdapter() {
        binding.viewPager.adapter = TabPagerAdapter()
    }

    private fun updatePromoBanner() {
        val params = binding.orderLabel.layoutParams as RelativeLayout.LayoutParams

        if (promoInfo == null || promoInfo!![0] == null) {
            binding.countLabel.visibility = View.GONE
            params.topMargin = 0
            return
        }

        // Index 0 must be numeric. "0" hides the badge and removes the margin, while "3" shows "3"
        // and pushes orderLabel down by topPadding.
        if (promoInfo!![0]!!.toInt() < 1) {
            binding.countLabel.visibility = View.GONE
            params.topMargin = 0
        } else {
            binding.countLabel.apply {
                text = TextFormatter.format(promoInfo!![0])
                visibility = View.VISIBLE
            }
            params.topMargin = topPadding
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CATEGORY_REQUEST_CODE) {
            // Clears the category filter set by openCategory: search mode 12, empty keyword and
            // null field, then a reload.
            getProductFragment()?.let {
                it.setSearchMode(12)
                it.setSearchKeyword("")
                it.setSearchField(null)
                sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, it)
            }
        } else if (requestCode == 11) {
            promoInfo = sm3MDNew.dfc.repository.getProductCountInfo(companyId)
            updatePromoBanner()
        }
    }

    override fun onBackPressed() {
        // Back steps out in order: first the search bar, then the open drawer, and only then the
        // activity finishes.
        if (searchView.visibility == View.VISIBLE) {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
            rlDrawerTitle.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.VISIBLE
        } else if (binding.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer()
        } else {
            finish()
        }
    }

    /**
     * Has a single page. The fragments vector caches each page's fragment by position.
     */
    private inner class TabPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        private val pageTitles: Array<String>
        private val fragments = Vector<Fragment?>()

        init {
            // The title is fixed when the adapter is built, so a data change needs a new adapter,
            // which is what refreshUi provides.
            val drawOnlineShop = companyInfo != null && companyInfo!![0] != null
            pageTitles = arrayOf(if (drawOnlineShop) "Online Shop" else "Online Catalogue")
        }

        override fun getCount(): Int = 1

        override fun getPageTitle(i: Int): CharSequence? {
            return if (i < pageTitles.size) TextFormatter.format(pageTitles[i])
            else super.getPageTitle(i)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Before delegating, every child of the PagerTabStrip is cast to TextView and given
            // topPadding and the shared typeface.
            val childAt = container.getChildAt(0)
            if (childAt != null && childAt is PagerTabStrip) {
                val tabStrip = childAt
                for (tabIndex in 0 until tabStrip.childCount) {
                    (tabStrip.getChildAt(tabIndex) as TextView).apply {
                        setPadding(0, topPadding, 0, 0)
                        typeface = sm3MDNew.dfc.typeface
                    }
                }
            }
            return super.instantiateItem(container, position)
        }

        override fun getItem(i: Int): Fragment {
            // An existing null slot is filled in place. Otherwise a new fragment is appended,
            // which assumes positions are requested in order; with a count of 1, only index 0
            // occurs.
            if (fragments.size > 0 && fragments.size > i) {
                if (fragments[i] == null) {
                    fragments[i] = createPageFragment(i)
                }
            } else {
                fragments.add(createPageFragment(i))
            }
            return fragments[i]!!
        }

        private fun createPageFragment(i: Int): Fragment {
            val fragment: ProductListFragment = ProductListFragment()
            val args = Bundle().apply {
                putStringArray(resources.getString(R.string.intentExtraCompanyInfo), categoryInfo)
            }
            fragment.setSearchMode(12)
            fragment.arguments = args
            // Filters by categoryInfo[0] once it is loaded, otherwise by the raw companyId.
            fragment.setCategoryFilter(if (categoryInfo != null) categoryInfo!![0]!! else companyId)
            fragment.setAnalyticScreenName(resources.getString(R.string.NewsPromoOnlineShopDetailScreenName))
            fragment.setCartIconColor(primaryColor)
            fragment.setTextColor(textColor)

            return fragment
        }
    }

    private inner class CategoryListAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return if (categories == null) 0 else {
                // Caps the rows at limit + 1. For example, with a limit of 5, 3 categories give 3
                // rows, while 8 categories give 6 rows, the last being "More Category".
                if (categories!!.size > sm3MDNew.dfc.categoryLimit) sm3MDNew.dfc.categoryLimit + 1 else categories!!.size
            }
        }

        override fun getItem(position: Int): Any = position

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Typeface and colour are set only on newly inflated rows; recycled rows keep them.
            val view = convertView ?: layoutInflater.inflate(R.layout.row1, parent, false).apply {
                findViewById<TextView>(R.id.r1_Lbl).apply {
                    typeface = sm3MDNew.dfc.typeface
                    setTextColor(ContextCompat.getColor(this@OnlineShopHomeView, R.color.appColorBlack))
                }
            }

            view.findViewById<TextView>(R.id.r1_Lbl).text = TextFormatter.format(
                if (position >= sm3MDNew.dfc.categoryLimit) "More Category"
                else categories!![position]!![1]
            )
            return view
        }
    }
}
