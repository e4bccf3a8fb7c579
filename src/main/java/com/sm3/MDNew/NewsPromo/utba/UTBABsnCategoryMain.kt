/*
 * Runs a store screen with one fragment container and a right-side drawer. The container holds
 * either a CategoryListFragment or a ProductListFragment. The drawer holds a category list,
 * price-order toggles, a filter toggle and a search bar. onCreate reads the company info and item
 * type from the intent, then initViews builds the action bar and the drawer, shows the category
 * fragment and posts a delayed category load into the drawer list. currentMode records which
 * fragment is meant to be shown, and the drawer listener, row clicks and back handling branch on
 * it. Drawer actions change the product fragment's order, keyword or category, then reload it
 * through the shared view builder.
 */
package com.sm3.MDNew.NewsPromo.utba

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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.article.list.CategoryListFragment
import app.article.list.ProductListFragment
import app.evsato.AppController
import app.ui.binding.MainBinding
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import text.TextFormatter

/**
 * Every lateinit view field is assigned during onCreate's call chain, so no handler may touch
 * these fields before initViews has run.
 */
class UTBABsnCategoryMain : AppCompatActivity() {
    
    private lateinit var binding: MainBinding
    private lateinit var drawerTitleLayout: RelativeLayout
    private lateinit var searchView: View
    
    private lateinit var categoryListView: ListView
    private lateinit var inputMethodManager: InputMethodManager
    
    private lateinit var priceHighToLowLabel: TextView
    private lateinit var priceLowToHighLabel: TextView
    private lateinit var actionBarSearchLabel: TextView
    private lateinit var searchEditText: EditText

    
    /**
     * Holds one entry per category row. Index 1 is the label shown in the drawer and index 2 is
     * the text passed to the product fragment as its search field. The field stays null until
     * loadCategories runs, and while it is null the adapter reports zero rows.
     */
    private var categories: Array<Array<String?>?>? = null
    
    
    /**
     * The container id and the three order values are read from resources in initViews. Until then
     * they stay 0.
     */
    private var containerId: Int = 0
    private var defaultPriceOrder: Int = 0
    private var priceAscOrder: Int = 0
    private var priceDescOrder: Int = 0
    
    /**
     * These two values are the only ones currentMode takes. The drawer listener,
     * onCategoryRowSelected and onBackPressed all compare against them.
     */
    private val modeMain = 1
    private val modeList = 2
    
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable is created on first scheduling and removed in finish. Both places check
     * isInitialized because either may run first.
     */
    private lateinit var moreDataRunnable: Runnable
    
    
    /**
     * Stays empty unless the launching intent has extras. The value is passed to the category
     * fragment, to the product fragment's category filter and to the repository query.
     */
    private var itemType: String = ""
    private var currentMode: Int = modeMain
    /**
     * Null when the intent has no extras. It is put into each fragment's arguments as is.
     */
    private var companyInfo: Array<String>? = null
    
    
    /**
     * Rebuilds the drawer header as a filter bar with a search bar on top of it, and only one bar
     * is visible at a time. It also wires the drawer list clicks and the drawer listener. Each
     * setup helper runs right after its view exists, because both helpers look up their labels
     * inside drawerTitleLayout.
     */
    private fun setupCustomTitle() {
        val primaryColor = ContextCompat.getColor(this, R.color.appColorWhite)
        binding.contentContainer.setBackgroundColor(primaryColor)
        
        // The bar is inflated without a parent, so layout params from its XML root are dropped.
        // The params are given explicitly at addView instead.
        searchView = layoutInflater.inflate(R.layout.action_bar_search, null)
        searchView.id = R.id.id_custom_text_view
        
        drawerTitleLayout = findViewById(R.id.ListviewWithCustomTitleRlTitle)
        drawerTitleLayout.setBackgroundColor(primaryColor)
        // Removes any children declared in the layout, so the header holds only the two bars added
        // below.
        drawerTitleLayout.removeAllViews()
        
        val filterView = layoutInflater.inflate(R.layout.action_bar_filter, null)
        val filterParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        drawerTitleLayout.addView(filterView, filterParams)
        // Has to come after addView, because setupFilterViews finds its labels through
        // drawerTitleLayout.findViewById.
        setupFilterViews()
        
        val searchParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        drawerTitleLayout.addView(searchView, searchParams)
        setupSearchView()
        // The search bar starts hidden. The filter bar's search label swaps the two bars, and the
        // search bar's back label or the back key swaps them back.
        searchView.visibility = View.GONE
        
        val drawerSeparator = findViewById<LinearLayout>(R.id.ListViewWithCustomTitleLlSeparator)
        val separatorColor = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)
        drawerSeparator.setBackgroundColor(separatorColor)
        
        categoryListView = findViewById(R.id.ListviewWithCustomTitleLstV)
        val dividerDrawable = ContextCompat.getDrawable(this, R.drawable.list_divider_gray)
        categoryListView.divider = dividerDrawable
        // The divider height is set in pixels, so it does not scale with screen density.
        categoryListView.dividerHeight = 1
        categoryListView.setOnItemClickListener { _, _, position, _ ->
            onCategoryRowSelected(position)
        }
        
        // The drawer may only stay open while a product list is shown
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
            }
            
            override fun onDrawerClosed(drawerView: View) {
            }
            
            // A drag that starts outside list mode is undone at once. The drawer button is also
            // invisible in main mode, so the drawer can only be used in list mode.
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_DRAGGING && currentMode != modeList) {
                    closeDrawer()
                }
            }
            
            // Fires on every offset change, so the drawer is closed again even when something
            // other than a drag opens it outside list mode.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (currentMode != modeList) {
                    closeDrawer()
                }
            }
        })
    }
    
    /**
     * Requires configureActionBar to have installed the custom view first, because
     * supportActionBar and its customView are dereferenced with !!. The version checks choose the
     * setTextAppearance overload that exists on each API level. The back label ends the activity,
     * and the right label opens the drawer.
     */
    private fun bindActionBarViews() {
        val backLabel = supportActionBar!!.customView.findViewById<TextView>(R.id.CActionBarLblMenu)
        val titleLabel = supportActionBar!!.customView.findViewById<TextView>(R.id.CActionBarLblCenterTitle)
        actionBarSearchLabel = supportActionBar!!.customView.findViewById<TextView>(R.id.CActionBarLblSearch)
        
        if (Build.VERSION.SDK_INT < 26) {
            backLabel.typeface = sm3MDNew.core.typeface
            titleLabel.typeface = sm3MDNew.core.typeface
            actionBarSearchLabel.typeface = sm3MDNew.core.typeface
        }
        
        backLabel.text = TextFormatter.format(backLabel.resources.getString(R.string.mdLblHomeIcon))
        if (Build.VERSION.SDK_INT >= 23) {
            backLabel.setTextAppearance(R.style.MyTextStyleBlackIcon)
        } else {
            backLabel.setTextAppearance(this, R.style.MyTextStyleBlackIcon)
        }
        backLabel.setOnClickListener { finish() }
        
        titleLabel.text = "Online Store"
        
        actionBarSearchLabel.text = TextFormatter.format(actionBarSearchLabel.resources.getString(R.string.mdLblFilterIcon))
        if (Build.VERSION.SDK_INT >= 23) {
            actionBarSearchLabel.setTextAppearance(R.style.MyTextStyleBlackIcon)
        } else {
            actionBarSearchLabel.setTextAppearance(this, R.style.MyTextStyleBlackIcon)
        }
        actionBarSearchLabel.setOnClickListener {
            binding.drawerLayout.openDrawer(Gravity.RIGHT)
        }
    }
    
    /**
     * Switches to the category view and hides the drawer button. There are three cases. An empty
     * container gets a new category fragment, a category fragment already shown is reloaded in
     * place, and a product fragment is removed and replaced.
     */
    private fun showMainFragment() {
        actionBarSearchLabel.visibility = View.INVISIBLE
        currentMode = modeMain
        
        val existingFragment = supportFragmentManager.findFragmentById(containerId)
        if (existingFragment == null) {
            supportFragmentManager.beginTransaction().replace(containerId, createCategoryFragment()).commit()
        } else if (existingFragment is CategoryListFragment) {
            sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, existingFragment)
        } else {
            supportFragmentManager.beginTransaction()
                .remove(existingFragment)
                .replace(containerId, createCategoryFragment())
                .commit()
        }
    }
    
    /**
     * The selection callback only switches to list mode and shows the drawer button. It does not
     * touch the container itself.
     */
    private fun createCategoryFragment(): CategoryListFragment {
        val fragment = CategoryListFragment()
        val bundle = Bundle()
        bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        fragment.arguments = bundle
        fragment.setListType(CategoryListFragment.defaultListType())
        fragment.setItemType(itemType)
        fragment.setOnSelectionChanged { _, _, _ ->
            currentMode = modeList
            if (actionBarSearchLabel.visibility != View.VISIBLE) {
                actionBarSearchLabel.visibility = View.VISIBLE
            }
        }
        return fragment
    }
    
    /**
     * The category name arrives as searchText and is set as the search field. The category filter
     * comes from itemType and the search mode is fixed.
     */
    private fun createProductFragment(searchText: String): ProductListFragment {
        val fragment = ProductListFragment()
        fragment.setCategoryFilter(itemType)
        fragment.setSearchMode(13)
        fragment.setSearchField(searchText)
        fragment.arguments = Bundle().apply { putStringArray(getString(R.string.intentExtraCompanyInfo), companyInfo) }
        return fragment
    }
    
    private fun closeDrawer() {
        binding.drawerLayout.closeDrawer(Gravity.RIGHT)
    }
    
    /**
     * Creates the shared AppController if none exists yet, because nearly every later step
     * dereferences sm3MDNew.core. The order matters. bindActionBarViews must set
     * actionBarSearchLabel before showMainFragment hides it, and setupCustomTitle must create
     * categoryListView before loadCategories assigns its adapter.
     */
    private fun initViews() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = AppController(this)
        }
        
        containerId = R.id.MainFramContentContent
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        defaultPriceOrder = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        priceAscOrder = resources.getInteger(R.integer.ORDER_PRICE_ASC)
        priceDescOrder = resources.getInteger(R.integer.ORDER_PRICE_DESC)
        
        bindActionBarViews()
        setupCustomTitle()
        showMainFragment()
        scheduleMoreData()
    }
    
    /**
     * Must run after setSupportActionBar and before bindActionBarViews. It hides the default home
     * and title and installs the custom view that the later lookups search.
     */
    private fun configureActionBar() {
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_directory_gradient))
        
        val customView = layoutInflater.inflate(R.layout.custom_action_bar, null)
        actionBar.customView = customView
        actionBar.setDisplayShowCustomEnabled(true)
        
        customView.findViewById<TextView>(R.id.CActionBarLblTitle).visibility = View.GONE
        customView.findViewById<RelativeLayout>(R.id.CActionBarRlTitleWithUnderline).visibility = View.VISIBLE
    }
    
    /**
     * Removing any pending copy before posting means repeated calls leave only one load queued,
     * which runs 100 ms after the last call.
     */
    private fun scheduleMoreData() {
        if (!::moreDataRunnable.isInitialized) {
            moreDataRunnable = Runnable { loadCategories() }
        }
        mainHandler.removeCallbacks(moreDataRunnable)
        mainHandler.postDelayed(moreDataRunnable, 100L)
    }
    
    /**
     * Replaces the drawer adapter on each load, so the list always reflects the latest categories
     * array.
     */
    private fun loadCategories() {
        categories = sm3MDNew.core.repository.getCategories(itemType, "", null)
        categoryListView.adapter = CategoryAdapter()
    }
    
    /**
     * The two colors mark which price label is active. The normal color is the transparent
     * resource.
     */
    private fun setupFilterViews() {
        val activeColor = ContextCompat.getColor(this, R.color.MainCategoryListDark)
        val normalColor = ContextCompat.getColor(this, R.color.TransparentColor)
        
        val filterToggle = drawerTitleLayout.findViewById<TextView>(R.id.ActionBarFilterLblFilter)
        priceHighToLowLabel = drawerTitleLayout.findViewById(R.id.ActionBarFilterLblPriceHtoL)
        priceLowToHighLabel = drawerTitleLayout.findViewById(R.id.ActionBarFilterLblPriceLtoH)
        val filterSearchLabel = drawerTitleLayout.findViewById<TextView>(R.id.ActionBarFilterLblSearch)
        
        if (Build.VERSION.SDK_INT < 26) {
            filterToggle.typeface = sm3MDNew.core.typeface
            priceHighToLowLabel.typeface = sm3MDNew.core.typeface
            priceLowToHighLabel.typeface = sm3MDNew.core.typeface
            filterSearchLabel.typeface = sm3MDNew.core.typeface
        }
        
        // Does nothing while the container is empty. Otherwise it hides the tag filter if the
        // fragment has one and shows the direct filter if not, then closes the drawer.
        filterToggle.setOnClickListener {
            if (supportFragmentManager.findFragmentById(containerId) != null) {
                val fragment = supportFragmentManager.findFragmentById(containerId) as ProductListFragment
                if (fragment.hasTagFilter()) {
                    fragment.hideTagFilter()
                } else {
                    fragment.showDirectFilter()
                }
                closeDrawer()
            }
        }
        
        priceHighToLowLabel.setOnClickListener {
            applyPriceFilter(it as TextView, activeColor, normalColor)
        }
        priceLowToHighLabel.setOnClickListener {
            applyPriceFilter(it as TextView, activeColor, normalColor)
        }
        filterSearchLabel.setOnClickListener {
            searchView.visibility = View.VISIBLE
            drawerTitleLayout.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.GONE
        }
    }
    
    /**
     * Each price label toggles its own order and clears the other label, so at most one label is
     * highlighted. For example, with the default order, tapping high-to-low sets the descending
     * order and highlights it. Tapping it again restores the default and clears it. Tapping
     * low-to-high while descending is set switches to ascending and clears high-to-low.
     */
    private fun applyPriceFilter(selectedLabel: TextView, activeColor: Int, normalColor: Int) {
        if (supportFragmentManager.findFragmentById(containerId) == null) return
        
        val fragment = supportFragmentManager.findFragmentById(containerId) as ProductListFragment
        
        when (selectedLabel.id) {
            R.id.ActionBarFilterLblPriceHtoL -> {
                if (fragment.getOrderType() != priceDescOrder) {
                    fragment.setOrderType(priceDescOrder)
                    selectedLabel.setBackgroundColor(activeColor)
                } else {
                    fragment.setOrderType(defaultPriceOrder)
                    selectedLabel.setBackgroundColor(normalColor)
                }
                priceLowToHighLabel.setBackgroundColor(normalColor)
            }
            else -> {
                if (fragment.getOrderType() != priceAscOrder) {
                    fragment.setOrderType(priceAscOrder)
                    selectedLabel.setBackgroundColor(activeColor)
                } else {
                    fragment.setOrderType(defaultPriceOrder)
                    selectedLabel.setBackgroundColor(normalColor)
                }
                priceHighToLowLabel.setBackgroundColor(normalColor)
            }
        }
        
        // The reload lets the list show the new order, and it happens in every branch.
        sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }
    
    /**
     * Styles the search bar and wires its three labels. Both the keyboard action and the search
     * label go through performSearch.
     */
    private fun setupSearchView() {
        val textColor = ContextCompat.getColor(this, R.color.appColorBlack)
        val hintColor = ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor)
        searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.appColorWhite))
        
        val backLabel = searchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        val clearLabel = searchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        val searchLabel = searchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        searchEditText = searchView.findViewById(R.id.ActionBarSearchTxtSearch)
        
        if (Build.VERSION.SDK_INT < 26) {
            backLabel.typeface = sm3MDNew.core.typeface
            clearLabel.typeface = sm3MDNew.core.typeface
            searchLabel.typeface = sm3MDNew.core.typeface
        }
        
        backLabel.setTextColor(textColor)
        clearLabel.setTextColor(textColor)
        searchLabel.setTextColor(textColor)
        
        searchEditText.apply {
            setTextColor(textColor)
            setHintTextColor(hintColor)
            addTextChangedListener(VisibilityTextWatcher(clearLabel))
            // Any editor action triggers the search, whatever its id, and returning true consumes
            // it.
            setOnEditorActionListener { _, _, _ ->
                performSearch()
                true
            }
        }
        
        // Reverses the swap done by the filter bar's search label and hides the keyboard first.
        backLabel.setOnClickListener {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
            drawerTitleLayout.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.VISIBLE
        }
        clearLabel.setOnClickListener {
            searchEditText.text.clear()
        }
        searchLabel.setOnClickListener {
            performSearch()
        }
    }
    
    /**
     * The empty check uses the raw text, so whitespace-only input passes and becomes an empty
     * keyword after trim. For example, "  shoes " is sent as "shoes". This sets the keyword, while
     * a category row sets the search field instead.
     */
    private fun performSearch() {
        if (searchEditText.text.isEmpty()) {
            return
        }
        
        inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        val searchText = searchEditText.text.toString().trim()
        val fragment = supportFragmentManager.findFragmentById(containerId) as ProductListFragment
        fragment.setSearchKeyword(searchText)
        sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, fragment)
        closeDrawer()
    }
    
    /**
     * Rows below categoryLimit are categories. The row at categoryLimit is the adapter's "More
     * Category" row, which returns to the category fragment. For example, with a limit of 5 and 8
     * categories the list shows 6 rows, and tapping position 5 calls showMainFragment. A category
     * row reuses an existing product fragment by changing its search field, or replaces any other
     * fragment with a new one. The drawer is closed at the end in every case.
     */
    private fun onCategoryRowSelected(position: Int) {
        if (currentMode != modeList) {
            closeDrawer()
        }
        
        if (position < sm3MDNew.core.categoryLimit) {
            if (actionBarSearchLabel.visibility != View.VISIBLE) {
                actionBarSearchLabel.visibility = View.VISIBLE
            }
            currentMode = modeList
            
            // Rows exist only after loadCategories has filled categories, so the array is non-null
            // whenever a category row can be tapped.
            val category = categories!![position]!!
            val categoryName = category[2]!!
            val existingFragment = supportFragmentManager.findFragmentById(containerId)
            
            if (existingFragment != null) {
                if (existingFragment is ProductListFragment) {
                    existingFragment.setSearchField(categoryName)
                    sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, existingFragment)
                } else {
                    supportFragmentManager.beginTransaction()
                        .remove(existingFragment)
                        .replace(containerId, createProductFragment(categoryName))
                        .commit()
                }
            } else {
                supportFragmentManager.beginTransaction()
                    .replace(containerId, createProductFragment(categoryName))
                    .commit()
            }
        } else {
            showMainFragment()
        }
        
        closeDrawer()
    }
    
    /**
     * Caps the list at categoryLimit category rows plus one "More Category" row. For example, with
     * a limit of 5, 3 categories give 3 rows, 5 give 5 rows with no extra row, and 8 give 6 rows.
     */
    private inner class CategoryAdapter : BaseAdapter() {
        override fun getCount(): Int {
            if (categories != null) {
                if (categories!!.size > sm3MDNew.core.categoryLimit) {
                    return sm3MDNew.core.categoryLimit + 1
                }
                return categories!!.size
            }
            return 0
        }
        
        /**
         * Returns the position itself rather than the category entry, and the click handler
         * indexes categories directly.
         */
        override fun getItem(i: Int): Any = i
        
        override fun getItemId(i: Int): Long = i.toLong()
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The typeface and text color are applied only when a row is first inflated, and
            // recycled rows keep them. The label text is set on every call.
            val view = convertView ?: layoutInflater.inflate(R.layout.row1, parent, false).also {
                val label = it.findViewById<TextView>(R.id.r1_Lbl)
                label.typeface = sm3MDNew.core.typeface
                label.setTextColor(ContextCompat.getColor(this@UTBABsnCategoryMain, R.color.appColorBlack))
            }
            
            val label = view.findViewById<TextView>(R.id.r1_Lbl)
            label.text = TextFormatter.format(
                if (position >= sm3MDNew.core.categoryLimit) {
                    "More Category"
                } else {
                    categories!![position]!![1]
                }
            )
            return view
        }
    }
    
    /**
     * Drops any pending category load so it does not run after the activity has finished. The
     * action bar back label and the last back step both route through here.
     */
    override fun finish() {
        if (::moreDataRunnable.isInitialized) {
            mainHandler.removeCallbacks(moreDataRunnable)
        }
        super.finish()
    }
    
    /**
     * Unwinds one layer per press. It first hides the open search bar, then closes the drawer,
     * then returns from the product list to the categories, and only then finishes.
     */
    override fun onBackPressed() {
        if (searchView.visibility == View.VISIBLE) {
            searchView.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
            drawerTitleLayout.findViewById<RelativeLayout>(R.id.ActionBarFilterMainRl).visibility = View.VISIBLE
        } else if (binding.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer()
        } else if (currentMode == modeList) {
            showMainFragment()
        } else {
            finish()
        }
    }
    
    /**
     * Extras are read before initViews so that itemType and companyInfo reach the fragments and
     * the repository query. When any extras exist, the item type extra must be present, because of
     * the !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // setSupportActionBar must come before configureActionBar, since supportActionBar is null
        // until a toolbar is set.
        setSupportActionBar(binding.toolbarLayout.toolbar)
        configureActionBar()
        
        if (intent.extras != null) {
            companyInfo = intent.extras!!.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
            itemType = intent.extras!!.getString(resources.getString(R.string.intentExtraItemType))!!
        }
        
        initViews()
    }
}
