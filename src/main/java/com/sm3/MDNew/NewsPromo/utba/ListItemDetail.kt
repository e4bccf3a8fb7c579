/*
 * Shows a swipeable pager of article or product detail pages, built from item rows passed in
 * through the launching intent, and hands the possibly updated rows back when the user presses
 * back. onCreate reads the extras and the UTBAIntentInfo first. It then inflates the layout and
 * calls setupViewPager, which loads the banner and marks pages viewed. The pager adapter reads the
 * same fields to build each fragment. Fragments report changes through onResult, which writes into
 * the shared utbaInfo rows, and onKeyDown packs that object into a bundle as the activity result.
 */
package com.sm3.MDNew.NewsPromo.utba

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import com.sm3.model.UTBAIntentInfo
import databinding.ActivityListItemDetailBinding
import app.article.list.ArticleDetailFragment
import app.article.list.ProductDetailFragment
import listener.ResultListener

class ListItemDetail : FragmentActivity(), ResultListener {

    private lateinit var binding: ActivityListItemDetailBinding
    private lateinit var adView: com.google.android.gms.ads.AdView
    private lateinit var utbaInfo: UTBAIntentInfo
    /**
     * Page to open first; each fragment's own page index is later stored under
     * selectedPositionKey.
     */
    private var selectedPosition = 0
    /**
     * 1 selects article pages and 5 product pages from itemInfos; any other value counts pages
     * from productInfos but still builds product fragments.
     */
    private var dataType = 0
    /**
     * When true, no page is marked viewed.
     */
    private var isNeedHideItem = false
    private var companyInfo: Array<String>? = null
    private var tagsByItem: Array<String>? = null
    private var queryOrderType = 0
    private var actionBarHeight = 0
    private var analyticScreenName = ""
    private var customOrderText = ""
    private var selectedPositionKey = ""

    // Column 15 holds the viewed flag, column 0 the item id
    private fun markItemViewed(position: Int, tableName: String) {
        // Rows hold strings, so a flag of "1" means already viewed and skips the repository write;
        // a non-numeric value throws on toInt.
        val itemViewed = utbaInfo.itemInfos!![position]!![15]!!
        if (itemViewed.toInt() != 1) {
            sm3MDNew.core.repository.setViewed(tableName, utbaInfo.itemInfos!![position]!![0]!!.toInt(), 1)
        }
    }

    private fun setupViewPager() {
        setupAdView()

        val fragmentManager = supportFragmentManager
        val adapter = ListItemDetailPagerAdapter(fragmentManager)
        binding.viewPager.adapter = adapter
        // The current item is set before the page listener is added, so the first page is marked
        // viewed by the block below rather than by onPageSelected.
        binding.viewPager.currentItem = selectedPosition

        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageSelected(position: Int) {
                if (!isNeedHideItem) {
                    when (dataType) {
                        1 -> markItemViewed(position, "tbl_article")
                        // For products the first row is marked, whichever page is selected.
                        5 -> markItemViewed(0, "tbl_product")
                    }
                }
            }
            override fun onPageScrollStateChanged(i: Int) {}
        })

        if (!isNeedHideItem) {
            when (dataType) {
                1 -> markItemViewed(selectedPosition, "tbl_article")
                5 -> markItemViewed(0, "tbl_product")
            }
        }
    }

    // Only article (1) and product (5) detail screens show the banner
    private fun setupAdView() {
        if (dataType != 1 &&
            dataType != 5) {
            return
        }
        // Products show the banner only on the highlight detail screen, matched by its analytic
        // screen name.
        if (dataType == 5 &&
            analyticScreenName != resources.getString(R.string.NewsPromoPdHighlightDetailScreenName)) {
            return
        }
        adView = findViewById(R.id.ArticleDetailMainAdView)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The ad view becomes visible only after an ad loads, so a failed request leaves
                // it as the layout set it.
                adView.visibility = View.VISIBLE
            }
        }
        adView.loadAd(sm3MDNew.core.adRequest)
    }

    /**
     * Expects an IntArray whose index 1 is a row position and index 2 a value stored in column 14
     * of that row; for example [x, 2, 7] sets itemInfos[2][14] to "7". Null values, other types,
     * arrays shorter than 3 and out-of-range positions are ignored.
     */
    override fun onResult(value: Any?, isEnabled: Boolean, isChecked: Boolean) {
        value?.let {
            if (utbaInfo?.itemInfos == null || value !is IntArray) return
            val mParam: IntArray = value
            if (mParam.size < 3) return
            if (mParam[1] > -1 && mParam[1] < utbaInfo.itemInfos!!.size) {
                utbaInfo.itemInfos!![mParam[1]]!![14] = mParam[2].toString()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Fields
        selectedPositionKey = resources.getString(R.string.intentExtraSelectedPosition)

        // Get Intent Info
        intent.extras?.apply {
            selectedPosition = getInt(selectedPositionKey)
            dataType = getInt(resources.getString(R.string.intentExtraItemType))
            isNeedHideItem = getBoolean(resources.getString(R.string.intentExtraIsNeedHideItem))
            tagsByItem = getStringArray(resources.getString(R.string.intentExtraTagsByItem))
            companyInfo = getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
            // Defaults to 0 when the extra is absent.
            actionBarHeight = getInt(resources.getString(R.string.intentExtraActionBarHeight), 0)
            // Article screens read the analytic screen name from a different extra key.
            val nameKey = if (dataType == 1) {
                resources.getString(R.string.intentExtraAnalyticScreenName2)
            } else {
                resources.getString(R.string.intentExtraAnalyticScreenName)
            }
            analyticScreenName = getString(nameKey, "")
            customOrderText = getString(resources.getString(R.string.intentExtraCustomOrderText), "")
            queryOrderType = getInt(
                resources.getString(R.string.intentExtraQueryOrderType),
                resources.getInteger(R.integer.ORDER_PRIORITY_UPDATETIME)
            )
        }

        // Articles pass the info object directly; other types wrap it in a bundle, the same shape
        // onKeyDown returns. A missing extra throws here.
        utbaInfo = if (dataType == 1) {
            intent.getParcelableExtra<UTBAIntentInfo>(resources.getString(R.string.intentExtraUTBAInfo))!!
        } else {
            intent.getBundleExtra(resources.getString(R.string.intentExtraUTBABundle))!!.getParcelable<UTBAIntentInfo>(resources.getString(R.string.intentExtraUTBAInfo))!!
        }

        // Inflated only after utbaInfo is set, because setupViewPager needs both the binding and
        // the item rows.
        binding = ActivityListItemDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViewPager()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val mBundle = Bundle().apply {
                putParcelable(resources.getString(R.string.intentExtraUTBAInfo), utbaInfo)
            }
            // The launching intent is reused as the result, so all incoming extras go back along
            // with the updated bundle.
            intent.putExtra(resources.getString(R.string.intentExtraUTBABundle), mBundle)
            setResult(RESULT_OK, intent)
            finish()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    private inner class ListItemDetailPagerAdapter(private val fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        /**
         * For types 1 and 5 the page count is the number of item rows, and 0 when there are none.
         */
        override fun getCount(): Int = when (dataType) {
            1, 5 -> utbaInfo.itemInfos?.size ?: 0
            else -> utbaInfo.productInfos?.size ?: 0
        }

        override fun getItem(position: Int): Fragment = if (dataType == 1) {
            createArticleFragment(position)
        } else {
            createProductFragment(position)
        }

        /**
         * The fragment receives the activity, a ResultListener, in its constructor.
         */
        private fun createArticleFragment(position: Int) = ArticleDetailFragment(this@ListItemDetail).apply {
            val res = this@ListItemDetail.resources
            val mBundle = Bundle().apply {
                putStringArray(res.getString(R.string.intentExtraArticleInfo), utbaInfo.itemInfos!![position])
                // The hide-order flag is false when the key is absent; this throws if the intent
                // has no extras.
                putBoolean(res.getString(R.string.intentExtraIsHideProductOrder), intent.extras?.getBoolean(res.getString(R.string.intentExtraIsHideProductOrder))!!)
                putBoolean(res.getString(R.string.intentExtraIsNeedHideItem), isNeedHideItem)
                putStringArray(res.getString(R.string.intentExtraCompanyInfo), companyInfo)
                putInt(selectedPositionKey, position)
            }
            screenName = analyticScreenName
            this.arguments = mBundle
            userVisibleHint = true
        }

        private fun createProductFragment(position: Int) = ProductDetailFragment(this@ListItemDetail).apply {
            val res = this@ListItemDetail.resources
            val mBundle = Bundle().apply {
                var mItem = utbaInfo.itemInfos!![position]
                // Load the item from the database when it was not passed in
                if (mItem == null) {
                    // Takes the first row from the item's table, ordered by customOrderText and
                    // queryOrderType, and stores it in itemInfos so that later pages and the
                    // returned result reuse it.
                    mItem = sm3MDNew.core.repository.getItemsByTable(utbaInfo.itemTables!![position]!!, customOrderText, queryOrderType)!![0] as Array<String>
                    utbaInfo.itemInfos!![position] = mItem
                }
                putStringArray(res.getString(R.string.intentExtraArticleInfo), mItem)
                putBoolean(res.getString(R.string.intentExtraIsHideProductOrder), intent.extras?.getBoolean(res.getString(R.string.intentExtraIsHideProductOrder))!!)
                putBoolean(res.getString(R.string.intentExtraIsNeedHideItem), isNeedHideItem)
                putStringArray(res.getString(R.string.intentExtraCompanyInfo), companyInfo)
                putInt(selectedPositionKey, position)
                // Price info is forwarded only when the launcher supplied it.
                intent.extras!!.getStringArray(res.getString(R.string.intentExtraPriceInfo))?.let {
                    putStringArray(res.getString(R.string.intentExtraPriceInfo), it)
                }
            }
            setAppBarHeight(actionBarHeight)
            setScreenName(analyticScreenName)
            arguments = mBundle
            userVisibleHint = true
            // Falls back to the app's color resources when the launcher sets no cart icon or text
            // color.
            var iBorderColor = intent.extras!!.getInt(res.getString(R.string.intentExtraDetailCartIconColor), ContextCompat.getColor(this@ListItemDetail, R.color.MainCategoryListDark))
            var iTextColor = intent.extras!!.getInt(res.getString(R.string.intentExtraTextColor), ContextCompat.getColor(this@ListItemDetail, R.color.color_black))
            setOrderColorButtonLine(iBorderColor)
            setOrderColorButtonText(iTextColor)
        }
    }
}
