/*
 * Shows, in a ListView, category rows fetched for a company id plus a second group of company rows
 * looked up with the ids those categories carry. The user can filter both lists by text or open a
 * category's sub list. onCreate prepares the action bar and list, then posts a short-delayed load
 * that queries both lists and installs the first adapter. Every list change builds a new
 * myItemAdapter, whose constructor also sets the activity's currentMode; the adapter reads that
 * mode, and onBackPressed uses it to either rebuild the root list from the kept dataList and
 * excludedItems or finish.
 */
package com.sm3.MDNew.NewsPromo.utba

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.sm3.MDNew.ygn.Prefs
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import data.ImageLoadParams
import databinding.OnlineShopsBinding
import text.TextFormatter
import app.evsato.AppController
import app.evsato.ImageLoadTask
import java.util.Vector
import theme.ThemeColors

// Lists the online shop categories and shops loaded from the company database
// Supports search filtering by name with a toggle UI in the action bar
class OnlineShopsList : AppCompatActivity(), AdapterView.OnItemClickListener {

    private lateinit var binding: OnlineShopsBinding

    /**
     * Set in setupList to the layout's ListView; every list change is made by assigning a new
     * adapter to it.
     */
    private lateinit var lstV : ListView
    private lateinit var inputMethodMgr: InputMethodManager
    /**
     * Created once by scheduleDataLoad; finish removes it from uiHandler so a pending load is
     * dropped when the activity closes.
     */
    private lateinit var dataRunnable: Runnable
    /**
     * Category rows from getCategoryList: column 1 is the name shown and searched, columns 2 and 3
     * feed the image loader, and column 6 holds comma-separated ids. Kept so Back can rebuild the
     * root list.
     */
    private var dataList: Vector<Array<String?>>? = null
    /**
     * Company rows loaded with the ids gathered from dataList: column 0 is passed to the home
     * view, columns 1 and 3 choose the icon, column 2 is the label and column 4 is the searched
     * text.
     */
    private var excludedItems:Array<Array<String?>>? = null
    /**
     * ROOT shows both lists, FILTER shows the filter results with the same row types, and SEARCH
     * shows a category's sub list.
     */
    private val MODE_ROOT = 1
    private val MODE_SEARCH = 2
    private val MODE_FILTER = 3
    /**
     * Written only by myItemAdapter constructors and read by the adapter while binding, so a new
     * adapter must be installed right after it is built for the mode and the shown rows to match.
     */
    private var currentMode = MODE_ROOT
    private val myTheme = ThemeColors()
    /**
     * Main-looper handler: the data runnable, including its database queries, runs on the UI
     * thread, which lets it set the adapter directly.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    private lateinit var lblActionTitle: TextView
    private lateinit var lblActionSearch: TextView
    private lateinit var txtSearchActionSearch: EditText
    private lateinit var customActionView: View
    private lateinit var customActionSearchView: View

    /**
     * Puts the normal bar back without touching the list, so after the close label a filtered list
     * and MODE_FILTER stay until Back rebuilds the root list.
     */
    private fun exitSearchMode() {
        txtSearchActionSearch.setText("")
        txtSearchActionSearch.clearFocus()
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        supportActionBar!!.setCustomView(customActionView)
    }

    /**
     * Builds two custom bars, the title bar and the search bar, and switches between them with
     * setCustomView; onBackPressed detects search by comparing the current custom view with
     * customActionSearchView. Needs setSupportActionBar and an initialized sm3MDNew.dfc first.
     */
    private fun setupActionBar() {
        val ab = supportActionBar!!

        ab.setDisplayShowHomeEnabled(false)
        ab.setDisplayShowTitleEnabled(false)
        ab.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_privileges_gradient))
        customActionView = layoutInflater.inflate(R.layout.custom_action_bar, null)
        customActionSearchView = layoutInflater.inflate(R.layout.action_bar_search, null)
        val actionBarSeparator: LinearLayout = customActionView.findViewById(R.id.CActionBarLlSeparator)
        actionBarSeparator.visibility = LinearLayout.VISIBLE
        actionBarSeparator.setBackgroundColor(myTheme.colors[1])
        val actionBarSearchSeparator: LinearLayout = customActionSearchView.findViewById(R.id.ActionBarSearchLlSeparator)
        actionBarSearchSeparator.visibility = LinearLayout.VISIBLE
        actionBarSearchSeparator.setBackgroundColor(myTheme.colors[1])
        ab.setCustomView(customActionView)
        ab.setDisplayShowCustomEnabled(true)

        val appFontColor = ContextCompat.getColor(this, R.color.color_white)

        val lblActionBack: TextView = customActionView.findViewById(R.id.CActionBarLblMenu)
        lblActionTitle = customActionView.findViewById(R.id.CActionBarLblTitle)
        lblActionSearch = customActionView.findViewById(R.id.CActionBarLblSearch)
        val lblActionSearchClose: TextView = customActionSearchView.findViewById(R.id.ActionBarSearchLblBack)
        txtSearchActionSearch = customActionSearchView.findViewById(R.id.ActionBarSearchTxtSearch)
        val lblActionSearchIcon: TextView = customActionSearchView.findViewById(R.id.ActionBarSearchLblSearch)
        val lblActionSearchDel: TextView = customActionSearchView.findViewById(R.id.ActionBarSearchLblDel)


        lblActionBack.typeface = sm3MDNew.dfc.typeface
        lblActionBack.setTextColor(appFontColor)
        lblActionBack.setOnClickListener { onBackPressed() }

        // Title is picked from a string array by the controller's language index; the raw title is
        // kept in a tag so it can be restored after showSubItems replaces the text.
        val title = lblActionTitle.resources.getStringArray(R.array.OnlineShopsLabel)[sm3MDNew.dfc.getLanguageIndex(this)]
        lblActionTitle.typeface = sm3MDNew.dfc.typeface
        lblActionTitle.setTextColor(appFontColor)
        lblActionTitle.setTag(R.id.id_nav_group_name, title)
        lblActionTitle.text = TextFormatter.format(title)

        txtSearchActionSearch.typeface = null
        txtSearchActionSearch.setTextColor(appFontColor)
        txtSearchActionSearch.addTextChangedListener(VisibilityTextWatcher(lblActionSearchDel))
        txtSearchActionSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Any editor action, whatever its code, runs the filter on the trimmed text and is
        // consumed.
        txtSearchActionSearch.setOnEditorActionListener { _, _, _ ->
            filterList(txtSearchActionSearch.text.toString().trim())
            true
        }

        lblActionSearch.typeface = sm3MDNew.dfc.typeface
        lblActionSearch.setTextColor(appFontColor)
        // Opening search swaps in the search bar, focuses the field and shows the keyboard; the
        // list is unchanged until a filter runs.
        lblActionSearch.setOnClickListener { ab.setCustomView(customActionSearchView); txtSearchActionSearch.requestFocusFromTouch(); inputMethodMgr.showSoftInput(txtSearchActionSearch, 0) }

        lblActionSearchClose.typeface = sm3MDNew.dfc.typeface
        lblActionSearchClose.setTextColor(appFontColor)
        lblActionSearchClose.setOnClickListener { exitSearchMode() }

        lblActionSearchIcon.typeface = sm3MDNew.dfc.typeface
        lblActionSearchIcon.setTextColor(appFontColor)
        lblActionSearchIcon.setOnClickListener { filterList(txtSearchActionSearch.text.toString().trim())}

        lblActionSearchDel.typeface = sm3MDNew.dfc.typeface
        lblActionSearchDel.setTextColor(appFontColor)
        lblActionSearchDel.setOnClickListener { txtSearchActionSearch.text.clear() }

    }



    // Configure the list view and hide the unused views of the layout
    private fun setupList() {
        window.decorView.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.ViewPagerWholeBgColor
            )
        )

        // The header and the recycler view of the shared layout are hidden; rows are shown in the
        // ListView instead.
        binding.mainContent.headerLayout.visibility = View.GONE
        // Called here because onCreate has already set the support action bar.
        setupActionBar()

        binding.mainContent.MainRecyclerV.recyclerView.visibility = View.GONE
        lstV = binding.mainContent.MainRecyclerV.listView
        lstV.visibility = View.VISIBLE
        lstV.onItemClickListener = this
        val controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide)
        lstV.layoutAnimation = controller
    }


    /**
     * Order matters: the action bar must exist and dfc must be set before setupList reads them,
     * and inputMethodMgr must be set before any search click.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = OnlineShopsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar: Toolbar = binding.toolbar
        setSupportActionBar(toolbar)


        (application as sm3DIRApplication).firebaseAnalytics.setCurrentScreen(this, resources.getString(
            R.string.NewsPromoOnlineShopScreenName), null)

        if(sm3MDNew.dfc == null) {
            sm3MDNew.dfc = AppController(this)
            sm3MDNew.dfc.initialize()
        }

        inputMethodMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        setupList()

        scheduleDataLoad()
    }

    /**
     * The runnable is created only on the first call; removing before posting leaves at most one
     * pending load, which runs 100 ms later on the main thread.
     */
    private fun scheduleDataLoad() {
        if (!this::dataRunnable.isInitialized) {
            dataRunnable = Runnable {
                dataList = sm3MDNew.dfc.repository.getCategoryList(resources.getString(R.string.dirCompanyID))

                // Joins column 6 of every row with commas: rows holding "3" and "5,7" give
                // "3,5,7"; rows with a null column 6 are skipped.
                var allAttachIDs = ""
                val rows = dataList
                if (rows != null) {
                    for (row in rows) {
                        if (row != null && row[6] != null) {
                            allAttachIDs = if (allAttachIDs.isEmpty()) row[6]!! else allAttachIDs + "," + row[6]
                        }
                    }
                }

                // The joined ids, after removeExtraText, select the second list together with the
                // osExcludeCmpID resource value.
                val excludedIds = sm3MDNew.dfc.removeExtraText(allAttachIDs, ",")
                excludedItems = sm3MDNew.dfc.repository.getCompanyList(resources.getString(R.string.osExcludeCmpID), excludedIds)

                // The default mode argument sets currentMode to MODE_ROOT.
                lstV.adapter = myItemAdapter(dataList, excludedItems)
            }
        }
        uiHandler.removeCallbacks(dataRunnable)
        uiHandler.postDelayed(dataRunnable, 100)
    }

    /**
     * Hides the keyboard, then does nothing for empty text or when both lists are null or empty.
     * Otherwise each list is filtered, a second spelling is tried only when the first gives no
     * hit, and the results go into a MODE_FILTER adapter with the title left unchanged.
     */
    private fun filterList(newText: String) {
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        if (newText.isEmpty() || ((excludedItems == null || excludedItems!!.isEmpty()) && (dataList == null || dataList!!.isEmpty()) ))
            return
        val filterText: String = newText
        // Each list is searched with the text as typed and converted between Unicode and Zawgyi
        val filteredItems = dataList?.let { data ->
            val uniTZg = TextFormatter.toStorage(newText)
            // Names in column 1 are matched case-insensitively; a null name throws.
            var found = data.filter { it[1]!!.contains(uniTZg, true) }.toTypedArray<Array<String?>>()
            if (found.isEmpty()) found = data.filter { it[1]!!.contains(filterText, true) }.toTypedArray()
            found
        }
        // Company rows are matched on column 4, raw text first and the formatted text only if
        // nothing matched; a null or empty list gives null.
        val filteredInternal = if (excludedItems?.isNotEmpty() == true) {
            var found = excludedItems!!.filter { it[4]!!.contains(filterText, true) }.toTypedArray()
            if (found.isEmpty()) {
                val filterText1 = TextFormatter.format(newText)
                found = excludedItems!!.filter { it[4]!!.contains(filterText1, true) }.toTypedArray()
            }
            found
        } else null
        // An empty match array still becomes an empty Vector, so itemCount is 0 and only company
        // matches show; no hits in either list gives an empty list.
        lstV.adapter = myItemAdapter(if(filteredItems != null) Vector(filteredItems.asList()) else null , filteredInternal, MODE_FILTER)

    }

    // Category rows open their sub list, all other rows open the shop's home view
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // getItem returns null for types with no backing row, which ends the click here.
        val adapter = lstV.adapter as myItemAdapter
        val item = adapter.getItem(position) ?: return
        when (adapter.getItemViewType(position)) {
            // Company rows and sub-list rows open the home view with column 0 as the id extra.
            ITEMTYPE_ROOT_GROUP, ITEMTYPE_SEARCH_DATA_EXTERNAL, ITEMTYPE_SEARCH_NODATA_EXTERNAL -> {
                val intent = Intent(this, OnlineShopHomeView::class.java)
                intent.putExtra(resources.getString(R.string.intentExtraID), item[0])
                startActivity(intent)
            }
            ITEMTYPE_ROOT_ONLINESHOP -> {
                // replace the visible list by the flat list of the row's sub items
                showSubItems(item)
            }
        }
    }

    private fun showSubItems(selectedItem: Array<String?>) {
        // getCompanyMap takes the row's column 6 ids; the map constructor flattens the result and
        // sets MODE_SEARCH, so Back returns to the root list.
        val itemData = sm3MDNew.dfc.repository.getCompanyMap(selectedItem[6]!!, 0)
        lstV.adapter = myItemAdapter(itemData)
        lblActionTitle.text = TextFormatter.format(selectedItem[1].orEmpty())
    }

    /**
     * Guarded because reading an uninitialized lateinit throws.
     */
    override fun finish() {
        if(this::dataRunnable.isInitialized)
            uiHandler.removeCallbacks(dataRunnable)
        super.finish()
    }

    /**
     * Recreates the shared controller if it is null on return, so later calls that dereference it
     * find an instance.
     */
    override fun onResume() {
        super.onResume()
        if(sm3MDNew.dfc == null) {
            sm3MDNew.dfc = AppController(this)
            sm3MDNew.dfc.initialize()
        }
    }

    /**
     * Back first closes the search bar; if a filtered or sub list is shown it also rebuilds the
     * root list, whose constructor resets currentMode to MODE_ROOT, and restores the title from
     * the tag. Without the search bar, Back leaves a filtered or sub list the same way, and
     * finishes only from the root list.
     */
    override fun onBackPressed() {
        val ab = supportActionBar!!
        if(ab.customView == customActionSearchView){
            exitSearchMode()
            if(currentMode != MODE_ROOT) {
                lstV.adapter = myItemAdapter(dataList, excludedItems)
                lblActionTitle.text = TextFormatter.format(lblActionTitle.getTag(R.id.id_nav_group_name) as String)
            }
        }
        else if(currentMode == MODE_SEARCH || currentMode == MODE_FILTER) {
            lstV.adapter = myItemAdapter(dataList, excludedItems)
            lblActionTitle.text = TextFormatter.format(lblActionTitle.getTag(R.id.id_nav_group_name) as String)
        }
        else
            finish()
    }


    /**
     * Type codes: the tens digit is the level from getItemViewType (10 for root and filter lists,
     * 20 for the sub list) and the units digit is 1 for the first list or 2 for the second.
     */
    companion object {
        private const  val ITEMTYPE_ROOT_ONLINESHOP = 11
        private const  val ITEMTYPE_ROOT_GROUP = 12

        private const  val ITEMTYPE_SEARCH_DATA_EXTERNAL = 21
        private const  val ITEMTYPE_SEARCH_NODATA_EXTERNAL = 22
    }

    // --- List Adapter ---
    // Renders image rows and icon rows; creating an adapter switches the activity's list mode
    private inner class myItemAdapter : BaseAdapter {

        /**
         * In root or filter mode items are the first rows and internalItems follow them; positions
         * at or above itemCount index internalItems.
         */
        private var items: Vector<Array<String?>>? = null
        private var internalItems: Array<Array<String?>>? = null
        /**
         * Sub-list rows, used only in MODE_SEARCH.
         */
        private var subItems:Array<Array<String?>>? = null
        private var itemCount = 0
        private var secondItemCount = 0
        private var subItemCount = 0
        private val imageWidth = Prefs.getIconSize(this@OnlineShopsList)
        private val txtColorBlack = ContextCompat.getColor(this@OnlineShopsList, R.color.color_black)
        private val txtColorWhite = ContextCompat.getColor(this@OnlineShopsList, R.color.color_white)


        /**
         * Counts are fixed here, with a null list counting as 0, and the activity's currentMode is
         * set to the given mode.
         */
        constructor(items: Vector<Array<String?>>?, internalItems: Array<Array<String?>>?, mode: Int = MODE_ROOT) {
            this.items = items
            this.internalItems = internalItems

            itemCount = if (this.items != null) this.items!!.size else 0
            secondItemCount = if (internalItems != null) this.internalItems!!.size else 0
            currentMode = mode
        }
        /**
         * Flattens all map values into one array in HashMap iteration order, which does not follow
         * key order; an empty result is stored as null. The delegated constructor first sets
         * MODE_ROOT, then this one switches to MODE_SEARCH.
         */
        constructor(internalItems: HashMap<String, Array<Array<String?>>>?) : this(null, null) {
            subItems = if(internalItems == null) null else {
                val list = ArrayList<Array<String?>>()
                internalItems.values.forEach { list.addAll(it.asList()) }
                (if (list.size > 0) list.toTypedArray() else null).also { list.clear() }
            }

            subItemCount = if (subItems != null) subItems!!.size else 0
            currentMode = MODE_SEARCH
        }

        /**
         * Maps a position back to its source list using the same split as getItemViewType; types
         * with no list give null.
         */
        override fun getItem(position: Int): Array<String?>? {
            return when (getItemViewType(position)) {
                ITEMTYPE_ROOT_ONLINESHOP -> items!![position]
                ITEMTYPE_ROOT_GROUP -> internalItems!![position - itemCount]
                ITEMTYPE_SEARCH_DATA_EXTERNAL -> subItems!![position]
                else -> null
            }
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Example: MODE_ROOT with itemCount 3 and secondItemCount 2 gives type 11 for positions 0
         * to 2 and 12 for 3 and 4; MODE_SEARCH with 4 sub rows gives 21 for all; no rows gives 0.
         * The mode is read from the activity at call time.
         */
        override fun getItemViewType(position: Int): Int {
            val itemC = if(currentMode == MODE_SEARCH) subItemCount else itemCount
            val subItemC = if(currentMode == MODE_SEARCH) 0 else secondItemCount
            val level = if(currentMode == MODE_SEARCH) 20 else 10

            return when {
                (itemC > 0 && subItemC > 0) -> if (position < itemC) level + 1 else level + 2
                itemC > 0 -> level + 1
                subItemC > 0 -> level + 2
                else -> 0
            }
        }

        override fun getCount(): Int {
            return when (currentMode) {
                // Filter mode counts rows the same way as root mode.
                MODE_ROOT, MODE_FILTER -> itemCount + secondItemCount
                else ->  subItemCount
            }
        }

        // Inflate a row once and bind it according to its item type
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v: View
            // getViewTypeCount is not overridden, so every type shares this one layout and a
            // recycled row may come from another type; the bind functions therefore reset image,
            // size, text colour and background each time.
            if (convertView == null) {
                val vi = this@OnlineShopsList.layoutInflater
                v = vi.inflate(R.layout.row1img1front, parent, false)

                // Typeface and margins are set only on inflation and are kept by recycled rows.
                val hdrLabel  = v.findViewById<TextView>(R.id.r1Img1F_Lbl)
                hdrLabel.typeface = sm3MDNew.dfc.typeface

                val imgView: ImageView = v.findViewById(R.id.r1Img1F_img)
                imgView.adjustViewBounds = true
                val dp = imgView.layoutParams as RelativeLayout.LayoutParams
                val rl = this@OnlineShopsList.resources.getDimension(R.dimen.Padding10).toInt()
                dp.leftMargin = rl
                dp.topMargin = rl
                dp.bottomMargin = rl
            }
            else{
                v = convertView
            }


            when (getItemViewType(position)) {
                // Rows of the root list
                ITEMTYPE_ROOT_ONLINESHOP  -> {
                    bindImageItem(v, position)
                }
                ITEMTYPE_ROOT_GROUP -> {
                    // Offset by itemCount so company rows index from 0 and their alternating
                    // colours restart at colors[0].
                    val adjPos = position - itemCount
                    bindTextItem(v, adjPos, internalItems!![adjPos], myTheme.colors, txtColorWhite)

                }
                // Rows of a sub list
                ITEMTYPE_SEARCH_DATA_EXTERNAL -> {
                    bindTextItem(v, position, subItems!![position], myTheme.colors, txtColorWhite )

                }
            }
            return v
        }


        // Icon of the category, else of the first other id in the list that has one
        private fun resolveIcon(categoryKey: String, mandantenIds: String): Int {
            // The key and every listed id must parse as integers, or toInt throws. For example,
            // key "5" with ids "5,8,9" tries 5, skips 5 in the list, then tries 8 and 9, keeping
            // the first non-zero result.
            var iconRes = sm3MDNew.dfc.getIconResource(2, categoryKey.trim().toInt())
            if (iconRes == 0) {
                for (mandantenID in Regex(",").split(mandantenIds, 0)) {
                    if (mandantenID.trim() == categoryKey.trim()) continue
                    iconRes = sm3MDNew.dfc.getIconResource(2, mandantenID.trim().toInt())
                    if (iconRes != 0) break
                }
                // Fallback when no id has an icon.
                if (iconRes == 0) iconRes = R.drawable.b2b_os
            }
            return iconRes
        }

        // Row with an image loaded in the background and a name label
        private fun bindImageItem(listItem: View, position: Int) {
            val imgView: ImageView = listItem.findViewById(R.id.r1Img1F_img)
            // A blank column 2 shows the default icon; otherwise an ImageLoadTask is started for
            // the row with columns 2 and 3.
            if (items!![position][2]!!.trim().isEmpty()) {
                imgView.setImageResource(R.mipmap.ic_default_icon)
            } else {
                    ImageLoadTask(this@OnlineShopsList).execute(ImageLoadParams(this@OnlineShopsList, imgView, "tbl_product", items!![position][2], sm3MDNew.dfc.getImagePath("tbl_product", "7"), items!![position][3], "android.widget.RelativeLayout", 1))
            }
            imgView.layoutParams.width = imageWidth
            imgView.layoutParams.height = imageWidth

            val lbl = listItem.findViewById<TextView>(R.id.r1Img1F_Lbl)
            lbl.text = TextFormatter.format(items!![position][1]!!)
            lbl.setTextColor(txtColorBlack)
            // Alternating background by position parity, taken from the theme's list colours.
            if (position % 2 == 0) listItem.setBackgroundColor(this@OnlineShopsList.myTheme.itemListColor[0])
            else listItem.setBackgroundColor(this@OnlineShopsList.myTheme.itemListColor[1])
        }


        /**
         * Used for company rows and sub-list rows: column 1 is the icon key, column 3 the fallback
         * ids and column 2 the label, while colTextColor supplies the two alternating background
         * colours.
         */
        private fun bindTextItem(listItem: View, position: Int, itemData: Array<String?>, colTextColor: IntArray, txtColorWhite: Int) {
            val name = itemData[1]!!
            val iconRes: Int = resolveIcon(name, itemData[3]!!)
            val imgView: ImageView = listItem.findViewById(R.id.r1Img1F_img)
            imgView.setImageResource(iconRes)
            imgView.layoutParams.width = imageWidth
            imgView.layoutParams.height = imageWidth

            val lbl = listItem.findViewById<TextView>(R.id.r1Img1F_Lbl)
            lbl.text = TextFormatter.format(itemData[2]!!)
            lbl.setTextColor(txtColorWhite)
            if (position % 2 == 0) listItem.setBackgroundColor(colTextColor[0])
            else listItem.setBackgroundColor(colTextColor[1])
        }

    }
}
