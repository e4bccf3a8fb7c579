/*
 * Shows one product's detail page: a banner with order controls, a title block with logo and
 * price, an optional favourite toggle, and a list of detail rows. onCreate reads the product,
 * company and price string arrays and the flags from the fragment arguments, then loads the saved
 * order row. onCreateView binds the header views from those arrays. onViewCreated posts a delayed
 * task that loads the detail rows and attaches an ArticleAdapter, which calls back into this
 * fragment as its delegate to count, create and bind rows. The setters only take effect if they
 * run before onCreate or onCreateView, the only places their fields are read.
 */
package app.article.list

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.sm3.MDNew.NewsPromo.utba.map.ShowCustomItemLocation
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew

import app.evsato.AppController
import app.evsato.ImageLoadTask
import app.ui.binding.ProductDetailBinding
import text.TextFormatter
import data.ImageLoadParams
import app.web.ArticleWebChromeClient
import app.web.ArticleWebViewClient
import listener.ResultListener
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder

// the listener is none when the system recreates the page: its activity hears it
class ProductDetailFragment(private val fragmentUpdateListener: ResultListener? = null) : Fragment(), ItemClickHandler,
    AdapterDelegate {

    // 화면 크기 관련
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Row index of this product in the calling list, or -1 when the argument is absent. It is only
     * echoed back, unchanged, in the favourite result.
     */
    private var selectedPosition = 0
    /**
     * Applied to the app bar only when the product has no banner image and items are shown. It
     * stays 0 unless setAppBarHeight runs before onCreateView.
     */
    private var appBarHeight = 0

    // 레이아웃 관련
    private var isLeftLayout = false
    /**
     * True only when both productInfo[12] and productInfo[13] parse to values above zero. When
     * true, a leading location-icon row is added to the list and every detail row moves down one
     * position.
     */
    private var hasCoordinates = false

    // Feature flags
    private var isNeedHideOrder = true
    /**
     * Both hide flags start true, but onCreate overwrites them from the arguments, where a missing
     * key reads as false.
     */
    private var isNeedHideItem = true
    /**
     * Empty by default, which skips the analytics screen call in onCreate.
     */
    private var screenName = ""

    // 컬러 설정
    private var orderColorButtonLine = 0
    /**
     * Line and text colours for the three order views. Both stay 0 until their setters run.
     */
    private var orderColorButtonText = 0

    // 데이터
    private var _binding: ProductDetailBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding: ProductDetailBinding get() = _binding!!
    /**
     * Assigned in onCreateView. The view holders also read it, which works because holders are
     * created only after scheduleAdapterSetup attaches the adapter.
     */
    private lateinit var mainAppBarRecyclerView: RecyclerView

    /**
     * 마지막으로 바인딩된 ViewHolder
     */
    private var currentHolder: ViewHolder? = null
    /**
     * Shows the pin label only when isNeedHideItem is false, colouring it from productInfo[14],
     * where "1" counts as marked.
     */
    private fun bindFavouriteLabel(rootView: View) {
        val favouriteLabel = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)

        if (isNeedHideItem) {
            favouriteLabel.visibility = View.GONE
            return
        }

        favouriteLabel.apply {
            visibility = View.VISIBLE
            typeface = sm3MDNew.core.typeface
            text = TextFormatter.format(resources.getString(R.string.mdLblPinIcon))
            background = ContextCompat.getDrawable(requireContext(), R.drawable.circle_white)
        }

        val colorFavNo = ContextCompat.getColor(requireContext(), R.color.color_black)
        val colorFavYes = ContextCompat.getColor(requireContext(), R.color.color_favourite)

        if (productInfo[14]?.toInt() == 1) {
            favouriteLabel.setTextColor(colorFavYes)
        } else{
            favouriteLabel.setTextColor(colorFavNo)
        }
        // Each tap flips productInfo[14] between "0" and "1" in memory, persists it, then reports
        // it. For example, "1" turns into "0" and the listener receives [5, selectedPosition, 0].
        favouriteLabel.setOnClickListener {
            if (productInfo[14]?.toInt() == 1) {
                favouriteLabel.setTextColor(colorFavNo)
                productInfo[14] = "0"
            } else {
                favouriteLabel.setTextColor(colorFavYes)
                productInfo[14] = "1"
            }

            // The flag is reread after the flip, so the repository and the listener get the new
            // value. When no listener was passed in, the host activity is cast to ResultListener
            // and receives the result.
            val curfav = productInfo[14]!!.toInt()
            sm3MDNew.core.repository.updateFavourite(
                curfav,
                productInfo[0]!!,
                companyInfo!![0]!!
            )

            (fragmentUpdateListener ?: requireActivity() as ResultListener).onResult(
                intArrayOf(
                    5,
                    selectedPosition,
                    curfav
                ), true, true
            )
        }
    }

    /**
     * Only the layout manager and animator are set here. The adapter is attached later in
     * scheduleAdapterSetup, so the list starts empty.
     */
    private fun setupRecyclerView(convertView: View) {
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.setAutoMeasureEnabled(true)

        mainAppBarRecyclerView = convertView.findViewById<RecyclerView>(R.id.ContentArticleDetailFragRcV).apply {
            this.layoutManager = layoutManager
            itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        }
    }

    /**
     * 주문 추가
     */
    private fun addOrder() {
        // Increments the existing order row, or inserts a new one with count "1" and the current
        // time as both timestamps. It then rereads the row, so orderData holds what the repository
        // stored.
        val now = System.currentTimeMillis()
        val cr = sm3MDNew.core.repository
        val od = orderData

        if (od != null) {
            // For example, a stored count of "2" becomes 3 and is written back as "3" with the new
            // time.
            val orderCount = od[1]!!.toInt() + 1
            cr.updateOrderInfo(
                od[0]!!,
                arrayOf(orderCount.toString(), now.toString())
            )
        } else {
            // The new row passes company id, product id, productInfo[17], productInfo[16] and
            // productInfo[3] ahead of the count, in the positional order insertOrderInfo receives.
            cr.insertOrderInfo(
                arrayOf(
                    companyInfo!![0],
                    productInfo[0],
                    productInfo[17],
                    productInfo[16],
                    productInfo[3],
                    "1",
                    "",
                    "0",
                    now.toString(),
                    now.toString()
                )
            )
        }

        orderData = sm3MDNew.core.repository.getOrderInfo(productInfo[0]!!)
        updateOrderBadge()
    }

    /**
     * Returns at once when there is no order row. Otherwise it lowers the count by one, writes it,
     * and patches orderData in place instead of rereading it.
     */
    private fun removeOrder() {
        val od = orderData ?: return
        val now = System.currentTimeMillis()
        val orderCount = od[1]!!.toInt() - 1
        sm3MDNew.core.repository.updateOrderInfo(
            od[0]!!,
            arrayOf(orderCount.toString(), now.toString())
        )
        // Keeps the cached count in step with the write, so updateOrderBadge shows the new number.
        // At 0 the badge and minus label are hidden.
        od[1] = orderCount.toString()
        updateOrderBadge()
    }

    /**
     * Shows the count and minus label only for a positive count. With no order row, or a count of
     * 0 or less, both are hidden.
     */
    private fun updateOrderBadge() {
        if (orderData != null && orderData!![1]!!.toInt() > 0) {
            binding.lblOrderCount.text = TextFormatter.format(orderData!![1])
            binding.lblOrderCount.visibility = View.VISIBLE
            binding.lblReduce.visibility = View.VISIBLE
        } else {
            binding.lblOrderCount.visibility = View.GONE
            binding.lblReduce.visibility = View.GONE
        }
    }
    /**
     * Starts the map screen for this single product. It passes the coordinates, a default icon, an
     * item count of 1, and one item array stored under the prefix plus "0".
     */
    private fun openLocationMap() {
        val intent = Intent(requireActivity(), ShowCustomItemLocation::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
        intent.putExtra(
            resources.getString(R.string.intentExtraCurLat),
            productInfo[12]!!.toDouble()
        )
        intent.putExtra(
            resources.getString(R.string.intentExtraCurLng),
            productInfo[13]!!.toDouble()
        )
        intent.putExtra(resources.getString(R.string.intentExtraDefaultMapIcon), R.mipmap.ic_default_icon)
        intent.putExtra(resources.getString(R.string.intentExtraItemCount), 1)

        val itemPrefix = resources.getString(R.string.intentExtraItemPrefix)
        // The fifth entry joins the product image folder for this company with productInfo[6].
        val mapItemExtra = arrayOf(
            productInfo[0],      // 아이템 ID
            productInfo[2],      // 아이템 이름
            productInfo[12],     // 위도
            productInfo[13],     // 경도
            sm3MDNew.core.getImagePath("tbl_product", companyInfo!![0]) + productInfo[6]
        )

        intent.putExtra("${itemPrefix}0", mapItemExtra)
        startActivity(intent)
    }

    /**
     * Either loads the banner from productInfo[7] or hides it, then wires up and styles the order
     * controls.
     */
    private fun bindBanner(rootView: View){
        val bannerImage = rootView.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
        val appBar = rootView.findViewById<AppBarLayout>(R.id.ArticleDetailFragmentAppBar)

        // Without a banner, the app bar gets a gradient and the height from setAppBarHeight, but
        // only when items are not hidden.
        if (productInfo[7].isNullOrEmpty()) {
            bannerImage.visibility = View.GONE
            if (!isNeedHideItem) {
                appBar.background = ContextCompat.getDrawable(requireContext(), R.drawable.main_privileges_gradient)
                appBar.layoutParams.height = appBarHeight
            }
        } else {
            bannerImage.visibility = View.VISIBLE
            ImageLoadTask(requireActivity()).execute(
                ImageLoadParams(
                    requireActivity(),
                    bannerImage,
                    "tbl_product",
                    productInfo[7],
                    sm3MDNew.core.getImagePath(
                        "tbl_product",
                        companyInfo!![0]
                    ),
                    productInfo[8],
                    RelativeLayout::class.java.name,
                    15,
                    R.drawable.cb_utba_default
                )
            )
        }


        val btnOrder = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblOrder)
        val lblOrderCount = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblOrderCount)
        val lblReduce = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblReduce)


        // Plus adds one and minus removes one; both go through orderData, which onCreate has
        // already loaded.
        btnOrder.setOnClickListener { addOrder() }
        lblReduce.setOnClickListener { removeOrder() }

        // The count and minus labels share this one drawable, while the order button gets its own
        // from an identical call.
        val bg = sm3MDNew.core.createBackground(
            requireActivity(), 1, orderColorButtonLine, 0, 0, 0, null
        )

        btnOrder.apply {
            typeface = sm3MDNew.core.typeface
            background = sm3MDNew.core.createBackground(
                requireActivity(), 1, orderColorButtonLine, 0, 0, 0, null
            )
            setTextColor(orderColorButtonText)
        }

        lblOrderCount.apply {
            typeface = sm3MDNew.core.typeface
            background = bg
            setTextColor(orderColorButtonText)
        }

        lblReduce.apply {
            typeface = sm3MDNew.core.typeface
            background = bg
            setTextColor(orderColorButtonText)
        }

        // Same rule as updateOrderBadge, applied to the views found here so the first display is
        // right before any tap.
        if (orderData != null && orderData!![1]!!.toInt() > 0) {
            lblOrderCount.text = TextFormatter.format(orderData!![1])
            lblOrderCount.visibility = View.VISIBLE
            lblReduce.visibility = View.VISIBLE
        } else {
            lblOrderCount.visibility = View.GONE
            lblReduce.visibility = View.GONE
        }

        // isNeedHideOrder alone decides whether the whole order block is shown.
        if (isNeedHideOrder) {
            rootView.findViewById<RelativeLayout>(R.id.ArticleDetailFragmentRlOrder).visibility = View.GONE
        } else {
            rootView.findViewById<RelativeLayout>(R.id.ArticleDetailFragmentRlOrder).visibility = View.VISIBLE
        }
    }
    /**
     * Runs on the main thread 100 ms after posting. It loads the detail rows for productInfo[0]
     * and only then attaches the adapter, so getItemCount reports 0 until this runs.
     */
    private fun scheduleAdapterSetup() {
        Handler(Looper.getMainLooper()).postDelayed({
            detailRows = sm3MDNew.core.repository.getDetailRows(productInfo[0]!!)
            mainAppBarRecyclerView.adapter = ArticleAdapter(this, this)
        }, 100)
    }


    /**
     * Fills the title block: a logo or discount icon, the product name, the date, and either a
     * plain price or a struck-through discounted one.
     */
    private fun bindTitle(rootView: View) {
        val titleLayout= rootView.findViewById<View>(R.id.ContentArticleDetailFragTitleV)
        titleLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_article_item))

        rootView.findViewById<WebView>(R.id.ArticleTitleWebVBdText).visibility = View.GONE
        rootView.findViewById<View>(R.id.ContentArticleDetailFragTitleV).setPadding(0, 0, 0, 0)

        val imageSizes = sm3MDNew.core.getImageSize(11)
        val titleImgLogo = rootView.findViewById<ImageView>(R.id.ArticleTitleImgLogo)

        // With no logo name in productInfo[5], a productInfo[3] of 1 or more draws a badge (for
        // example "15%" for "15"). Below 1, the logo is hidden.
        if (productInfo[5]!!.trim().isEmpty()) {
            if (productInfo[3]!!.toInt() < 1) {
                titleImgLogo.visibility = View.GONE
            } else {
                titleImgLogo.setImageBitmap(
                    sm3MDNew.core.viewBuilder.createPromoIconBitmap(
                        requireContext(),
                        "${productInfo[3]!!}%",
                        imageSizes[0],
                        imageSizes[1],
                        ContextCompat.getColor(requireContext(), R.color.color_promo_icon_bg)
                    )
                )
                titleImgLogo.layoutParams.width = imageSizes[0]
                titleImgLogo.layoutParams.height = imageSizes[1]
            }
        } else {
            // With a logo name, a wait image fills the sized view while ImageLoadTask fetches
            // productInfo[5].
            titleImgLogo.setImageResource(R.drawable.wait)
            titleImgLogo.adjustViewBounds = true
            titleImgLogo.layoutParams.width = imageSizes[0]
            titleImgLogo.layoutParams.height = imageSizes[1]
            ImageLoadTask(requireActivity()).execute(
                ImageLoadParams(
                    requireActivity(),
                    titleImgLogo,
                    "tbl_product",
                    productInfo[5],
                    sm3MDNew.core.getImagePath(
                        "tbl_product",
                        companyInfo!![0]
                    ),
                    productInfo[6],
                    RelativeLayout::class.java.name,
                    11
                )
            )
        }

        val titleLabel = rootView.findViewById<TextView>(R.id.ArticleTitleLblTitle)
        titleLabel.text = TextFormatter.format(productInfo[2])

        val promoLabel = rootView.findViewById<TextView>(R.id.ArticleTitleLblText)
        val discountLabel = rootView.findViewById<TextView>(R.id.ArticleTitleLblDiscount)
        val dateLabel = rootView.findViewById<TextView>(R.id.ArticleTitleLblDate)

        val promoLayoutParams = promoLabel.layoutParams as RelativeLayout.LayoutParams
        promoLayoutParams.topMargin = 0
        promoLabel.setTextAppearance(requireContext(), R.style.TextStylePromoText)
        promoLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
        dateLabel.text = TextFormatter.format(productInfo[11])

        // Below Android O, the shared typeface is set on the four labels by hand. From O on, they
        // keep what the layout gives them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            titleLabel.typeface = sm3MDNew.core.typeface
            promoLabel.typeface = sm3MDNew.core.typeface
            discountLabel.typeface = sm3MDNew.core.typeface
            dateLabel.typeface = sm3MDNew.core.typeface
        }

        // The date is moved from the bottom of its parent to just under the title.
        val dateLayoutParams = dateLabel.layoutParams as RelativeLayout.LayoutParams
        dateLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        dateLayoutParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)

        // oldPrice is productInfo[16] when it parses above zero, otherwise 0.0.
        val oldPrice = if (!productInfo[16].isNullOrEmpty() && productInfo[16]!!.toDouble() > 0) productInfo[16]!!.toDouble() else 0.0
        val promoValueStr = if (productInfo[20].isNullOrEmpty()) "" else productInfo[20]!!
        // isValid is false when productInfo[3] is empty and true when productInfo[20] is empty.
        // Otherwise it is the isValidCurrency result for productInfo[20]. Only a valid case with
        // priceInfo present replaces the price with priceInfo[0].
        val isValid = if (productInfo[3].isNullOrEmpty()) false else if (promoValueStr.isNotEmpty()) {
            sm3MDNew.core.isValidCurrency(promoValueStr)
        } else true
        val newPrice = if (priceInfo != null && isValid) priceInfo!![0]!!.toDouble() else oldPrice

        // Example: productInfo[16] "5000" with priceInfo ["4000", "20%"] gives newPrice 4000. The
        // else branch then shows 4000 formatted with Ks, plus a discount line of formatted 5000 Ks
        // followed by " -20%", struck through over the first price only. Equal prices show just
        // the old price, and no positive old price hides both labels.
        if (newPrice == oldPrice || oldPrice <= 0) {
            if (oldPrice > 0) {
                promoLabel.text = TextFormatter.format("${sm3MDNew.core.formatPrice(oldPrice)} Ks")
                promoLabel.setPadding(promoLabel.paddingLeft, 0, promoLabel.paddingRight, promoLabel.paddingBottom)
                promoLabel.visibility = View.VISIBLE
                discountLabel.visibility = View.GONE
            } else {
                promoLabel.visibility = View.GONE
                discountLabel.visibility = View.GONE
            }
        } else {
            promoLabel.text = TextFormatter.format("${sm3MDNew.core.formatPrice(newPrice)} Ks")
            val originalPriceStr = "${sm3MDNew.core.formatPrice(oldPrice)} Ks"
            val discountStr = "$originalPriceStr -${priceInfo!![1]}"
            discountLabel.text = sm3MDNew.core.applyStrikeSpan(discountStr, 0, originalPriceStr.length)
            promoLabel.setPadding(promoLabel.paddingLeft, 0, promoLabel.paddingRight, 0)
            promoLabel.visibility = View.VISIBLE
            discountLabel.visibility = View.VISIBLE
        }
    }


    /**
     * ViewHolder에 데이터 바인딩
     * HTML 텍스트, 이미지, 위치 아이콘 등을 설정
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        currentHolder = holder

        // coordinates 있으면 position 0은 위치 아이콘
        val dataPosition = if (hasCoordinates) position - 1 else position
        // With a location row, adapter position 2 maps to detailRows[1]. Position 0 maps to -1,
        // but the method returns below before that value is used.
        val detailHolder = holder as MyViewHolder

        // The location row hides every other view in the reused layout, so a holder never shows
        // the icon and content together.
        if (hasCoordinates && position == 0) {
            // ===== 위치 아이콘 =====
            detailHolder.showLocationIcon()
            return
        }

        // A null row returns early and leaves the holder's views as they were last bound.
        val rowData = detailRows!![dataPosition] ?: return

        // buildHtmlBody receives rowData[2], rowData[8] converted by toHtmlSize, and isLeftLayout.
        val htmlText = sm3MDNew.core.buildHtmlBody(
            rowData[2]!!, sm3MDNew.core.toHtmlSize(rowData[8]!!), isLeftLayout
        )

        // Attachments sit in a folder named by rowData[1] under the company's attachment path,
        // ending with a slash.
        val imgPath = sm3MDNew.core.getImagePath("tbl_product_attach", companyInfo!![0]) +
                rowData[1] + "/"

        // The icon must be hidden here because this holder may last have shown the location row.
        detailHolder.hideLocationIcon()

        // 텍스트 표시
        if (htmlText.isEmpty()) {
            detailHolder.bdWebView1.visibility = View.GONE
            detailHolder.bdWebView2.visibility = View.GONE
        } else {
            // Left layout uses the second web view, otherwise the first. The other view is hidden
            // so only one shows text.
            val activeWebView = if (isLeftLayout) {
                detailHolder.bdWebView2.also {
                    detailHolder.bdWebView1.visibility = View.GONE
                }
            } else {
                detailHolder.bdWebView1.also {
                    detailHolder.bdWebView2.visibility = View.GONE
                }
            }
            activeWebView.visibility = View.VISIBLE
            // Base and history URLs are empty; the MIME type and encoding come from string
            // resources.
            activeWebView.loadDataWithBaseURL(
                "", htmlText,
                resources.getString(R.string.htmlMimeType),
                resources.getString(R.string.htmlEncoding), ""
            )
            // The initial scale is itemHeight times the first web view's scaleX truncated to an
            // int, applied to whichever view is active.
            activeWebView.setInitialScale(detailHolder.itemHeight * detailHolder.bdWebView1.scaleX.toInt())
        }

        // 이미지 표시
        if (rowData[4].isNullOrEmpty()) {
            detailHolder.attachImage.visibility = View.GONE
        } else {
            val imageSizes = sm3MDNew.core.getImageSize(12)
            // A bitmap already loadable from imgPath plus rowData[7] is shown at once. If none
            // loads, the wait image stands in until the async load finishes.
            val curImage = sm3MDNew.core.loadBitmap(imgPath + rowData[7]!!, imageSizes) ?: run {
                detailHolder.attachImage.setImageResource(R.drawable.wait)
                null
            }
            if (curImage != null) {
                detailHolder.attachImage.setImageBitmap(curImage)
            }
            detailHolder.attachImage.layoutParams.width = imageSizes[0]
            detailHolder.attachImage.layoutParams.height = imageSizes[1]
            detailHolder.attachImage.visibility = View.VISIBLE

            // ImageLoadTask is then started for the same view with rowData[4], imgPath and
            // rowData[5].
            ImageLoadTask(requireActivity())
                .execute(
                    ImageLoadParams(
                        requireActivity(),
                        detailHolder.attachImage,
                        "tbl_product_attach",
                        rowData[4],
                        imgPath,
                        rowData[5],
                        "android.support.constraint.ConstraintLayout",
                        14
                    )
                )
        }

        // 패딩 설정
        if (dataPosition == 0) {
            // First detail row: it gets top padding only when the location row sits above it, and
            // bottom padding only when it is also the last adapter position. For example, one row
            // with no coordinates gives (0, 0, 0, itemPadding).
            val rowPadding = if (hasCoordinates) itemPadding else 0
            val lastPadding = if (position == itemCount - 1) itemPadding else 0
            detailHolder.rootLayout.setPadding(0, rowPadding, 0, lastPadding)

            // The image's own top and bottom padding depend on whether text shares the row and on
            // which side the layout uses.
            if (detailHolder.attachImage.visibility == View.VISIBLE) {
                if (htmlText.isEmpty() && isLeftLayout)
                    detailHolder.attachImage.setPadding(itemPadding, 0, itemPadding, itemPadding)
                else
                    detailHolder.attachImage.setPadding(itemPadding, 0, itemPadding, 0)
            }
        } else if (dataPosition == itemCount - 1) {
            // When dataPosition equals itemCount - 1, the row gets bottom padding only.
            detailHolder.rootLayout.setPadding(0, 0, 0, itemPadding)
            if (detailHolder.attachImage.visibility == View.VISIBLE) {
                if (htmlText.isEmpty() && !isLeftLayout)
                    detailHolder.attachImage.setPadding(itemPadding, itemPadding, itemPadding, 0)
                else
                    detailHolder.attachImage.setPadding(itemPadding, 0, itemPadding, 0)
            }
        } else if (detailHolder.attachImage.visibility == View.VISIBLE) {
            // Middle rows with an image but no text: left layout pads the image below, otherwise
            // above. With text beside it, only the sides are padded.
            if (htmlText.isEmpty()) {
                if (isLeftLayout)
                    detailHolder.attachImage.setPadding(itemPadding, 0, itemPadding, itemPadding)
                else
                    detailHolder.attachImage.setPadding(itemPadding, itemPadding, itemPadding, 0)
            } else {
                detailHolder.attachImage.setPadding(itemPadding, 0, itemPadding, 0)
            }
        }
    }

    // 상품 정보 및 프로모션 데이터
    private lateinit var productInfo: Array<String?>    // 상품 기본 정보
    /**
     * Filled by scheduleAdapterSetup and null until then; getItemCount treats null as no rows.
     */
    private var detailRows: Array<Array<String?>?>? = null  // 상세 레이아웃 데이터
    /**
     * Null when this product has no saved order row; addOrder creates one.
     */
    private var orderData: Array<String?>? = null        // 주문 정보
    private var companyInfo: Array<String?>? = null // 회사 정보
    /**
     * Stays null when the argument is absent, which bindTitle treats as no discount.
     */
    private var priceInfo: Array<String?>? = null        // 가격 정보

    // UI 설정
    private var itemPadding = 0     // 기본 여백

    /**
     * Fragment 생성 시 호출
     * 전달받은 Bundle에서 필요한 정보를 추출하고 초기화
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // AppController 초기화 확인
        if (sm3MDNew.core == null) {
            // The shared core is created here when still null, since everything below reads it.
            sm3MDNew.core = AppController(requireContext())
        }

        // 기본 여백 설정 (픽셀 단위)
        itemPadding = resources.getDimension(R.dimen.Padding10).toInt()

        // 화면 크기 정보 설정
        val screenSize = sm3MDNew.core.getScreenSize(requireContext())
        screenWidth = screenSize[0]
        screenHeight = screenSize[1]

        // Bundle에서 전달받은 데이터 추출
        productInfo = requireArguments().getStringArray(
            resources.getString(R.string.intentExtraArticleInfo)
        )!!
        // Defaults to -1 when the caller passed no position.
        selectedPosition = requireArguments().getInt(
            resources.getString(R.string.intentExtraSelectedPosition), -1
        )


        // productInfo[10] 값이 0이면 isLeftLayout
        isLeftLayout = productInfo[10]!!.toInt() == 0

        // 위치 정보 유무 확인
        hasCoordinates = productInfo[12]!!.toDouble() > 0 && productInfo[13]!!.toDouble() > 0

        // 주문 기능 표시 여부
        isNeedHideOrder = requireArguments().getBoolean(
            resources.getString(R.string.intentExtraIsHideProductOrder)
        )

        // 아이템 표시 여부 설정
        isNeedHideItem = requireArguments().getBoolean(
            resources.getString(R.string.intentExtraIsNeedHideItem)
        )

        // 추가 정보 추출 (회사 정보, 가격 정보)
        companyInfo = requireArguments().getStringArray(
            resources.getString(R.string.intentExtraCompanyInfo)
        )
        priceInfo = requireArguments().getStringArray(
            resources.getString(R.string.intentExtraPriceInfo)
        )
        // 주문 정보 조회
        orderData = sm3MDNew.core.repository.getOrderInfo(productInfo[0]!!)

        // Analytics 화면 전환 로깅
        if (screenName.isNotEmpty()) {
            (requireActivity().application as sm3DIRApplication)
                .firebaseAnalytics
                .setCurrentScreen(requireActivity(), screenName, null)
        }
    }

    /**
     * 레이아웃 생성
     * 배너, 제목, 즐겨찾기 라벨, 상세 목록을 설정
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate first, because the bind helpers that follow look up views under this root.
        // bindBanner also reads the orderData loaded in onCreate.
        _binding = ProductDetailBinding.inflate(inflater, container, false)

        val rootView = binding.root

        bindBanner(rootView)
        bindTitle(rootView)
        bindFavouriteLabel(rootView)
        setupRecyclerView(rootView)


        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The list gets its rows and adapter only from this posted task.
        scheduleAdapterSetup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the view binding is not kept after the view is destroyed; the binding getter
        // throws until the next onCreateView.
        _binding = null
    }

    // ViewHolder 구현
    private inner class MyViewHolder(view: View) : ViewHolder(view) {
        /**
         * Inner class: it reads the fragment's itemPadding, screen size and list view, and its
         * icon opens the map for this product.
         */
        val rootLayout: ConstraintLayout = view.findViewById(R.id.DetailListItemCLMain)
        val locationIcon: ImageView = view.findViewById(R.id.DetailListItemImgLoc)
        val bdWebView1: WebView = view.findViewById(R.id.DetailListItemWebV1)
        val bdWebView2: WebView = view.findViewById(R.id.DetailListItemWebV2)
        val attachImage: ImageView = view.findViewById(R.id.DetailListItemImgV)
        var itemHeight = 110

        init {
            // 110 multiplied by the density value from the core; onBindViewHolder uses it for the
            // web view's initial scale.
            itemHeight = 110 * sm3MDNew.core.getDensity(requireContext())

            // WebView 설정
            bdWebView1.apply {
                // Transparent background with no scrollbars or fading edges. JavaScript is on, and
                // each view gets its own article clients.
                setBackgroundColor(0x00000000)
                isVerticalScrollBarEnabled = false
                isVerticalFadingEdgeEnabled = false
                isHorizontalScrollBarEnabled = false
                isHorizontalFadingEdgeEnabled = false

                (layoutParams as ConstraintLayout.LayoutParams)
                    .setMargins(itemPadding, 0, itemPadding, 0)

                settings.apply {
                    defaultTextEncodingName = "utf-8"
                    javaScriptEnabled = true
                    webViewClient = ArticleWebViewClient(requireContext())
                    webChromeClient = ArticleWebChromeClient(requireActivity(), screenWidth, screenHeight)
                    pluginState = WebSettings.PluginState.ON
                }
            }

            // Configured the same way as the first view, since onBindViewHolder can pick either
            // one.
            bdWebView2.apply {
                setBackgroundColor(0x00000000)
                isVerticalScrollBarEnabled = false
                isVerticalFadingEdgeEnabled = false
                isHorizontalScrollBarEnabled = false
                isHorizontalFadingEdgeEnabled = false

                (layoutParams as ConstraintLayout.LayoutParams)
                    .setMargins(itemPadding, 0, itemPadding, 0)

                settings.apply {
                    defaultTextEncodingName = "utf-8"
                    javaScriptEnabled = true
                    webViewClient = ArticleWebViewClient(requireContext())
                    webChromeClient = ArticleWebChromeClient(requireActivity(), screenWidth, screenHeight)
                    pluginState = WebSettings.PluginState.ON
                }
            }

            // 위치 아이콘 클릭 리스너
            locationIcon.setOnClickListener { openLocationMap() }

            // RecyclerView 배경색 설정
            mainAppBarRecyclerView.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.color_article_item)
            )
        }

        /**
         * Used for adapter position 0 when coordinates exist; it hides the text and image views.
         */
        fun showLocationIcon() {
            locationIcon.visibility = View.VISIBLE
            bdWebView1.visibility = View.GONE
            bdWebView2.visibility = View.GONE
            attachImage.visibility = View.GONE
        }

        /**
         * Only the icon is hidden here; the rest of onBindViewHolder sets the content views.
         */
        fun hideLocationIcon() {
            locationIcon.visibility = View.GONE

        }
    }
    /**
     * ViewHolder 생성 및 초기화
     * WebView 설정, 클릭 리스너 등록 등을 수행
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Every view type uses the same row layout, inflated without attaching it to the parent.
        val view = layoutInflater.inflate(R.layout.detail_list_item, parent, false)
        return MyViewHolder(view)
    }

    /**
     * 아이템 개수 반환
     * 위치 정보가 있으면 +1 (위치 아이콘용)
     */
    override fun getItemCount(): Int {
        // For example, three detail rows with coordinates give 4. Before the rows load, the count
        // is 0.
        return detailRows?.let {
            // 위치 정보가 있으면 위치 아이콘 아이템 추가
            if (hasCoordinates) it.size + 1 else it.size
        } ?: 0
    }

    /**
     * 아이템 타입 반환 (position을 그대로 타입으로 사용)
     */
    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so the viewType passed to onCreateViewHolder equals
        // the position, and that method ignores it.
        return position
    }

    /**
     * RecyclerView가 아이템을 recycle할 수 없는 경우 처리
     */
    override fun onItemLongClick(position: Int, viewType: Int,
                                       holder: ViewHolder, adapter: ArticleAdapter): Boolean {
        // Returns false for every position and does nothing else.
        return false
    }

    /**
     * Empty; attaching a row triggers nothing in this fragment.
     */
    override fun onItemAttached(position: Int, viewType: Int, holder: ViewHolder,
                                adapter: ArticleAdapter) {
    }

    // Setter 메서드들 - 외부에서 Fragment 설정 변경
    fun setAppBarHeight(height: Int) {
        // Read only in bindBanner, so it must be called before onCreateView.
        this.appBarHeight = height
    }
    /**
     * Read only in bindBanner when styling the order views.
     */
    fun setOrderColorButtonLine(color: Int) {
        this.orderColorButtonLine = color
    }
    /**
     * Read only in bindBanner for the text colour of all three order views.
     */
    fun setOrderColorButtonText(color: Int) {
        this.orderColorButtonText = color
    }
    /**
     * Read only in onCreate, so a later call does not change the logged screen name.
     */
    fun setScreenName(name: String) {
        this.screenName = name
    }
}
