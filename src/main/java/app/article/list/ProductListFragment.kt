/*
 * Shows one category's products, or the results of a keyword or field search, as a paged
 * RecyclerView. It is a two-column grid normally and a single column in banner mode. The fragment
 * is its own AdapterDelegate, so ArticleAdapter asks it for counts, view types and bound rows from
 * the shared products vector, where a null entry stands for a loading-spinner row. After
 * onViewCreated shows a wait dialog, a posted runnable loads the ID list, the first page of rows,
 * the adapter, the company banner and the tag filter; scrolling near the end then appends pageSize
 * more rows after a delay. Tag selections rebuild productIds from the unfiltered allProductIds and
 * reload, while the setters only change values that the next initialisation run reads.
 */
package app.article.list

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.evsato.AppController
import app.evsato.ImageLoadTask
import app.ui.binding.ProductListBinding

import com.google.android.material.appbar.AppBarLayout
import com.sm3.MDNew.NewsPromo.utba.ListItemDetail
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import com.sm3.model.UTBAIntentInfo

import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder
import data.ImageLoadParams
import decoration.SpacingItemDecoration
import com.github.ybq.android.spinkit.style.Circle
import text.TextFormatter

import java.util.HashMap
import java.util.Vector

/**
 * setupAdapter hands this instance to ArticleAdapter twice, as click handler and as delegate, so
 * the item count, view types, holder creation and binding below all answer the adapter's
 * callbacks.
 */
class ProductListFragment : Fragment(), ItemClickHandler, AdapterDelegate {

    /**
     * Holds the inflated layout from onCreateView until onDestroyView; the binding getter throws a
     * NullPointerException if used outside that window.
     */
    private var _binding: ProductListBinding? = null
    private val binding get() = _binding!!

    // ─── 常量 ────────────────────────────────────────────────────────────────

    private val pageSize = 4          // 每次滑动底部追加的商品数量
    private val preloadThreshold = 5  // 距列表底部还剩几项时触发加载

    // ─── View 引用 ───────────────────────────────────────────────────────────

    private var pDialog: Dialog? = null

    // ─── 列表状态 ────────────────────────────────────────────────────────────

    private lateinit var mainAppBarRecyclerView: RecyclerView
    /**
     * Replaced by a new adapter on every initialisation run in setupAdapter; requestMoreData and
     * loadMoreData notify it directly, so they rely on runInitData having reached setupAdapter.
     */
    private lateinit var customAdapter: ArticleAdapter

    // ─── 数据 ────────────────────────────────────────────────────────────────

    private var products: Vector<Array<String?>?>? = null
    private var tagsByItem: Array<String?>? = null

    /**
     * IDs currently listed, after any tag filter; paging reads them in order, and the index of the
     * last one decides which banner row gets a bottom margin.
     */
    private var productIds: Array<String>? = null
    /**
     * Separate unfiltered copy from the last load, so refreshProducts can restore the full list
     * when every tag is deselected.
     */
    private var allProductIds: Array<String>? = null
    /**
     * On a non-empty load this is filled from the repository when the isProductFilterByTags flag
     * is on and set to null when it is off; showTagFilter, hasTagFilter and showDirectFilter test
     * it before using tags.
     */
    private var tagMap: HashMap<String, Vector<Array<String?>>>? = null

    // productId → [priceAfterDiscount, discountText]，避免重复计算
    private val priceInfo = HashMap<String, Array<String?>>()

    // ─── 滚动 / 异步 ─────────────────────────────────────────────────────────

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable object each is kept so handler.removeCallbacks can cancel the exact pending
     * post before a new one is queued.
     */
    private var moreDataRunnable: Runnable? = null
    private var initDataRunnable: Runnable? = null

    // ─── 配置 / 运行时状态 ──────────────────────────────────────────────────

    // 关键配置字段（由 initConfig 初始化）
    private var thumbnailSize: IntArray? = null
    private var bannerSize: IntArray? = null
    private var companyInfo: Array<String?>? = null
    /**
     * Padding10 in pixels, used for grid spacing, the price label's bottom padding and the last
     * banner row's bottom margin.
     */
    private var padding: Int = 0
    /**
     * Index into the PleaseWaitLabels string array that picks the wait dialog text.
     */
    private var lng_index: Int = 0
    /**
     * Passed with every repository query and forwarded to the detail screen; its value comes from
     * the ORDER_PRIORITY_TITLE_ASC resource.
     */
    private var sortType: Int = 0
    /**
     * Set to true by each ID load and forwarded to the detail screen.
     */
    private var hideItem = false
    /**
     * Guards the scroll listener: true while a spinner row is pending, and left true once every ID
     * has a row, so scrolling stops requesting pages until a reset clears it.
     */
    private var loadingMore = false
    /**
     * True when the ProductListType resource equals TYPE_BANNER_MODE; it picks the single-column
     * layout and the banner image columns of each row.
     */
    private var bannerMode = false
    /**
     * True when the company details for categoryFilter have a non-null first element; the detail
     * screen receives its negation.
     */
    private var showProductOrder = false
    /**
     * Set by onDetach and cleared by onAttach; runInitData stops before touching views while it is
     * set.
     */
    private var paused = false

    // 由调用方通过 setter 设置的字段，带默认值
    private var categoryFilter = ""
    /**
     * Value 12 makes fetchProductIds query by categoryFilter (empty by default); any other value
     * filters by searchField, which must then be non-null.
     */
    private var searchMode = 12
    private var searchField: String? = null
    private var analyticScreenName = ""
    /**
     * A non-empty keyword makes loadProductIds use searchProducts and makes runInitData show the
     * result label instead of statusText.
     */
    private var searchKeyword: String? = null
    private var orderType = 9
    /**
     * Shown in the search info bar after loading, but only when no keyword is set.
     */
    private var statusText = ""
    /**
     * Passed through to the detail screen; the list itself uses neither this colour nor textColor.
     */
    private var cartIconColor = 0
    private var textColor = 0

    /**
     * Tag key mapped to that tag's comma-separated product IDs, taken from the tag view's info
     * array; its size decides in refreshProducts whether IDs are grouped.
     */
    private val selectedFilters = HashMap<String, String>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A runInitData that fires after onDetach finds paused set and skips all view work.
        paused = false
    }

    override fun onDetach() {
        super.onDetach()
        paused = true
    }

    /**
     * Counts null spinner rows too, so the placeholder is an adapter item; returns 0 while
     * products is null.
     */
    override fun getItemCount(): Int = products?.size ?: 0

    /**
     * Spinner rows are ignored; for a product row the position indexes products directly.
     */
    override fun onItemClick(position: Int, extra: Int, holder: ViewHolder, adapter: ArticleAdapter) {
        // MyLoadingView 点击无操作
        if (holder is MyLoadingView) return
        openProductDetail(position)
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onItemLongClick(position: Int, extra: Int, holder: ViewHolder, adapter: ArticleAdapter): Boolean {
        return false
    }

    /**
     * initConfig needs fragment arguments, since requireArguments throws when none were set; it
     * also resets orderType, so setOrderType only sticks when called after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initConfig()
    }

    /**
     * No adapter is attached here; runInitData attaches it later, so the list starts empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ProductListBinding.inflate(inflater, container, false)
        val root: DrawerLayout = binding.root
        setupHeader(root)
        setupRecyclerView(root)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The tag panel ends up visible on both branches; with tag filtering on, old tag views are
     * cleared first so showTagFilter, reached through runInitData's visibility check, builds the
     * filter from scratch.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (resources.getBoolean(R.bool.isProductFilterByTags)) {
            binding.tagFilterContainer.removeAllViews()
            binding.tagFilterPanel.visibility = View.VISIBLE
        } else {
            binding.tagFilterPanel.visibility = View.VISIBLE
        }

        // 重置数据状态
        loadingMore = false
        // Clearing the lists makes getItemCount return 0 until the new load fills them.
        products = null
        productIds = null
        allProductIds = null

        // 取消可能残留的 Runnable
        initDataRunnable?.let { handler.removeCallbacks(it) }
        // A load posted for a previous view would otherwise run against this one.
        moreDataRunnable?.let { handler.removeCallbacks(it) }

        // 先显示加载框，再延迟执行初始化
        showProgressDialog()
        scheduleInitData()
    }

    /**
     * A null slot in products is a spinner row and gets type 2; filled rows get type 1, which
     * onCreateViewHolder maps back to holders.
     */
    override fun getItemViewType(position: Int): Int =
        if (products!![position] == null) 2
        else 1

    /**
     * Any type other than 1 inflates the wait layout as a spinner row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == 1) {
            ProductViewHolder(layoutInflater.inflate(R.layout.product_list_item, parent, false))
        } else {
            MyLoadingView(layoutInflater.inflate(R.layout.wait_screen, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ProductViewHolder) {
            bindProductItem(holder, position)
        } else {
            // Spinner rows carry no data; binding only sets the bar to indeterminate.
            with(holder as MyLoadingView) { progressBar.isIndeterminate = true }
        }
    }

    /**
     * Reads sizes, ordering defaults and the company info argument once per fragment instance;
     * sm3MDNew.dfc is created here on first use and then shared through that static field.
     */
    private fun initConfig() {
        if (sm3MDNew.dfc == null) sm3MDNew.dfc = AppController(requireContext())

        padding = resources.getDimension(R.dimen.Padding10).toInt()
        bannerSize = sm3MDNew.dfc.getImageSize(12)
        thumbnailSize = sm3MDNew.dfc.getImageSize(11)
        bannerMode = resources.getInteger(R.integer.ProductListType) ==
                resources.getInteger(R.integer.TYPE_BANNER_MODE)
        sortType = resources.getInteger(R.integer.ORDER_PRIORITY_TITLE_ASC)
        lng_index = sm3MDNew.dfc.getLanguageIndex(requireContext())
        orderType = resources.getInteger(R.integer.ORDER_PRICE_DEFAULT)
        // Bundle.getStringArray yields null when the key is absent; loadCompanyBanner checks for
        // that, while row binding indexes companyInfo with !! and needs it present.
        companyInfo = requireArguments().getStringArray(getString(R.string.intentExtraCompanyInfo))
    }

    /**
     * Banner mode without tag filtering hides the whole app bar; with tag filtering the bar stays
     * but its banner image is hidden; grid mode shows the bar. The search info row starts hidden
     * until a status or result label is shown.
     */
    private fun setupHeader(root: View) {
        val isFilterByTags = resources.getBoolean(R.bool.isProductFilterByTags)
        val appBar = root.findViewById<AppBarLayout>(R.id.UTBAListAppBar)
        if (bannerMode) {
            if (!isFilterByTags) {
                appBar.visibility = View.GONE
            } else {
                appBar.visibility = View.VISIBLE
                appBar.findViewById<ImageView>(R.id.UTBAListImgBanner).visibility = View.GONE
            }
        } else {
            appBar.visibility = View.VISIBLE
        }
        root.findViewById<RelativeLayout>(R.id.UTBAListRlSearchInfo).visibility = View.GONE
        val searchLabel = root.findViewById<TextView>(R.id.UTBAListLblSearch)
        val closeLabel = root.findViewById<TextView>(R.id.UTBAListLblClose)
        if (Build.VERSION.SDK_INT < 26) {
            searchLabel.typeface = sm3MDNew.dfc.typeface
            closeLabel.typeface = sm3MDNew.dfc.typeface
        }
        // The close label resets search state and reloads the whole list.
        closeLabel.setOnClickListener { v -> clearSearch(searchLabel, v) }
    }

    /**
     * Reusing one Runnable and removing any pending post first collapses repeated calls into a
     * single run.
     */
    private fun scheduleInitData() {
        if (initDataRunnable == null) {
            initDataRunnable = Runnable { runInitData() }
        }
        handler.removeCallbacks(initDataRunnable!!)
        handler.postDelayed(initDataRunnable!!, 10L)
    }

    /**
     * The order matters: IDs and the first page come first, then the adapter that reads them, then
     * banner, tag filter and labels, and each path that reaches the labels dismisses the wait
     * dialog.
     */
    private fun runInitData() {
        val ids = sm3MDNew.dfc.repository.getCompanyDetails(categoryFilter)
        showProductOrder = ids != null && ids[0] != null

        // 查商品 ID 列表
        loadProductIds(categoryFilter)

        // Data is still loaded while paused; only the view work below is skipped.
        if (paused) return

        // 初始化 Adapter 并绑定 RecyclerView
        setupAdapter()

        // 加载公司 Banner
        if (
                 binding.appBar.visibility == View.VISIBLE&&
            binding.imgBanner.visibility == View.VISIBLE) {
            loadCompanyBanner()
        }

        if (binding.tagFilterPanel.visibility == View.VISIBLE) {
            showTagFilter() // 刷新标签筛选器
        }

        // With a keyword the result label takes the place of statusText, and the method returns
        // after hiding the dialog.
        if (!searchKeyword.isNullOrEmpty()) {
            showResultLabel()
            hideProgressDialog()
            return
        }

        if (statusText.isNotEmpty()) {
            showStatusText(statusText) // 显示状态文字
        }
        hideProgressDialog()
    }

    fun hideTagFilter() {
        binding.tagFilterPanel.visibility = View.GONE
    }

    /**
     * Reads binding, so call it only while the view exists.
     */
    fun hasTagFilter(): Boolean = tagMap != null && binding.tagFilterPanel.visibility == View.VISIBLE

    /**
     * Sets hideItem on every call. A null or empty ID result clears products, the unfiltered IDs
     * and the tag selections, leaving the list empty while tagMap keeps its previous value.
     */
    private fun loadProductIds(categoryId: String) {
        hideItem = true

        productIds = if (!searchKeyword.isNullOrEmpty()) {
            // 搜索型列表
            sm3MDNew.dfc.repository.searchProducts(
                categoryId, searchKeyword!!, getSortOrderText(), searchField ?: ""
            )
        } else {
            fetchProductIds(categoryId)
        }

        if (productIds.isNullOrEmpty()) {
            allProductIds = null
            products = null
            selectedFilters.clear()
            return
        }

        // A separate array, so filters that reassign productIds leave the full set intact.
        allProductIds = productIds!!.clone()
        val productIDStr = sm3MDNew.dfc.joinIds(productIds!!)
        tagMap = if (resources.getBoolean(R.bool.isProductFilterByTags))
            sm3MDNew.dfc.repository.loadTagMap(categoryId, productIDStr, null)
        else null

        // Lists of at most pageSize IDs load in one query; longer ones load only the first page
        // here. Example: 3 IDs give one loadProducts call for all three, 10 IDs give
        // loadProductPage(0) for IDs 0 to 3.
        if (productIds!!.size <= pageSize) {
            products = sm3MDNew.dfc.repository.loadProducts(productIDStr, getSortOrderText(), sortType)
        } else {
            products = null
            loadProductPage(0)
        }
    }

    /**
     * Joins the IDs from start up to start + pageSize, clamped to the list end, and appends the
     * loaded rows to products, or makes them products if it was null. Example: 10 IDs and start 8
     * give to = 10, so entries 8 and 9 are joined as "a,b". A null repository result leaves
     * products unchanged.
     */
    private fun loadProductPage(start: Int) {
        val from = start
        val to = if (start + pageSize > productIds!!.size) productIds!!.size else start + pageSize

        var joinedIds = ""
        var i = from
        while (i < to) {
            joinedIds += productIds!![i]
            if (i < to - 1) joinedIds += ","
            i++
        }

        // A start at or past the end leaves the string empty and nothing is queried.
        if (joinedIds.isNotEmpty()) {
            val items = sm3MDNew.dfc.repository.loadProducts(joinedIds, getSortOrderText(), sortType) ?: return
            if (products == null) {
                products = items
            } else {
                products!!.addAll(items)
            }
        }
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so one variable and the scroll listener's
     * cast cover both modes; spacing decoration is added only for the two-column grid.
     */
    private fun setupRecyclerView(root: View) {
        val layoutManager: LinearLayoutManager = if (bannerMode) {
            LinearLayoutManager(requireContext())
        } else {
            GridLayoutManager(requireContext(), 2)
        }
        layoutManager.isAutoMeasureEnabled = true

        mainAppBarRecyclerView = root.findViewById(R.id.ContentRecyclerViewRcV)
        mainAppBarRecyclerView.layoutManager = layoutManager
        mainAppBarRecyclerView.itemAnimator = DefaultItemAnimator()
        mainAppBarRecyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_list_bg))

        if (!bannerMode) mainAppBarRecyclerView.addItemDecoration(SpacingItemDecoration(2, padding, true))

         val screenSize = sm3MDNew.dfc.getScreenSize(requireContext())
        // The root's width is forced to the first value returned by getScreenSize.
        root.layoutParams.width = screenSize!![0]

        // Example: 8 items with the last visible at index 3 gives 8 <= 3 + 5, so a page is
        // requested; loadingMore blocks a second request until loadMoreData finishes.
        mainAppBarRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val manager: LinearLayoutManager = if (bannerMode) {
                    mainAppBarRecyclerView.layoutManager as LinearLayoutManager
                } else {
                    mainAppBarRecyclerView.layoutManager as GridLayoutManager
                }
                val total = manager.itemCount
                val lastVisible  = manager.findLastVisibleItemPosition()
                if (!loadingMore && total <= lastVisible + preloadThreshold) {
                    loadingMore = true
                    requestMoreData()
                }
            }
        })
    }

    /**
     * A null products just clears loadingMore. Equal sizes mean every ID already has a row.
     * Otherwise a null spinner row is appended and loadMoreData is posted after 2 s; reposting
     * cancels an earlier pending post. Example: 4 of 10 loaded puts the spinner at index 4, size
     * 5.
     */
    private fun requestMoreData() {
        val currentLastItem = products ?: run {
            loadingMore = false
            return
        }

        val allLoaded = currentLastItem.size == productIds!!.size

// 已全部加载完，直接结束，别再插转圈

        if (allLoaded) {
            loadingMore = true
            return
        }


        currentLastItem.add(null)
        customAdapter.notifyItemInserted(currentLastItem.size - 1)

        if (moreDataRunnable == null) moreDataRunnable = Runnable { loadMoreData() }
        handler.removeCallbacks(moreDataRunnable!!)
        handler.postDelayed(moreDataRunnable!!, 2000L)
    }

    /**
     * Treats the last entry as the spinner row from requestMoreData, removes it, loads the next
     * page from the new size and notifies the inserted range. Example: size 5 becomes 4,
     * loadProductPage(4) adds IDs 4 to 7 for size 8, then notifyItemRangeInserted(4, 4); a null
     * page result gives a count of 0.
     */
    private fun loadMoreData() {
        val lastItem = products ?: return
        lastItem.removeAt(lastItem.size - 1)
        val insertAt = lastItem.size
        customAdapter.notifyItemRemoved(insertAt)

        loadProductPage(insertAt)

        loadingMore = false
        customAdapter.notifyItemRangeInserted(insertAt, lastItem.size - insertAt)
    }

    /**
     * Wraps the tapped row as a one-element array for the detail screen; it is started through the
     * activity's startActivityForResult with request code 11, so the result is delivered to the
     * hosting activity.
     */
    private fun openProductDetail(position: Int) {
        val utbaInfo = UTBAIntentInfo()
        utbaInfo.itemInfos = arrayOfNulls<Array<String?>>(1)
        utbaInfo.itemInfos!![0] = products!![position]

        val intent = Intent(requireActivity(), ListItemDetail::class.java)
        val bundle = Bundle()
        bundle.putParcelable(getString(R.string.intentExtraUTBAInfo), utbaInfo)
        intent.putExtra(getString(R.string.intentExtraUTBABundle), bundle)
        intent.putExtra(getString(R.string.intentExtraSelectedPosition), position)
        intent.putExtra(getString(R.string.intentExtraItemType), 5)
        intent.putExtra(getString(R.string.intentExtraIsHideProductOrder), !showProductOrder)
        intent.putExtra(getString(R.string.intentExtraDetailCartIconColor), cartIconColor)
        intent.putExtra(getString(R.string.intentExtraTextColor), textColor)
        intent.putExtra(getString(R.string.intentExtraIsNeedHideItem), hideItem)
        intent.putExtra(getString(R.string.intentExtraTagsByItem), tagsByItem)
        intent.putExtra(getString(R.string.intentExtraCompanyInfo), companyInfo)
        intent.putExtra(getString(R.string.intentExtraCustomOrderText), getSortOrderText())
        intent.putExtra(getString(R.string.intentExtraQueryOrderType), sortType)
        intent.putExtra(getString(R.string.intentExtraAnalyticScreenName), analyticScreenName)

        // priceInfo is filled only by bindProductItem's discount branch, so price extras go out
        // only for rows already bound with a discount.
        val itemId = products!![position]!![0]!!
        if (priceInfo.containsKey(itemId)) {
            intent.putExtra(getString(R.string.intentExtraPriceInfo), priceInfo[itemId])
        }

        requireActivity().startActivityForResult(intent, 11)
    }

    /**
     * Rows are string arrays read by column: 0 ID, 2 title, 3 discountRate, 16 price, 18 and 19
     * discount data, 20 currency, 21 passed to createPriceInfo, 5 to 8 image names, 14 the
     * favourite value.
     */
    private fun bindProductItem(holder: ProductViewHolder, position: Int) {
        val item = products!![position]
        holder.titleLabel.text = TextFormatter.format(item!![2])

        val productId = item[0]!!
        val discountRate = item[3]!!
        val currency = if (item[20].isNullOrEmpty()) "" else item[20]!!

        // An empty or non-positive price becomes 0.0, which later hides both price labels.
        val originalPrice = if (!item[16].isNullOrEmpty() && item[16]!!.toDouble() > 0) item[16]!!.toDouble() else 0.0
        var effectiveInfo: Array<String?>? = null

        // A discount is considered unless discountRate is "0" or "-10" or either discount column
        // is null; createPriceInfo runs once per product ID and its result is cached for later
        // binds and the detail screen.
        if (discountRate != "0" && discountRate != "-10"
            && item[18] != null && item[19] != null) {
            if (!priceInfo.containsKey(productId)) {
                val discountValue = if (item[18].isNullOrEmpty()) "" else item[18]!!
                val discountText = if (item[19].isNullOrEmpty()) "" else item[19]!!
                priceInfo[productId] = sm3MDNew.dfc.createPriceInfo(
                    discountValue, discountText, originalPrice, discountRate, item[21]!!
                )
            }
            // The cached discount is used only when the currency is empty or passes
            // isValidCurrency; otherwise the row shows the undiscounted price.
            if (currency.isNotEmpty() && sm3MDNew.dfc.isValidCurrency(currency) || currency.isEmpty()) {
                effectiveInfo = priceInfo[productId]
            }
        }

        // Element 0 of the price info is parsed as the price after discount.
        val displayPrice = if (effectiveInfo != null) effectiveInfo[0]!!.toDouble() else originalPrice
        // Fresh LayoutParams per bind, so a rule from an earlier bind of a recycled holder does
        // not carry over.
        val imageOffset = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // Example: original 1200.0 and cached price "1000" give 1000.0, which differs, so the
        // first branch shows the discounted price over the struck original; 1200.0 with no usable
        // discount takes the second branch; 0.0 hides both labels.
        when {
            displayPrice != originalPrice && originalPrice > 0 -> {
                // 有折扣：原价划掉 + 折扣价
                holder.priceLabel.text = TextFormatter.format(
                    sm3MDNew.dfc.formatPrice(displayPrice) + holder.currencySuffix)
                val crossText = sm3MDNew.dfc.formatPrice(originalPrice) + holder.currencySuffix +
                        " -" + effectiveInfo!![1]
                // The strike covers only the formatted original price plus " Ks", leaving the " -"
                // and the discount text unstruck.
                holder.discountPriceLabel.text = sm3MDNew.dfc.applyStrikeSpan(
                    crossText, 0, (sm3MDNew.dfc.formatPrice(originalPrice) + holder.currencySuffix).length)
                holder.priceLabel.setPadding(
                    holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                    holder.priceLabel.paddingRight, 0)
                holder.priceLabel.visibility = View.VISIBLE
                holder.discountPriceLabel.visibility = View.VISIBLE
                imageOffset.addRule(RelativeLayout.ABOVE, holder.discountPriceLabel.id)
                holder.priceLabel.layoutParams = imageOffset
            }
            originalPrice > 0 -> {
                // 无折扣但有价格
                holder.priceLabel.text = TextFormatter.format(
                    sm3MDNew.dfc.formatPrice(originalPrice) + holder.currencySuffix)
                holder.priceLabel.visibility = View.VISIBLE
                holder.discountPriceLabel.visibility = View.GONE
                // Restores the bottom padding that the discount branch sets to 0 on a recycled
                // holder.
                holder.priceLabel.setPadding(
                    holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                    holder.priceLabel.paddingRight, padding)
                imageOffset.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                holder.priceLabel.layoutParams = imageOffset
            }
            else -> {
                holder.priceLabel.visibility = View.GONE
                holder.discountPriceLabel.visibility = View.GONE
            }
        }

        // In grid mode an empty column 5 either hides the image when column 3 parses below 1, or
        // draws a promo icon from column 3 plus "%", e.g. "15" becomes "15%", at the holder's
        // image size; otherwise column 5's image loads asynchronously with column 6.
        if (!bannerMode) {
            if (item[5]!!.trim().isEmpty()) {
                if (Integer.parseInt(item[3]!!) < 1) {
                    holder.productImage.visibility = View.GONE
                } else {
                    holder.productImage.visibility = View.VISIBLE
                    val bitmap = sm3MDNew.dfc.viewBuilder.createPromoIconBitmap(
                        requireContext(), item[3]!! + "%",
                        holder.imageSize[0], holder.imageSize[1],
                        ContextCompat.getColor(requireContext(), R.color.color_promo_icon_bg))
                    holder.productImage.setImageBitmap(bitmap)
                    holder.productImage.layoutParams.width = holder.imageSize[0]
                    holder.productImage.layoutParams.height = holder.imageSize[1]
                }
            } else {
                holder.productImage.visibility = View.VISIBLE
                ImageLoadTask(this.requireActivity()).execute(
                    ImageLoadParams(this.requireActivity(), holder.productImage, "tbl_product",
                        item[5], sm3MDNew.dfc.getImagePath("tbl_product", companyInfo!![0]),
                        item[6], "android.widget.RelativeLayout", 17))
            }
        } else {
            // Banner 模式
            if (item[7]!!.trim().isNotEmpty()) {
                // Banner mode uses columns 7 and 8, falls back to the company image (companyInfo 3
                // and 5) when isShowDefaultBanner is on, and otherwise hides the image; only the
                // row of the last ID gets a bottom margin, e.g. position 9 of 10.
                holder.productImage.visibility = View.VISIBLE
                ImageLoadTask(this.requireActivity()).execute(
                    ImageLoadParams(this.requireActivity(), holder.productImage, "tbl_product",
                        item[7], sm3MDNew.dfc.getImagePath("tbl_product", companyInfo!![0]),
                        item[8], "android.widget.RelativeLayout", 15, R.drawable.cb_utba_default))
            } else if (resources.getBoolean(R.bool.isShowDefaultBanner) &&
                companyInfo!![3]!!.trim().isNotEmpty()) {
                holder.productImage.visibility = View.VISIBLE
                val companyPath = sm3MDNew.dfc.getImagePath("tbl_company", companyInfo!![0])
                ImageLoadTask(this.requireActivity()).execute(
                    ImageLoadParams(this.requireActivity(), holder.productImage, "tbl_company",
                        companyInfo!![3], companyPath, companyInfo!![5],
                        "android.widget.RelativeLayout", 15, R.drawable.cb_utba_default))
            } else {
                holder.productImage.visibility = View.GONE
            }
            // 底部间距
            (holder.layoutMain.layoutParams as RecyclerView.LayoutParams).bottomMargin =
                if (position == productIds!!.size - 1) padding else 0
        }

        // Column 14 is parsed as an int for the favourite label, at size 26.
        sm3MDNew.dfc.bindFavoriteLabel(holder.favLabel, Integer.parseInt(item[14]!!.toString()), 26f)
    }

    /**
     * Uses the default drawable when companyInfo is null or its column 3 is empty; otherwise loads
     * the company image with column 5.
     */
    private fun loadCompanyBanner() {
        if (companyInfo == null) {
            sm3MDNew.dfc.setDefaultImage(binding.imgBanner, R.drawable.cb_utba_default, true)
        } else if (companyInfo!![3]!!.isEmpty()) {
            sm3MDNew.dfc.setDefaultImage(binding.imgBanner, R.drawable.cb_utba_default, true)
        } else {
            ImageLoadTask(this.requireActivity()).execute(
                ImageLoadParams(this.requireActivity(), binding.imgBanner, "tbl_company",
                    companyInfo!![3], sm3MDNew.dfc.getImagePath("tbl_company", companyInfo!![0]),
                    companyInfo!![5], "android.widget.LinearLayout", 15, R.drawable.cb_utba_default))
        }
    }

    /**
     * A new adapter per run; attaching it makes the recycler rebind from the current products.
     */
    private fun setupAdapter() {
        customAdapter = ArticleAdapter(this, this)
        mainAppBarRecyclerView.adapter = customAdapter
    }

    /**
     * No selection restores the unfiltered IDs; one selection uses its comma-separated IDs as they
     * are, e.g. "1,2" gives ["1","2"]; several selections pass the combined tokens and the
     * selection count to groupIds. Loading then follows the same small-list or paged split as
     * loadProductIds.
     */
    private fun refreshProducts() {
        if (selectedFilters.isEmpty()) {
            productIds = allProductIds
        } else {
            var filterPdIds = ""
            for (key in selectedFilters.keys) {
                filterPdIds += selectedFilters[key] + ","
            }
            filterPdIds = sm3MDNew.dfc.removeExtraText(filterPdIds, ",")
            val tokens = Regex(",").split(filterPdIds, 0)
            productIds = if (selectedFilters.size < 2) tokens.toTypedArray()
            else sm3MDNew.dfc.groupIds(tokens.toTypedArray(), selectedFilters.size)
        }

        // Called only from the tag callback after it detached the adapter, so returning here
        // leaves the recycler without an adapter and the list empty.
        if (productIds == null || productIds!!.isEmpty()) {
            products = null
            return
        }
        val productIDStr = sm3MDNew.dfc.joinIds(productIds!!)
        // Cleared so loadProductPage starts a fresh vector instead of appending to the previous
        // filter's rows.
        products = null

        if (productIds!!.size <= pageSize) {
            products = sm3MDNew.dfc.repository.loadProducts(productIDStr, getSortOrderText(), sortType)
        } else {
            loadProductPage(0)
        }

        // Reattaches the adapter that the tag callback detached.
        if (mainAppBarRecyclerView.adapter == null) mainAppBarRecyclerView.setAdapter(customAdapter)
        customAdapter.notifyDataSetChanged()
    }

    /**
     * Sets the panel to View.GONE first and nothing here shows it again; showDirectFilter does.
     * The callback runs on each tag toggle, with view.tag holding the selected state and the
     * id_item_info tag holding the key and its IDs.
     */
    private fun showTagFilter() {
        binding.tagFilterPanel.visibility = 8
        if (tagMap == null) return
        val liFilterTag = sm3MDNew.dfc.createTagFilterView(true, tagMap!!, { view ->
            val info = view.getTag(R.id.id_item_info) as Array<String>
            if (view.tag as Boolean) {
                // Selecting an already selected key keeps the IDs first stored.
                if (!selectedFilters.containsKey(info[0])) {
                    selectedFilters[info[0]] = info[1]
                }
            } else {
                selectedFilters.remove(info[0])
            }

            // The pending page load and the adapter are dropped before refreshProducts replaces
            // products, so neither a delayed loadMoreData nor the recycler works on the old
            // vector; loadingMore is cleared so paging restarts for the new list.
            moreDataRunnable?.let { handler.removeCallbacks(it) }
            if (::mainAppBarRecyclerView.isInitialized) {
                mainAppBarRecyclerView.adapter = null
            }
            loadingMore = false
            refreshProducts()
        }, 3)

        // Replace any existing tag views with the freshly built filter
        binding.tagFilterContainer.removeAllViews()
        binding.tagFilterContainer.addView(liFilterTag)
    }

    private fun showStatusText(text: String) {
        binding.lblSearch.text = TextFormatter.format(text)
        binding.rlSearchInfo.visibility = View.VISIBLE
    }

    private fun showResultLabel() {
        binding.lblSearch.text = "Showing the Result of: " + searchKeyword
        binding.rlSearchInfo.visibility = View.VISIBLE
    }

    /**
     * Built once and reused, with the label chosen by lng_index; show is skipped while already
     * showing.
     */
    private fun showProgressDialog() {
        if (pDialog == null) pDialog = sm3MDNew.dfc.viewBuilder.createWaitDialog(requireContext(), getResources().getStringArray(R.array.PleaseWaitLabels)[lng_index])
        if (pDialog!!.isShowing) return
        pDialog!!.show()
    }

    private fun hideProgressDialog() {
        if (pDialog == null) return
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Every ID and product query uses this text derived from orderType.
     */
    private fun getSortOrderText(): String = sm3MDNew.dfc.repository.getOrderText(orderType)

    /**
     * searchField is read with !!, so a searchMode other than 12 needs a field set first.
     */
    private fun fetchProductIds(categoryId: String): Array<String>? {
        // searchMode 为 12 时按分类查询，否则按 searchField 筛选
        if (searchMode == 12) {
            return sm3MDNew.dfc.repository.fetchIds(categoryId, getSortOrderText(), sortType)
        } else {
            return sm3MDNew.dfc.repository.searchWithFilter(categoryId, getSortOrderText(), sortType, searchField!!)
        }
    }

    private fun hideSearchLabel() {
        binding.rlSearchInfo.visibility = 8
    }

    /**
     * Setters only change fields; they take effect at the next initialisation run from
     * onViewCreated or clearSearch, not on the current list.
     */
    fun setSearchKeyword(key: String?) {
        this.searchKeyword = key
    }
    fun setSearchField(field: String?) {
        searchField = field
    }

    fun setStatusText(text: String) {
        statusText = text
    }

    fun setSearchMode(mode: Int) {
        searchMode = mode
    }

    fun setOrderType(type: Int) {
        orderType = type
    }

    fun getOrderType(): Int = orderType

    fun setCategoryFilter(filter: String) {
        this.categoryFilter = filter
    }

    fun setCartIconColor(color: Int) {
        cartIconColor = color
    }

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun setAnalyticScreenName(name: String) {
        analyticScreenName = name
    }

    /**
     * Left empty; openProductDetail starts the detail screen through the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Resets keyword, mode 12, field and status text but keeps categoryFilter and ordering, so the
     * reload shows the whole category; the clicked view v is not used.
     */
    private fun clearSearch(searchLabel: TextView, v: View?) {

        // Reset state
        searchKeyword = ""
        searchLabel.text = ""
        searchMode = 12
        searchField = null
        statusText = ""
        hideSearchLabel()

        // Clear any active sort-filter selections
        if (selectedFilters.isNotEmpty()) selectedFilters.clear()

        // Cleared so the scroll listener can request pages again after the reload.
        loadingMore = false

        // Cancel any scheduled incremental-load runnable before restarting
        moreDataRunnable?.let { handler.removeCallbacks(it) }

        // Re-run the full initialisation so products are reloaded with no filter
        showProgressDialog()
        scheduleInitData()
    }

    // ─── ViewHolder 内部类 ───────────────────────────────────────────────────

    private inner class ProductViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * ProductViewHolder is an inner class, so its fields and init can read the fragment's
         * resources and requireContext.
         */
        val layoutMain: LinearLayout = itemView.findViewById(R.id.ProductListLlMain)

        val productImage: ImageView = itemView.findViewById(R.id.ProductListItemImgV)
        val titleLabel: TextView = itemView.findViewById(R.id.ProductListItemLblTitle)
        val favLabel: TextView = itemView.findViewById(R.id.ProductListItemLblFav)

        val priceLabel: TextView = itemView.findViewById(R.id.ProductListItemLblPrice)

        val discountPriceLabel: TextView = itemView.findViewById(R.id.ProductListItemLblDiscountPrice)

        /**
         * Sets the image view's width and height here and the size of promo bitmaps drawn in
         * bindProductItem.
         */
        val imageSize: IntArray = sm3MDNew.dfc.getImageSize(17)!!

        /**
         * This Padding5 value shadows the fragment's padding inside the holder and drives the
         * label paddings and updateLayoutHeight.
         */
        val padding = resources.getDimension(R.dimen.Padding5).toInt()
        val textSize = 16f

        /**
         * Appended to every displayed price and counted in the strike span length.
         */
        val currencySuffix = " Ks"

        init {
            layoutMain.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_white))
            priceLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
            discountPriceLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_comment_gray))

            titleLabel.typeface = sm3MDNew.dfc.typeface
            favLabel.typeface = sm3MDNew.dfc.typeface
            priceLabel.typeface = sm3MDNew.dfc.typeface
            discountPriceLabel.typeface = sm3MDNew.dfc.typeface

            titleLabel.setPadding(padding * 2, padding * 2, padding * 2, 0)
            priceLabel.setPadding(padding * 2, 0, padding, 0)
            discountPriceLabel.setPadding(padding * 2, 0, padding, padding)

            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 1)
            priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 1)
            discountPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 1)

            productImage.adjustViewBounds = true
            productImage.layoutParams.width = imageSize[0]
            productImage.layoutParams.height = imageSize[1]
            val layoutParams = productImage.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)

            // Reruns updateLayoutHeight after every layout pass of the row.
            layoutMain.getViewTreeObserver().addOnGlobalLayoutListener { updateLayoutHeight() }
        }

        /**
         * Height is twice the padding plus the image, title, price and discount label heights;
         * e.g. padding 10 and heights 200, 40, 30, 25 give 20 + 295 = 315 px.
         */
        fun updateLayoutHeight() {
            val height = padding * 2 + productImage.height + titleLabel.height + priceLabel.height + discountPriceLabel.height
            layoutMain.layoutParams.height = height
        }
    }

    // 加载圈 ViewHolder（末尾加载更多项）
    private inner class MyLoadingView(itemView: View) : ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar1)

        /**
         * Hides the wait text and swaps in a SpinKit Circle drawable tinted colorPrimary.
         */
        init {
            itemView.findViewById<TextView>(R.id.txtWaitMessage).visibility = View.GONE
            val fancyProgressDrawable = Circle().apply {
                setColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            }
            progressBar.indeterminateDrawable = fancyProgressDrawable
        }
    }

    /**
     * Shows the tag panel only when a tag map has been loaded, and hides it otherwise.
     */
    fun showDirectFilter() {
        if (tagMap == null) {
            binding.tagFilterPanel.visibility = 8
        } else {
            binding.tagFilterPanel.visibility = View.VISIBLE
        }
    }

}
