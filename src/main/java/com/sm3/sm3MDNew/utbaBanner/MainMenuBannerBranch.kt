/*
 * Shows the branches of one business, given by the ID in the launching intent, as a parallax list
 * under a business header with optional thumbnails, and lets the user call or copy branch phone
 * numbers. initViews sets up the header and sponsor overlay views first, then loadBusinessInfo
 * reads the business record, the branch rows and their details into shared fields, and
 * refreshViews binds those fields to the views and builds the BranchAdapter. A list tap either
 * opens the paging detail screen or, for a free listing, fills and shows the overlay. Dialing goes
 * through dialNumber, which may defer to the permission callback; selectedPhone and selectedItem
 * must be set before it runs, because that callback and dialPhone read them.
 */
package com.sm3.sm3MDNew.utbaBanner

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import com.sm3.MDNew.Category.BIPBusinessDetail
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import com.sm3.myCom.ui.MyParallaxListView
import com.sm3.myCom.ui.ScrollingTextView

import app.evsato.AppController

import text.TextFormatter

import listener.ItemActionListener

import util.TextUtil

import java.io.File
import java.util.Locale

class MainMenuBannerBranch : FragmentActivity() , ItemActionListener {

    private lateinit var clipboardManager: ClipboardManager
    private lateinit var nameLabel: TextView
    private lateinit var thumbnailHolder: LinearLayout
    private lateinit var listView: MyParallaxListView
    private lateinit var adapter: BranchAdapter

    private lateinit var listHeaderView: View
    private lateinit var searchBarView: View
    private lateinit var freeCallView: View

    /**
     * Header image names from the cached thumbnail list or the gallery snapshot; null when neither
     * source has any.
     */
    private var headerImages: Array<String>? = null
    /**
     * Gallery thumbnail records; element 2 of each record is the file path checked by
     * allThumbnailsExist, and the whole array is passed to the business detail screen.
     */
    private var thumbnails: Array<Array<String>?>? = null

    private var padding = 0
    private var columnCount = 0

    /**
     * Language index from the controller; it picks the localized text, and 1 selects field 6 over
     * field 5 for the subcategory title.
     */
    private var langIndex = 0
    private var isDarkMode = false
    private var isHuawei = false
    private var hasSponsorInfo = false

    /**
     * Branch field used as the map key in detailsByKey and passed to getBranchDetails. As a slot
     * in a mapped item, index 0 holds the address values.
     */
    private var addressIndex = 0
    /**
     * Slot of a mapped item that holds the raw phone entries, which are split on '|' but not
     * mapped to keys.
     */
    private val phoneIndex = 1
    private val officeHoursIndex = 2
    private val extraIndex = 3
    /**
     * Slot of a mapped item that holds the parts of branch field 2. Element 3 of that slot is the
     * free-listing flag, and element 1 is read as the display name.
     */
    private val nameIndex = 4

    /**
     * Raw branch rows from the repository, in list order. Their count is the adapter count even
     * when a row has no mapped details.
     */
    private var branchKeys: Array<Array<String?>?> = arrayOf()
    /**
     * Mapped details of each branch, keyed by branch field 0. Each value has five slots: address,
     * phones, office hours, links and name parts.
     */
    private var detailsByKey = HashMap<String, Array<Array<String>>>()

    /**
     * Business record split on '|' with key prefixes stripped. Field 2 is the module/business ID,
     * 3 the type, 4 the version, and 5 and 6 the two language titles.
     */
    private var businessInfo: Array<String>? = null
    /**
     * Mapped details of the branch the user last opened or dialed from; dialPhone and
     * showPhoneDialog read its name slot.
     */
    private var selectedItem: Array<Array<String>> = arrayOf()

    private var branchId = ""
    /**
     * Raw phone entry, with its type key, waiting to be dialed. It is kept in a field because a
     * permission request interrupts dialNumber and the callback resumes with it.
     */
    private var selectedPhone = ""

    /**
     * Request code that links the CALL_PHONE request in dialNumber to onRequestPermissionsResult.
     */
    private val permissionRequestCode = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.let {
            // A missing ID leaves branchId empty, and the repository is still queried with it.
            branchId = it.getString(getString(R.string.intentExtraID), "")
        }

        // Draw behind the system bars and pad the root view by their insets.
        if (sm3MDNew.isEdgeToEdge) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val decorView = window.decorView
            // The listener consumes nothing; returning the same insets lets child views still see
            // them.
            ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
                val barsInsets = insets!!.getInsets(WindowInsetsCompat.Type.systemBars())
                view!!.setPadding(
                    barsInsets.left,
                    barsInsets.top,
                    barsInsets.right,
                    barsInsets.bottom
                )
                view.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.color_black)
                )
                insets
            }
        }

        // The layout must be set before initViews, since every findViewById there reads from it.
        setContentView(R.layout.gallery_view_list)

        initViews()
    }

    /**
     * Back first closes the free-call overlay if it is showing, and only a second press finishes
     * the activity; the event is consumed either way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::freeCallView.isInitialized && freeCallView.visibility == View.VISIBLE) {
                freeCallView.visibility = View.GONE
            } else {
                finish()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array comes back when the request is interrupted, so nothing is dialed
        // then.
        if (grantResults.isEmpty()) {
            return
        }

        if (requestCode == permissionRequestCode) {
            // Granted or denied, the call still goes to the direct-call dialog with the number
            // kept in selectedPhone; only the flag differs, and a denial forces it to false.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialPhone(
                    selectedPhone,
                    sm3MDNew.dfc.hasPermission(Manifest.permission.CALL_PHONE)
                )
            } else {
                dialPhone(selectedPhone, false)
            }
        }
    }

    /**
     * Only action type 2 dials, and only after the caller has stored a number in selectedPhone.
     * Both subtypes are ignored, so the first and second phone slots dial the same way.
     */
    override fun onCallAction(actionType: Int, actionSubType: Int, actionSubType2: Int) {
        if (actionType == 2 && selectedPhone.isNotEmpty()) {
            dialNumber(selectedPhone)
        }
    }

    /**
     * The view's tag must be the raw phone String. It is saved as selectedPhone before copying, so
     * a later call action reuses it.
     */
    override fun onViewAction(view: View, actionType: Int, actionSubType: Int, actionSubType2: Int) {
        if (actionType == 2) {
            selectedPhone = view.tag as String
            copyPhoneNumber(selectedPhone)
        }
    }

    /**
     * Order matters: the header and overlay views must exist before refreshViews writes to them,
     * and loadBusinessInfo must fill the shared fields before refreshViews binds them.
     */
    private fun initViews() {
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The shared controller is created on demand so this screen works even when it opens
        // before anything else has set it up.
        if (sm3MDNew.dfc == null) {
            sm3MDNew.dfc = AppController(this)
        }

        padding = resources.getDimension(R.dimen.Padding10).toInt()
        langIndex = sm3MDNew.dfc.getLanguageIndex(this)

        isDarkMode = (application as sm3DIRApplication).isDarkMode()
        // Brand matching is skipped entirely when the controller reports another store.
        isHuawei = if (sm3MDNew.dfc.isOtherStore(this)) false else {
            sm3MDNew.dfc.matchesBrand(resources.getString(R.string.HuaweiBrandName))
        }

        val backgroundColor = ContextCompat.getColor(this, R.color.MainCategoryListDark)

        findViewById<RelativeLayout>(R.id.GalleryViewListRlRoot)
            .setBackgroundColor(backgroundColor)

        listView = findViewById(R.id.GalleryViewListParallaxLstV)
        listView.setCacheColorHint(backgroundColor)
        // The position passed here counts header rows; openBranchAt removes them.
        listView.setOnItemClickListener { _, _, position, _ ->
            openBranchAt(position)
        }

        (findViewById<View>(R.id.GalleryViewListLblSearch) as TextView).visibility = View.GONE

        initListHeader()
        initFreeCallView()
        loadBusinessInfo()
        refreshViews()
    }

    /**
     * Fills businessInfo, columnCount, branchKeys, detailsByKey and then the header images and
     * thumbnails. An early return leaves the remaining fields at their previous values.
     */
    private fun loadBusinessInfo() {
        val snapshot = sm3MDNew.dfc.repository.getBusinessInfo(
            branchId,
            resources.getString(R.string.businessInfoTitle)
        )

        businessInfo = if (snapshot.isNullOrEmpty()) {
            null
        } else {
            val snapshotParts = Regex("\\|").split(snapshot, 0)
            if (snapshotParts.isEmpty()) {
                null
            }
            // Drops the key prefix up to ']' from each '|'-separated field, so later code reads
            // plain values by index.
            TextUtil.stripKeys(snapshotParts.toTypedArray(), "]")
        }

        // The column count comes from the controller's lookup on the module ID in field 2; without
        // a business record it is 0.
        columnCount = businessInfo?.let {
            sm3MDNew.dfc.getIconResource(it[2].toInt(), 2)
        } ?: 0

        val branches = sm3MDNew.dfc.repository.getBranches(branchId)

        // A null branch result keeps the old keys, while an empty one clears them. In both cases
        // the header images are not loaded because the method returns before that step.
        if (branches == null) {
            return
        } else {
            branchKeys = branches
            if (branches.isEmpty()) {
                return
            } else {
                detailsByKey = HashMap()
            }
        }

        // The detail keys and value keys run in the same order as the four detail records; record
        // i is cut after detailKeys[i] and mapped with detailValues[i].
        val detailKeys = arrayOf(
            resources.getString(R.string.addressKey),
            resources.getString(R.string.phoneKey),
            resources.getString(R.string.officeHrKey),
            resources.getString(R.string.linksKey)
        )

        val detailValues = arrayOf(
            arrayOf(
                resources.getString(R.string.addressEngKey),
                resources.getString(R.string.addressMmKey)
            ),
            arrayOf<String>(),
            arrayOf(
                resources.getString(R.string.officeHrDateTimeKey),
                resources.getString(R.string.officeHrRemarkEngKey),
                resources.getString(R.string.officeHrRemarkMmKey)
            ),
            arrayOf(
                resources.getString(R.string.mailKey),
                resources.getString(R.string.websiteKey),
                resources.getString(R.string.facebookKey)
            )
        )

        // Rows that are null or empty, or whose details are not exactly four records, get no map
        // entry. The adapter then returns null for them and draws their row empty.
        for (branch in branchKeys) {
            if (branch.isNullOrEmpty()) {
                continue
            }

            hasSponsorInfo = !branch[extraIndex].isNullOrEmpty() && !branch[nameIndex].isNullOrEmpty()

            val details = sm3MDNew.dfc.repository.getBranchDetails(branch[addressIndex]!!)
            if (details == null || details.size != 4) {
                continue
            }

            // Five slots: four for the detail records and one more, at nameIndex, for the name
            // parts of branch field 2.
            val mappedDetails = Array(detailKeys.size + 1) { arrayOf<String>() }

            for (i in details.indices) {
                if (details[i].isNullOrEmpty()) {
                    continue
                }

                // The value starts right after the first occurrence of the key in field 2 of the
                // record. For example, a 5-character key found at index 3 leaves the value
                // starting at index 8.
                val value = details[i]!![2]!!.substring(
                    details[i]!![2]!!.indexOf(detailKeys[i]) + detailKeys[i].length
                )
                var formattedValue = value.trim()

                if (formattedValue.contains("<br>")) {
                    formattedValue = formattedValue.replace("<br>", "", true)
                }

                // Phones (record 1) stay as raw '|' parts because each entry keeps its own type
                // key. The other records are mapped to their value keys, and a null mapping
                // becomes an empty slot.
                val contentTypes = if (i == 1) {
                    Regex("\\|").split(formattedValue, 0).toTypedArray()
                } else {
                    val parts = Regex("\\|").split(formattedValue, 0).toTypedArray()
                    TextUtil.mapValues(parts, detailValues[i]) ?: arrayOf<String>()
                }

                mappedDetails[i] = contentTypes
            }

            val centralOfficeParts = Regex("\\|").split(branch[2]!!, 0)
            mappedDetails[nameIndex] = if (centralOfficeParts.isEmpty()) {
                arrayOf<String>()
            } else {
                TextUtil.stripKeys(centralOfficeParts.toTypedArray(), "]")
            }

            detailsByKey[branch[addressIndex]!!] = mappedDetails
        }

        // The header images load only when a non-empty business record exists.
        val snapshotParts = businessInfo ?: return
        if (snapshotParts.isEmpty()) {
            return
        }

        val currentTime = System.currentTimeMillis()
        val snapshotType = snapshotParts[extraIndex]

        // Type field 3 picks the source: gallery types load the snapshot with thumbnails, and
        // banner types load only the cached thumbnail list. Any other type leaves both null.
        when {
            TextUtil.isGalleryType(snapshotType) -> loadDetailsSnapshot(snapshotParts[2], currentTime, snapshotParts[4])
            TextUtil.isBannerType(snapshotType) -> loadCachedDetails(snapshotParts[2], currentTime, snapshotParts[4])
        }
    }

    private fun initFreeCallView() {
        freeCallView = findViewById(R.id.GalleryViewListFreeCallSponsorView)
        freeCallView.setBackgroundColor(
            ContextCompat.getColor(this, R.color.TutorialTransparentColor)
        )
        // Returning true swallows every touch, so taps never reach the list underneath while the
        // overlay is showing.
        freeCallView.setOnTouchListener { _, _ -> true }
        freeCallView.findViewById<RelativeLayout>(R.id.FreeCallSponsorRlFreeSponsorImage).visibility =
            View.GONE

        freeCallView.findViewById<TextView>(R.id.FreeCallSponsorLblSubcategory).apply {
            setTypeface(null)
            visibility = View.VISIBLE
        }

        freeCallView.findViewById<TextView>(R.id.FreeCallSponsorLblAdv).apply {
            setTypeface(sm3MDNew.dfc.typeface)
            text = TextFormatter.format(
                resources.getStringArray(R.array.AdvertiseTitle)[langIndex]
            )
        }

        freeCallView.findViewById<TextView>(R.id.FreeCallSponsorLblFavIcon).visibility = View.GONE
    }

    private fun initListHeader() {
        listHeaderView = sm3MDNew.dfc.viewBuilder.createBusinessDetailHeader(this)
        listHeaderView.findViewById<View>(R.id.MDBusinessDetailHeaderLblScrollText).visibility =
            View.GONE
        nameLabel = listHeaderView.findViewById<TextView>(R.id.MDBusinessDetailHeaderLblName).apply {
            setTypeface(null)
            text = ""
        }
        thumbnailHolder = listHeaderView
            .findViewById<LinearLayout>(R.id.MDBusinessDetailHeaderLlOnlineThumbnailHolder)
            .apply {
                removeAllViews()
            }

        searchBarView = findViewById<View>(R.id.GalleryViewListSearchBarView).apply {
            visibility = View.GONE
        }
        searchBarView.findViewById<TextView>(R.id.DirSearchBarLblBack).setTypeface(sm3MDNew.dfc.typeface)
        searchBarView.findViewById<TextView>(R.id.DirSearchBarLblDelete).setTypeface(sm3MDNew.dfc.typeface)
        searchBarView.findViewById<TextView>(R.id.DirSearchBarLblSearch).setTypeface(null)
    }

    /**
     * Tries the versioned thumbnail list first and, if that gives null, the unversioned one;
     * thumbnails is always cleared because this source has none.
     */
    private fun loadCachedDetails(businessID: String, currentTime: Long, theVersion: String) {
        headerImages = sm3MDNew.dfc.dataQuery.loadThumbnailList(businessID, theVersion, currentTime)
        thumbnails = null

        if (headerImages == null) {
            headerImages = sm3MDNew.dfc.dataQuery.loadThumbnailList(businessID, null, currentTime)
        }

        // A view is recorded only when images were found and the network is up; businessID must
        // parse as an Int.
        headerImages?.let {
            if (sm3MDNew.dfc.isNetworkAvailable(this)) {
                sm3MDNew.dfc.recordViewed(businessID.toInt())
            }
        }
    }

    /**
     * Element 0 of a snapshot holds the header image list at its position 0, and element 1 holds
     * the thumbnails. A missing part of the versioned snapshot is taken from the unversioned one,
     * while a present part is kept.
     */
    private fun loadDetailsSnapshot(businessID: String, currentTime: Long, theVersion: String) {
        val snapshot = sm3MDNew.dfc.dataQuery.loadGalleryData(businessID, theVersion, currentTime)

        if (snapshot == null) {
            val updatedSnapshot = sm3MDNew.dfc.dataQuery.loadGalleryData(businessID, null, currentTime)
            if (updatedSnapshot == null) {
                headerImages = null
                thumbnails = null
            } else {
                headerImages = updatedSnapshot[0]?.get(0)
                thumbnails = updatedSnapshot[1]
            }
        } else {
            // For example, if the versioned snapshot has images but no thumbnails, the images stay
            // versioned and the thumbnails come from the unversioned snapshot. If that lookup also
            // fails, the thumbnails stay null.
            if (snapshot[0] == null || snapshot[1] == null) {
                val updatedSnapshot = sm3MDNew.dfc.dataQuery.loadGalleryData(businessID, null, currentTime)
                if (updatedSnapshot != null) {
                    headerImages = if (snapshot[0] != null) {
                        snapshot[0]!![0]
                    } else {
                        updatedSnapshot[0]?.get(0)
                    }
                    thumbnails = snapshot[1] ?: updatedSnapshot[1]
                } else {
                    headerImages = snapshot[0]!![0]
                    thumbnails = snapshot[1]
                }
            } else {
                headerImages = snapshot[0]?.get(0)
                thumbnails = snapshot[1]
            }
        }

        if (headerImages != null || thumbnails != null) {
            if (sm3MDNew.dfc.isNetworkAvailable(this)) {
                sm3MDNew.dfc.recordViewed(businessID.toInt())
            }
        }
    }

    /**
     * Can be called again; each guard on a lateinit view keeps it from touching a view that was
     * never set up.
     */
    private fun refreshViews() {
        if (::freeCallView.isInitialized) {
            businessInfo?.let { info ->
                if (info.isNotEmpty()) {
                    // Prefers field 6 for language 1 and field 5 otherwise, and falls back to the
                    // other field when the preferred one is empty. For example, with langIndex 1
                    // and an empty field 6, field 5 is used.
                    var subcategoryTitle = info[if (langIndex == 1) 6 else 5]
                    if (subcategoryTitle.isEmpty()) {
                        subcategoryTitle = info[if (langIndex != 1) 6 else 5]
                    }

                    subcategoryTitle = subcategoryTitle.replace("<br>", "")
                    freeCallView.findViewById<TextView>(R.id.FreeCallSponsorLblSubcategory).text =
                        subcategoryTitle
                }
            }
        }

        businessInfo?.let { info ->
            val nameIndex = TextUtil.getNameIndex(info[3])
            nameLabel.text = TextUtil.getLocalizedText(info, nameIndex, langIndex)
        }

        if (::listHeaderView.isInitialized) {
            sm3MDNew.dfc.viewBuilder.bindBusinessDetailHeader(
                listHeaderView,
                this,
                getDetailColumns(),
                columnCount,
                headerImages
            )

            // Removing the header first keeps a repeat refresh from stacking two headers. The
            // adapter is cleared before addHeaderView because older platform levels reject adding
            // a header after an adapter is set.
            listView.removeHeaderView(listHeaderView)
            listView.adapter = null
            listView.addHeaderView(listHeaderView)
            listView.setParallaxView(listHeaderView.findViewById<View>(R.id.MDBusinessDetailLlMain))

            adapter = BranchAdapter()
            listView.adapter = adapter
        }

        if (::freeCallView.isInitialized) {
            sm3MDNew.dfc.viewBuilder.bindSponsorTutorial(freeCallView, this, -1, null)
        }

        if (!::thumbnailHolder.isInitialized) {
            return
        }

        if (thumbnails != null) {
            // Thumbnails show when they can be downloaded or when every file is already cached;
            // otherwise the holder is hidden.
            if (sm3MDNew.dfc.isNetworkAvailable(this) || allThumbnailsExist()) {
                thumbnailHolder.visibility = View.VISIBLE
                sm3MDNew.dfc.viewBuilder.populateImageList(
                    this,
                    thumbnailHolder,
                    columnCount,
                    thumbnails,
                    { view -> onThumbnailClick(view) }
                )
            } else {
                thumbnailHolder.visibility = View.GONE
            }
        } else {
            thumbnailHolder.visibility = View.GONE
        }
    }

    /**
     * Each thumbnail view is tagged with its Int index in thumbnails.
     */
    private fun onThumbnailClick(view: View) {
        openBusinessDetail(view.tag as Int)
    }

    /**
     * With one header row, list position 1 maps to adapter item 0. A row without mapped details
     * returns here and opens nothing.
     */
    private fun openBranchAt(position: Int) {
        var adjustedPosition = position

        if (listView.headerViewsCount > 0) {
            adjustedPosition -= listView.headerViewsCount
        }

        selectedItem = adapter.getItem(adjustedPosition) ?: return

        // Element 3 of the name slot marks a free listing, which shows the in-screen overlay
        // instead of opening the paging detail screen.
        if (isFreeFlag(selectedItem[nameIndex][3])) {
            bindFreeCallSponsor(selectedItem, adjustedPosition)
        } else {
            val detailIntent = Intent(this, MainMenuBannerDetailPaging::class.java)
            detailIntent.putExtra(getString(R.string.intentExtraID), branchId)
            detailIntent.putExtra(getString(R.string.intentExtraItemType), adjustedPosition)
            startActivity(detailIntent)
        }
    }

    /**
     * Passes the tapped index and every thumbnail record as numbered extras: a prefix plus 0, 1,
     * 2, and so on, with the count so the receiver knows how many to read. It must only run while
     * thumbnails is non-null.
     */
    private fun openBusinessDetail(position: Int) {
        val detailIntent = Intent(this, BIPBusinessDetail::class.java)
        detailIntent.putExtra(
            getString(R.string.intentExtraSelectedPosition),
            position
        )

        val images = thumbnails!!
        val itemCount = images.size
        val itemPrefix = getString(R.string.intentExtraItemPrefix)
        detailIntent.putExtra(getString(R.string.intentExtraItemCount), itemCount)

        for (i in 0 until itemCount) {
            detailIntent.putExtra(itemPrefix + i, images[i])
        }

        startActivity(detailIntent)
    }

    /**
     * The dialog is shown before its rows are filled; the rows are built directly in the inflated
     * view, so they appear in the open dialog.
     */
    private fun showPhoneDialog(phones: Array<String>) {
        val detailView = inflateDetailView()
        detailView.setPadding(0, 0, 0, 0)

        val dialog = AlertDialog.Builder(
            this,
            R.style.CustomDialogTheme
        ).apply {
            setView(detailView)
            setCancelable(true)
        }.create()

        dialog.show()

        fillDetailRows(
            detailView,
            TextUtil.getLocalizedText(selectedItem[nameIndex], 1, langIndex),
            phones
        )

        detailView.findViewById<LinearLayout>(R.id.BusinessDetailItemLlRaw).apply {
            setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark)
            setPadding(padding / 2, padding, padding / 2, padding)
            (layoutParams as RelativeLayout.LayoutParams).apply {
                rightMargin = padding
                leftMargin = padding
            }
        }
    }

    /**
     * The layout is inflated without a parent, so the root's layout params from XML are not kept;
     * the padding is set here instead.
     */
    private fun inflateDetailView(): View {
        return layoutInflater.inflate(
            R.layout.business_detail_item,
            null,
            false
        ).apply {
            findViewById<TextView>(R.id.BusinessDetailItemLblName).setTypeface(null)
            findViewById<TextView>(R.id.BusinessDetailItemLblAddress).setTypeface(null)
            findViewById<TextView>(R.id.BusinessDetailItemLblLocation).setTypeface(null)
            findViewById<LinearLayout>(R.id.BusinessDetailItemLlMain).setPadding(0, padding, 0, 0)
            setPadding(0, 0, 0, padding)
        }
    }

    /**
     * Hides the normal detail block and reuses the raw container as a vertical list: a title, then
     * phone cells two to a row. Each cell dials on tap and copies on long press.
     */
    private fun fillDetailRows(parent: View, title: String, phones: Array<String>) {
        parent.findViewById<LinearLayout>(R.id.BusinessDetailItemLlMain).visibility = View.GONE

        parent.findViewById<LinearLayout>(R.id.BusinessDetailItemLlRaw).apply {
            setBackgroundColor(
                ContextCompat.getColor(this@MainMenuBannerBranch, R.color.TransparentColor)
            )
            removeAllViews()
            orientation = LinearLayout.VERTICAL
            visibility = View.VISIBLE
        }

        val titleLabel = TextView(this).apply {
            if (Build.VERSION.SDK_INT >= 23) {
                setTextAppearance(R.style.MyTextStyleBlack)
            } else {
                setTextAppearance(this@MainMenuBannerBranch, R.style.MyTextStyleBlack)
            }
            gravity = Gravity.CENTER
            isSingleLine = true
            setPadding(padding, padding, padding, padding)
            setBackgroundResource(R.drawable.rounded_square_white_dropshadow)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = padding
            }
            setTypeface(null)
            text = title
        }

        parent.findViewById<LinearLayout>(R.id.BusinessDetailItemLlRaw).addView(titleLabel)

        // weightSum 2 with weight 1 per cell splits each row into two equal columns.
        var row = sm3MDNew.dfc.viewBuilder.createEmptyRow(this).apply {
            weightSum = 2f
        }

        val flagSize = sm3MDNew.dfc.getContactIconSize()
        val namePadding = resources.getDimension(R.dimen.Padding2).toInt()
        val flagPadding = resources.getDimension(R.dimen.Padding2).toInt()
        val landlineKey = getString(R.string.landlineKey)
        val mobileKey = getString(R.string.mobileKey)
        val viberKey = getString(R.string.viberKey)
        val landlineIcon = getString(R.string.mdLblLandlineIcon)
        val mobileIcon = getString(R.string.mdLblMobileIcon)
        val itemCount = phones.size
        // Phones go two to a row; an odd count gets an empty filler cell in its last row.
        val firstTwoColumns = itemCount % 2 == 0

        for (i in 0 until itemCount) {
            var icon: String
            var phone: String
            val phoneInfo = phones[i]
            val child = sm3MDNew.dfc.viewBuilder.createEmptyRow(this)
            val params = LinearLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.CENTER_VERTICAL
            }

            // The entry's type key decides the number and the marker. Mobile and landline entries
            // get a text icon, and Viber entries get an image. Anything that is neither mobile nor
            // Viber is treated as landline.
            if (phoneInfo.startsWith(mobileKey)) {
                phone = phoneInfo.substring(
                    phoneInfo.indexOf(mobileKey) + mobileKey.length
                )
                icon = mobileIcon
            } else if (phoneInfo.startsWith(viberKey)) {
                phone = phoneInfo.substring(
                    phoneInfo.indexOf(viberKey) + viberKey.length
                )

                sm3MDNew.dfc.viewBuilder.createSizedImage(
                    this,
                    sm3MDNew.dfc.getIconResource(6, 0),
                    flagSize,
                    "android.widget.LinearLayout"
                ).apply {
                    setPadding(flagPadding, 0, 0, 0)
                    child.addView(this)
                }
                icon = ""
            } else {
                phone = phoneInfo.substring(
                    phoneInfo.indexOf(landlineKey) + landlineKey.length
                )
                icon = landlineIcon
            }

            if (icon.isNotEmpty()) {
                sm3MDNew.dfc.viewBuilder.createStyledTextView(this, icon, R.style.MyTextStyleRedNormal).apply {
                    text = sm3MDNew.dfc.formatIconText(icon, 0, 1, 1.8f)
                    setPadding(flagPadding, 0, 0, 0)
                    child.addView(this, params)
                }
            }

            sm3MDNew.dfc.viewBuilder.createStyledTextView(
                this,
                sm3MDNew.dfc.formatPhone(phone, false),
                R.style.MyTextStyleBlack
            ).apply {
                setTextSize(1, 18f)
                setPadding(namePadding, 0, 0, 0)
                child.addView(this, params)
            }

            // The raw entry, key included, is the tag, so dialNumber and copyPhoneNumber can still
            // tell a Viber entry from the others.
            child.tag = phoneInfo
            child.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light)
            child.setOnClickListener { clickedView ->
                selectedPhone = clickedView.tag as String
                dialNumber(selectedPhone)
            }
            child.setOnLongClickListener { clickedView ->
                copyPhoneNumber(clickedView.tag as String)
                true
            }

            val cellParams = LinearLayout.LayoutParams(
                0,
                resources.getDimension(R.dimen.DIR_DetailPhHeight).toInt(),
                1f
            )
            val isFirstColumn = i % 2 == 0

            if (isFirstColumn) {
                cellParams.rightMargin = padding / 2
            }

            // Only cells in the final row get no bottom margin. With 4 phones, cells 0 and 1 get
            // one; with 3, cells 0 and 1 do and cell 2 does not.
            if (firstTwoColumns) {
                if (i < itemCount - 2) {
                    cellParams.bottomMargin = padding
                }
            } else if (i < itemCount - 1) {
                cellParams.bottomMargin = padding
            }

            row.addView(child, cellParams)

            // The filler is added right after the last cell of an odd count. With 3 phones it pads
            // cell 2's row, and with 1 phone it fills the second column.
            if (!firstTwoColumns && i >= itemCount - 1) {
                sm3MDNew.dfc.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle).apply {
                    setPadding(padding, padding, padding, padding)
                    row.addView(this, LinearLayout.LayoutParams(0, -2, 1f))
                }
            }

            // A row is added when its second cell is placed (i odd), and a fresh row is then
            // started. A lone last first-column cell adds its own row. A single phone adds its row
            // at once. For example, 3 phones add rows at i = 1 and i = 2.
            if (itemCount < 2) {
                parent.findViewById<LinearLayout>(R.id.BusinessDetailItemLlRaw).addView(row)
            } else if (i > 0) {
                if (!isFirstColumn) {
                    parent.findViewById<LinearLayout>(R.id.BusinessDetailItemLlRaw).addView(row)
                    row = sm3MDNew.dfc.viewBuilder.createEmptyRow(this).apply {
                        weightSum = 2f
                    }
                } else if (i == itemCount - 1) {
                    parent.findViewById<LinearLayout>(R.id.BusinessDetailItemLlRaw).addView(row)
                }
            }
        }
    }

    /**
     * Fills the overlay for a free listing from the mapped item and shows it; back or a later tap
     * does not rebuild it.
     */
    private fun bindFreeCallSponsor(item: Array<Array<String>>, position: Int) {
        val businessName = TextUtil.getLocalizedText(item[nameIndex], 1, langIndex)

        if (!::freeCallView.isInitialized) {
            return
        }

        freeCallView.findViewById<ScrollingTextView>(R.id.FreeCallSponsorLblBusinessName)
            .apply {
                setTypeface(null)
                text = businessName
            }

        freeCallView.findViewById<TextView>(R.id.FreeCallSponsorLblAddress).apply {
            setTypeface(null)
            text = TextUtil.getLocalizedText(item[addressIndex], 1, langIndex)
        }

        val phones = item[phoneIndex]

        if (phones.isNotEmpty()) {
            showPhoneLines(phones)
        } else {
            freeCallView.findViewById<View>(R.id.FreeCallSponsorPhoneView1).visibility = View.GONE
        }

        freeCallView.visibility = View.VISIBLE
    }

    /**
     * Only the first two phone entries are used. A single phone hides the second slot with
     * INVISIBLE, so the layout keeps its space.
     */
    private fun showPhoneLines(phones: Array<String>) {
        val landlineKey = getString(R.string.landlineKey)
        val mobileKey = getString(R.string.mobileKey)
        val viberKey = getString(R.string.viberKey)
        val landlineIcon = getString(R.string.mdLblLandlineIcon)
        val mobileIcon = getString(R.string.mdLblMobileIcon)
        val firstPhoneView = freeCallView.findViewById<View>(R.id.FreeCallSponsorPhoneView1).apply {
            visibility = View.VISIBLE
        }

        freeCallView.findViewById<View>(R.id.FreeCallSponsorPhoneView2).visibility = View.GONE

        if (phones.size < 2) {
            firstPhoneView.findViewById<LinearLayout>(R.id.FreeCallPhoneLlPh2).visibility =
                View.INVISIBLE

            val phoneLabel = firstPhoneView.findViewById<TextView>(R.id.FreeCallPhoneLblPhone1)
            val iconLabel = firstPhoneView.findViewById<TextView>(R.id.FreeCallPhoneLblPh1Icon)
            val viberIcon = firstPhoneView.findViewById<ImageView>(R.id.FreeCallPhoneImgPh1Flag)

            bindPhoneRow(
                phones[0],
                phoneLabel,
                iconLabel,
                viberIcon,
                landlineKey,
                mobileKey,
                viberKey,
                landlineIcon,
                mobileIcon
            )

            phoneLabel.tag = phones[0]
            // The tag is read back at click time into selectedPhone, which onCallAction needs to
            // be non-empty before it dials.
            phoneLabel.setOnClickListener { clickedView ->
                selectedPhone = clickedView.tag as String
                onCallAction(2, 0, 0)
            }
            phoneLabel.setOnLongClickListener { clickedView ->
                onViewAction(clickedView, 2, 0, 0)
                true
            }
        } else {
            firstPhoneView.findViewById<LinearLayout>(R.id.FreeCallPhoneLlPh2).visibility =
                View.VISIBLE

            var phoneLabel = firstPhoneView.findViewById<TextView>(R.id.FreeCallPhoneLblPhone1)
            var iconLabel = firstPhoneView.findViewById<TextView>(R.id.FreeCallPhoneLblPh1Icon)
            var viberIcon = firstPhoneView.findViewById<ImageView>(R.id.FreeCallPhoneImgPh1Flag)

            bindPhoneRow(
                phones[0],
                phoneLabel,
                iconLabel,
                viberIcon,
                landlineKey,
                mobileKey,
                viberKey,
                landlineIcon,
                mobileIcon
            )

            phoneLabel.tag = phones[0]
            phoneLabel.setOnClickListener { clickedView ->
                selectedPhone = clickedView.tag as String
                onCallAction(2, 0, 0)
            }
            phoneLabel.setOnLongClickListener { clickedView ->
                onViewAction(clickedView, 2, 0, 0)
                true
            }

            phoneLabel = firstPhoneView.findViewById(R.id.FreeCallPhoneLblPhone2)
            iconLabel = firstPhoneView.findViewById(R.id.FreeCallPhoneLblPh2Icon)
            viberIcon = firstPhoneView.findViewById(R.id.FreeCallPhoneImgPh2Flag)

            bindPhoneRow(
                phones[1],
                phoneLabel,
                iconLabel,
                viberIcon,
                landlineKey,
                mobileKey,
                viberKey,
                landlineIcon,
                mobileIcon
            )

            phoneLabel.tag = phones[1]
            phoneLabel.setOnClickListener { clickedView ->
                selectedPhone = clickedView.tag as String
                // Subtype 1 marks the second slot; onCallAction does not read it.
                onCallAction(2, 1, 0)
            }
            phoneLabel.setOnLongClickListener { clickedView ->
                onViewAction(clickedView, 2, 1, 0)
                true
            }
        }
    }

    /**
     * Strips the type key and sets the number text, then shows either the text icon (mobile or
     * landline) or the Viber image, hiding the other. Unknown types fall to the landline branch.
     */
    private fun bindPhoneRow(
        phoneInfo: String,
        phoneLabel: TextView,
        iconLabel: TextView,
        viberIcon: ImageView,
        landlineKey: String,
        mobileKey: String,
        viberKey: String,
        landlineIcon: String,
        mobileIcon: String
    ) {
        val phone: String

        if (phoneInfo.startsWith(mobileKey)) {
            phone = phoneInfo.substring(
                phoneInfo.indexOf(mobileKey) + mobileKey.length
            )
            phoneLabel.text = phone
            iconLabel.text = mobileIcon
            iconLabel.visibility = View.VISIBLE
            viberIcon.visibility = View.GONE
        } else if (phoneInfo.startsWith(viberKey)) {
            phone = phoneInfo.substring(
                phoneInfo.indexOf(viberKey) + viberKey.length
            )
            phoneLabel.text = phone
            viberIcon.visibility = View.VISIBLE
            iconLabel.visibility = View.GONE
            viberIcon.setImageResource(sm3MDNew.dfc.getIconResource(6, 0))
        } else {
            phone = phoneInfo.substring(
                phoneInfo.indexOf(landlineKey) + landlineKey.length
            )
            phoneLabel.text = phone

            iconLabel.text = landlineIcon
            iconLabel.visibility = View.VISIBLE
            viberIcon.visibility = View.GONE
        }
    }

    /**
     * Uses the lookup on the module ID in field 2, and falls back to the controller default when
     * that lookup gives 0 or there is no business record.
     */
    private fun getDetailColumns(): Int {
        val info = businessInfo
        if (info != null && info.isNotEmpty()) {
            val moduleID = info[2].toInt()
            val detailColumns = sm3MDNew.dfc.getIconResource(moduleID, 4)

            return if (detailColumns == 0) sm3MDNew.dfc.getDefaultValue(1, 0) else detailColumns
        }

        return sm3MDNew.dfc.getDefaultValue(1, 0)
    }

    /**
     * Viber entries open Viber with the number after the key and skip the permission check. On API
     * 23 and up, a missing CALL_PHONE permission starts a request and returns;
     * onRequestPermissionsResult then resumes with selectedPhone.
     */
    private fun dialNumber(number: String) {
        val viberKey = getString(R.string.viberKey)

        if (number.startsWith(viberKey, true)) {
            val viberNumber = number.substring(
                number.indexOf(viberKey) + viberKey.length
            )
            TextUtil.openViber(this, viberNumber.trim(), "")
            return
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE),
                    permissionRequestCode
                )
                return
            }
        }

        dialPhone(
            number,
            sm3MDNew.dfc.hasPermission(Manifest.permission.CALL_PHONE)
        )
    }

    /**
     * The direct-call dialog gets the text after the first ']' as the number. If there is no ']',
     * indexOf gives -1 and the whole string is kept.
     */
    private fun dialPhone(phoneNumber: String?, nonStopCall: Boolean) {
        sm3MDNew.dfc.viewBuilder.showDirectCallDialog(
            this,
            TextUtil.getLocalizedText(selectedItem[nameIndex], 1, langIndex),
            arrayOf("", "", phoneNumber!!.substring(phoneNumber.indexOf("]") + 1)),
            langIndex,
            null, null, null,
            nonStopCall
        )
    }

    private fun copyPhoneNumber(number: String) {
        val viberKey = getString(R.string.viberKey)
        val prefixEndIndex = number.indexOf("]")
        var cleanNumber = number

        // Drop the bracketed prefix in front of the number.
        if (prefixEndIndex > 0) {
            cleanNumber = number.substring(
                number.indexOf("]") + 1
            )
        }

        // Viber entries are copied as '+' plus the stripped text. Other numbers go through the
        // controller's phone formatter first.
        if (number.startsWith(viberKey, true)) {
            copyToClipboard("+$cleanNumber")
        } else {
            copyToClipboard(
                sm3MDNew.dfc.formatPhone(cleanNumber, false)
            )
        }

        Toast.makeText(this, "Phone Number Copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs from a row's phone icon. Several phones open the picker dialog, a single phone dials at
     * once, and no phones do nothing; selectedItem is set first because both paths read it.
     */
    private fun onItemSelected(position: Int) {
        val item = adapter.getItem(position)

        if (item != null) {
            selectedItem = item
            val phones = item[phoneIndex]

            if (phones.isNotEmpty()) {
                if (phones.size > 1) {
                    showPhoneDialog(phones)
                } else {
                    selectedPhone = phones[0]
                    dialNumber(selectedPhone)
                }
            }
        }
    }

    // A blank flag or "F" marks a free listing.
    private fun isFreeFlag(freeFlag: String): Boolean {
        // Whitespace and case are ignored, so " f " counts as free, while any other letter does
        // not.
        if (freeFlag.trim().isEmpty()) {
            return true
        }

        val trimmedFlag = freeFlag.trim().uppercase(Locale.ROOT)
        return trimmedFlag == "F"
    }

    /**
     * Checks each thumbnail's element 2 as a local file under the storage root. A null or blank
     * path is skipped, and any missing file gives false; an empty array gives true.
     */
    private fun allThumbnailsExist(): Boolean {
        val cacheRoot = sm3MDNew.dfc.store.getStorageRoot()
        var exists = true

        for (i in thumbnails!!.indices) {
            val relativePath = sm3MDNew.dfc.toLocalPath(thumbnails!![i]!![2], cacheRoot)

            if (relativePath != null &&
                relativePath.trim { it <= ' ' }.isNotEmpty() &&
                !File(relativePath).exists()
            ) {
                exists = false
            }
        }

        return exists
    }

    private fun copyToClipboard(text: String?) {
        if (text == null || text.isEmpty()) {
            return
        }

        clipboardManager.setPrimaryClip(
            ClipData.newPlainText("Copied Text", text)
        )
    }

    /**
     * Rows follow branchKeys, and each row's data is looked up by branch field 0 in detailsByKey.
     */
    private inner class BranchAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return branchKeys.size
        }

        /**
         * Out-of-range positions, null branch rows and branches without mapped details all give
         * null.
         */
        override fun getItem(position: Int): Array<Array<String>>? {
            if (position < 0 || position >= count) {
                return null
            }

            val branch = branchKeys[position] ?: return null
            val key = branch[addressIndex]
            return detailsByKey[key]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return createItemView(position, convertView, parent)
        }

        /**
         * Reuses convertView when given. A new view has its fonts set once and the phone label
         * hidden, and is then filled from the mapped item.
         */
        private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemView: View

            if (convertView != null) {
                itemView = convertView
            } else {
                itemView = layoutInflater.inflate(
                    R.layout.branch_item,
                    parent,
                    false
                ).apply {
                    findViewById<TextView>(R.id.BranchItemLblName).setTypeface(null)
                    findViewById<TextView>(R.id.BranchItemLblFavIcon).setTypeface(null)
                    findViewById<TextView>(R.id.BranchItemLblAddress).setTypeface(null)
                    findViewById<TextView>(R.id.BranchItemLblPhone).apply {
                        setTypeface(null)
                        visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.BranchItemLblPhIcon).setTypeface(sm3MDNew.dfc.typeface)
                }
            }

            val nameLabel = itemView.findViewById<TextView>(R.id.BranchItemLblName)
            val addressLabel = itemView.findViewById<TextView>(R.id.BranchItemLblAddress)
            val phoneIcon = itemView.findViewById<TextView>(R.id.BranchItemLblPhIcon)
            // Without mapped details the view is returned as it was inflated or recycled.
            val item = getItem(position) ?: return itemView
            val isFree = isFreeFlag(item[nameIndex][3])
            val displayName = TextUtil.getLocalizedText(item[nameIndex], 1, langIndex)
            val displayAddress: String
            val backgroundResId: Int

            // Free listings show only the name on a white background with no address or phone
            // icon. Other listings show the address and, when they have phones, a call icon tagged
            // with the row position.
            if (isFree) {
                phoneIcon.visibility = View.GONE
                displayAddress = ""
                backgroundResId = R.drawable.rounded_square_md_free_list_white
            } else {
                displayAddress = TextUtil.getLocalizedText(item[addressIndex], 1, langIndex)

                if (item[phoneIndex].isNotEmpty()) {
                    phoneIcon.visibility = View.VISIBLE
                    phoneIcon.tag = position
                    phoneIcon.setOnClickListener { clickedView ->
                        onItemSelected(clickedView.tag as Int)
                    }
                } else {
                    phoneIcon.visibility = View.GONE
                }

                backgroundResId = R.drawable.rounded_square_md_business_yellow_light
            }

            nameLabel.text = displayName

            if (displayAddress.isEmpty()) {
                addressLabel.visibility = View.GONE
            } else {
                addressLabel.visibility = View.VISIBLE
                addressLabel.text = displayAddress
            }

            itemView.findViewById<TextView>(R.id.BranchItemLblFavIcon).visibility = View.GONE

            itemView.findViewById<RelativeLayout>(R.id.BranchItemRlMain).setBackgroundResource(
                backgroundResId
            )

            // Only the last row gets bottom padding, so the list ends with a gap and the rows
            // above stay tight.
            if (position == count - 1) {
                itemView.setPadding(padding, 0, padding, padding)
            } else {
                itemView.setPadding(padding, 0, padding, 0)
            }

            return itemView
        }
    }
}
