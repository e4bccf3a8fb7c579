package app.article.list

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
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
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.evsato.AppController
import app.evsato.ImageLoadTask
import com.sm3.MDNew.NewsPromo.utba.map.ShowCustomItemLocation
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import app.web.ArticleWebChromeClient
import app.web.ArticleWebViewClient
import data.ImageLoadParams
import text.TextFormatter
import listener.ResultListener
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder

/**
 * 카테고리 선택시 해당 카테고리의 상세한 기사와 첨부된 동영상, 그림 등을 볼수 있는 부분이다.
 ******************************/
class ArticleDetailFragment(

  // 이 객체를 통하여 카테고리 정보를 갱신하도록 한다. (none when the system recreates the page: its activity hears it)
  private val fragmentUpdateListener:ResultListener? = null

) :Fragment(), ItemClickHandler, AdapterDelegate

{
  // 첨부정보, 위치정보, 회사정보에 접근하기 위한 공간
  // 제목정보
  private lateinit var articleInfo :Array<String?>

  // 첨부정보
  private var attachments :Array<Array<String?>?>? = null

  // 위도, 경도를 확인하여 위치정보존재여부 판단
  private var hasLocation = false

  // 여백크기
  private var paddingSize = 0

  // 화면크기
  private var screenWidth = 0
  private var screenHeight = 0

  // 회사정보
  private var companyInfo :Array<String>? = null

  // 선택된 카테고리의 현재 위치
  private var selectedPosition = 0

  // content의 정렬방식 판단
  private var isLeftAligned = false

  // 메인 Appbar RecyclerView 관리대상
  private lateinit var mainAppBarRecyclerView :RecyclerView

  // 즐겨찾기 항목 숨기기/보이기 처리
  private var isHideItem = true


  override fun onItemClick (position:Int, dataKey:Int, holder:ViewHolder, adapter:ArticleAdapter) {}
  override fun onItemLongClick (position:Int, dataKey:Int, holder:ViewHolder, adapter:ArticleAdapter):Boolean
  { return false  }


  public var screenName :String = ""


  // 위치정보가 클릭될때의 처리
  private fun onLocationClicked() {

    // open the location screen
    val curIntent = Intent(requireContext(), ShowCustomItemLocation::class.java)

    // 단일아이콘을 사용하도록 한다.
    curIntent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)

    // 위치정보를 통달해준다.
    curIntent.putExtra(resources.getString(R.string.intentExtraCurLat), articleInfo [12]!!.toDouble())
    curIntent.putExtra(resources.getString(R.string.intentExtraCurLng), articleInfo [13]!!.toDouble())

    // 기정 아이콘을 통달해준다.
    curIntent.putExtra(
      resources.getString(R.string.intentExtraDefaultMapIcon),  R.mipmap.ic_default_icon
    )

    // 항목수를 1로 준다.
    curIntent.putExtra(resources.getString(R.string.intentExtraItemCount), 1)

    // 한개의 항목정보를 준다.
    // uniqueId, title, lat, lng, url
    curIntent.putExtra(resources.getString(R.string.intentExtraItemPrefix) + "0",
      arrayOf(articleInfo [0], articleInfo [3],articleInfo [12], articleInfo [13],
              sm3MDNew.core.getImagePath("tbl_article", companyInfo !! [0]) +
          articleInfo [6]))

    // start the location screen
    startActivity(curIntent)
  }


  override fun onCreate(
      savedInstanceState:Bundle?
  ) {

    super.onCreate(savedInstanceState)

    // 공용 관리객체가 없으면 창조한다.
    if(sm3MDNew.core == null)
            sm3MDNew.core = AppController(requireContext())

    // 여백크기
    paddingSize = resources.getDimension(R.dimen.Padding10).toInt()

    // 단말기의 화면크기를 얻는다.
    val sizes = sm3MDNew.core.getScreenSize(requireContext())
    screenWidth = sizes[0]
    screenHeight = sizes[1]

    // get articleInfo from bundle data.
    articleInfo = requireArguments().getStringArray(resources.getString(R.string.intentExtraArticleInfo))!!

    // content 정렬상태설정
    isLeftAligned = articleInfo [10]!!.toInt() == 0

    // 위치정보가 존재하는가를 판단
    hasLocation = articleInfo [12]!!.toDouble() > 0 && articleInfo [13]!!.toDouble() > 0

    // 회사정보얻기
    companyInfo = requireArguments().getStringArray(resources.getString(R.string.intentExtraCompanyInfo))

    // 즐겨찾기 항목숨기기/보이기
    isHideItem = requireArguments().getBoolean(resources.getString(R.string.intentExtraIsNeedHideItem))

    // get the selected position
    selectedPosition = requireArguments().getInt(resources.getString(R.string.intentExtraSelectedPosition),
        -1)


    // 화면이름이 설정된 경우에만 현재화면을 기록한다.
    if (screenName.isNotEmpty()) {

      // Obtain the FirebaseAnalytics instance.
      val application = requireActivity().application as sm3DIRApplication
      application.firebaseAnalytics.setCurrentScreen(requireActivity(), screenName, null)
    }
  }


  /**
   * 화면초기화과정의 RecyclerView Holder의 작성,
   ****/
  override fun onCreateViewHolder (vg:ViewGroup?, viewType:Int):ViewHolder {

    val curItem = layoutInflater.inflate(R.layout.detail_list_item, vg, false)
    return DetailViewHolder(curItem)
  }

  /**
   * RecyclerView Holder에 자료를 설정한다.
   ****/
  override fun onBindViewHolder (

      mainHolder:ViewHolder?,

      // view position to bind.
      position:Int

  ) {

    val holder = mainHolder as DetailViewHolder

    // 위치정보항목이 첫번째에 있는 경우 첨부정보의 index는 하나 작다.
    val index = if(hasLocation) position - 1 else position

    // if position == 0, and has location info, show the location icon.
    if(hasLocation && position == 0) {

      // location icon set visible
      holder.locationIcon.visibility = View.VISIBLE

      // first web view set invisible
      holder.webView1.visibility = View.GONE

      // second web view set invisible
      holder.webView2.visibility = View.GONE

      // image item set invisible
      holder.itemImage.visibility = View.GONE
    }

    // else, process the content item
    else {

      // get the attachment data.
      val subItem = attachments!![index]

      // if attachment is null, return;
      if (subItem == null) return

      // content를 받아들인다.
      val contents = sm3MDNew.core.buildHtmlBody(subItem [2]!!, sm3MDNew.core.toHtmlSize(subItem [8]!!),
          isLeftAligned)

      // 첨부화일의 url
      val fileUrl =
          sm3MDNew.core.getImagePath("tbl_article_attach", companyInfo!![0]) +
              subItem [1] + "/"

      // 위치아이콘을 숨긴다.
      holder.locationIcon.visibility = View.GONE

      // contents가 존재하지 않는 경우 description view를 숨긴다.
      if(contents.isEmpty()) {

        // hide both web views
        holder.webView1.visibility = View.GONE
        holder.webView2.visibility = View.GONE
      }

      // contents가 존재하는 경우
      else {

        // this web view is valid.
        val curWebView :WebView
        if(isLeftAligned) {

          // get the left_aligned description view.
          curWebView = holder.webView2

          // hide the right_aligned description view.
          holder.webView1.visibility = View.GONE
        }

        else {

          // get the right_aligned description view.
          curWebView = holder.webView1

          // hide the left_aligned description view.
          holder.webView2.visibility = View.GONE
        }

        // show the web view.
        curWebView.visibility = View.VISIBLE

        // result to web view.
        curWebView.loadDataWithBaseURL("",  contents, resources.getString(R.string.htmlMimeType),
            resources.getString(R.string.htmlEncoding), "")

        // set initial scale
        curWebView.setInitialScale(holder.componentEight * holder.webView1.scaleX.toInt())
      }

      // set the image view.
      // 그림이 제공되지 않는 경우에 대한 처리
      if(subItem [4].isNullOrEmpty())
        holder.itemImage.visibility = View.GONE

        // 그림이 제공되는 경우에 대한 처리
      else {

        // 그림크기결정
        val curSize = sm3MDNew.core.getImageSize(12)

        // 착신된 자료에 해당한 local fileCache를 검사하고
        val curBm = sm3MDNew.core.loadBitmap(fileUrl + subItem [7]!!, curSize)

        // 전시크기를 정한다.
        // 국부파일로부터 그림얻기
        // 얻지 못하는 경우 기정(wait) 그림 얻기
        if(curBm != null) holder.itemImage.setImageBitmap(curBm)
        else
          holder.itemImage.setImageResource(R.drawable.wait)           // load wait image

        holder.itemImage.layoutParams.width  = curSize[0]              // set width.
        holder.itemImage.layoutParams.height = curSize[1]              // set height.

        // image item set visible.
        holder.itemImage.visibility = View.VISIBLE
        ImageLoadTask(requireActivity()).execute(

          ImageLoadParams(
            requireActivity(), holder.itemImage, "tbl_article_attach", subItem [4],
            fileUrl, subItem [5], "android.support.constraint.ConstraintLayout", 14)
        )                                                                                                   // execute the image load task.
      }

      // 항목의 위치에 따라 여백을 정한다.

      // 첫번째 첨부항목인 경우
      if (index == 0) {

        holder.mainLayout.setPadding(0, if(hasLocation) paddingSize else 0, 0,
            if(position == itemCount-1) paddingSize else 0)
        if (holder.itemImage.visibility == View.VISIBLE)
          if (contents.isEmpty() && isLeftAligned)
            holder.itemImage.setPadding(paddingSize, 0, paddingSize, paddingSize)
          else
            holder.itemImage.setPadding(paddingSize, 0, paddingSize, 0)
      }

      // 맨 마지막 항목인 경우
      else if (position == itemCount - 1) {

        holder.mainLayout.setPadding(0, 0, 0, paddingSize)
        if (holder.itemImage.visibility == View.VISIBLE)
          if (contents.isEmpty() && !isLeftAligned)
            holder.itemImage.setPadding(paddingSize, paddingSize, paddingSize, 0)
          else
            holder.itemImage.setPadding(paddingSize, 0, paddingSize, 0)
      }

      // 중간항목인 경우
      else {
        if (holder.itemImage.visibility == View.VISIBLE)
          if (contents.isEmpty()) {
            if (isLeftAligned)
              holder.itemImage.setPadding(paddingSize, 0, paddingSize, paddingSize)
            else
              holder.itemImage.setPadding(paddingSize, paddingSize, paddingSize, 0)
          } else
            holder.itemImage.setPadding(paddingSize, 0, paddingSize, 0)
      }
    }
  }


  override fun onCreateView (inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {

    // article_detail_fragment layout 전개
    val viewGroup = inflater.inflate(R.layout.article_detail_fragment, container, false)!!

    // formatting paddings, background colors, typefaces.........
    bindBannerAndFavorite(viewGroup)
    bindTitleSection(viewGroup)
    setupRecyclerView(viewGroup)

    // everything is configured; return the main visual presentation of the fragment.
    return viewGroup
  }


  override fun getItemCount (): Int {

    return if (attachments != null)

    // for location item
      if(hasLocation) attachments !!.size + 1
      else attachments !!.size
    else
      0
  }


  override fun getItemViewType (position:Int):Int {

    return position
  }


  // 첨부항목을 표시하는 ViewHolder
  private inner class DetailViewHolder(itemView:View) :ViewHolder(itemView) {

    // store a reference to the item view.
    val mainLayout :ConstraintLayout
    val locationIcon :ImageView
    val webView1 :WebView
    val webView2 :WebView
    val itemImage :ImageView
    val componentEight :Int

    init {

      // get references to the views.
      mainLayout = itemView.findViewById(R.id.DetailListItemCLMain)
      locationIcon = itemView.findViewById(R.id.DetailListItemImgLoc)
      webView1 = itemView.findViewById(R.id.DetailListItemWebV1)
      webView2 = itemView.findViewById(R.id.DetailListItemWebV2)
      itemImage = itemView.findViewById(R.id.DetailListItemImgV)
      componentEight = sm3MDNew.core.getDensity(requireContext()) * 110

      // control properties of first description box.
      webView1.setBackgroundColor(0x00000000)                       // Background color transparency process.
      webView1.isVerticalScrollBarEnabled = false                             // Hide the vertical scroll bar
      webView1.isVerticalFadingEdgeEnabled = false                            // Hide the vertical fading edge.
      webView1.isHorizontalScrollBarEnabled = false                           // Hide the horizontal scroll bar.
      webView1.isHorizontalFadingEdgeEnabled = false                          // Hide the horizontal fading edge.
      (webView1.layoutParams as ConstraintLayout.LayoutParams).setMargins(paddingSize, 0,
          paddingSize, 0)                                                     // set margins.

      // script setting.
      val curSettings = webView1.settings
      curSettings.defaultTextEncodingName = "utf-8"                 // web view character encoding.
      curSettings.javaScriptEnabled = true                                    // enable javascript.
      webView1.webViewClient = ArticleWebViewClient(requireContext())        // set web view client.
      webView1.webChromeClient = ArticleWebChromeClient(requireActivity(), screenWidth, screenHeight)
      curSettings.pluginState = WebSettings.PluginState.ON          // enable plugins.

      // control properties of second description box.
      webView2.setBackgroundColor(0x00000000)                       // Background color transparency process.
      webView2.isVerticalScrollBarEnabled = false                             // Hide the vertical scroll bar
      webView2.isVerticalFadingEdgeEnabled = false                            // Hide the vertical fading edge.
      webView2.isHorizontalScrollBarEnabled = false                           // Hide the horizontal scroll bar.
      webView2.isHorizontalFadingEdgeEnabled = false                          // Hide the horizontal fading edge.
      (webView2.layoutParams as ConstraintLayout.LayoutParams).setMargins(paddingSize, 0,
          paddingSize, 0)                                                     // set margins.

      // script setting.
      val curSettings1 = webView2.settings
      curSettings1.defaultTextEncodingName = "utf-8"                // web view character encoding.
      curSettings1.javaScriptEnabled = true                                   // enable javascript.
      webView2.webViewClient = ArticleWebViewClient(requireContext())        // set web view client.
      webView2.webChromeClient = ArticleWebChromeClient(requireActivity(), screenWidth, screenHeight)
      curSettings1.pluginState = WebSettings.PluginState.ON         // enable plugins.

      // set the click listener for locationIcon.
      locationIcon.setOnClickListener {onLocationClicked()}

      // 배경색 설정
      mainAppBarRecyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_article_item))
    }
  }


  /**
   * 제목부분(대표그림, 할인률, 제목, 게시날자)을 설정한다.
   */
  private fun bindTitleSection(mainView: View) {

    // 제목부분의 View들을 얻는다.
    val rootTitleView            = mainView.findViewById<View>(R.id.ContentArticleDetailFragTitleV)
    val titleDescriptionView     = mainView.findViewById<WebView>(R.id.ArticleTitleWebVBdText)

    // 제목부분의 배경색을 설정하고 본문 WebView를 숨긴다.
    rootTitleView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_article_item))
    titleDescriptionView.visibility = View.GONE

    // 그림크기를 얻는다.
    val peekHeight = sm3MDNew.core.getImageSize(11)

    // 대표그림과 promo를 표시할 View를 얻는다.
    val titleImageView      = mainView.findViewById<ImageView>(R.id.ArticleTitleImgLogo)
    val promoImageLayout    = mainView.findViewById<RelativeLayout>(R.id.ArticleTitleRlPromo)
    val promoLabel          = mainView.findViewById<TextView>(R.id.ArticleTitleLblPromo)

    // promo 영역의 크기를 설정한다.
    promoImageLayout.layoutParams.width  = peekHeight[0]
    promoImageLayout.layoutParams.height = peekHeight[1]

    // 대표그림이 설정되지 않았을 때의 처리
    if(articleInfo[5]!!.trim().isEmpty()) {

      // 할인률이 없으면 그림을 숨기고, 있으면 원형 할인률그림을 만들어서 보여준다.
      if(articleInfo[4]!!.toInt() < 1)
        titleImageView.visibility = View.GONE
      else {

        // 원형 promo값을 만든다.
        titleImageView.setImageBitmap(sm3MDNew.core.viewBuilder.createPromoIconBitmap(
          requireContext(), articleInfo[4]!! + '%', peekHeight[0], peekHeight[1],
          ContextCompat.getColor(requireContext(), R.color.color_promo_icon_bg)))

        // 그림비률을 크기에 맞게 설정한다.
        titleImageView.layoutParams.width  = peekHeight[0]
        titleImageView.layoutParams.height = peekHeight[1]
      }

      // promo label을 숨긴다.
      promoImageLayout.visibility = View.GONE
    }

    // 대표그림이 존재하는 경우의 처리
    else {

      // 그림크기를 설정한다.
      titleImageView.setImageResource(R.drawable.wait)
      titleImageView.adjustViewBounds = true
      titleImageView.layoutParams.width = peekHeight[0]
      titleImageView.layoutParams.height = peekHeight[1]

      // 대표그림을 비동기로 내려받는다.
      ImageLoadTask(requireActivity()).execute(

        ImageLoadParams(
          requireActivity(), titleImageView, "tbl_article",
          articleInfo[5], sm3MDNew.core.getImagePath
          ("tbl_article", companyInfo!![0]), articleInfo[6],
          "android.widget.RelativeLayout", 11)
      )

      // 할인률이 없는 경우 promo 영역을 숨긴다.
      if(articleInfo[4]!!.toInt() < 1)
        promoImageLayout.visibility = View.GONE

      // 할인률이 있는 경우 promo 영역을 보여준다.
      else {

        // promo 이미지영역의 visible 설정
        promoImageLayout.visibility = View.VISIBLE

        // 할인률표시설정
        promoLabel.text = TextFormatter.format("${articleInfo[4]}%")
      }
    }

    // 제목과 게시날자를 표시하기 위하여 해당 View를 얻는다.
    val titleLabel        = mainView.findViewById<TextView>(R.id.ArticleTitleLblTitle)
    val descriptionLabel  = mainView.findViewById<TextView>(R.id.ArticleTitleLblDate)

    titleLabel.text = TextFormatter.format(articleInfo[3])
    descriptionLabel.text = TextFormatter.format(articleInfo[11])

    // Get layout params data of description label.
    val descriptionLabelParams = descriptionLabel.layoutParams as RelativeLayout.LayoutParams

    // Remove the alignment rule to align relative to parent.
    descriptionLabelParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

    // realign the description view below valid view.
    if(promoImageLayout.visibility == View.VISIBLE)

    // promo 영역을 보여주는 경우에는 descriptionLabel을 promo 영역 아래에 설치한다.
      descriptionLabelParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleRlPromo)
    else

    // promo 영역을 보여주지 않는 경우에는 descriptionLabel을 title 아래에 설치한다.
      descriptionLabelParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)

    // Android 8.0 미만에서는 글꼴을 직접 설정한다.
    if(Build.VERSION.SDK_INT < 26) {

      titleLabel.typeface       = sm3MDNew.core.typeface
      promoLabel.typeface       = sm3MDNew.core.typeface
      mainView.findViewById<TextView>(R.id.ArticleTitleLblUpTo).typeface =
          sm3MDNew.core.typeface
      descriptionLabel.typeface = sm3MDNew.core.typeface
    }
  }


  // RecyclerView를 설정한다.
  private fun setupRecyclerView(mainView :View) {

    // RecyclerView의 layout Manager 창조(화면방향을 세로방향으로 된다.)
    val curLayoutManager = LinearLayoutManager(requireContext())
    // 목록의 배치방식 설정
    curLayoutManager.setAutoMeasureEnabled(true)

    // RecyclerView 의 layout Manager 설정
    mainAppBarRecyclerView = mainView.findViewById(R.id.ContentArticleDetailFragRcV)
    mainAppBarRecyclerView.layoutManager = curLayoutManager
    mainAppBarRecyclerView.itemAnimator = DefaultItemAnimator()
  }


  // 화면의 로드가 종료된 다음에 RecyclerView 요소들을 구성한다.
  private fun setupAdapter() {

    // attachment information에 접근한다.
    attachments = sm3MDNew.core.repository.getAttachments(articleInfo[0]!!)

    // 화면을 달리 초기화하기 위한 Adapter
    val mainAdapter = ArticleAdapter(this, this)

    // RecyclerView 의 Adapter 설정
    mainAppBarRecyclerView.adapter = mainAdapter
  }


  private fun bindBannerAndFavorite(mainView :View) {

    // 배너그림을 설정한다.
    val img_id = mainView.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
    if (articleInfo[7].isNullOrEmpty()) img_id.visibility = View.GONE
    else {
      img_id.visibility = View.VISIBLE
      ImageLoadTask(requireActivity()).execute(

        ImageLoadParams(requireActivity(), img_id, "tbl_article",
            articleInfo[7], sm3MDNew.core.getImagePath
        ("tbl_article", companyInfo!![0]), articleInfo[8],
            "android.widget.RelativeLayout", 15,
            R.drawable.cb_utba_default))                                                                    // load default image
    }

    val lblFav = mainView.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)
    if(isHideItem) {
      lblFav.visibility = View.GONE
    }
    else {

      lblFav.visibility = View.VISIBLE
      lblFav.typeface = sm3MDNew.core.typeface

      // 즐겨찾기항목의 클릭시 검은색 항목과 흰색항목에 대한 색갈값들을 얻는다.
      val blackColor = ContextCompat.getColor(requireContext(), R.color.color_black)
      val whiteColor = ContextCompat.getColor(requireContext(), R.color.color_white)

      // 즐겨찾기항목의 클릭시 바탕그림으로 검은색 항목과 원형으로 된 흰색항목에 대한 그림들을 얻는다.
      val curFavCenterDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.fav_circle)!!
      val curFavBackDrawable   = ContextCompat.getDrawable(requireContext(), R.drawable.circle_white)!!

      // 즐겨찾기 항목에 클릭기능을 추가한다.
      lblFav.setOnClickListener { onFavoriteClicked(blackColor, whiteColor, curFavCenterDrawable, curFavBackDrawable, it) }

      // 즐겨찾기 상태에 따라 문자색갈과 배경을 정한다.
      if(articleInfo[14]!!.toInt() == 1) {

        lblFav.setTextColor(whiteColor)
        lblFav.background = curFavCenterDrawable
      }

      else {

        lblFav.setTextColor(blackColor)
        lblFav.background = curFavBackDrawable
      }
    }
  }


  private fun onFavoriteClicked(blackColor:Int, whiteColor:Int,
                                favCenterDrawable:Drawable, favBackDrawable:Drawable, view:View) {

    // 즐겨찾기항목을 새롭게 설정한다.
    toggleFavorite(view as TextView, blackColor, whiteColor, favCenterDrawable, favBackDrawable)
  }


  override fun onViewCreated(view :View, savedInstanceState:Bundle?) {

    // Obtain the FirebaseAnalytics instance.
    val application = requireActivity().application as sm3DIRApplication

    application.firebaseAnalytics.setCurrentScreen(requireActivity(),
        resources.getString(R.string.ShopFromHomeDetailScreenName), null)

    // Handler를 사용하여 지연후 Adapter를 창조한다.
    scheduleAdapterSetup()
  }


  /**
   * 지정한 대기시간을 주고 Adapter를 창조한다.
   */
  private fun scheduleAdapterSetup() {

    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ setupAdapter() }, 100)
  }



  /**
   * 새기사를 즐겨찾기 항목으로 설정하거나 그 설정을 해제한다.
   */
  private fun toggleFavorite( fav_btn:TextView, blackColor:Int, whiteColor:Int,
                              favCenterDrawable:Drawable, favBackDrawable:Drawable) {

    // 즐겨찾기항목의 status 값을 계산한다.
    val favorite = if(articleInfo [14]!!.toInt() == 1) 0 else 1

    // 즐겨찾기 상태를 저장하고 항목의 문자색갈과 배경을 변화시킨다.
    sm3MDNew.core.repository.updateFavorite(favorite, articleInfo[0]!!)
    articleInfo [14] = favorite.toString()
    if(favorite == 1) {

      fav_btn.setTextColor(whiteColor)
      fav_btn.background = favCenterDrawable
    }

    else{

      fav_btn.setTextColor(blackColor)
      fav_btn.background = favBackDrawable
    }

    // 갱신된 즐겨찾기 상태를 목록에 알린다.
    (fragmentUpdateListener ?: requireActivity() as ResultListener).onResult(intArrayOf(1, selectedPosition, favorite), true, true)
  }
}
