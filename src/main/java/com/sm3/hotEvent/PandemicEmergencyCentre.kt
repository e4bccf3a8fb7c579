/*
 * Shows a list of entries from two parallel string arrays under an advertise header, and acts on a
 * tapped row according to its entry. onCreate sets the layout and calls loadData, which reads the
 * language, arrays, typeface and padding through the shared AppController, posts a delayed
 * refresh, and then builds the title, list, header and adapter in that order. A tapped entry
 * starting with http opens as a link, one matching Constants.JSON_DATE_DELI opens a sponsor
 * dialog, and any other goes to the phone-call helper. The refresh runs 100 ms later on the main
 * thread and is cancelled in finish.
 */
package com.sm3.hotEvent

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.evsato.AppController
import controller.Constants

import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import com.sm3.myCom.ui.MyLinearLayout
import com.sm3.myCom.ui.MyParallaxListView

import phone.CallState
import theme.ThemeColors
import text.TextFormatter

class PandemicEmergencyCentre : AppCompatActivity(), AdapterView.OnItemClickListener {
    /**
     * Row labels, chosen by language and read at the same position as itemInfo.
     */
    private lateinit var itemName: Array<String>
    /**
     * Per-row entries acted on by onItemClick; its size is the adapter's row count.
     */
    private lateinit var itemInfo: Array<String>
    private lateinit var dataRunnable: Runnable
    /**
     * Pixel size of R.dimen.Padding10, set in loadData; it spaces the rows, title and header and
     * sets the divider height.
     */
    private var padding = 0
    private val adSize = 16
    /**
     * Index from getLanguageIndex; 1 selects covid19EmergencyMm and any other value selects
     * covid19EmergencyEng.
     */
    private var language = 0
    /**
     * Main-looper handler, so the delayed refresh runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var zawgyiTypeface: Typeface
    private lateinit var myPhoneCall: CallState
    private lateinit var listView: MyParallaxListView

    /**
     * Advertise header created by setupListHeader or refreshData, whichever runs first, and
     * rebound by refreshData after that.
     */
    private lateinit var listHeaderView: View

    /**
     * getItem and getItemId return 0 for every position, so onItemClick identifies rows only by
     * position.
     */
    private inner class CategoryAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return itemInfo.size
        }

        override fun getItem(position: Int): Any? {
            return 0
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, group: ViewGroup?): View {
            var view = convertView
            // Styling is applied only when a row is inflated; a recycled convertView keeps it, and
            // only the label text is set on every call.
            if(view == null)
            {
                view = layoutInflater.inflate(R.layout.row1, group, false)!!
                val rlTextViewHolder = view.findViewById<RelativeLayout>(R.id.r1RlTextViewHolder)
                rlTextViewHolder.setBackgroundResource(R.drawable.rounded_square_white_dropshadow)

                val tvThreeWTitle = view.findViewById<TextView>(R.id.r1_Lbl)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    tvThreeWTitle.setTextAppearance(R.style.MyTextStyleBlack)
                else
                    tvThreeWTitle.setTextAppearance(this@PandemicEmergencyCentre, R.style.MyTextStyleBlack)

                tvThreeWTitle.setShadowLayer(0f, 0f, 0f, Color.WHITE)
                tvThreeWTitle.typeface = zawgyiTypeface
                tvThreeWTitle.setSingleLine(false)
            }

            val tvThreeWTitle = view.findViewById<TextView>(R.id.r1_Lbl)
            tvThreeWTitle.text = TextFormatter.format(itemName[position])

            // Only the last row gets bottom padding: with 5 rows, positions 0 to 3 get 0 bottom
            // padding and position 4 gets padding.
            if (position < count - 1)
                view.setPadding(
                    padding,
                    0,
                    padding,
                    0
                ) else view.setPadding(
                padding,
                0,
                padding,
                padding
            )
            return view
        }

    }

    companion object {
        /**
         * Shows the advertise body if it is GONE; if it is VISIBLE or INVISIBLE, it becomes GONE.
         */
        private fun toggleAdvertiseVisibility(view: View) {
            val advertiseLlBodyMain =
                view.findViewById<MyLinearLayout>(R.id.AdvertiseLlBodyMain)
            if (advertiseLlBodyMain.visibility == View.GONE) advertiseLlBodyMain.visibility =
                View.VISIBLE else advertiseLlBodyMain.visibility =
                View.GONE
        }
    }

    private fun loadData() {
        //AppController Create
        if (sm3MDNew.core == null) {
            // Created and initialized only when absent, so an existing core is reused without
            // being initialized again.
            sm3MDNew.core = AppController(this)
            sm3MDNew.core!!.initialize()
        }

        language = sm3MDNew.core!!.getLanguageIndex(this)
        itemName = if (language == 1)
            resources.getStringArray(R.array.covid19EmergencyMm)
        else resources.getStringArray(R.array.covid19EmergencyEng)
        itemInfo = resources.getStringArray(R.array.covid19EmergencyInfo)
        zawgyiTypeface = sm3MDNew.core!!.typeface
        myPhoneCall = CallState(this)
        padding = resources.getDimension(R.dimen.Padding10).toInt()
        // The refresh is posted rather than run, so it fires after the setup calls below have
        // finished. Those calls must stay in this order because setupAdapter needs both listView
        // and listHeaderView.
        scheduleDataLoad()

        setupTitle()

        setupListView()

        setupListHeader()

        setupAdapter()
    }

    private fun setupListHeader() {
        // Advertise
        listHeaderView = sm3MDNew.core!!.viewBuilder.bindAdvertise(
            this,
            null,
            adSize,
            true,
            R.drawable.cb_ad_fd_16)
        // Margins are set only when the bound header contains the advertise body.
        if (listHeaderView.findViewById<View?>(R.id.AdvertiseLlBodyMain) != null) {
            val llp =
                (listHeaderView.findViewById<View>(R.id.AdvertiseLlBodyMain) as MyLinearLayout).layoutParams as LinearLayout.LayoutParams
            llp.leftMargin = padding
            llp.topMargin = padding
            llp.rightMargin = padding
        }
        listHeaderView.setBackgroundColor(ThemeColors().getBackgroundColor())
        // The header from bindAdvertise must carry a Boolean under id_isAllow_click; a missing tag
        // makes this cast throw.
        val isAllowClick = listHeaderView.getTag(R.id.id_isAllow_click) as Boolean
        if (isAllowClick) listHeaderView.setOnClickListener { view ->
            toggleAdvertiseVisibility(
                view
            )
        }
    }

    private fun setupListView() {
        listView = findViewById(R.id.DIRMainCategoryLstV)
        listView.onItemClickListener = this
        listView.cacheColorHint = 0
        listView.divider = null
        listView.dividerHeight = padding
        listView.setVerticalFadingEdgeEnabled(false)
        listView.isVerticalScrollBarEnabled = false
        listView.setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor))
        listView.layoutAnimation =
            AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide)
    }

    private fun setupTitle() {
        val llTitle =
            findViewById<LinearLayout>(R.id.DIRMainCategoryLlHeaderMain)
        llTitle.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.DIRMainCategoryRlHeader).visibility = View.GONE
        findViewById<LinearLayout>(R.id.DIRMainCategoryLlTitleSpearator).visibility = View.GONE
        findViewById<LinearLayout>(R.id.DIRMainCategoryLlSeparator2).visibility = View.GONE
        llTitle.setBackgroundColor(ThemeColors().getColors()[1])
        val tvTitle =
            findViewById<TextView>(R.id.DIRMainCategoryLblTitle)
        val params = tvTitle.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        tvTitle.gravity = Gravity.CENTER
        tvTitle.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.appColorWhite
            )
        )
        tvTitle.setPadding(padding, padding, padding, padding)
        tvTitle.typeface = zawgyiTypeface
        var title =
            ""
        val b = intent.extras
        // The title comes from the extra named by R.string.IntentExtra_ItemType; with no extras or
        // no such string it stays empty.
        if (b != null) title = b.getString(resources.getString(R.string.IntentExtra_ItemType)) ?: ""
        tvTitle.text = TextFormatter.format(title)
    }

    private fun setupAdapter() {
        listView.setAdapter(null)
        // The header is added before the adapter is set, as ListView requires on older platforms;
        // it shifts every row position by the header count, which onItemClick subtracts.
        listView.addHeaderView(listHeaderView)
        listView.adapter = CategoryAdapter()

        listView.setParallaxView(
            listHeaderView.findViewById(R.id.AdvertiseBannerView)
        )
    }

    private fun scheduleDataLoad() {
        // Kept in a field so finish can cancel the pending refresh.
        dataRunnable = Runnable { refreshData() }
        handler.removeCallbacks(dataRunnable)
        handler.postDelayed(dataRunnable, 100)
    }

    private fun refreshData() {
        sm3MDNew.core!!.refresh(this)
        sm3MDNew.core!!.dataLoader.load(this)
        // Rebind the advertise header, creating it if the list header does not exist yet
        if (::listHeaderView.isInitialized) {
            sm3MDNew.core!!.viewBuilder.bindAdvertise(
                this,
                listHeaderView,
                adSize,
                true,
                R.drawable.cb_ad_fd_16)
        } else {
            listHeaderView = sm3MDNew.core!!.viewBuilder.bindAdvertise(
                this,
                null,
                adSize,
                true,
                R.drawable.cb_ad_fd_16)
        }
        // invalidate only redraws the list; it does not tell the adapter that data changed.
        if (::listView.isInitialized) listView.invalidate()
    }

    override fun finish() {
        // Cancels a refresh that is still pending so it does not run after finishing; the guard
        // covers a finish that comes before loadData has set the runnable.
        if (::dataRunnable.isInitialized) handler.removeCallbacks(dataRunnable)
        super.finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ac = supportActionBar
        ac?.hide()
        // The layout must be set before loadData, which looks up views in it.
        setContentView(R.layout.dir_main_category)

        findViewById<RelativeLayout>(R.id.DIRMainCategoryRlOption).visibility = View.GONE

        loadData()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        var position = pos
        // With one header, a tap at pos 0 is the header and is ignored, and a tap at pos 3 maps to
        // itemInfo[2].
        val headerViewsCount: Int = listView.getHeaderViewsCount()
        if (0 < headerViewsCount) {
            if (position < headerViewsCount) return
            position -= headerViewsCount
        }

        // The prefix test ignores case, so http, https and HTTP entries all open in a viewer.
        if (itemInfo[position].startsWith("http", true)) {// Open Link
            val uri = Uri.parse(itemInfo[position])
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else if (Regex(Constants.JSON_DATE_DELI).containsMatchIn(itemInfo[position])) {
            // Entries matching Constants.JSON_DATE_DELI open a sponsor dialog built from the row's
            // label, its entry and the call helper.
            val freeCallSponsorDialog = sm3MDNew.core!!.viewBuilder.createFreeCallSponsorDialog(
                this,
                itemName[position],
                itemInfo[position],
                myPhoneCall
            )
            freeCallSponsorDialog.show()
        } else myPhoneCall.call(itemInfo[position])

    }
}
