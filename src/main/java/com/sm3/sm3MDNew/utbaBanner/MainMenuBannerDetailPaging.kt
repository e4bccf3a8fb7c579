/*
 * Shows one company's details in a pager with one or two pages, a shop detail page and a product
 * list page, plus a right-hand drawer for categories, price sorting, a filter toggle and keyword
 * search. onCreate reads the company id, and initViews builds the views and calls loadCompany.
 * That method draws any cached company at once, then syncs in a background thread and redraws on
 * the main thread through parseCompany and refreshViews. The parsed arrays, tabCount and
 * currentPage are shared state read by the adapters and listeners. Every drawer action works on
 * the product list fragment found by currentFragment and then calls reloadFragment on it.
 */
package com.sm3.sm3MDNew.utbaBanner

import android.app.Dialog
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import com.sm3.MDNew.NewsPromo.utba.ProductOrder
import com.sm3.MDNew.NewsPromo.utba.UTBABsnCategoryMain
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import android.net.Uri
import app.article.list.ProductListFragment
import app.evsato.AppController
import app.ui.binding.BusinessDetailMainBinding
import shop.ShopDetailFragment
import text.TextFormatter
import java.util.Vector

/**
 * Activity that owns the pager, the drawer and the expandable panel of order, messenger and
 * contact buttons for the company in companyId.
 */
class MainMenuBannerDetailPaging : FragmentActivity() {

    /**
     * Assigned in onCreate before initViews runs, so any view access before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: BusinessDetailMainBinding

    private lateinit var searchView: View
    private lateinit var drawerRlActionBar: RelativeLayout
    private lateinit var searchBarTxtSearch: EditText
    private lateinit var categoryListV: ListView

    private lateinit var inputMethodManager: InputMethodManager
    /**
     * These getters call findViewById on every access instead of caching the view.
     */
    private val lblFontChg get() = findViewById<TextView>(R.id.UTBAPgDrawerLblFontChg)
    private val lblContact get() = findViewById<TextView>(R.id.UTBAPgDrawerLblContact)

    /**
     * Created on the first showProgress call and kept for reuse afterwards.
     */
    private var pDialog: Dialog? = null
    /**
     * Filled by parseCompany; index 0 is the category filter and item type, and index 12 is the
     * catalogue type.
     */
    private var companyInfo: Array<String?>? = null
    /**
     * Index 1 is appended to the messenger URI prefix and index 2 is dialled as a phone number.
     */
    private var utbaInfo: Array<String?>? = null
    /**
     * Index 0 holds a product count as a string, read by updateFilterLabel.
     */
    private var filterInfo: Array<String?>? = null
    /**
     * Each row gives its label at index 1 and its search field at index 2.
     */
    private var categoryRows: Array<Array<String?>>? = null

    private var accessLevel = 0
    private var padding10 = 0
    /**
     * Selected pager index. Only page 1 keeps the drawer open and shows the button panel.
     */
    private var currentPage = 0
    private var orderPriceDefault = 0
    private var orderPriceAsc = 0
    private var orderPriceDesc = 0
    private var hasCategories = false
    private var hasMessenger = false
    private var hasFirstInfo = false
    /**
     * One-way flag set by the lblFontChg click. Once it is true, category labels pass through
     * TextFormatter.format.
     */
    private var moreRequested = false
    private var companyId = ""
    private var spacing = 16
    /**
     * Set by parseCompany to 1 or 2. It is the pager's page count and decides whether the tab
     * strip shows.
     */
    private var tabCount = 1
    /**
     * True when companyId matches the configured string. It sets where the button panel sits and
     * whether lblFontChg shows on page 1.
     */
    private var bottomAligned = true

    /**
     * Rebuilds the pager, the category list and the buttons from the fields parseCompany last
     * filled, so it must run after parsing.
     */
    private fun refreshViews() {
        setupPager()
        loadCategories()
        updateDrawerButtons()
    }

    /**
     * The count label shows only when filterInfo[0] is non-empty and parses to at least 1; toInt
     * throws on non-numeric text. For example, "3" shows the formatted 3 and pushes orderLabel
     * down by padding10, while "0" hides the label and resets the margin to 0.
     */
    private fun updateFilterLabel() {
        val params = binding.orderLabel.layoutParams as RelativeLayout.LayoutParams
        if (filterInfo == null) {
            binding.countLabel.visibility = View.GONE
            params.topMargin = 0
        } else {
            val count = filterInfo!![0]
            if (count.isNullOrEmpty() || count.toInt() < 1) {
                binding.countLabel.visibility = View.GONE
                params.topMargin = 0
            } else {
                binding.countLabel.text = TextFormatter.format(filterInfo!![0]!!)
                binding.countLabel.visibility = View.VISIBLE
                params.topMargin = padding10
            }
        }
    }

    /**
     * A single tab hides the strip. A fresh adapter is installed each time, so the previous
     * adapter's cached pages are not reused.
     */
    private fun setupPager() {
        binding.pagerTabStrip.visibility = if (tabCount < 2) View.GONE else View.VISIBLE
        binding.viewPager.adapter = BusinessDetailPagerAdapter()

    }

    /**
     * Stores in view tags whether each action has data; the expand button click reads them later.
     * For example, utbaInfo ["", "x", null] is not all empty, so the expand button shows.
     * orderLabel gets true because "" is not null, and lblContact gets false. The messenger tag is
     * true only if Messenger is installed.
     */
    private fun updateDrawerButtons() {
        bottomAligned = companyId == getString(R.string.dirOSControlCompanyID)
        var hasInfo = false
        if (utbaInfo != null) {
            val allEmpty = utbaInfo!![0].isNullOrEmpty()
                    && utbaInfo!![1].isNullOrEmpty()
                    && utbaInfo!![2].isNullOrEmpty()
            if (allEmpty.not()) {
                binding.expandButton.visibility = View.VISIBLE
                hasFirstInfo = utbaInfo!![0] != null
                binding.orderLabel.tag = hasFirstInfo
                binding.messengerButton.tag = if (hasMessenger) !utbaInfo!![1].isNullOrEmpty() else false
                lblContact.tag = !utbaInfo!![2].isNullOrEmpty()
                hasInfo = true
            }
        }
        if (hasInfo.not()) binding.expandButton.visibility = View.GONE

        val params = binding.buttonPanel.layoutParams as RelativeLayout.LayoutParams
        // The opposite rule is removed first so that repeated calls never leave ABOVE and
        // ALIGN_PARENT_BOTTOM set together.
        if (bottomAligned) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ABOVE, R.id.UTBAPgDrawerLblFontChg)
        } else {
            params.removeRule(RelativeLayout.ABOVE)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        // Reassigning the params makes the changed rules take effect in layout.
        binding.buttonPanel.layoutParams = params
        updateFilterLabel()
    }

    /**
     * The first call only builds the dialog through createWaitDialog, with its label picked by
     * language index. Later calls re-show the stored instance.
     */
    private fun showProgress() {
        if (pDialog == null) pDialog = sm3MDNew.dfc.viewBuilder.createWaitDialog(
            this, resources.getStringArray(R.array.PleaseWaitLabels)[sm3MDNew.dfc.getLanguageIndex(this)]
        ) else pDialog!!.show()
    }

    /**
     * Dismisses only a showing dialog and keeps the instance for the next showProgress.
     */
    private fun hideProgress() {
        if (pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Looks the fragment up by the pager's id. Anything that is not a ProductListFragment gives
     * null, and every drawer action then returns without effect.
     */
    private fun currentFragment(): ProductListFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.UTBAPgDrawerViewPager)
        return if (fragment is ProductListFragment) fragment else null
    }

    /**
     * The drawer is attached at the right edge, so opening and closing both use Gravity.RIGHT.
     */
    private fun closeDrawer() = binding.drawerLayout.closeDrawer(Gravity.RIGHT)

    /**
     * setupActionBar must run before loadCompany, because loadCategories, which refreshViews
     * reaches, uses categoryListV, and that field is assigned in setupActionBar.
     */
    private fun initViews() {
        accessLevel = sm3MDNew.dfc.getLanguageIndex(this)
        padding10 = resources.getDimension(R.dimen.Padding10).toInt()
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        orderPriceDefault = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        orderPriceAsc = resources.getInteger(R.integer.ORDER_PRICE_ASC)
        orderPriceDesc = resources.getInteger(R.integer.ORDER_PRICE_DESC)
        // Gates the messenger button tag in updateDrawerButtons.
        hasMessenger = sm3MDNew.dfc.isAppInstalled(resources.getString(R.string.fbMessengerPkgName))
        val title = binding.filterIcon
        title.text = TextFormatter.format(title.resources.getString(R.string.mdLblFilterIcon))
        title.typeface = sm3MDNew.dfc.typeface
        title.setOnClickListener { binding.drawerLayout.openDrawer(Gravity.RIGHT) }

        setupActionBar()
        loadCompany()
        setupButtons()

        val pagerTabs = binding.pagerTabStrip
        pagerTabs.setGravity(Gravity.CENTER_VERTICAL)
        (pagerTabs.layoutParams as ViewPager.LayoutParams).isDecor = true
        pagerTabs.setTabIndicatorColor(ContextCompat.getColor(this, R.color.appColorWhite))
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Page 1 shows the filter icon when categories exist, shows the button panel, and
            // shows lblFontChg only when bottomAligned. Every other page hides all of them.
            override fun onPageSelected(position: Int) {
                currentPage = position
                binding.filterIcon.visibility = if (currentPage == 1 && hasCategories) View.VISIBLE else View.GONE
                if (currentPage == 1) {
                    binding.buttonPanel.visibility = View.VISIBLE
                    lblFontChg.visibility = if (bottomAligned) View.VISIBLE else View.GONE
                } else {
                    binding.buttonPanel.visibility = View.GONE
                    lblFontChg.visibility = View.GONE
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Builds the drawer header as a filter bar and a search bar stacked in one RelativeLayout. The
     * search bar starts hidden, and lblSearch and the back label swap their visibility.
     */
    private fun setupActionBar() {
        val white = ContextCompat.getColor(this, R.color.appColorWhite)
        binding.drawerPanel.setBackgroundColor(white)

        searchView = layoutInflater.inflate(R.layout.action_bar_search, null)
        searchView.id = R.id.id_custom_text_view
        searchBarTxtSearch = searchView.findViewById(R.id.ActionBarSearchTxtSearch)

        val drawerRl = findViewById<RelativeLayout>(R.id.ListviewWithCustomTitleRlTitle)
        drawerRl.setBackgroundColor(white)
        // Clears the layout's existing children before the two bars are added.
        drawerRl.removeAllViews()
        drawerRl.addView(
            layoutInflater.inflate(R.layout.action_bar_filter, null),
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        )
        drawerRlActionBar = drawerRl.findViewById(R.id.ActionBarFilterMainRl)
        setupFilterButtons()

        drawerRl.addView(
            searchView,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        )
        setupSearchView()
        searchView.visibility = View.GONE

        val separator = findViewById<LinearLayout>(R.id.ListViewWithCustomTitleLlSeparator)
        separator.setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor))

        categoryListV = findViewById(R.id.ListviewWithCustomTitleLstV)
        categoryListV.apply {
            divider = ContextCompat.getDrawable(this@MainMenuBannerDetailPaging, R.drawable.list_divider_gray)
            dividerHeight = 1
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                onCategoryClick(position)
            }
        }

        // Closes the drawer as soon as it is slid or dragged while any page other than 1 is
        // selected, so the drawer works only on the product list.
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (currentPage != 1) closeDrawer()
            }
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_DRAGGING && currentPage != 1) closeDrawer()
            }
        })
    }

    /**
     * hasCategories becomes true for any non-null result, including an empty array. A new adapter
     * is set on each call.
     */
    private fun loadCategories() {
        categoryRows = sm3MDNew.dfc.repository.getCategories(companyId, "", null)
        hasCategories = categoryRows != null
        categoryListV.adapter = CategoryAdapter()
    }

    private inner class CategoryAdapter : BaseAdapter() {
        /**
         * Caps the rows at categoryLimit + 1, where the extra row reads "More Category". With a
         * limit of 5, eight categories give 6 rows, and exactly five give 5 rows with no extra
         * row.
         */
        override fun getCount(): Int {
            if (categoryRows == null) return 0
            return if (categoryRows!!.size > sm3MDNew.dfc.categoryLimit) sm3MDNew.dfc.categoryLimit + 1 else categoryRows!!.size
        }
        override fun getItem(position: Int): Any = position
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The label is restyled only when a row is first inflated; recycled rows keep that
            // styling.
            val row = convertView ?: layoutInflater.inflate(R.layout.row1, parent, false).also {
                val lbl = it.findViewById<TextView>(R.id.r1_Lbl)
                lbl.typeface = null
                lbl.setTextColor(ContextCompat.getColor(this@MainMenuBannerDetailPaging, R.color.appColorBlack))
            }
            val lbl = row.findViewById<TextView>(R.id.r1_Lbl)
            // Only the capped last row reaches the fixed "More Category" text.
            val text = if (position >= sm3MDNew.dfc.categoryLimit) "More Category" else categoryRows!![position][1]
            lbl.text = if (moreRequested) TextFormatter.format(text) else text
            return row
        }
    }

    /**
     * Sets the delete label to INVISIBLE rather than GONE when the text is empty, so the search
     * bar layout keeps its space.
     */
    private class SearchTextWatcher(private val btnDel: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            btnDel.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * The company id is handed to the controller before the lookup. With a cached, enabled row,
     * the cached data is drawn first and the sync runs without a dialog. Otherwise the wait dialog
     * covers the sync.
     */
    private fun loadCompany() {
        sm3MDNew.dfc.setCompanyId(companyId)
        // sqlEscapeString quotes the id so that it can be concatenated into the selection.
        if (sm3MDNew.dfc.repository.rowExists("tbl_company", " _id = " + DatabaseUtils.sqlEscapeString(companyId)) && !sm3MDNew.dfc.isCompanyDisabled(companyId)) {
            parseCompany(companyId)
            refreshViews()
            loadData(false)
        } else {
            loadData(true)
        }
    }

    /**
     * Typefaces are set by hand only below Android O. Both price labels share applyPriceFilter,
     * which tells them apart by view id.
     */
    private fun setupFilterButtons() {
        val lightGray = ContextCompat.getColor(this, R.color.MainCategoryListDark)
        val transparent = ContextCompat.getColor(this, R.color.TransparentColor)
        val lblFilter = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblFilter)
        val lblHtoL = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceHtoL)
        val lblLtoH = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceLtoH)
        val lblSearch = binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblSearch)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblFilter.typeface = sm3MDNew.dfc.typeface
            lblHtoL.typeface = sm3MDNew.dfc.typeface
            lblLtoH.typeface = sm3MDNew.dfc.typeface
            lblSearch.typeface = sm3MDNew.dfc.typeface
        }

        lblFilter.setOnClickListener {
            val fragment = currentFragment() ?: return@setOnClickListener
            // Toggles between hiding an active tag filter and opening the direct filter on the
            // product list.
            if (fragment.hasTagFilter()) fragment.hideTagFilter() else fragment.showDirectFilter()
            closeDrawer()
        }
        lblHtoL.setOnClickListener { applyPriceFilter(lblHtoL, lightGray, transparent) }
        lblLtoH.setOnClickListener { applyPriceFilter(lblLtoH, lightGray, transparent) }
        lblSearch.setOnClickListener {
            searchView.visibility = View.VISIBLE
            drawerRlActionBar.visibility = View.GONE
        }
    }

    private fun setupSearchView() {
        val black = ContextCompat.getColor(this, R.color.appColorBlack)
        val gray = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)
        searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.appColorWhite))

        val back = searchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        val del = searchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        val search = searchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            back.typeface = sm3MDNew.dfc.typeface
            del.typeface = sm3MDNew.dfc.typeface
            search.typeface = sm3MDNew.dfc.typeface
        }
        back.setTextColor(black)
        del.setTextColor(black)
        search.setTextColor(black)
        searchBarTxtSearch.setTextColor(black)
        searchBarTxtSearch.setHintTextColor(gray)
        searchBarTxtSearch.addTextChangedListener(SearchTextWatcher(del))
        // Any editor action starts a search and is consumed by returning true.
        searchBarTxtSearch.setOnEditorActionListener { _, _, _ ->
            performSearch()
            true
        }
        back.setOnClickListener {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
            drawerRlActionBar.visibility = View.VISIBLE
        }
        // Clearing the text fires SearchTextWatcher, which hides this delete label again.
        del.setOnClickListener { searchBarTxtSearch.text.clear() }
        search.setOnClickListener { performSearch() }
    }

    /**
     * syncCompanyCatalog runs on a plain thread. The result is posted to the main looper because
     * views may only be touched there, and a delay of 0 acts like post.
     */
    private fun loadData(showProgress: Boolean) {
        if (showProgress) showProgress()
        val handler = Handler(Looper.getMainLooper())
        Thread {
            sm3MDNew.dfc.evsaTo.syncCompanyCatalog(companyId)
            handler.postDelayed({
                parseCompany(companyId)
                hideProgress()
                // Clearing the adapter first makes the ViewPager drop its current pages before
                // refreshViews installs a new adapter.
                binding.viewPager.adapter = null
                refreshViews()
            }, 0)
        }.start()
    }

    /**
     * The expand toggle keeps its state in the id_isItemActive tag, which starts false. The first
     * click reveals only the buttons whose tags are true, the next click hides all three, and each
     * click flips the tag.
     */
    private fun setupButtons() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblFontChg.typeface = sm3MDNew.dfc.typeface
            binding.expandButton.typeface = sm3MDNew.dfc.typeface
            binding.orderLabel.typeface = sm3MDNew.dfc.typeface
            binding.countLabel.typeface = sm3MDNew.dfc.typeface
            binding.messengerButton.typeface = sm3MDNew.dfc.typeface
            lblContact.typeface = sm3MDNew.dfc.typeface
        }
        binding.orderButton.visibility = View.GONE
        binding.messengerButton.visibility = View.GONE
        lblContact.visibility = View.GONE
        binding.expandButton.setTag(R.id.id_isItemActive, false)

        binding.expandButton.setOnClickListener { v ->
            val wasActive = v.getTag(R.id.id_isItemActive) as Boolean
            when {
                wasActive -> {
                    binding.orderButton.visibility = View.GONE
                    binding.messengerButton.visibility = View.GONE
                    lblContact.visibility = View.GONE
                }
                else -> {
                    binding.orderButton.visibility = if (binding.orderLabel.tag as? Boolean ?: false) View.VISIBLE else View.GONE
                    binding.messengerButton.visibility = if (binding.messengerButton.tag as? Boolean ?: false) View.VISIBLE else View.GONE
                    lblContact.visibility = if (lblContact.tag as? Boolean ?: false) View.VISIBLE else View.GONE
                }
            }
            v.setTag(R.id.id_isItemActive, !wasActive)
        }

        binding.orderButton.setOnClickListener { openOrder() }
        // Both buttons become visible only when their utbaInfo entry is non-empty. The messenger
        // URI is the resource prefix plus utbaInfo[1], and the dial URI is "tel:" plus
        // utbaInfo[2].
        binding.messengerButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fbMessengerUriPrefix) + utbaInfo!![1]))) }
        lblContact.setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + utbaInfo!![2]))) }

        // Fires once: later clicks return at once. It redraws the category labels through
        // TextFormatter and reloads the product list.
        lblFontChg.setOnClickListener {
            if (moreRequested) return@setOnClickListener
            moreRequested = true
            (categoryListV.adapter as CategoryAdapter).notifyDataSetChanged()
            val fragment = currentFragment() ?: return@setOnClickListener
            sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        }
    }

    /**
     * Caches created fragments in pages by position. getItem fills a null slot, or appends when
     * the vector is shorter than the requested position.
     */
    private inner class BusinessDetailPagerAdapter : FragmentStatePagerAdapter(supportFragmentManager) {
        val pages = Vector<Fragment?>()
        /**
         * Title 1 becomes "Online Catalogue" when utbaInfo or its first entry is null.
         */
        val titles = resources.getStringArray(R.array.BusinessDetailPagerTitle).apply {
            if (utbaInfo == null || utbaInfo!![0] == null) this[1] = "Online Catalogue"
        }

        /**
         * Reads tabCount on every call, so the count follows the latest parseCompany.
         */
        override fun getCount(): Int = tabCount

        override fun getItem(position: Int): Fragment {
            if (pages.size > 0 && pages.size > position) {
                if (pages[position] == null) pages[position] = createPage(position)
            } else pages.add(createPage(position))
            return pages[position]!!
        }

        /**
         * Position 0 also writes company info, UTBA info and the id into the activity's own intent
         * before building the shop detail page. Every other position gets a product list in search
         * mode 12, filtered by companyInfo[0] or, when companyInfo is null, by companyId.
         */
        private fun createPage(position: Int): Fragment {
            return if (position == 0) {
                intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                intent.putExtra(resources.getString(R.string.intentExtraUTBAInfo), utbaInfo)
                intent.putExtra(resources.getString(R.string.intentExtraID), companyId)
                ShopDetailFragment().apply {
                    arguments = Bundle().apply {
                        putStringArray(this@MainMenuBannerDetailPaging.resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                    }
                }
            } else {
                ProductListFragment().apply {
                    arguments = Bundle().apply {
                        putStringArray(this@MainMenuBannerDetailPaging.resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                    }
                    setSearchMode(12)
                    setCategoryFilter(if (companyInfo != null) companyInfo!![0]!! else companyId)
                    setCartIconColor(ContextCompat.getColor(this@MainMenuBannerDetailPaging, R.color.MainCategoryListDark))
                    setTextColor(ContextCompat.getColor(this@MainMenuBannerDetailPaging, R.color.color_black))
                }
            }
        }

        /**
         * Positions past the titles array fall back to super, which returns null.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return if (position < titles.size) TextFormatter.format(titles[position]) else super.getPageTitle(position)
        }

        /**
         * Restyles the tab strip's labels each time a page is built. This expects the strip to be
         * the container's first child and every one of its children to be a TextView.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val child = container.getChildAt(0)
            if (child is PagerTabStrip) {
                for (i in 0 until child.childCount) {
                    (child.getChildAt(i) as TextView).apply {
                        setPadding(0, padding10, 0, 0)
                        typeface = sm3MDNew.dfc.typeface
                    }
                }
            }
            return super.instantiateItem(container, position)
        }
    }

    /**
     * An empty id returns early and leaves the earlier state. Otherwise the id must be numeric for
     * toInt. A null companyInfo or a catalogue type of 1 forces one tab and leaves filterInfo
     * unchanged. For example, type 0 with 4 items gives two tabs.
     */
    private fun parseCompany(id: String) {
        if (id.isEmpty()) return
        companyInfo = sm3MDNew.dfc.repository.getCompanyInfo(id.toInt())
        utbaInfo = sm3MDNew.dfc.repository.getCompanyDetails(id)
        // A missing index 12 counts as type 0.
        val catType = companyInfo?.getOrNull(12)?.toInt() ?: 0
        if (companyInfo == null || catType == 1) {
            tabCount = 1
            return
        }
        tabCount = if (sm3MDNew.dfc.repository.countItems(id, 0, false) > 0) 2 else 1
        filterInfo = sm3MDNew.dfc.repository.getProductCountInfo(id)
    }

    /**
     * Does nothing until parseCompany has set filterInfo. The extras keys are used as they stand,
     * so companyId is sent under the intentExtraCurLat key, with request code 11.
     */
    private fun openOrder() {
        if (filterInfo == null) return
        val intent = Intent(this, ProductOrder::class.java).apply {
            putExtra(resources.getString(R.string.intentExtraCompanyInfo), utbaInfo!![0])
            putExtra(resources.getString(R.string.intentExtraCurLat), companyId)
        }
        startActivityForResult(intent, 11)
    }

    /**
     * Rows below categoryLimit turn the product list into a category search: the keyword is
     * cleared, the mode set to 13, the field taken from row[2] and the status from row[1]. The
     * capped "More" row opens UTBABsnCategoryMain with the company info instead.
     */
    private fun onCategoryClick(position: Int) {
        if (currentPage != 1) closeDrawer()
        if (position < sm3MDNew.dfc.categoryLimit) {
            val fragment = currentFragment() ?: return
            fragment.setSearchKeyword(null)
            fragment.setSearchMode(13)
            fragment.setSearchField(categoryRows!![position][2])
            fragment.setStatusText(categoryRows!![position][1] ?: "")
            sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        } else {
            val intent = Intent(this, UTBABsnCategoryMain::class.java).apply {
                putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                putExtra(resources.getString(R.string.intentExtraItemType), companyInfo!![0])
            }
            startActivity(intent)
        }
        closeDrawer()
    }

    /**
     * Each label toggles its own order. For example, with ascending active, tapping the
     * high-to-low label sets descending and highlights it, while the low-to-high label is always
     * reset. Tapping high-to-low again restores the default order.
     */
    private fun applyPriceFilter(lbl: TextView, activeColor: Int, defaultColor: Int) {
        val fragment = currentFragment() ?: return
        when (lbl.id) {
            R.id.ActionBarFilterLblPriceHtoL -> {
                if (fragment.getOrderType() != orderPriceDesc) {
                    fragment.setOrderType(orderPriceDesc)
                    lbl.setBackgroundColor(activeColor)
                } else {
                    fragment.setOrderType(orderPriceDefault)
                    lbl.setBackgroundColor(defaultColor)
                }
                binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceLtoH)
                    .setBackgroundColor(defaultColor)
            }
            else -> {
                if (fragment.getOrderType() != orderPriceAsc) {
                    fragment.setOrderType(orderPriceAsc)
                    lbl.setBackgroundColor(activeColor)
                } else {
                    fragment.setOrderType(orderPriceDefault)
                    lbl.setBackgroundColor(defaultColor)
                }
                binding.drawerPanel.findViewById<TextView>(R.id.ActionBarFilterLblPriceHtoL)
                    .setBackgroundColor(defaultColor)
            }
        }
        sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    /**
     * The empty check looks at the untrimmed text, so whitespace-only input passes it and searches
     * with an empty keyword after the trim.
     */
    private fun performSearch() {
        if (searchBarTxtSearch.text.isEmpty()) return
        inputMethodManager.hideSoftInputFromWindow(searchBarTxtSearch.windowToken, 0)
        val keyword = searchBarTxtSearch.text.toString().trim()
        val fragment = currentFragment() ?: return
        fragment.setSearchKeyword(keyword)
        sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In edge-to-edge mode, the decor view is padded by the system bar insets and painted
        // black behind them.
        if (sm3MDNew.isEdgeToEdge) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                v.setBackgroundColor(ContextCompat.getColor(this, R.color.color_black))
                insets
            }
        }
        // The shared controller must exist before anything below uses sm3MDNew.dfc.
        if (sm3MDNew.dfc == null) sm3MDNew.dfc = AppController(this)
        intent.extras?.let {
            // A missing extra leaves companyId empty, and parseCompany then returns without
            // loading anything.
            companyId = it.getString(resources.getString(R.string.intentExtraID), "")
        }
        binding = BusinessDetailMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    /**
     * Back closes an open drawer first and finishes the activity otherwise. The event is consumed
     * in both cases.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (binding.drawerLayout.isDrawerOpen(Gravity.RIGHT)) closeDrawer() else finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
