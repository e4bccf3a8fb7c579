/*
 * Shows one company's products in a single-page ViewPager holding a ProductListFragment, with a
 * right-side drawer for category filters, price sorting and keyword search, plus expandable order
 * and Messenger buttons. onCreate reads the company id and text colour and calls initViews, which
 * builds the views and then calls initData. initData either builds the screen from cached data at
 * once and refreshes in the background, or shows a progress dialog and builds only after the
 * background load. Drawer actions change fields on the active ProductListFragment and apply them
 * through dirViewController.updateFragment, and results from the category and order screens return
 * through onActivityResult.
 */
package com.sm3.MDNew.NewsPromo.utba.OnlineShops

import android.app.Dialog
import android.content.Intent
import android.database.DatabaseUtils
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
import app.article.list.ProductListFragment
import app.evsato.AppController
import theme.ThemeColors
import app.ui.binding.BusinessDetailMainBinding
import util.TextFormatter
import com.sm3.MDNew.NewsPromo.utba.ProductOrder
import com.sm3.MDNew.NewsPromo.utba.UTBABsnCategoryMain
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import java.util.Vector
import android.text.Editable
import android.text.TextWatcher

class OnlineShopHomeView : FragmentActivity() {

    private lateinit var binding: BusinessDetailMainBinding
    private lateinit var searchView: View
    private lateinit var rlDrawerTitle: RelativeLayout
    private lateinit var categoryListV: ListView
    private var pDialog: Dialog? = null
    private lateinit var searchBarTxtSearch: EditText
    private lateinit var filterLblPriceHtoL: TextView
    private lateinit var filterLblPriceLtoH: TextView
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Category details of the company. Element 0 is the fragment's category filter and the item
     * type sent to the category screen.
     */
    private var categoryDetails: Array<String?>? = null
    /**
     * Element 0 enables the order button and the "Online Shop" page title; element 1 is the
     * Messenger id.
     */
    private var companyDetails: Array<String?>? = null
    /**
     * Element 0, parsed as an Int, is the count shown on the order banner.
     */
    private var orderCounts: Array<String?>? = null

    /**
     * Drawer categories: column 1 is the label and column 2 the search field set on the fragment.
     */
    private var categories: Array<Array<String?>?>? = null

    private var topMarginPadding: Int = 0
    /**
     * The three sort codes come from integer resources, and the fragment's orderType is set to one
     * of them.
     */
    private var priceDefaultOrder: Int = 0
    private var priceAscOrder: Int = 0
    private var priceDescOrder: Int = 0

    /**
     * True when queryCategories returned a list. Otherwise the filter button is hidden and the
     * drawer listener keeps the drawer closed.
     */
    private var hasCategories: Boolean = false
    private var hasMessenger: Boolean = false

    private var textColor: Int = 0
    /**
     * Request code for the category screen; the order screen uses 11.
     */
    private val categoryRequestCode: Int = 1

    private var companyId: String = ""
    /**
     * First theme colour, used for the cart icon, the tab strip and the button backgrounds.
     */
    private val primaryColor: Int = ThemeColors().colors()[0]

    /**
     * Always one page. Its title reads companyDetails when the adapter is constructed, so
     * loadCompanyData must run before setupPagerAdapter.
     */
    private inner class OnlineShopPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {

        private val fragments = Vector<Fragment?>()
        private val pageTitles: Array<String>

        init {
            val hasCompanyDetails = companyDetails != null && companyDetails!![0] != null
            val menuLabel = if (hasCompanyDetails) "Online Shop" else "Online Catalogue"
            pageTitles = arrayOf(menuLabel)
        }

        /**
         * Caches the fragment per position. A position past the cache is appended, which matches
         * because getCount is 1 and only position 0 is requested.
         */
        override fun getItem(position: Int): Fragment {
            if (fragments.isNotEmpty() && fragments.size > position) {
                if (fragments[position] == null) {
                    fragments[position] = createPageFragment(position)
                }
            } else {
                fragments.add(createPageFragment(position))
            }
            return fragments[position]!!
        }

        /**
         * Puts categoryDetails into the arguments under the company-info key and uses search mode
         * 12, with categoryDetails[0] as the filter, or the raw company id when no details were
         * loaded.
         */
        private fun createPageFragment(position: Int): Fragment {
            val fragment = ProductListFragment()
            val args = Bundle()

            args.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), categoryDetails)

            fragment.searchMode = 12
            fragment.arguments = args
            fragment.categoryFilter = if (categoryDetails != null) categoryDetails!![0]!! else companyId
            fragment.analyticScreenName = resources.getString(R.string.NewsPromoOnlineShopDetailScreenName)
            fragment.cartIconColor = primaryColor
            fragment.textColor = textColor

            return fragment
        }

        override fun getCount(): Int {
            return 1
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (position < pageTitles.size) {
                TextFormatter.format(pageTitles[position])
            } else {
                super.getPageTitle(position)
            }
        }

        /**
         * When the container's first child is the PagerTabStrip, each of its children is cast to
         * TextView and given top padding and the core typeface before the page is added.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val child = container.getChildAt(0)

            if (child is PagerTabStrip) {
                for (j in 0 until child.childCount) {
                    val tv = child.getChildAt(j) as TextView
                    tv.setPadding(0, topMarginPadding, 0, 0)
                    tv.typeface = sm3MDNew.core.typeface
                }
            }

            return super.instantiateItem(container, position)
        }
    }

    private inner class CategoryListAdapter : BaseAdapter() {

        /**
         * Caps the rows at the core's display limit plus one extra row. With a limit of 5 and 8
         * categories there are 6 rows, the last being "More Category"; with 4 categories there are
         * 4 rows.
         */
        override fun getCount(): Int {
            if (categories == null) {
                return 0
            }
            val maxItems = sm3MDNew.core.categoryDisplayLimit
            return if (categories!!.size > maxItems) maxItems + 1 else categories!!.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var realView = convertView

            if (convertView == null) {
                realView = layoutInflater.inflate(R.layout.row1, parent, false)

                val row1Lbl = realView!!.findViewById<TextView>(R.id.r1_Lbl)
                row1Lbl.typeface = sm3MDNew.core.typeface
                row1Lbl.setTextColor(ContextCompat.getColor(this@OnlineShopHomeView, R.color.appColorBlack))
            }

            val row1Lbl = realView?.findViewById<TextView>(R.id.r1_Lbl)

            // Any position at or past the limit shows "More Category", which onCategorySelected
            // treats as a link to the full category screen.
            val text: String? = if (position >= sm3MDNew.core.categoryDisplayLimit) {
                "More Category"
            } else {
                categories!![position]!![1]
            }

            row1Lbl?.text = TextFormatter.format(text)

            return realView!!
        }
    }

    /**
     * Opens a VIEW intent on the Messenger URI prefix from resources followed by the id.
     */
    private fun openMessenger(messengerId: String) {
        val uri = Uri.parse(resources.getString(R.string.fbMessengerUriPrefix) + messengerId)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Each price label toggles its own order and resets the other label. Tapping high-to-low when
     * it isn't active sets descending and highlights it; tapping it again returns to the default
     * order and clears it. Low-to-high does the same with ascending. The fragment is then applied
     * and the drawer closed.
     */
    private fun updatePriceFilter(sender: TextView, primaryColorL: Int, secondaryColor: Int) {
        val fragment = getActiveFragment() ?: return

        if (sender.id == R.id.ActionBarFilterLblPriceHtoL) {
            if (fragment.orderType != priceDescOrder) {
                fragment.orderType = priceDescOrder
                sender.setBackgroundColor(primaryColorL)
            } else {
                fragment.orderType = priceDefaultOrder
                sender.setBackgroundColor(secondaryColor)
            }

            filterLblPriceLtoH.setBackgroundColor(secondaryColor)
        } else {
            if (fragment.orderType != priceAscOrder) {
                fragment.orderType = priceAscOrder
                sender.setBackgroundColor(primaryColorL)
            } else {
                fragment.orderType = priceDefaultOrder
                sender.setBackgroundColor(secondaryColor)
            }

            filterLblPriceHtoL.setBackgroundColor(secondaryColor)
        }

        sm3MDNew.core.dirViewController.updateFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    /**
     * Empty text does nothing. Otherwise the trimmed text becomes the fragment's search keyword,
     * the fragment is applied and the drawer closes.
     */
    private fun performSearch() {
        if (searchBarTxtSearch.text.isEmpty()) return

        inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
        val text = searchBarTxtSearch.text.toString().trim()

        val fragment = getActiveFragment() ?: return
        fragment.searchKeyword = text
        sm3MDNew.core.dirViewController.updateFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    /**
     * The pager is built first, then the drawer categories, then the button state that reads
     * companyDetails and orderCounts.
     */
    private fun loadAll() {
        setupPagerAdapter()
        loadCategories()
        updateButtons()
    }

    /**
     * orderCounts[0] must parse as an Int when present. A count of 1 or more shows it on the
     * banner and moves the order label down by topMarginPadding; 0 or no data hides the banner and
     * resets the margin.
     */
    private fun updateOrderBanner() {
        val params = binding.orderLabel.layoutParams as RelativeLayout.LayoutParams

        if (orderCounts?.get(0) != null) {
            val count = orderCounts!![0]!!.toInt()

            if (count >= 1) {
                binding.orderBanner.text = TextFormatter.format(orderCounts!![0])
                binding.orderBanner.visibility = View.VISIBLE
                params.topMargin = topMarginPadding
            } else {
                binding.orderBanner.visibility = View.GONE
                params.topMargin = 0
            }
        } else {
            binding.orderBanner.visibility = View.GONE
            params.topMargin = 0
        }
    }

    /**
     * A new adapter on each call, so its page title reflects the current companyDetails.
     */
    private fun setupPagerAdapter() {
        val adapter = OnlineShopPagerAdapter()
        binding.viewPager.adapter = adapter
    }

    /**
     * No details, or both elements null, hide the expand button. Otherwise the two view tags
     * record whether ordering and Messenger are possible, and the expand button's click handler
     * reads them. Messenger also needs the app package installed.
     */
    private fun updateButtons() {
        if (companyDetails == null || (companyDetails!![0] == null && companyDetails!![1] == null)) {
            binding.expandButton.visibility = View.GONE
            updateOrderBanner()
        } else {
            binding.expandButton.visibility = View.VISIBLE
            binding.orderLabel.tag = companyDetails!![0] != null
            binding.messengerButton.tag = hasMessenger && companyDetails!![1] != null
            updateOrderBanner()
        }
    }

    /**
     * The first call only creates the dialog through dirViewController; later calls show the same
     * dialog again.
     */
    private fun showProgress() {
        if (pDialog == null) {
            val labels = resources.getStringArray(R.array.PleaseWaitLabels)
            val msg = labels[sm3MDNew.core.getLanguageIndex(this)]
            pDialog = sm3MDNew.core.dirViewController.createProgressDialog(this, msg)
        } else {
            pDialog!!.show()
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing.
     */
    private fun hideProgress() {
        val dialog = pDialog ?: return
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Looks the fragment up by the pager's id. The result is null when nothing is found or the
     * fragment isn't a ProductListFragment, and every caller then returns early.
     */
    private fun getActiveFragment(): ProductListFragment? {
        val fragId = R.id.UTBAPgDrawerViewPager
        return supportFragmentManager.findFragmentById(fragId) as? ProductListFragment
    }

    private fun closeDrawer() {
        binding.drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    /**
     * setupActionBar must run before initData, because loadCompanyData and loadAll can run
     * synchronously there and loadCategories sets the adapter on categoryListV, which
     * setupActionBar looks up. textColor has to be set by onCreate before this method.
     */
    private fun initViews() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = AppController(this)
        }

        topMarginPadding = resources.getDimension(R.dimen.Padding10).toInt()
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        priceDefaultOrder = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        priceAscOrder = resources.getInteger(R.integer.ORDER_PRICE_ASC)
        priceDescOrder = resources.getInteger(R.integer.ORDER_PRICE_DESC)

        hasMessenger = sm3MDNew.core.hasMessengerPackage(resources.getString(R.string.fbMessengerPkgName))

        // filter button
        binding.filterButton.text = TextFormatter.format(binding.filterButton.resources.getString(R.string.mdLblFilterIcon))
        binding.filterButton.typeface = sm3MDNew.core.typeface
        binding.filterButton.setTextColor(textColor)
        binding.filterButton.setOnClickListener { binding.drawerLayout.openDrawer(Gravity.RIGHT) }

        setupActionBar()
        initData()
        styleButtons()

        // view pager tab color
        binding.pagerTabStrip.gravity = Gravity.CENTER_VERTICAL
        binding.pagerTabStrip.setTabIndicatorColor(textColor)
        binding.pagerTabStrip.setTextColor(textColor)
        binding.pagerTabStrip.setBackgroundColor(primaryColor)
    }

    private fun setupActionBar() {
        // action bar bgs
        binding.actionBarBackground.setBackgroundColor(textColor)

        // remove & update filter action bar
        searchView = layoutInflater.inflate(R.layout.action_bar_search, null)
        // Gives the inflated search bar a fixed id before it is added to the drawer header.
        searchView.id = R.id.id_custom_text_view

        rlDrawerTitle = findViewById(R.id.ListviewWithCustomTitleRlTitle)
        rlDrawerTitle.setBackgroundColor(textColor)
        // The header is cleared and the filter bar added first; bindFilterViews looks its views up
        // inside rlDrawerTitle, so it must come after this add.
        rlDrawerTitle.removeAllViews()
        rlDrawerTitle.addView(layoutInflater.inflate(R.layout.action_bar_filter, null), RelativeLayout.LayoutParams(-1, -2))

        bindFilterViews()

        // add search view to title rl
        rlDrawerTitle.addView(searchView, RelativeLayout.LayoutParams(-1, -2))
        setupSearchView()
        searchView.visibility = View.GONE

        // separator
        findViewById<LinearLayout>(R.id.ListViewWithCustomTitleLlSeparator).setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor))

        // menu list
        categoryListV = findViewById(R.id.ListviewWithCustomTitleLstV)
        categoryListV.divider = ContextCompat.getDrawable(this, R.drawable.list_divider_gray)
        categoryListV.dividerHeight = 1
        categoryListV.setOnItemClickListener { _, _, position, _ -> onCategorySelected(position) }

        // drawer close listener
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
            // When the drawer reaches state 1 and there are no categories, it is closed again at
            // once.
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == 1 && !hasCategories) {
                    closeDrawer()
                }
            }
        })
    }

    /**
     * A null result hides the filter button and keeps the drawer shut. A new adapter is set on
     * each call so the list shows the fresh categories.
     */
    private fun loadCategories() {
        categories = sm3MDNew.core.categoryRepository.queryCategories(companyId, "", null)
        hasCategories = categories != null

        categoryListV.adapter = CategoryListAdapter()
        binding.filterButton.visibility = if (hasCategories) View.VISIBLE else View.GONE
    }

    private fun bindFilterViews() {
        val filterLblFilter = rlDrawerTitle.findViewById<TextView>(R.id.ActionBarFilterLblFilter)
        filterLblPriceHtoL = rlDrawerTitle.findViewById(R.id.ActionBarFilterLblPriceHtoL)
        filterLblPriceLtoH = rlDrawerTitle.findViewById(R.id.ActionBarFilterLblPriceLtoH)
        val filterLblSearch = rlDrawerTitle.findViewById<TextView>(R.id.ActionBarFilterLblSearch)

        val primaryColorL = ContextCompat.getColor(this, R.color.MainCategoryListDark)
        val secondaryColor = ContextCompat.getColor(this, R.color.TransparentColor)

        // Below Android O the labels get the core typeface set explicitly; on O and later they
        // keep the typeface from their layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            filterLblFilter.typeface = sm3MDNew.core.typeface
            filterLblPriceHtoL.typeface = sm3MDNew.core.typeface
            filterLblPriceLtoH.typeface = sm3MDNew.core.typeface
            filterLblSearch.typeface = sm3MDNew.core.typeface
        }

        // Hides the fragment's tag filter when it has one; otherwise asks the fragment to update
        // that filter's visibility. The drawer closes either way.
        filterLblFilter.setOnClickListener {
            val fragment = getActiveFragment() ?: return@setOnClickListener
            if (fragment.hasTagFilter()) {
                fragment.hideTagFilter()
            } else {
                fragment.updateTagFilterVisibility()
            }
            closeDrawer()
        }

        filterLblPriceHtoL.setOnClickListener { updatePriceFilter(it as TextView, primaryColorL, secondaryColor) }
        filterLblPriceLtoH.setOnClickListener { updatePriceFilter(it as TextView, primaryColorL, secondaryColor) }

        filterLblSearch.setOnClickListener {
            searchView.visibility = View.VISIBLE
            rlDrawerTitle.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.GONE
        }
    }

    private fun setupSearchView() {
        val searchBarLblBack = searchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        val searchBarLblDel = searchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        val searchBarLblSearch = searchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        searchBarTxtSearch = searchView.findViewById(R.id.ActionBarSearchTxtSearch)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            searchBarLblBack.typeface = sm3MDNew.core.typeface
            searchBarLblDel.typeface = sm3MDNew.core.typeface
            searchBarLblSearch.typeface = sm3MDNew.core.typeface
        }

        val primaryColorL = ContextCompat.getColor(this, R.color.appColorBlack)
        val secondaryColor = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)

        searchView.setBackgroundColor(textColor)
        searchBarLblBack.setTextColor(primaryColorL)
        searchBarLblDel.setTextColor(primaryColorL)
        searchBarLblSearch.setTextColor(primaryColorL)
        searchBarTxtSearch.setTextColor(primaryColorL)
        searchBarTxtSearch.setHintTextColor(secondaryColor)

        // The clear label's visibility follows the characters each edit inserts.
        searchBarTxtSearch.addTextChangedListener(VisibilityTextWatcher(searchBarLblDel))
        searchBarTxtSearch.setOnEditorActionListener { _, _, _ ->
            performSearch()
            true
        }

        searchBarLblBack.setOnClickListener {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
            rlDrawerTitle.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.VISIBLE
        }

        searchBarLblDel.setOnClickListener { searchBarTxtSearch.text.clear() }
        searchBarLblSearch.setOnClickListener { performSearch() }
    }

    /**
     * Runs the company refresh on a plain thread: sets the company id, loads company data and
     * closes the dialog. The rebuild is then posted to the main looper, since views may only
     * change there.
     */
    private fun loadData(showProgress: Boolean) {
        if (showProgress) {
            showProgress()
        }

        val mainHandler = Handler(Looper.getMainLooper())

        Thread {
            sm3MDNew.core.companyRepository.setCompanyId(companyId)
            loadCompanyData()
            hideProgress()

            // The pager adapter is cleared before loadAll installs a new one built from the fresh
            // data.
            mainHandler.postDelayed({
                binding.viewPager.adapter = null
                loadAll()
            }, 0)
        }.start()
    }

    /**
     * The order and Messenger buttons start hidden. The expand button toggles them using the tags
     * set by updateButtons and its own id_isItemActive tag: with tags true and false, the first
     * tap shows only the order button and the second hides both.
     */
    private fun styleButtons() {
        val background = sm3MDNew.core.createDrawable(this, 1, primaryColor, 0, 0, 0, null)

        // expand button
        binding.expandButton.typeface = sm3MDNew.core.typeface
        binding.expandButton.background = background
        binding.expandButton.setTextColor(textColor)

        // order label
        binding.orderLabel.typeface = sm3MDNew.core.typeface
        binding.orderLabel.background = background
        binding.orderLabel.setTextColor(textColor)

        // order banner
        binding.orderBanner.typeface = sm3MDNew.core.typeface
        binding.orderBanner.background = sm3MDNew.core.createDrawable(this, 1, primaryColor, 0, 0, 0, null)
        binding.orderBanner.setTextColor(textColor)

        // messenger button
        binding.messengerButton.typeface = sm3MDNew.core.typeface
        binding.messengerButton.background = background
        binding.messengerButton.setTextColor(textColor)
        binding.messengerButton.visibility = View.GONE

        // details container
        binding.detailsContainer.visibility = View.VISIBLE
        binding.orderButton.visibility = View.GONE

        binding.expandButton.setTag(R.id.id_isItemActive, false)

        binding.expandButton.setOnClickListener {
            val isItemActive = it.getTag(R.id.id_isItemActive) as Boolean

            if (isItemActive) {
                binding.orderButton.visibility = View.GONE
                binding.messengerButton.visibility = View.GONE
            } else {
                val orderActive = if (binding.orderLabel.tag != null) binding.orderLabel.tag as Boolean else false
                binding.orderButton.visibility = if (orderActive) View.VISIBLE else View.GONE

                val messengerActive = if (binding.messengerButton.tag != null) binding.messengerButton.tag as Boolean else false
                binding.messengerButton.visibility = if (messengerActive) View.VISIBLE else View.GONE
            }

            it.setTag(R.id.id_isItemActive, !isItemActive)
        }

        binding.orderButton.setOnClickListener { openProductOrder() }
        // The Messenger id is companyDetails[1]; the button is only made visible when that element
        // is non-null.
        binding.messengerButton.setOnClickListener { openMessenger(companyDetails!![1]!!) }
    }

    /**
     * companyId must be numeric for the category details query. When no details come back,
     * orderCounts and companyDetails keep their earlier values.
     */
    private fun loadCompanyData() {
        categoryDetails = sm3MDNew.core.categoryRepository.getCategoryDetails(companyId.toInt())
        if (categoryDetails == null) return

        orderCounts = sm3MDNew.core.categoryRepository.getOrderCounts(companyId)
        companyDetails = sm3MDNew.core.getCompanyDetails(companyId)
    }

    /**
     * An empty company id leaves the screen without data.
     */
    private fun initData() {
        if (companyId.isEmpty()) return

        sm3MDNew.core.setCurrentCompany(companyId)
        // The id is escaped with DatabaseUtils.sqlEscapeString before it goes into the where
        // clause.
        val exists = sm3MDNew.core.categoryRepository.exists("tbl_company", " _id = " + DatabaseUtils.sqlEscapeString(companyId))

        // A missing or outdated company makes the screen wait behind a progress dialog. Otherwise
        // it is built from cached data first and refreshed quietly in the background, which
        // rebuilds it a second time.
        if (!exists || sm3MDNew.core.isCompanyOutdated(companyId)) {
            loadData(true)
        } else {
            loadCompanyData()
            loadAll()
            loadData(false)
        }
    }

    /**
     * Needs orderCounts to be loaded. It sends companyDetails[0], the company id under the
     * intentExtraCurLat key and both colours, and waits for request code 11.
     */
    private fun openProductOrder() {
        if (orderCounts == null) return

        val intent = Intent(this, ProductOrder::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyDetails!![0])
        intent.putExtra(resources.getString(R.string.intentExtraCurLat), companyId)
        intent.putExtra(resources.getString(R.string.intentExtraPrimaryColor), primaryColor)
        intent.putExtra(resources.getString(R.string.intentExtraTextColor), textColor)
        startActivityForResult(intent, 11)
    }

    /**
     * Positions under the display limit filter the fragment to that category with search mode 13,
     * using column 2 as the field and column 1 as the status text. The extra row opens
     * UTBABsnCategoryMain for a result with categoryDetails. The drawer closes in both cases.
     */
    private fun onCategorySelected(position: Int) {
        if (position < sm3MDNew.core.categoryDisplayLimit) {
            val fragment = getActiveFragment() ?: return
            fragment.searchMode = 13
            fragment.searchField = categories!![position]!![2]
            fragment.statusText = categories!![position]!![1] ?: ""
            sm3MDNew.core.dirViewController.updateFragment(supportFragmentManager, fragment)
        } else {
            val intent = Intent(this, UTBABsnCategoryMain::class.java)
            intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), categoryDetails)
            intent.putExtra(resources.getString(R.string.intentExtraItemType), categoryDetails!![0])
            startActivityForResult(intent, categoryRequestCode)
        }

        closeDrawer()
    }

    /**
     * Any return from the category screen resets the fragment to mode 12 with no keyword or field,
     * whatever the result code. A return from the order screen reloads the order count.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == categoryRequestCode) {
            val fragment = getActiveFragment() ?: return
            fragment.searchMode = 12
            fragment.searchKeyword = ""
            fragment.searchField = null
            sm3MDNew.core.dirViewController.updateFragment(supportFragmentManager, fragment)
        } else if (requestCode == 11) {
            orderCounts = sm3MDNew.core.categoryRepository.getOrderCounts(companyId)
            updateOrderBanner()
        }
    }

    /**
     * Back closes the drawer's search bar first, then the drawer itself, and only then finishes.
     */
    override fun onBackPressed() {
        if (searchView.visibility == View.VISIBLE) {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
            rlDrawerTitle.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.VISIBLE
        } else if (binding.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FEATURE_NO_TITLE has to be requested before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = BusinessDetailMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val b = intent.extras
        if (b != null) {
            companyId = b.getString(resources.getString(R.string.intentExtraID), "")
        }

        // Set before initViews, since the styling there reads textColor.
        textColor = ContextCompat.getColor(this, R.color.appColorWhite)
        initViews()
    }

    /**
     * Visibility follows the characters each edit inserts: typing shows the view, and a deletion
     * or clear hides it.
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
