/*
 * Shows a paged list of product highlights with a tag filter panel above it, and acts as its own
 * adapter delegate for the outer list while nesting a horizontal thumbnail list in each row. Data
 * comes from core's repository: an id list is fetched once by search text or by flag, then item
 * rows are loaded in pages of pageSize ids into highlightItems, and each row's thumbnails are
 * cached by id in titleCache. Tapping filter chips updates filterSelections, which refreshProducts
 * turns into a new id list and first page. Scrolling near the end appends a null placeholder row,
 * and a delayed runnable replaces it with the next page. The lifecycle order matters: resources
 * load in onCreate, the recycler is set up in onCreateView, and data loads in onViewCreated.
 */
package ui.highlight

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.evsato.AppController
import app.evsato.ImageLoadTask
import app.ui.binding.ArticleListBinding
import com.sm3.MDNew.NewsPromo.utba.ListItemDetail
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew.core
import com.sm3.model.UTBAIntentInfo
import com.sm3.myCom.ui.ScrollingTextView
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.Circle
import java.util.Vector
import data.ImageLoadParams
import text.TextFormatter
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder

class ProductHighlightListFragment : Fragment(), ItemClickHandler, AdapterDelegate {

    /**
     * Rows in display order, each an array of column strings; a null entry stands for the loading
     * row, and a null list means nothing is loaded.
     */
    private var highlightItems: Vector<Array<String?>?>? = null
    /**
     * Maps a product id (column 0 of a row) to the thumbnail rows queried for it; entries are only
     * added here, so a product is queried once per fragment instance.
     */
    private val titleCache = HashMap<String, Vector<Array<String?>?>>()
    /**
     * Filter panel data keyed by group name, each value holding the chip rows for that group; null
     * hides the panel.
     */
    private var attachMap: HashMap<String?, Vector<Array<String?>?>>? = null
    /**
     * Active filters: filter name (chip column 2) maps to chip key (column 0) and the id list that
     * chip stands for (column 1).
     */
    private val filterSelections = HashMap<String?, HashMap<String?, String?>>()
    private var logoSize: IntArray? = null
    private var thumbSize: IntArray? = null
    private var columnCount = 0
    private var padding = 0
    private var searchText = ""
    var analyticsScreenName = ""
    var actionBarHeight = 0
    var searchMode = false
    private var hideItems = false
    private var loadingMore = false
    private var _binding: ArticleListBinding? = null
    private val pageSize = 10
    private val pageThreshold = 6
    private var recyclerView: RecyclerView? = null
    private var adapter: ArticleAdapter? = null
    private val handler = Handler(Looper.getMainLooper())
    private var moreDataRunnable: Runnable? = null
    /**
     * Passed in through the fragment arguments; element 0 is used for the attachment query and the
     * image paths.
     */
    private var companyInfo: Array<String?>? = null
    /**
     * Ids the list currently pages through, which are either the defaults or the filtered result.
     */
    private var productIds: Array<String?>? = null
    /**
     * Ids from the last unfiltered load, restored when every filter is cleared.
     */
    private var defaultProductIds: Array<String?>? = null

    /**
     * Valid only between onCreateView and onDestroyView; code that can run outside that window
     * checks _binding instead.
     */
    private val binding get() = _binding!!

    // Spreads total over parts as evenly as possible, the first rows taking the remainder.
    private fun splitCounts(total: Int, parts: Int): IntArray = when {
        // With 0 or 1 parts, everything goes into a single slot.
        parts < 2 -> intArrayOf(total)
        else -> {
            val res = IntArray(parts) { total / parts }
            val rem = total % parts
            if (rem > 0) {
                // Example: total 25 in 3 parts gives 8,8,8 with remainder 1, so the result is
                // 9,8,8.
                for (i in 0 until rem) res[i]++
            }
            res
        }
    }

    /**
     * Adds chips for items[start until start+count] to the given row and returns it. Only items
     * with at least 3 columns get a chip, and an index past the end stops the loop. Each chip
     * starts with tag false (off) and keeps its row under R.id.id_item_info for onFilterChanged.
     */
    private fun buildFilterRow(layout: LinearLayout, start: Int, count: Int, items: Vector<Array<String?>?>, gap: Int, textIndex: Int, normalBg: Int, activeBg: Int, normalTextColor: Int, activeTextColor: Int): LinearLayout {
        val p = LinearLayout.LayoutParams(-2, -2)
        // Rows after the first get an invisible label built from the first item's column 2. It
        // takes up space, so these chips start offset the same way as the first row, which holds
        // the visible title.
        if (start > 0) {
            val serviceItem = items[0]!!
            val titleView = core.getFilterTextItem("${serviceItem[2]} :", 0, false)
            titleView.gravity = Gravity.CENTER_VERTICAL
            titleView.setPadding(gap, gap, gap, gap)
            titleView.visibility = View.INVISIBLE
            layout.addView(titleView, p)
            layout.addView(core.createSpacer(requireContext(), gap, gap, -1))
        }
        for (i in 0 until count) {
            val idx = start + i
            if (idx >= items.size) break
            val item = items[idx]
            if (item != null && item.size >= 3) {
                val bg = core.getFilterTextItem(item[textIndex], normalBg, true)
                bg.gravity = Gravity.CENTER
                bg.setPadding(padding, gap, padding, gap)
                bg.tag = false
                bg.setTag(R.id.id_item_info, item)
                // The arguments are reordered on purpose. When a chip is turned on, it gets the
                // text color passed here as normalTextColor and the background passed as activeBg.
                // When it is turned off, it gets activeTextColor and normalBg.
                bg.setOnClickListener { onFilterItemClick(normalTextColor, activeBg, activeTextColor, normalBg, it) }
                layout.addView(bg, p)
                layout.addView(core.createSpacer(requireContext(), gap, gap, -1))
            }
        }
        return layout
    }

    /**
     * Toggles a chip using its Boolean tag: an off chip takes the first color and background pair
     * and becomes on, an on chip takes the second pair and becomes off. The new state is then
     * reported to onFilterChanged.
     */
    private fun onFilterItemClick(offTextColor: Int, offBg: Int, onTextColor: Int, onBg: Int, view: View) {
        val tv = view as TextView
        val active = tv.tag as Boolean
        if (!active) {
            tv.setTextColor(offTextColor); view.setBackgroundResource(offBg)
        } else {
            tv.setTextColor(onTextColor); view.setBackgroundResource(onBg)
        }
        tv.tag = !active
        val item = view.getTag(R.id.id_item_info) as Array<String?>
        onFilterChanged(item, !active)
    }

    /**
     * Builds a vertical layout with one block per group in map. The first row of each block starts
     * with the optional group title and a spacer. The group's chips are split into rows by
     * calcRowCount and splitCounts. Once the layout holds 6 or more children, its height is capped
     * at maxHeight so that updateFilterPanel can offer the expand toggle.
     */
    private fun buildFilterLayout(showTitle: Boolean, map: HashMap<String?, Vector<Array<String?>?>>, textIndex: Int, maxHeight: Int): LinearLayout {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(core.createSpacer(requireContext(), padding, padding, -1))
        val padding5 = (resources.getDimension(R.dimen.Padding5)).toInt()
        val blackColor = ContextCompat.getColor(requireContext(), R.color.color_black)
        val whiteColor = ContextCompat.getColor(requireContext(), R.color.color_white)
        // The row here already holds the title before buildFilterRow adds chips to it, so the
        // first row of a group always carries the label.
        var row = core.viewBuilder.createEmptyRow(requireContext())
        row.layoutParams.width = -2
        for (serviceName in map.keys) {
            if (showTitle) {
                val tv = core.getFilterTextItem("$serviceName :", 0, false)
                tv.gravity = Gravity.CENTER_VERTICAL
                tv.setPadding(padding5, padding5, padding5, padding5)
                row.addView(tv, LinearLayout.LayoutParams(-2, -2))
            }
            row.addView(core.createSpacer(context, padding5, padding5, -1))
            val rowItems = map[serviceName] ?: continue
            // Example: 25 chips give 3 rows of 9, 8 and 8; 7 chips give 2 rows of 4 and 3; 4 chips
            // stay in one row.
            val rowCount = calcRowCount(rowItems.size, 10)
            val counts = splitCounts(rowItems.size, rowCount)
            if (rowCount < 2) {
                layout.addView(buildFilterRow(row, 0, counts[0], rowItems, padding5, textIndex, R.drawable.filter_text_bg, R.drawable.cylinder_primary, whiteColor, blackColor))
            } else {
                var offset = 0
                for (ri in counts.indices) {
                    val c = counts[ri]
                    layout.addView(buildFilterRow(row, offset, c, rowItems, padding5, textIndex, R.drawable.filter_text_bg, R.drawable.cylinder_primary, whiteColor, blackColor))
                    if (ri < counts.size - 1) layout.addView(core.createSpacer(requireContext(), padding5, padding5, -1))
                    offset += c
                    // A fresh row is needed because the previous one is already attached to
                    // layout.
                    row = core.viewBuilder.createEmptyRow(requireContext())
                    row.layoutParams.width = -2
                }
            }
            layout.addView(core.createSpacer(requireContext(), padding5, padding5, -1))
            // Prepares a clean first row for the next group.
            row = core.viewBuilder.createEmptyRow(requireContext())
            row.layoutParams.width = -2
        }
        // Children here include spacers as well as rows, so the threshold counts both.
        if (layout.childCount >= 6) {
            layout.layoutParams = ViewGroup.LayoutParams(-1, maxHeight)
        }
        return layout
    }

    // Fewer than 6 items fit one row, up to 20 take two, more are split by perRow.
    private fun calcRowCount(count: Int, perRow: Int): Int = when {
        count < 6 -> 1
        count in 6..20 -> 2
        else -> { val d = count / perRow; if (count % perRow > 0) d + 1 else d }
    }

    private fun loadResources() {
        // Creates the shared core controller on first use; every later call in this fragment goes
        // through it.
        if (core == null) core = AppController(requireContext())
        padding = (resources.getDimension(R.dimen.Padding10)).toInt()
        thumbSize = core.getImageSize(19)
        logoSize = core.getImageSize(11)
        columnCount = core.getColumnCount(requireContext())
        // requireArguments throws if the fragment was created without arguments, so the company
        // info extra must be supplied.
        companyInfo = requireArguments().getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
    }

    /**
     * Fills titleCache for each row id that is not cached yet, asking for thumbnails with a limit
     * argument of 5.
     */
    private fun cacheTitles(vector: Vector<Array<String?>?>?) {
        if (vector == null) return
        for (item in vector) {
            if (item != null && !titleCache.containsKey(item[0])) {
                titleCache[item[0]!!] = core.repository.queryTitles(item[0]!!, 5)
            }
        }
    }

    /**
     * Loads ids[start until start+pageSize], clamped to the array end, and appends the rows to
     * highlightItems. It creates the list if none exists. Example: with 23 ids and start 20, only
     * ids 20 to 22 are queried. If start is at or past the end, the id string stays empty and
     * nothing is queried.
     */
    private fun loadProductPage(start: Int) {
        val ids = productIds!!
        var end = start + pageSize
        if (end > ids.size) end = ids.size
        val idList = ArrayList<String?>()
        var productIdsCommaStr: String? = ""
        for (x in start until end) {
            var s: String? = productIdsCommaStr
            s += ids[x]; productIdsCommaStr = s; idList.add(ids[x])
            // A comma goes between ids but not after the last one, giving "a,b,c".
            if (x < end - 1) { s = productIdsCommaStr; s += ","; productIdsCommaStr = s }
        }
        if (productIdsCommaStr!!.isNotEmpty()) {
            val inClause = core.repository.buildInClause("p._id", idList.toTypedArray())
            // A null result leaves highlightItems and the cache untouched.
            val items = core.repository.queryItems(productIdsCommaStr, inClause, 0) ?: return
            cacheTitles(items)
            if (highlightItems == null) highlightItems = items else highlightItems!!.addAll(items)
        }
    }

    /**
     * Rebuilds productIds from the active filters and reloads the first page, or the whole list
     * when it fits in one page. With no filters the defaults are reused. With one filter name the
     * combined ids are split as they are. With several, the result is trimmed, de-duplicated and
     * emptied of blanks by distinctNonEmpty.
     */
    private fun refreshProducts() {
        var ids: Array<String?>?
        if (filterSelections.isEmpty()) {
            ids = defaultProductIds
        } else {
            val idList = ArrayList<String?>()
            for (sk in filterSelections.keys) {
                val selections = filterSelections[sk] ?: continue
                val selectionCount = selections.size
                var groupIdsComma: String? = ""
                var j = 0
                for (gk in selections.keys) {
                    // Joins every chip's id list in this group into one comma string, which is
                    // then split into individual ids.
                    var s: String? = groupIdsComma; s += selections[gk]; groupIdsComma = s
                    if (j < selectionCount - 1) { s = groupIdsComma; s += ","; groupIdsComma = s }
                    j++
                }
                val tokens = Regex(",").split(groupIdsComma!!, 0) as Iterable<String>
                val expandedIds = tokens.map { it.trim() }
                // A single chosen chip contributes its ids directly; several chips in the same
                // group are passed to core.groupIds with the chip count.
                if (selectionCount < 2) {
                    idList.addAll(expandedIds.toTypedArray())
                } else {
                    val grouped = core.groupIds(expandedIds.toTypedArray(), selectionCount)
                    if (grouped != null) idList.addAll(grouped)
                }
            }
            val idsStr = core.joinIds(idList.toTypedArray())
            val cleanStr = core.removeExtraText(idsStr, ",")
            ids = if (filterSelections.size < 2) {
                Regex(",").split(cleanStr, 0).toTypedArray<String?>()
            } else {
                distinctNonEmpty((Regex(",").split(cleanStr, 0) as Collection<String>).toTypedArray())
            }
        }
        productIds = ids
        if (ids != null && ids.isNotEmpty()) {
            val idsStr = core.joinIds(ids)
            // Clearing in place keeps the same list instance; it is then replaced for a short list
            // or appended to by loadProductPage.
            highlightItems?.clear()
            if (ids.size <= pageSize) {
                val inClause = core.repository.buildInClause("p._id", ids)
                val items = core.repository.queryItems(idsStr, inClause, 0)
                highlightItems = items
                cacheTitles(items)
            } else {
                loadProductPage(0)
            }
            // onFilterChanged detaches the adapter before calling this, so it is reattached here
            // before the dataset change is signalled.
            if (recyclerView!!.adapter == null) recyclerView!!.adapter = adapter!!
            adapter!!.notifyDataSetChanged()
        } else {
            // An empty filtered result leaves nothing to show.
            highlightItems = null
        }
    }

    /**
     * Called by the scroll listener with loadingMore already true. When every id has a row,
     * loadingMore stays true, so the listener stops triggering until a reset in onFilterChanged or
     * loadInitialData. Otherwise it shows a loading row and posts loadMoreItems after 2 seconds.
     */
    private fun scheduleLoadMore() {
        val ids = productIds
        // Clearing loadingMore here lets a later scroll try again once data exists.
        if (ids == null) { loadingMore = false; return }
        val items = highlightItems
        if (items == null) { loadingMore = false; return }
        if (items.size == ids.size) { loadingMore = true; return }
        // A null entry shows the loading row until the next page is appended.
        items.add(null)
        adapter!!.notifyItemInserted(items.size - 1)
        // One runnable is created and reused, so removeCallbacks can cancel any pending run before
        // reposting, and so filter changes and onDestroyView can cancel it.
        val r = moreDataRunnable ?: Runnable { loadMoreItems() }.also { moreDataRunnable = it }
        handler.removeCallbacks(r)
        handler.postDelayed(r, 2000L)
    }

    /**
     * Runs after the delay posted by scheduleLoadMore. It removes the placeholder at the end of
     * the list, then loads the next page starting at the list size and announces only the newly
     * added range. Example: 10 rows plus a placeholder becomes 10 rows, page 10 to 19 is loaded,
     * and positions 10 onward are inserted.
     */
    private fun loadMoreItems() {
        val items = highlightItems ?: return
        items.removeAt(items.size - 1)
        val pos = items.size
        adapter!!.notifyItemRemoved(pos)
        loadProductPage(pos)
        // Reset before the insert notification, so further scrolling can request the following
        // page.
        loadingMore = false
        adapter!!.notifyItemRangeInserted(pos, items.size - pos)
    }

    /**
     * Sets both the current and default id lists from a fresh query, loads the filter groups for
     * those ids, and loads the first page. Filter selections are then dropped and the panel
     * rebuilt, since the old chips belong to the previous result.
     */
    private fun setProductIdsAndReload(ids: Array<String?>?) {
        productIds = ids; defaultProductIds = ids
        if (ids != null && ids.isNotEmpty()) {
            val idsStr = core.joinIds(ids)
            attachMap = core.repository.queryAttachments(companyInfo!![0]!!, idsStr)
            if (ids.size <= pageSize) {
                val inClause = core.repository.buildInClause("p._id", ids)
                val items = core.repository.queryItems(idsStr, inClause, 0)
                highlightItems = items
                cacheTitles(items)
            } else {
                loadProductPage(0)
            }
        } else { highlightItems = null; attachMap = null }
        filterSelections.clear()
        updateFilterPanel()
    }

    /**
     * Configures the outer list and the scroll listener that drives paging; it needs binding, so
     * it runs from onCreateView.
     */
    private fun setupRecyclerView() {
        val llm = LinearLayoutManager(requireContext())
        llm.setAutoMeasureEnabled(true)
        val rv = binding.MainRecyclerV.recyclerView
        recyclerView = rv
        rv.layoutManager = llm
        rv.itemAnimator = DefaultItemAnimator()
        rv.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.color_list_bg))
        // Fixes the root width to the first value of the screen size reported by core.
        val sizes = core.getScreenSize(activity); binding.root.layoutParams.width = sizes[0]
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(view, dx, dy)
                val total = (recyclerView!!.layoutManager as LinearLayoutManager).itemCount
                if (loadingMore) return
                // Triggers when the item count is within pageThreshold of the last visible
                // position. Example: 10 items with position 4 visible last gives 10 <= 4 + 6, so
                // the next page is scheduled.
                if (total <= (recyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() + pageThreshold) {
                    loadingMore = true; scheduleLoadMore()
                }
            }
        })
    }

    /**
     * Opens the detail screen for one row, passing that row alone in itemInfos along with its list
     * position. Request code 11 matches the branch in onActivityResult that merges the returned
     * row back.
     */
    private fun openDetail(position: Int) {
        val utbaInfo = UTBAIntentInfo()
        utbaInfo.itemInfos = arrayOfNulls(1)
        utbaInfo.itemInfos!![0] = highlightItems!![position]
        val intent = Intent(activity, ListItemDetail::class.java)
        val bundle = Bundle()
        bundle.putParcelable(resources.getString(R.string.intentExtraUTBAInfo), utbaInfo)
        intent.putExtra(resources.getString(R.string.intentExtraUTBABundle), bundle)
        intent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), position)
        // Item type 5 is the value this screen sends; the detail screen reads it under the item
        // type extra.
        intent.putExtra(resources.getString(R.string.intentExtraItemType), 5)
        intent.putExtra(resources.getString(R.string.intentExtraIsHideProductOrder), true)
        intent.putExtra(resources.getString(R.string.intentExtraIsNeedHideItem), hideItems)
        intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        intent.putExtra(resources.getString(R.string.intentExtraActionBarHeight), actionBarHeight)
        intent.putExtra(resources.getString(R.string.intentExtraAnalyticScreenName), analyticsScreenName)
        requireActivity().startActivityForResult(intent, 11)
    }

    /**
     * Adds or removes one chip in filterSelections, keyed by filter name then chip key, and drops
     * a filter name once its last chip is removed. Any pending page load is cancelled, the adapter
     * is detached and paging is reset before refreshProducts builds the new list.
     */
    private fun onFilterChanged(item: Array<String?>, selected: Boolean) {
        val filterName = item[2]
        if (selected) {
            if (!filterSelections.containsKey(filterName)) {
                val m = HashMap<String?, String?>(); m[item[0]] = item[1]; filterSelections[filterName] = m
            } else {
                // A chip key that is already stored keeps its first id list.
                val m = filterSelections[filterName]!!; if (!m.containsKey(item[0])) m[item[0]] = item[1]; filterSelections[filterName] = m
            }
        } else if (filterSelections.containsKey(filterName)) {
            val m = filterSelections[filterName]!!; m.remove(item[0])
            if (m.isEmpty()) filterSelections.remove(filterName) else filterSelections[filterName] = m
        }
        if (moreDataRunnable != null) handler.removeCallbacks(moreDataRunnable!!)
        recyclerView?.adapter = null
        loadingMore = false
        refreshProducts()
    }

    /**
     * Keeps the first trimmed copy of each non-empty string in the original order; returns null
     * when nothing remains, which refreshProducts treats like an empty result.
     */
    private fun distinctNonEmpty(ss: Array<String>): Array<String?>? {
        val res = ArrayList<String?>()
        // Emptiness is checked before trimming, so a blank made only of spaces still passes and is
        // stored as an empty string.
        for (s in ss) if (s.isNotEmpty()) {
            val t = s.trim()
            if (!res.contains(t)) res.add(t)
        }
        return if (res.isEmpty()) null else res.toTypedArray()
    }

    /**
     * Starts a full reload: cancels pending paging, clears rows, then after 10 ms fetches the id
     * list and builds the first page. The adapter is created on the first run or when the recycler
     * has none; later runs only notify it.
     */
    private fun loadInitialData() {
        if (_binding == null) return
        if (moreDataRunnable != null) handler.removeCallbacks(moreDataRunnable!!)
        loadingMore = false; highlightItems = null
        // Posted to the main looper, so the query and view updates run after the current frame's
        // work rather than inside onViewCreated.
        Handler(Looper.getMainLooper()).postDelayed({
            // Text search while a search text is set outside search mode, otherwise a query by the search mode flag.
            val ids = (if (searchText.isNotEmpty() && !searchMode) core.repository.queryByText(searchText) else core.repository.queryByFlag(searchMode))
                ?.map { it!! }?.toTypedArray<String?>()
            setProductIdsAndReload(ids)
            if (adapter == null || recyclerView!!.adapter == null) {
                adapter = ArticleAdapter(this, this); recyclerView!!.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }, 10L)
    }

    /**
     * Row view for a loaded product. Sizes come from logoSize and padding, so loadResources must
     * have run before any row is created.
     */
    private inner class ProductViewHolder(view: View) : ViewHolder(view) {
        val rootView: View = view.findViewById(R.id.PHRlRootV)
        val titleHolder: RelativeLayout = view.findViewById(R.id.PHRlTitleHolder)
        val logoView: ImageView = view.findViewById(R.id.PHImgLogo)
        val titleView: ScrollingTextView = view.findViewById(R.id.PHLblScrollTItle)
        val favLabel: TextView = view.findViewById(R.id.PHLblFav)
        val itemRecycler: RecyclerView = view.findViewById(R.id.PHRcV)

        init {
            view.findViewById<RelativeLayout>(R.id.PHRlMain).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_white))
            logoView.setAdjustViewBounds(true)
            logoView.layoutParams.width = logoSize!![0]; logoView.layoutParams.height = logoSize!![1]
            titleView.typeface = core.typeface; titleView.text = ""
            favLabel.typeface = core.typeface
            // Each product row hosts its own horizontal list for the thumbnail adapter.
            val llm = LinearLayoutManager(requireContext()); llm.setOrientation(RecyclerView.HORIZONTAL)
            itemRecycler.layoutManager = llm
            (rootView.layoutParams as RecyclerView.LayoutParams).bottomMargin = padding
        }
    }

    /**
     * Loading row shown for the null placeholder; its text is hidden and only a spinner drawn in
     * the primary color remains.
     */
    private inner class WaitViewHolder(view: View) : ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar1)!!

        init {
            view.findViewById<TextView>(R.id.txtWaitMessage).visibility = View.GONE
            val drawable: Sprite = Circle()
            drawable.setColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            progressBar.indeterminateDrawable = drawable
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // Ignored once rows are cleared. Only results with an intent are merged, and the
            // position must still be inside the current list.
            11 -> if (highlightItems == null) return else if (intent != null) {
                val utbaInfo = intent.getBundleExtra(resources.getString(R.string.intentExtraUTBABundle))!!.getParcelable<Parcelable>(resources.getString(R.string.intentExtraUTBAInfo))!!
                val items = (utbaInfo as UTBAIntentInfo).itemInfos
                val position = intent.extras?.getInt(resources.getString(R.string.intentExtraSelectedPosition), -1)!!
                if (items != null && position > -1) {
                    val all = highlightItems!!
                    if (position < all.size) {
                        if (searchMode) {
                            // In search mode, a returned row whose column 14 is not 1 is removed,
                            // and the id list and filter groups are queried again for that mode.
                            // Column 14 is the same one that controls favLabel in bindProductItem.
                            if (!(items[0]!![14] != null && items[0]!![14]!!.toInt() == 1)) {
                                all.removeAt(position)
                                productIds = core.repository.queryByFlag(searchMode)?.map { it!! }?.toTypedArray<String?>()
                                attachMap = if (productIds != null && productIds!!.isNotEmpty()) {
                                    val idsStr = core.joinIds(productIds!!)
                                    core.repository.queryAttachments(companyInfo!![0]!!, idsStr)
                                } else null
                                if (_binding != null) updateFilterPanel()
                            }
                        } else {
                            // Outside search mode, the returned row replaces the one at the same
                            // position.
                            all[position] = items[0]
                        }
                    }
                }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Adapter delegate for one product row's thumbnails. position is the outer row index, so
     * tapping any thumbnail opens that product's detail.
     */
    private inner class ThumbnailAdapter(private val position: Int, private val attachInfo: Vector<Array<String?>?>) : ItemClickHandler, AdapterDelegate {
        private val attachBaseUrl: String = core.getImagePath("tbl_product_attach", companyInfo!![0])

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder =
            layoutInflater.inflate(R.layout.ver_img1_text1, group, false).let { ThumbnailViewHolder(it) }

        override fun onBindViewHolder(holder: ViewHolder, itemPosition: Int) {
            val item = attachInfo[itemPosition] ?: return
            val thumb = holder as ThumbnailViewHolder
            thumb.imageView.setImageResource(R.drawable.wait)
            if (!item[3].isNullOrEmpty()) {
                // The image path is built from the base path, column 1 of the thumbnail row and a
                // trailing slash; column 3 must be non-empty for a load to start.
                ImageLoadTask(requireActivity()).execute(ImageLoadParams(requireActivity(), thumb.imageView, "tbl_product_attach", item[3], attachBaseUrl + item[1] + "/", item[4], "android.widget.RelativeLayout", 19))
            } else thumb.imageView.setImageResource(R.drawable.wait)
            // Only the first thumbnail gets a left margin, so the strip is inset once at its
            // start.
            if (itemPosition == 0) {
                (holder.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = padding
            }
        }

        override fun getItemCount(): Int = attachInfo.size
        fun createAdapter(): ArticleAdapter = ArticleAdapter(this, this)

        override fun onItemClick(itemPosition: Int, viewId: Int, holder: ViewHolder, adapter: ArticleAdapter) {
            openDetail(position)
        }

        /**
         * Returning the position makes each index its own view type, so holders are never reused
         * between positions.
         */
        override fun getItemViewType(itemPosition: Int): Int = itemPosition
        override fun onItemLongClick(itemPosition: Int, viewId: Int, holder: ViewHolder, adapter: ArticleAdapter): Boolean = true

        private inner class ThumbnailViewHolder(view: View) : ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.verImg1Text1_imgV)!!

            init {
                view.findViewById<TextView>(R.id.verImg1Text_lblImgCap).visibility = View.GONE
                view.findViewById<RelativeLayout>(R.id.verImg1Text1_RlImgHolder).also { it.layoutParams.width = -2; it.layoutParams.height = -2 }
                imageView.setAdjustViewBounds(true)
                imageView.layoutParams.width = thumbSize!![0]; imageView.layoutParams.height = thumbSize!![1]
                view.layoutParams.width = -2; view.layoutParams.height = -2
                (view.layoutParams as RecyclerView.LayoutParams).rightMargin = padding
            }
        }
    }

    /**
     * Rebuilds the filter panel from attachMap, replacing any earlier layout. When the layout is
     * tall enough to have been capped, an arrow button is added to expand or collapse it. Returns
     * early without a binding, since onActivityResult and setProductIdsAndReload may call it.
     */
    private fun updateFilterPanel() {
        if (_binding == null) return
        if (attachMap == null) { binding.tagFilterLayout.visibility = View.GONE; return }
        binding.tagFilterLayout.visibility = View.VISIBLE
        // 160 scaled by the density from core, giving a pixel height for the collapsed panel.
        val maxH = 160 * core.getDensity(requireContext())
        // This value is passed as textIndex, so chips show column 4 of each row in single-column
        // layouts and column 3 otherwise.
        val maxFilters = if (columnCount == 1) 4 else 3
        val layout = buildFilterLayout(true, attachMap!!, maxFilters, maxH)
        binding.tagContainer.removeAllViews(); binding.tagContainer.addView(layout)
        if (layout.childCount >= 6) {
            val bg = core.createTextView(requireContext(), resources.getString(R.string.MapDownArrowIcon), R.style.MyTextStyleIcon, -1, 0, 0)
            bg.gravity = Gravity.CENTER; bg.setBackgroundResource(R.drawable.fav_circle)
            val bgSize = (bg.resources.getDimension(R.dimen.Dimen_40)).toInt()
            // Gravity 5 is Gravity.RIGHT, which places the arrow at the right edge.
            val bgLp = LinearLayout.LayoutParams(bgSize, bgSize); bgLp.gravity = 5
            bgLp.rightMargin = padding; bgLp.bottomMargin = padding
            bg.layoutParams = bgLp; bg.tag = false
            bg.setOnClickListener { toggleFilterExpand(layout, maxH, it) }
            binding.tagFilterLayout.addView(bg)
        }
    }

    /**
     * Switches the panel between capped and full height using the button's Boolean tag: true means
     * expanded, so it collapses and shows the down arrow. The tag is flipped afterward.
     */
    private fun toggleFilterExpand(scrollItem: LinearLayout, height: Int, view: View) {
        val tv = view as TextView
        if (tv.tag as Boolean) {
            scrollItem.layoutParams.height = height
            tv.text = TextFormatter.format(resources.getString(R.string.MapDownArrowIcon))
        } else {
            scrollItem.layoutParams.height = -2
            tv.text = TextFormatter.format(resources.getString(R.string.MapUpArrowIcon))
        }
        scrollItem.requestLayout()
        tv.tag = !(tv.tag as Boolean)
    }

    override fun onItemClick(position: Int, viewId: Int, holder: ViewHolder, adapter: ArticleAdapter) {
        // Taps on the loading row are ignored.
        if (holder is WaitViewHolder) return
        openDetail(position)
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is a loaded row and type 2 is the loading row; any position without a row also
        // maps to type 2.
        val all = highlightItems!!; return if (position < all.size && all[position] != null) 1 else 2
    }
    override fun getItemCount(): Int = highlightItems?.size ?: 0
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder =
        when (viewType) {
            1 -> layoutInflater.inflate(R.layout.product_highlight_item, group, false).let { ProductViewHolder(it) }
            else -> layoutInflater.inflate(R.layout.wait_screen, group, false) .let { WaitViewHolder(it) }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Guards against binding a position past the current list, since rows are added and
        // removed around paging.
        if (position >= getItemCount()) return
        // Loading rows need no binding; their holder sets them up fully when created.
        when (holder) { is ProductViewHolder -> bindProductItem(holder, position) }
    }

    private fun bindProductItem(holder: ProductViewHolder, position: Int) {
        val all = highlightItems!!
        // A null at this position is the placeholder and is left untouched.
        val item = all[position] ?: return
        holder.titleView.text = TextFormatter.format(item[2].toString())
        holder.logoView.setImageResource(R.drawable.wait)
        // The logo loads only when column 5 is non-empty; column 6 must then be non-null as well.
        if (item[5] != null && item[5]!!.isNotEmpty()) {
            holder.logoView.visibility = View.VISIBLE
            ImageLoadTask(requireActivity()).execute(ImageLoadParams(requireActivity(), holder.logoView, "tbl_product", item[5]!!, core.getImagePath("tbl_product", companyInfo!![0]), item[6]!!, "android.widget.RelativeLayout", 11))
        } else holder.logoView.visibility = View.GONE
        // The thumbnail strip shows only when titleCache holds an entry for this id; a fresh
        // adapter is set on every bind.
        if (titleCache[item[0]!!] != null) {
            holder.itemRecycler.visibility = View.VISIBLE
            holder.itemRecycler.adapter = ThumbnailAdapter(position, titleCache[item[0]!!]!!).createAdapter()
        } else holder.itemRecycler.visibility = View.GONE
        if (item[14] != null && item[14]!!.toInt() == 1) holder.favLabel.visibility = View.VISIBLE
        else holder.favLabel.visibility = View.GONE
        (holder.rootView.layoutParams as RecyclerView.LayoutParams).topMargin = if (position == 0) padding else 0
    }

    fun getSearchText(): String = searchText
    /**
     * A null argument throws; an empty string selects the flag query on the next load.
     */
    fun setSearchText(text: String?) { searchText = text!! }
    override fun onItemLongClick(position: Int, viewId: Int, holder: ViewHolder, adapter: ArticleAdapter): Boolean = true

    /**
     * Data loads here, after onCreateView has set up the recycler that loadInitialData relies on.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) { loadInitialData() }
    override fun onCreate(bundle: Bundle?) { super.onCreate(bundle); loadResources() }
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, bundle: Bundle?): View? {
        _binding = ArticleListBinding.inflate(layoutInflater, parent, false)
        binding.headerLayout.visibility = View.GONE
        setupRecyclerView()
        return binding.root
    }
    /**
     * Cancels the pending page load and drops the binding and rows, so delayed work returning
     * after this sees _binding null and stops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (moreDataRunnable != null) handler.removeCallbacks(moreDataRunnable!!)
        _binding = null
        this.highlightItems = null; productIds = null; defaultProductIds = null
    }
}
