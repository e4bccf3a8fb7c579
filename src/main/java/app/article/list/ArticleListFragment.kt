/*
 * Shows a company's articles in a RecyclerView that grows one page at a time, with optional tag
 * filter chips, a search filter, and either a banner or a card layout for each row. onCreate reads
 * sizes and company info, onCreateView inflates the binding and attaches the scroll listener, and
 * onViewCreated sets header visibility and posts a delayed reload that queries the repository,
 * builds the adapter and rebuilds the tag bar. The fragment is the adapter's delegate, so counts,
 * row types and binding all read the shared vectors articleList, visibleArticles, attachments and
 * summaries, which stay aligned by position. Scrolling near the end appends a null loading row
 * and, after a delay, replaces it with the next page. Returning from the detail screen replaces
 * rows with the ones it sends back.
 */
package app.article.list

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder
import app.evsato.AppController
import app.evsato.ImageLoadTask
import app.listener.OnViewClickListener
import app.ui.binding.ArticleListBinding
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.Circle
import com.sm3.MDNew.NewsPromo.utba.ListItemDetail
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import com.sm3.model.UTBAIntentInfo
import data.ImageLoadParams
import text.TextFormatter
import java.util.Arrays
import java.util.HashMap
import java.util.Vector

/**
 * Passing this fragment twice to ArticleAdapter in loadInitialData makes it both the click handler
 * and the source of item counts, view types and row binding.
 */
class ArticleListFragment : Fragment(), ItemClickHandler, AdapterDelegate {

    /**
     * Rows added per page: the first page shows up to 3 rows and each loadMore adds up to 3 more,
     * while lists of 3 or fewer rows are shown whole without paging.
     */
    private val initialPageSize: Int = 3
    /**
     * The scroll listener loads more once the item count is at most the last visible position plus
     * 5; with 6 items and position 1 last visible, 6 <= 6 triggers a load.
     */
    private val loadMoreThreshold: Int = 5

    /**
     * Runs every delayed load on the main thread, so the posted work may touch views, and
     * onDestroyView can cancel all of it in one call.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The paging task most recently posted by loadMore, kept so a view recreation, a tag change or
     * onDestroyView can cancel it before it edits replaced data.
     */
    private var moreDataRunnable: Runnable? = null
    private var adapter: ArticleAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Created on the first showProgressDialog call and reused afterwards.
     */
    private var progressDialog: Dialog? = null
    /**
     * Non-null only between onCreateView and onDestroyView; the many non-null assertions on it
     * rely on that window.
     */
    private var binding: ArticleListBinding? = null

    /**
     * Pixel size of the Padding10 dimension, used for spacers, bottom margins and banner badge
     * offsets.
     */
    private var padding: Int = 0

    /**
     * Full result of the last query; visibleArticles holds a prefix of it, and attachments and
     * summaries follow its order.
     */
    private var articleList: Vector<Array<String>?>? = null

    // A null entry stands for the loading row at the end of the list
    private var visibleArticles: Vector<Array<String>?>? = null

    /**
     * One entry per article in articleList order, null for a null article; in each attachment row,
     * column 1 is part of the image folder, column 6 the image field and column 7 the image name.
     */
    private var attachments: Vector<Array<Array<String>?>?>? = null

    /**
     * For each article, the first non-blank column 2 among its attachments, or null; card rows
     * render it as HTML text.
     */
    private var summaries: Vector<String?>? = null

    /**
     * Lets only one loadMore run at a time; it stays true once every row is shown, so paging stops
     * until onViewCreated or a tag change resets it.
     */
    private var loading: Boolean = false

    /**
     * Read from the fragment arguments; column 0 is the id used in image paths, and columns 3 and
     * 5 feed the company banner image.
     */
    private var companyInfo: Array<String>? = null
    private var companyId: String = ""

    // 14 selects the promo list, anything else the news list
    private var listType: Int = 12

    /**
     * Used for the category query whenever listType is not 12.
     */
    private var category: String = ""

    private var filterKey: String? = null

    /**
     * Tag groups from the repository, refetched on each full reload; null when tag filtering is
     * off, which hides the tag bar in updateTagsAndReload.
     */
    private var tagMap: HashMap<String, Vector<Array<String>>>? = null

    /**
     * Ids of the chips currently toggled on; when not empty, loadArticles and filterArticles
     * switch to the tag queries.
     */
    private var selectedTags: Vector<String> = Vector()

    /**
     * Passed to the repository queries, and in onActivityResult keeps only returned rows whose
     * column 14 is 1.
     */
    private var tagsEnabled: Boolean = false
    /**
     * Forwarded to the detail screen and reset to false by every reload or search.
     */
    private var hideItems: Boolean = false
    /**
     * Index into the PleaseWaitLabels array for the wait dialog text.
     */
    private var languageIndex: Int = 0
    private var sectionName: String? = null
    private var analyticsScreenName: String = ""
    private var analyticsScreenName2: String = ""
    /**
     * Search text; when not empty, every load goes through filterArticles, and onViewCreated hides
     * the tag bar.
     */
    private var filter: String? = null
    /**
     * Width and height pairs from getImageSize; card size sizes the promo icon and badge, and the
     * banner height sets the thumbnail spacer height.
     */
    private var cardSize: IntArray? = null
    private var bannerSize: IntArray? = null
    /**
     * Chooses banner_list_item over main_list_item for article rows.
     */
    private var bannerMode: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The resource chosen by listType is compared with TYPE_BANNER_MODE, and only a match
        // gives the banner layout.
        val type: Int = if (this.listType == 14)
            this.resources.getInteger(R.integer.PromoListType)
        else
            this.resources.getInteger(R.integer.NewsListType)

        this.bannerMode = type == this.resources.getInteger(R.integer.TYPE_BANNER_MODE)

        // In banner mode with tag filtering on, the header stays but its company image is hidden,
        // so the delayed reload skips loadCompanyBanner; without tag filtering the whole header is
        // hidden.
        if (this.bannerMode) {
            if (!this.resources.getBoolean(R.bool.isArticleFilterByTags))
                this.binding!!.headerLayout.visibility = View.GONE
            else {
                this.binding!!.companyBannerImage.visibility = View.GONE
                this.binding!!.headerLayout.visibility = View.VISIBLE
            }
        } else
            this.binding!!.headerLayout.visibility = View.VISIBLE

        if (this.resources.getBoolean(R.bool.isArticleFilterByTags)) {
            this.binding!!.tagContainer.removeAllViews()

            // With tag filtering on, a non-empty search filter hides the tag bar and null or empty
            // text shows it; this visibility later decides whether updateTagsAndReload runs.
            this.binding!!.tagFilterLayout.visibility = when(this.filter) {
                null -> View.VISIBLE
                else -> if (this.filter!!.isNotEmpty()) View.GONE else View.VISIBLE
            }
        }
        else
            this.binding!!.tagFilterLayout.visibility = View.VISIBLE

        // Clears the paging guard and cancels a pending page append, because the reload about to
        // be posted replaces the data that append would extend.
        this.loading = false

        if (this.moreDataRunnable != null) {
            this.handler.removeCallbacks(this.moreDataRunnable!!)
        }

        this.loadInitialDataWithDelay()
    }

    /**
     * Takes effect on the next load, since onViewCreated and the loaders read the field when they
     * run.
     */
    fun setFilter(filter: String?) {
        this.filter = filter
    }

    fun getFilter(): String? {
        return this.filter
    }

    fun setAnalyticsScreenName2(screenName: String) {
        this.analyticsScreenName2 = screenName
    }

    fun setTagsEnabled(tagsEnabled: Boolean) {
        this.tagsEnabled = tagsEnabled
    }

    fun setFilterKey(key: String?) {
        this.filterKey = key
    }

    fun setScreenNameSafe(screenName: String) {
        this.analyticsScreenName = screenName
    }

    fun setSectionName(sectionName: String?) {
        this.sectionName = sectionName
    }

    fun setCategory(category: String) {
        this.category = category
    }

    /**
     * A value of 12 selects the getArticles and tag queries in the loaders; any other value uses
     * the category query.
     */
    fun setListType(listType: Int) {
        this.listType = listType
    }

    /**
     * Returns the live vector rather than a copy, so callers see later chip toggles.
     */
    fun getSelectedTags(): Vector<String> {
        return this.selectedTags
    }

    /**
     * Builds the tag bar from tagMap; each chip click toggles its tag in selectedTags and reloads
     * the list without refetching tagMap.
     */
    private fun updateTagsAndReload() {
        if (this.tagMap == null) {
            this.binding!!.tagFilterLayout.visibility = View.GONE
        } else {
            this.binding!!.tagFilterLayout.visibility = View.VISIBLE

            val tagView: LinearLayout = sm3MDNew.core.createTagFilterView(true, this.tagMap!!,
                object : OnViewClickListener {
                    override fun onViewClick(v: View) {
                        // Each chip carries its item info under id_item_info, with the tag id at
                        // index 0, and its plain tag as a Boolean where true means selected.
                        val tag = v.getTag(R.id.id_item_info) as Array<String>
                        if (v.tag as Boolean) {
                            // The contains check keeps selectedTags free of duplicates, so
                            // getSelectedTagsText lists each tag once.
                            if (!selectedTags.contains(tag[0])) {
                                selectedTags.add(tag[0])
                            }
                        }
                        else
                            selectedTags.remove(tag[0])

                        // Cancelling the pending page append and detaching the adapter keeps old
                        // rows from being appended or bound while the vectors are replaced;
                        // clearing loading re-enables paging for the new result.
                        if (moreDataRunnable != null) {
                            handler.removeCallbacks(moreDataRunnable!!)
                        }

                        recyclerView?.adapter = null
                        loading = false

                        loadArticlesWithDelay()
                    }
                },
                2
            )

            // Clearing first keeps a single tag bar when this runs again after a reload or a
            // result from the detail screen.
            this.binding!!.tagContainer.removeAllViews()
            this.binding!!.tagContainer.addView(tagView)
        }
    }

    /**
     * The first call only creates the dialog through createWaitDialog with the localized label;
     * later calls show it again when it is hidden.
     */
    private fun showProgressDialog() {
        if (this.progressDialog == null)
            this.progressDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this.requireContext(), this.resources.getStringArray(R.array.PleaseWaitLabels)[this.languageIndex])
        else if (!this.progressDialog!!.isShowing) {
            this.progressDialog!!.show()
        }
    }

    private fun hideProgressDialog() {
        if (this.progressDialog != null && this.progressDialog!!.isShowing) {
            this.progressDialog!!.dismiss()
        }
    }

    /**
     * Returns the positions whose column 6 is not empty; for column 6 values "", "a", "b" it
     * returns [1, 2].
     */
    private fun getIndicesWithImage(attachments: Array<Array<String>?>): Array<Int> {
        val indices: MutableList<Int> = mutableListOf()

        for ((index, attach) in attachments.withIndex()) {
            if (!attach!![6].isNullOrEmpty())
                indices.add(index)
        }

        return indices.toTypedArray()
    }

    private fun fetchArticles(companyId: String): Vector<Array<String>?>? {
        return if (this.listType == 12) sm3MDNew.core.repository.getArticles(companyId, "playDIR", this.tagsEnabled) else sm3MDNew.core.repository.getArticlesByCategory(companyId, this.category)
    }

    private fun getBinding(): ArticleListBinding {
        return this.binding!!
    }

    /**
     * Arrays.toString gives "[a, b]" and the substring between the brackets gives "a, b"; an empty
     * selection yields an empty string.
     */
    private fun getSelectedTagsText(): String {
        val values: Array<String> = this.selectedTags.toTypedArray()
        val tagsText: String = Arrays.toString(values)

        return tagsText.substring(tagsText.indexOf("[") + 1, tagsText.indexOf("]"))
    }

    /**
     * The wait drawable stays visible until ImageLoadTask fills the view; with addPadding, each
     * side gets twice the padding.
     */
    private fun createImageView(imageInfo: ImageLoadParams, addPadding: Boolean): View {
        val imageView = ImageView(this.requireContext())
        imageView.setImageResource(R.drawable.wait)

        if (addPadding)
            imageView.setPadding(this.padding * 2, 0, this.padding * 2, 0)

        imageInfo.setParentLayoutType("android.widget.LinearLayout")
        imageInfo.imgView = imageView

        ImageLoadTask(this.requireActivity()).execute(imageInfo)

        return imageInfo.imgView
    }

    /**
     * Adds the attachment images to the strip and returns how many it added, which bindMainItem
     * uses to choose between hiding the strip, measuring it, or using the fixed spacer height.
     */
    private fun addAttachmentViews(attachments: Array<Array<String>?>?, mainItemHolder: LinearLayout): Int {
        if (attachments == null) {
            return 0
        }

        val totalImages: Int = attachments.size
        val indices: Array<Int> = this.getIndicesWithImage(attachments)

        val willLoadImages = indices.size
        // With exactly one image, that image is added alone with side padding and no spacers.
        if (willLoadImages == 1) {
            if (attachments[indices[0]]!![6].isNullOrEmpty())
                return 0

            val attachmentField: String = attachments[indices[0]]!![6]
            val imageLoadParamsFile =
                sm3MDNew.core.getImagePath("tbl_article_attach", this.companyInfo!![0]) + attachments[indices[0]]!![1] + "/"
            val imageLoadParamsImageName = attachments[indices[0]]!![7]
            val imageLoadParamsCaller = "android.widget.LinearLayout"

            val imageLoadParams = ImageLoadParams(
                this.requireActivity(),
                null,
                "tbl_article_attach",
                attachmentField,
                imageLoadParamsFile,
                imageLoadParamsImageName,
                imageLoadParamsCaller,
                12
            )
            mainItemHolder.addView(createImageView(imageLoadParams, true))

            return 1
        } else {
            // Otherwise the strip alternates images and spacers; three attachments with images
            // give spacer 2p, image, spacer p, image, spacer p, image, spacer 2p, where p is
            // padding.
            var totalValidImages = 0

            for (i in 0 until totalImages) {
                if (attachments[i]!![6].isNullOrEmpty()) {
                    // The leading spacer is added even when the first attachment has no image, so
                    // the strip keeps its left margin.
                    if (i == 0) {
                        mainItemHolder.addView(
                            sm3MDNew.core.createSpacer(this.requireContext(), this.padding * 2,
                                this.padding, -1)
                        )
                    }

                    continue
                }

                totalValidImages++

                if (i == 0) {
                    mainItemHolder.addView(
                        sm3MDNew.core.createSpacer(this.requireContext(), this.padding * 2, this.padding,
                            -1)
                    )
                }

                val attachmentField: String = attachments[i]!![6]
                val imageLoadParamsFile = sm3MDNew.core.getImagePath("tbl_article_attach",
                    this.companyInfo!![0]) + attachments[i]!![1] + "/"
                val imageLoadParamsImageName = attachments[i]!![7]
                val imageLoadParamsCaller = "android.widget.LinearLayout"

                val imageLoadParams = ImageLoadParams(this.requireActivity(), null, "tbl_article_attach", attachmentField, imageLoadParamsFile, imageLoadParamsImageName, imageLoadParamsCaller, 12)
                mainItemHolder.addView(this.createImageView(imageLoadParams, false))
                // The spacer after the last attachment is twice as wide, closing the strip with
                // the same margin as its start.
                mainItemHolder.addView(sm3MDNew.core.createSpacer(this.requireContext(), if (i == (totalImages - 1)) this.padding * 2 else this.padding, this.padding, -1))
            }

            return totalValidImages
        }
    }

    /**
     * Columns used from the article row: 3 title, 4 percentage, 7 and 8 image field and name, and
     * 14 the favourite flag.
     */
    private fun bindBannerItem(h: BannerItemHolder, pos: Int) {
        val mainBannerLayout = h.mainLayout.layoutParams as RecyclerView.LayoutParams
        // Only the last row of the full list gets a bottom margin.
        mainBannerLayout.bottomMargin = if (pos == (this.articleList!!.size - 1)) this.padding else 0

        h.titleLabel.text = TextFormatter.format(this.visibleArticles!![pos]!![3])

        // The badge appears only for a non-empty, positive column 4, so "25" shows "25%" and "0"
        // hides it.
        if ((this.visibleArticles!![pos]!![4].isNotEmpty()) && ((this.visibleArticles!![pos]!![4]).toInt() > 0)) {
            h.promoLayout.visibility = View.VISIBLE
            h.promoLabel.text = TextFormatter.format(this.visibleArticles!![pos]!![4] + "%")

            // The badge margin depends on measured heights, so it is set from a layout listener
            // instead of now.
            this.addBannerLayoutListener(h)
        }
        else {
            h.promoLayout.visibility = View.GONE
        }

        // Image precedence: the article's own image, then the company banner when
        // isShowDefaultBanner is set and companyInfo column 3 is not blank, otherwise no image.
        if (this.visibleArticles!![pos]!![7].trim().isNotEmpty()) {
            h.bannerImage.visibility = View.VISIBLE
            val thumbnailFile = sm3MDNew.core.getImagePath("tbl_article", this.companyInfo!![0])
            val caller = "android.support.constraint.ConstraintLayout"
            var il = arrayOfNulls<ImageLoadParams>(1)
            il[0] = ImageLoadParams(this.requireActivity(), h.bannerImage, "tbl_article", this.visibleArticles!![pos]!![7], thumbnailFile, this.visibleArticles!![pos]!![8], caller, 15, R.drawable.cb_utba_default)

            ImageLoadTask(this.requireActivity()).execute(*il)
        }
        else if (this.resources.getBoolean(R.bool.isShowDefaultBanner)) {
            if (this.companyInfo!![3].trim().isNotEmpty()) {
                h.bannerImage.visibility = View.VISIBLE
                val companyBannerFile = sm3MDNew.core.getImagePath("tbl_company", this.companyInfo!![0])
                val caller = "android.support.constraint.ConstraintLayout"
                var il: Array<ImageLoadParams?> = arrayOfNulls(1)
                il[0] = ImageLoadParams(this.requireActivity(), h.bannerImage, "tbl_company", this.companyInfo!![3], companyBannerFile, this.companyInfo!![5], caller, 15, R.drawable.cb_utba_default)
                ImageLoadTask(this.requireActivity()).execute(*il)
            }
            else
                h.bannerImage.visibility = View.GONE
        }
        else
            h.bannerImage.visibility = View.GONE

        h.favLabel.visibility = if (this.visibleArticles!![pos]!![14].toInt() == 1) View.VISIBLE else View.GONE
    }

    /**
     * Copies up to initialPageSize rows starting at startWhere; with 8 articles, start 0 adds 0 to
     * 2, start 3 adds 3 to 5, and start 6 adds 6 and 7 then stops at the end.
     */
    private fun appendArticles(startWhere: Int) {
        if (this.visibleArticles == null) {
            this.visibleArticles = Vector()
        }

        val pageSize: Int = startWhere + this.initialPageSize
        for (i in startWhere until pageSize) {
            if (i >= this.articleList!!.size) {
                break
            }

            this.visibleArticles!!.add(this.articleList!![i])

            if (startWhere < 1) {
                this.addSummary(this.articleList!![i])
            }
        }

        // On the first page, summaries of the remaining articles are prepared as well
        if (startWhere < 1) {
            for (i in this.visibleArticles!!.size until this.articleList!!.size) {
                this.addSummary(this.articleList!![i])
            }
        }
    }

    /**
     * Search text takes precedence; with tags selected, only listType 12 queries by tag, and any
     * other type gets a null list and therefore no rows; with no tags selected, fetchArticles
     * runs.
     */
    private fun loadArticles(companyId: String) {
        if (this.filter != null && this.filter!!.isNotEmpty()) {
            this.filterArticles(companyId)
            return
        }

        this.articleList = if (this.selectedTags.size > 0)
            if (this.listType == 12)
                sm3MDNew.core.repository.getArticlesByTags(companyId, "playDIR", this.getSelectedTagsText(), true,
                    "tbl_article_filter_tag", this.tagsEnabled
                )
            else
                null
        else
            this.fetchArticles(companyId)

        this.applyArticles()
    }

    /**
     * Unlike loadArticles, this ignores selectedTags and refetches tagMap, so it backs the full
     * reload from onViewCreated.
     */
    private fun reloadArticles(companyId: String) {
        if (this.filter != null && this.filter!!.isNotEmpty()) {
            this.filterArticles(companyId)
            return
        }

        this.hideItems = false

        this.articleList = this.fetchArticles(companyId)

        this.tagMap = if (this.resources.getBoolean(R.bool.isArticleFilterByTags))
            sm3MDNew.core.repository.getTagMap(companyId, this.listType == 14, this.tagsEnabled)
        else
            null

        this.applyArticles()
    }

    /**
     * Appends exactly one entry to attachments and one to summaries per call, which keeps both
     * aligned with article positions; applyArticles creates both vectors first.
     */
    private fun addSummary(articleInfo: Array<String>?) {
        if (articleInfo == null) {
            this.attachments!!.add(null)
            this.summaries!!.add(null)

            return
        }

        val attachs: Array<Array<String>?>? = sm3MDNew.core.repository.getAttachments(articleInfo[0])
        this.attachments!!.add(attachs)

        if (attachs != null) {
            var found = false

            for (attach in attachs) {
                // The first attachment with a non-blank column 2 gives the summary, and later
                // attachments are ignored.
                if ((attach != null) && (attach[2] != null) && attach[2].trim().isNotEmpty()) {
                    this.summaries!!.add(attach[2])
                    found = true

                    break
                }
            }

            if (!found) {
                this.summaries!!.add(null)
            }
        }
        else {
            this.summaries!!.add(null)
        }
    }

    /**
     * With more than 3 rows the list is paged through appendArticles(0); otherwise visibleArticles
     * becomes the same vector as articleList, so a change to one shows in the other; a null list
     * nulls everything, giving a count of 0.
     */
    private fun applyArticles() {
        if (this.articleList != null) {
            if (this.articleList!!.size > this.initialPageSize) {
                this.visibleArticles = null
                this.attachments = Vector()
                this.summaries = Vector()
                this.appendArticles(0)
            }
            else {
                this.visibleArticles = this.articleList
                this.attachments = Vector()
                this.summaries = Vector()

                for (articleInfo in this.visibleArticles!!) {
                    this.addSummary(articleInfo)
                }
            }
        }
        else {
            this.visibleArticles = null
            this.attachments = null
            this.summaries = null
        }
    }

    /**
     * Sets the promo badge bottom margin from measured heights; with an image, title 80 and badge
     * 40 give centres 40 and 20 and a margin of 60, while title 40 and badge 80 give 0.
     */
    private fun bindBannerHeight(h: BannerItemHolder) {
        val titleHeight = h.titleLabel.height
        val promoLabelHeight = h.promoLayout.height

        val topMargin: Int

        if (h.bannerImage.visibility == View.VISIBLE) {
            val contentCenter = titleHeight / 2
            val promoCenter = promoLabelHeight / 2

            topMargin = if (contentCenter > promoCenter)
                contentCenter + (contentCenter - promoCenter)
            else if (promoCenter > contentCenter)
                contentCenter - (promoCenter - contentCenter)
            else
                contentCenter
        } else {
            // Without an image, title 100 and badge 40 give (100 - 40) / 2 = 30; otherwise the
            // margin is padding, and the title grows to badge height plus two paddings, for
            // example 60 + 20 = 80.
            if (titleHeight > promoLabelHeight) {
                topMargin = (titleHeight - promoLabelHeight) / 2
            } else {
                topMargin = this.padding

                h.titleLabel.layoutParams.height = promoLabelHeight + (this.padding * 2)
            }
        }

        val layoutParams = h.promoLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomMargin = topMargin

        h.promoLayout.requestLayout()
    }

    /**
     * The listener removes itself on its first callback, so the margin is computed once per bind,
     * after the title has a height.
     */
    private fun addBannerLayoutListener(h: BannerItemHolder) {
        val vto = h.titleLabel.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                h.titleLabel.viewTreeObserver.removeOnGlobalLayoutListener(this)
                this@ArticleListFragment.bindBannerHeight(h)
            }
        })
    }

    private fun bindMainItemHeight(h: MainItemHolder) {
        val contentHeight = h.thumbnailLayout.height

        h.thumbFakeLayout.layoutParams.height = contentHeight + this.padding
    }

    /**
     * bindMainItemHeight makes the spacer the strip height plus padding, for example 120 + 10 =
     * 130.
     */
    private fun addMainLayoutListener(h: MainItemHolder) {
        val vto = h.thumbnailLayout.viewTreeObserver
        vto.addOnGlobalLayoutListener { this.bindMainItemHeight(h) }
    }

    /**
     * Columns used from the article row: 3 title, 4 percentage, 5 and 6 logo image field and name,
     * 11 date and 14 the favourite flag.
     */
    private fun bindMainItem(h: MainItemHolder, pos: Int) {
        // Recycled holders keep the previous row's thumbnails, so the strip is emptied before new
        // ones are added.
        h.thumbnailLayout.removeAllViews()

        sm3MDNew.core.bindFavoriteLabel(h.favLabel, this.visibleArticles!![pos]!![14].toInt(), h.favTextSize)

        val mainItemLayout = h.mainLayout.layoutParams as RecyclerView.LayoutParams
        mainItemLayout.bottomMargin = if (pos == (this.articleList!!.size - 1)) this.padding else 0

        h.titleLabel.text = TextFormatter.format(this.visibleArticles!![pos]!![3])

        // The summary is rendered as HTML, and from Android N on it keeps CSS colours.
        if ((this.summaries != null) && (this.summaries!![pos] != null) && (this.summaries!![pos]!!.length > 0)) {
            h.textLabel.visibility = View.VISIBLE

            val html: String = TextFormatter.format(sm3MDNew.core.formatHtml(this.summaries!![pos]!!))
            h.textLabel.text =
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) Html.fromHtml(
                    html,
                    Html.FROM_HTML_OPTION_USE_CSS_COLORS
                ) else Html.fromHtml(html)
        }
        else {
            h.textLabel.visibility = View.GONE
        }

        // With no logo in column 5, a percentage of at least 1 becomes a generated promo icon
        // sized to cardSize and the badge is hidden; with a logo, the logo loads and the badge
        // shows the percentage when it is at least 1.
        if (this.visibleArticles!![pos]!![5].trim().isEmpty()) {
            if (this.visibleArticles!![pos]!![4].toInt() < 1) {
                h.logoImage.visibility = View.GONE
            }
            else {
                val viewController = sm3MDNew.core.viewBuilder

                val percentText: String = TextFormatter.format(this.visibleArticles!![pos]!![4] + "%")
                val logo: Bitmap = viewController.createPromoIconBitmap(this.requireContext(), percentText, this.cardSize!![0], this.cardSize!![1], ContextCompat.getColor(this.requireContext(), R.color.color_promo_icon_bg))

                h.logoImage.visibility = View.VISIBLE
                h.logoImage.setImageBitmap(logo)
                h.logoImage.layoutParams.width = this.cardSize!![0]
                h.logoImage.layoutParams.height = this.cardSize!![1]

            }

            h.promoLayout.visibility = View.GONE
        }
        else {
            h.logoImage.visibility = View.VISIBLE

            val thumbnailFile: String? = sm3MDNew.core.getImagePath("tbl_article", this.companyInfo!![0])
            val attachmentField: String? = this.visibleArticles!![pos]!![5]
            val imageLoadParamsFile = thumbnailFile
            val imageLoadParamsImageName = this.visibleArticles!![pos]!![6]
            val imageLoadParamsCaller = "android.widget.RelativeLayout"
            val imageLoadParams: Array<ImageLoadParams?> = arrayOfNulls(1)

            imageLoadParams[0] = ImageLoadParams(this.requireActivity(), h.logoImage, "tbl_article", attachmentField, imageLoadParamsFile, imageLoadParamsImageName, imageLoadParamsCaller, 11)
            ImageLoadTask(this.requireActivity()).execute(*imageLoadParams)

            if (this.visibleArticles!![pos]!![4].toInt() < 1)
                h.promoLayout.visibility = View.GONE
            else {
                h.promoLayout.visibility = View.VISIBLE
                h.promoLabel.text = TextFormatter.format(this.visibleArticles!![pos]!![4] + "%")
            }
        }

        // The title sits right of the logo when the logo is shown, and right of the favourite
        // label otherwise.
        val layoutParams = h.titleLabel.layoutParams as RelativeLayout.LayoutParams

        if (h.logoImage.visibility != View.VISIBLE) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, h.favLabel.id)
        }
        else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, h.logoImage.id)
        }

        h.dateLabel.text = TextFormatter.format(this.visibleArticles!![pos]!![11])

        val layoutParamsBelow = h.dateLabel.layoutParams as RelativeLayout.LayoutParams

        // The date goes below the lowest block that is shown: summary text, then promo badge, then
        // title.
        if (h.textLabel.visibility == View.VISIBLE) {
            layoutParamsBelow.addRule(RelativeLayout.BELOW, R.id.ArticleTitleWebVBdText)
        }
        else if (h.promoLayout.visibility == View.VISIBLE)
            layoutParamsBelow.addRule(RelativeLayout.BELOW, R.id.ArticleTitleRlPromo)
        else
            layoutParamsBelow.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)

        // No images hide both strip and spacer; one image lets the spacer follow the measured
        // strip height; more use the fixed thumbFakeHeight.
        val thumbnailCount: Int = this.addAttachmentViews(this.attachments!![pos], h.thumbnailLayout)

        if (thumbnailCount < 1) {
            h.thumbFakeLayout.visibility = View.GONE
            h.thumbnailLayout.visibility = View.GONE
        }
        else {
            h.thumbnailLayout.visibility = View.VISIBLE
            h.thumbFakeLayout.visibility = View.VISIBLE

            if (thumbnailCount == 1)
                this.addMainLayoutListener(h)
            else
                h.thumbFakeLayout.layoutParams.height = h.thumbFakeHeight
        }

        // Every part of the card opens the detail screen for this position.
        h.textLabel.setOnClickListener { openArticleDetail(pos) }
        h.thumbnailLayout.setOnClickListener { openArticleDetail(pos) }
        h.logoImage.setOnClickListener { openArticleDetail(pos) }
        h.titleLabel.setOnClickListener { openArticleDetail(pos) }
        h.promoLayout.setOnClickListener { openArticleDetail(pos) }
        h.contentsLayout.setOnClickListener { openArticleDetail(pos) }
    }

    /**
     * Sends the whole articleList as an array with the chosen position, company info and flags;
     * request code 6 is the one onActivityResult checks.
     */
    private fun openArticleDetail(pos: Int) {
        val utbaInfo = UTBAIntentInfo()
        utbaInfo.itemInfos = arrayOfNulls<Array<String>>(this.articleList?.size ?: 0)
        this.articleList!!.copyInto(utbaInfo.itemInfos)

        val intent = Intent(this.requireActivity(), ListItemDetail::class.java)
        intent.putExtra(this.resources.getString(R.string.intentExtraUTBAInfo), utbaInfo)
        intent.putExtra(this.resources.getString(R.string.intentExtraSelectedPosition), pos)
        intent.putExtra(this.resources.getString(R.string.intentExtraItemType), 1)
        intent.putExtra(this.resources.getString(R.string.intentExtraIsNeedHideItem), this.hideItems)
        intent.putExtra(this.resources.getString(R.string.intentExtraCompanyInfo), this.companyInfo)
        intent.putExtra(this.resources.getString(R.string.intentExtraAnalyticScreenName2), this.analyticsScreenName2)

        this.requireActivity().startActivityForResult(intent, 6)
    }

    /**
     * The loading row has no article behind it, so clicks on it are ignored.
     */
    override fun onItemClick(pos: Int, type: Int, holder: ViewHolder, adapter: ArticleAdapter) {
        if (holder is ProgressItemHolder) {
            return
        }

        this.openArticleDetail(pos)
    }

    override fun onItemLongClick(pos: Int, type: Int, holder: ViewHolder, adapter: ArticleAdapter): Boolean {
        return false
    }

    /**
     * Type 1 is an article row in banner or card layout; any other type, which getItemViewType
     * gives as 2, is the loading row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val holder: ViewHolder

        if (type == 1) {
            if (this.bannerMode) {
                val view = this.layoutInflater.inflate(R.layout.banner_list_item, parent, false)
                holder = BannerItemHolder(view)
            }
            else {
                val view = this.layoutInflater.inflate(R.layout.main_list_item, parent, false)
                holder = MainItemHolder(view)
            }
        } else {
            val view = this.layoutInflater.inflate(R.layout.wait_screen, parent, false)
            holder = ProgressItemHolder(view)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder?, pos: Int) {
        if (holder == null) {
            return
        }

        if (holder is BannerItemHolder) {
            this.bindBannerItem(holder, pos)
        }
        else if (holder is MainItemHolder) {
            this.bindMainItem(holder, pos)
        }
        else {
            holder as ProgressItemHolder
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        if (this.visibleArticles == null) {
            return 0
        }

        return this.visibleArticles!!.size
    }

    /**
     * A null entry is the loading row added by loadMore.
     */
    override fun getItemViewType(position: Int): Int {
        return if ((this.visibleArticles!![position] == null)) 2 else 1
    }

    /**
     * initData runs first because the analytics call and all later setup use sm3MDNew.core; the
     * screen name has to be set before the fragment is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.initData()

        if (this.analyticsScreenName.isNotEmpty()) {
            (this.requireActivity().application as sm3DIRApplication).firebaseAnalytics.setCurrentScreen(this.requireActivity(), this.analyticsScreenName, null)
        }
    }

    /**
     * Creates the shared AppController when none exists yet; requireArguments throws when the
     * fragment has no arguments.
     */
    private fun initData() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = AppController(this.requireContext())
        }

        this.padding = this.resources.getDimension(R.dimen.Padding10).toInt()
        this.bannerSize = sm3MDNew.core.getImageSize(12)
        this.cardSize = sm3MDNew.core.getImageSize(11)
        this.languageIndex = sm3MDNew.core.getLanguageIndex(this.requireContext())
        this.companyInfo = this.requireArguments().getStringArray(this.resources.getString(R.string.intentExtraCompanyInfo))
        this.companyId = if (this.companyInfo != null) this.companyInfo!![0] else this.resources.getString(R.string.companyID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = ArticleListBinding.inflate(inflater, container, false)

        val mainLayout = this.getBinding().root

        this.setupRecyclerView(mainLayout)

        return mainLayout
    }

    /**
     * When data comes back, articleList is rebuilt from the returned items; the adapter is
     * refreshed even without data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 6) {
            if (data != null) {
                val utbaBundle = data.getBundleExtra(this.resources.getString(R.string.intentExtraUTBABundle))
                val utbaInfo = utbaBundle!!.getParcelable<UTBAIntentInfo>(this.resources.getString(R.string.intentExtraUTBAInfo))
                val articleList: Array<Array<String>?>? = utbaInfo!!.itemInfos

                if (articleList != null) {
                    this.articleList = Vector()

                    for (i in articleList.indices) {
                        // With tagsEnabled, only rows whose column 14 is 1 are kept, and the rows,
                        // tagMap and tag bar are rebuilt as each returned row is processed.
                        if (this.tagsEnabled) {
                            if ((articleList[i]!![14].toInt() == 1))
                                this.articleList!!.add(articleList[i])
                            else
                                this.visibleArticles = null

                            this.tagMap = if (this.resources.getBoolean(R.bool.isArticleFilterByTags)) sm3MDNew.core.repository.getTagMap(this.companyId, this.listType == 14, this.tagsEnabled)
                                          else
                                              null

                            this.applyArticles()

                            if (this.binding!!.tagFilterLayout.visibility == View.VISIBLE) {
                                this.updateTagsAndReload()
                            }
                        }
                        else {
                            this.articleList!!.add(articleList[i])

                            // Adding at i and removing at i + 1 replaces row i in place; with 3
                            // rows shown and 10 returned, rows 0 to 2 are replaced and rows 3 to 9
                            // only go into articleList.
                            if (i < this.visibleArticles!!.size) {
                                this.visibleArticles!!.add(i, articleList[i])
                                this.visibleArticles!!.removeAt(i + 1)
                            }
                        }
                    }
                }
            }

            this.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Card row; its init sizes the promo badge to cardSize, the thumbnail spacer to banner height
     * plus padding, and the favourite label to a square half the card width.
     */
    private inner class MainItemHolder(itemView: View) : ViewHolder(itemView) {
        val mainLayout: RelativeLayout = itemView.findViewById(R.id.MainListItemRlMain)
        val contentsLayout: RelativeLayout = itemView.findViewById(R.id.MainListItemRlContents)
        val promoLayout: RelativeLayout = itemView.findViewById(R.id.ArticleTitleRlPromo)
        val favLabel: TextView = itemView.findViewById(R.id.ArticleTitleLblFav)
        val titleLabel: TextView = itemView.findViewById(R.id.ArticleTitleLblTitle)
        val promoLabel: TextView = itemView.findViewById(R.id.ArticleTitleLblPromo)
        val logoImage: ImageView = itemView.findViewById(R.id.ArticleTitleImgLogo)
        val textLabel: TextView = itemView.findViewById(R.id.ArticleTitleLblText)
        val dateLabel: TextView = itemView.findViewById(R.id.ArticleTitleLblDate)
        val thumbFakeLayout: LinearLayout = itemView.findViewById(R.id.MainListItemLlThumbFake)
        val thumbnailLayout: LinearLayout = itemView.findViewById(R.id.MainListItemLlThumbnail)
        var thumbFakeHeight: Int = -1
            private set
        val favTextSize: Float

        init {
            contentsLayout.setBackgroundColor(ContextCompat.getColor(this@ArticleListFragment.requireContext(), R.color.color_article_item))

            // Before Android O, the shared typeface is applied in code to each text view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                favLabel.typeface = sm3MDNew.core.typeface
                titleLabel.typeface = sm3MDNew.core.typeface
                textLabel.typeface = sm3MDNew.core.typeface
                promoLabel.typeface = sm3MDNew.core.typeface
                dateLabel.typeface = sm3MDNew.core.typeface
                itemView.findViewById<TextView>(R.id.ArticleTitleLblUpTo).typeface =
                    sm3MDNew.core.typeface
            }

            textLabel.setLinkTextColor(
                ContextCompat.getColor(
                    this@ArticleListFragment.requireContext(),
                    R.color.color_links
                )
            )

            promoLayout.layoutParams.width = cardSize!![0]
            promoLayout.layoutParams.height = cardSize!![1]
            logoImage.adjustViewBounds = true
            this.thumbFakeHeight = bannerSize!![1] + padding
            thumbFakeLayout.layoutParams.height = this.thumbFakeHeight
            var promoLabelSize = cardSize!![0] / 2
            val labelTextSize: Float = favLabel.textSize
            // A label text size above 24 px is halved, for example 30 to 15; smaller sizes are
            // reduced by getTextSizeOffset.
            this.favTextSize = if (labelTextSize > 24) (labelTextSize / 2) else
                (labelTextSize - sm3MDNew.core.getTextSizeOffset(this@ArticleListFragment.requireContext()))
            favLabel.layoutParams.width = promoLabelSize
            favLabel.layoutParams.height = promoLabelSize
        }
    }

    /**
     * Banner row; bindBannerItem fills its image, title, badge and favourite label.
     */
    private inner class BannerItemHolder(itemView: View) : ViewHolder(itemView) {
        val mainLayout: ConstraintLayout = itemView.findViewById(R.id.BannerListItemMainConstL)
        val bannerImage: ImageView = itemView.findViewById(R.id.BannerListItemImgBanner)
        val titleLabel: TextView = itemView.findViewById(R.id.BannerListItemLblTitle)
        val favLabel: TextView = itemView.findViewById(R.id.BannerListItemLblFav)
        val promoLayout: RelativeLayout = itemView.findViewById(R.id.BannerListItemRlPromo)
        val promoLabel: TextView = itemView.findViewById(R.id.BannerListItemLblPromo)

        init {
            // The favourite label starts hidden, and bindBannerItem shows it again for rows whose
            // column 14 is 1.
            itemView.findViewById<TextView>(R.id.BannerListItemLblFav).visibility = View.GONE
            mainLayout.setBackgroundColor(ContextCompat.getColor(this@ArticleListFragment.requireContext(), R.color.color_white))

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                titleLabel.typeface = sm3MDNew.core.typeface
                favLabel.typeface = sm3MDNew.core.typeface
                promoLabel.typeface = sm3MDNew.core.typeface
                itemView.findViewById<TextView>(R.id.BannerListItemLblUpTo)!!.typeface =
                    sm3MDNew.core.typeface
            }

            bannerImage.adjustViewBounds = true
        }
    }

    /**
     * Loading row with a Circle spinner in the primary colour; the wait message text is hidden.
     */
    private inner class ProgressItemHolder(itemView: View) : ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar1)

        init {
            itemView.findViewById<TextView>(R.id.txtWaitMessage).visibility = View.GONE

            val drawable: Sprite = Circle()
            drawable.setColor(ContextCompat.getColor(this@ArticleListFragment.requireContext(), R.color.colorPrimary))
            progressBar.indeterminateDrawable = drawable
        }
    }

    /**
     * Sets up the list and its scroll listener; this runs in onCreateView, before any adapter
     * exists.
     */
    private fun setupRecyclerView(mainLayout: View) {
        val layoutManager = LinearLayoutManager(this.requireContext())
        layoutManager.setAutoMeasureEnabled(true)

        this.recyclerView = mainLayout.findViewById<RecyclerView>(R.id.ContentRecyclerViewRcV)
        this.recyclerView!!.layoutManager = layoutManager
        this.recyclerView!!.itemAnimator = DefaultItemAnimator()
        this.recyclerView!!.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.color_list_bg))

        val screenSize: IntArray = sm3MDNew.core.getScreenSize(this.requireContext())
        // The root layout is forced to the full screen width.
        mainLayout.layoutParams.width = screenSize[0]

        this.recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val myLayoutManager = this@ArticleListFragment.recyclerView!!.layoutManager as LinearLayoutManager
                val totalItems = myLayoutManager.itemCount
                val lastVisibleItem = myLayoutManager.findLastVisibleItemPosition()

                if ((!loading) && (totalItems <= (lastVisibleItem + loadMoreThreshold))) {
                    loading = true
                    loadMore()
                }
            }
        })
    }

    /**
     * Search results, narrowed by tag when tags are selected; tagMap is left unchanged.
     */
    private fun filterArticles(companyId: String) {
        this.hideItems = false

        this.articleList = if (this.selectedTags.size > 0)
            sm3MDNew.core.repository.searchArticlesByTags(companyId, this.filter!!, this.getSelectedTagsText(),
                "tbl_article_filter_tag"
            )
        else
            sm3MDNew.core.repository.searchArticles(companyId, this.filter!!)

        this.applyArticles()
    }

    /**
     * Falls back to the default drawable when there is no company info or companyInfo column 3 is
     * empty.
     */
    private fun loadCompanyBanner() {
        if (this.companyInfo == null) {
            sm3MDNew.core.setDefaultImage(this.getBinding().companyBannerImage, R.drawable.cb_utba_default, true)
        } else if (this.companyInfo!![3].isEmpty()) {
            sm3MDNew.core.setDefaultImage(this.getBinding().companyBannerImage, R.drawable.cb_utba_default, true)
        } else {

            val thumbFile: String = sm3MDNew.core.getImagePath("tbl_company", this.companyInfo!![0])
            val imageLoadParams: ImageLoadParams = ImageLoadParams(this.requireActivity(), this.getBinding().companyBannerImage, "tbl_company", this.companyInfo!![3], thumbFile, this.companyInfo!![5], "android.widget.LinearLayout", 15, R.drawable.cb_utba_default)

            ImageLoadTask(this.requireActivity()).execute(imageLoadParams)
        }
    }

    /**
     * The work runs 100 ms later on the main thread; the query comes before the adapter so the
     * first count sees data, and the tag bar comes last because reloadArticles fills tagMap.
     */
    private fun loadInitialDataWithDelay() {
        this.showProgressDialog()

        val r = Runnable {
            this.reloadArticles(this.companyId)
            this.hideProgressDialog()
            this.loadInitialData()

            if ((this.binding!!.headerLayout.visibility == View.VISIBLE) &&
                (this.binding!!.companyBannerImage.visibility == View.VISIBLE))
                this.loadCompanyBanner()

            if (this.binding!!.tagFilterLayout.visibility == View.VISIBLE)
                this.updateTagsAndReload()
        }

        this.handler.postDelayed(r, 100)
    }

    /**
     * Used after a chip toggle; it reloads rows and adapter but leaves the tag bar and tagMap as
     * they are.
     */
    private fun loadArticlesWithDelay() {
        this.showProgressDialog()

        val r = Runnable {
            this.loadArticles(this.companyId)
            this.hideProgressDialog()
            this.loadInitialData()
        }

        this.handler.postDelayed(r, 100)
    }

    /**
     * A new adapter on each load starts positions from zero for the new vectors.
     */
    private fun loadInitialData() {
        this.adapter = ArticleAdapter(this, this)
        this.recyclerView!!.adapter = this.adapter
    }

    /**
     * When every row is already shown, loading stays true and nothing is added.
     */
    private fun loadMore() {
        if (this.visibleArticles == null) {
            return
        }

        if (this.visibleArticles!!.size == this.articleList!!.size) {
            this.loading = true

            return
        }

        // Placeholder entry shown as the loading row
        this.visibleArticles!!.add(null)
        this.adapter!!.notifyItemInserted(this.visibleArticles!!.size - 1)

        // Two seconds later the loading row is removed and the next page appended; with 3 of 8
        // shown the size goes 4, 3, then 6, and rows 3 to 5 are reported inserted.
        this.moreDataRunnable = Runnable {
            if (this.visibleArticles == null) {
                return@Runnable
            }

            this.visibleArticles!!.removeAt(this.visibleArticles!!.size - 1)

            val scrollPosition: Int = this.visibleArticles!!.size
            this.adapter!!.notifyItemRemoved(scrollPosition)

            this.appendArticles(scrollPosition)

            this.loading = false
            this.adapter!!.notifyItemRangeInserted(scrollPosition, this.visibleArticles!!.size - scrollPosition)
        }

        // Removing first leaves only one pending page task.
        this.handler.removeCallbacks(this.moreDataRunnable!!)
        this.handler.postDelayed(this.moreDataRunnable!!, 2000)
    }

    /**
     * Cancels all posted loads and the paging task, dismisses the dialog and drops the binding and
     * data, so nothing touches the destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (this.moreDataRunnable != null) {
            this.handler.removeCallbacks(this.moreDataRunnable!!)
        }

        this.handler.removeCallbacksAndMessages(null)
        this.hideProgressDialog()

        this.binding = null
        this.visibleArticles = null
        this.articleList = null
        this.tagMap = null
    }
}
