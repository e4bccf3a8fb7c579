/*
 * Shows a list of product highlights for the company whose id comes from resources, after syncing
 * that company's data on a background thread. onCreate makes sure the shared controller
 * sm3MDNew.dfc exists, then setupLayout builds the custom action bar and waits for its first
 * layout pass to measure its height. That triggers startSync, which shows the list at once if
 * local rows exist or a wait dialog if not; SyncHandler then shows the list on the main thread, or
 * defers it to onResume through pendingShowHighlights. Search mode swaps the action bar's custom
 * view, and applySearch and clearSearch push the text into the list fragment and reload it.
 */
package com.sm3.MDNew.NewsPromo.utba.highlight

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.evsato.AppController
import app.ui.binding.ActionBarSearchBinding
import app.ui.binding.CustomActionBarBinding
import app.ui.binding.MainFrameContentBinding
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import text.TextFormatter
import ui.highlight.ProductHighlightListFragment

/**
 * Product highlight screen.
 * Shows ProductHighlightListFragment for the configured company and offers
 * a search mode in the custom action bar.
 */

class ProductHighlightActivity : AppCompatActivity() {


    private lateinit var binding: MainFrameContentBinding
    private lateinit var customActionBinding: CustomActionBarBinding
    private lateinit var customActionSearchBinding: ActionBarSearchBinding
    private lateinit var lblActionTitle: TextView
    private lateinit var lblActionSearch: TextView
    private lateinit var txtSearchActionSearch: EditText
    private lateinit var inputMethodMgr: InputMethodManager
    /**
     * Created the first time showPleaseWait runs and reused on later calls; hidePleaseWait only
     * dismisses it.
     */
    private var pDialog: Dialog? = null
    /**
     * Set when the sync finishes after the activity's state has been saved; onResume consumes it
     * and shows the list then.
     */
    private var pendingShowHighlights = false
    /**
     * Stays 0 until the custom action bar's first global layout; it is passed to every list
     * fragment created afterwards.
     */
    private var actionBarHeight = 0
    private val fragmentContainerId = R.id.MainFramContentContent

    /**
     * Inflates both bars but installs only the normal one. The search bar becomes the custom view
     * only when the search label is clicked, and onBackPressed relies on that swap to detect
     * search mode.
     */
    private fun setupCustomActionBar() {
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setBackgroundDrawable(
            ContextCompat.getDrawable(this, R.drawable.main_privileges_gradient)
        )

        customActionBinding = CustomActionBarBinding.inflate(layoutInflater)
        customActionSearchBinding = ActionBarSearchBinding.inflate(layoutInflater)

        val customView = customActionBinding.root
        actionBar.customView = customView
        actionBar.setDisplayShowCustomEnabled(true)

        val lblBack = customActionBinding.menuLabel
        lblActionTitle = customActionBinding.titleLabel
        lblActionSearch = customActionBinding.searchLabel
        val lblBackFromSearch = customActionSearchBinding.ActionBarSearchLblBack
        txtSearchActionSearch = customActionSearchBinding.ActionBarSearchTxtSearch
        val lblSearch = customActionSearchBinding.ActionBarSearchLblSearch
        val lblDelete = customActionSearchBinding.ActionBarSearchLblDel

        lblBack.typeface = sm3MDNew.dfc.typeface
        // The title is chosen by language index, so index 1 picks the second entry of the array;
        // the tag keeps the raw title and the label shows the formatted one.
        val actionTitle = lblActionTitle.resources
            .getStringArray(R.array.utbaHighlightLabel)[sm3MDNew.dfc.getLanguageIndex(this)]
        lblActionTitle.typeface = sm3MDNew.dfc.typeface
        lblActionTitle.setTag(R.id.id_nav_group_name, actionTitle)
        lblActionTitle.text = TextFormatter.format(actionTitle)
        txtSearchActionSearch.typeface = null
        lblActionSearch.typeface = sm3MDNew.dfc.typeface
        lblBackFromSearch.typeface = sm3MDNew.dfc.typeface
        lblSearch.typeface = sm3MDNew.dfc.typeface
        lblDelete.typeface = sm3MDNew.dfc.typeface

        lblBack.setOnClickListener { onBackPressed() }
        txtSearchActionSearch.addTextChangedListener(VisibilityTextWatcher(lblDelete))
        txtSearchActionSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Returning true consumes every editor action, so the keyboard's search key runs the same
        // path as the search label.
        txtSearchActionSearch.setOnEditorActionListener { _, _, _ ->
            val searchValue = sm3MDNew.dfc.getInputText(
                txtSearchActionSearch,
                true,
                resources.getInteger(R.integer.kbLngZawgyi)
            )
            applySearch(searchValue)
            true
        }
        lblActionSearch.setOnClickListener {
            // Replacing the custom view is the only marker of search mode; focus and the keyboard
            // follow so typing can start at once.
            actionBar.setCustomView(customActionSearchBinding.root)
            txtSearchActionSearch.requestFocusFromTouch()
            inputMethodMgr.showSoftInput(txtSearchActionSearch, 0)
        }
        lblBackFromSearch.setOnClickListener { clearSearch() }
        lblSearch.setOnClickListener {
            val searchValue = sm3MDNew.dfc.getInputText(
                txtSearchActionSearch,
                true,
                resources.getInteger(R.integer.kbLngZawgyi)
            )
            applySearch(searchValue)
        }
        lblDelete.setOnClickListener { txtSearchActionSearch.text.clear() }
    }

    /**
     * Restores the normal bar and reloads the list with an empty search text, whether or not a
     * search had been applied.
     */
    private fun clearSearch() {
        txtSearchActionSearch.setText("")
        txtSearchActionSearch.clearFocus()
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        val actionBar = supportActionBar!!
        actionBar.setCustomView(customActionBinding.root)
        // Only a ProductHighlightListFragment reacts; an empty container or any other fragment is
        // left alone.
        supportFragmentManager.findFragmentById(fragmentContainerId)?.let { fragment ->
            if (fragment is ProductHighlightListFragment) {
                fragment.setSearchText("")
                sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
            }
        }
    }

    private fun setupLayout() {
        binding.root.setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor))

        binding.root.findViewById<View>(R.id.MainFramContentContent)
            .findViewById<CollapsingToolbarLayout>(R.id.MainCollapsingTB)
            .visibility = View.GONE

        setupCustomActionBar()

        // startSync waits for this callback so actionBarHeight holds the measured bar height
        // before any fragment is built. The listener is removed on its first run, and the guard
        // returns early on any later call once a height has been recorded.
        supportActionBar!!.customView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (actionBarHeight > 0) return
                    actionBarHeight = supportActionBar!!.customView.height
                    supportActionBar!!.customView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    startSync()
                }
            }
        )
    }

    /**
     * An empty value only hides the keyboard and keeps the current list; clearing the search goes
     * through clearSearch.
     */
    private fun applySearch(searchValue: String) {
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        if (searchValue.isEmpty()) return
        supportFragmentManager.findFragmentById(fragmentContainerId)?.let { fragment ->
            if (fragment is ProductHighlightListFragment) {
                fragment.setSearchText(searchValue)
                sm3MDNew.dfc.viewBuilder.reloadFragment(supportFragmentManager, fragment)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainFrameContentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Every later step reads sm3MDNew.dfc, so it is created and initialized here before
        // setupLayout runs.
        if (sm3MDNew.dfc == null) {
            sm3MDNew.dfc = AppController(this)
            sm3MDNew.dfc.initialize()
        }
        inputMethodMgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        setupLayout()

        (application as sm3DIRApplication).firebaseAnalytics.setCurrentScreen(
            this,
            resources.getString(R.string.NewsPromoPdHighlightScreenName),
            null
        )
    }

    override fun onResume() {
        super.onResume()
        // Repeats the null check because showProductHighlights below uses the controller's
        // repository.
        if (sm3MDNew.dfc == null) {
            sm3MDNew.dfc = AppController(this)
            sm3MDNew.dfc.initialize()
        }
        if (pendingShowHighlights) {
            // Cleared before showing the list so a later resume does not replace the fragment
            // again.
            pendingShowHighlights = false
            showProductHighlights()
        }
    }

    /**
     * The company id is put straight into the condition, so an id "12" checks "company_id = 12".
     * The sync thread posts message 0 to the main-looper handler when syncCompanyAll returns.
     */
    private fun startSync() {
        val syncHandler = SyncHandler(Looper.getMainLooper())
        val companyId = resources.getString(R.string.companyID)

        if (sm3MDNew.dfc.repository.rowExists(
                "tbl_product",
                "company_id = $companyId"
            )
        ) {
            // With local rows the list appears now and is replaced by a fresh fragment once the
            // handler runs after the sync.
            showProductHighlights()
        } else {
            showPleaseWait()
        }

        Thread {
            sm3MDNew.dfc.evsaTo.syncCompanyAll(companyId)
            syncHandler.sendEmptyMessage(0)
        }.start()
    }

    private fun showProductHighlights() {
        // Each call builds a new fragment whose arguments hold the company info under a key taken
        // from resources; toInt throws NumberFormatException if the id string is not numeric.
        val frag = ProductHighlightListFragment()

        val data = Bundle()
        data.putStringArray(
            resources.getString(R.string.intentExtraCompanyInfo),
            sm3MDNew.dfc.repository.getCompanyInfo(
                resources.getString(R.string.companyID).toInt()
            )
        )
        frag.arguments = data
        frag.actionBarHeight = actionBarHeight
        frag.analyticsScreenName =
            resources.getString(R.string.NewsPromoPdHighlightDetailScreenName)

        replaceFragment(frag, "ProductHighlights")
    }

    @Suppress("SameParameterValue")
    private fun replaceFragment(fragment: Fragment, backStackTag: String) {
        supportFragmentManager.beginTransaction()
            .replace(fragmentContainerId, fragment)
            .addToBackStack(backStackTag)
            .commit()
    }

    private fun showPleaseWait() {
        // The first call only creates the dialog through createWaitDialog; later calls show it
        // again only if it is hidden.
        if (pDialog == null) {
            pDialog = sm3MDNew.dfc.viewBuilder.createWaitDialog(
                this,
                resources.getStringArray(R.array.PleaseWaitLabels)[sm3MDNew.dfc.getLanguageIndex(this)]
            )
        } else if (!pDialog!!.isShowing) {
            pDialog!!.show()
        }
    }

    private fun hidePleaseWait() {
        // Does nothing if the dialog was never created or is already hidden.
        if (pDialog != null && pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }

    override fun onBackPressed() {
        val actionBar = supportActionBar!!
        // Compares against the search bar's root view; when it is installed, back leaves search
        // mode instead of closing the screen.
        if (actionBar.customView == customActionSearchBinding.root) {
            clearSearch()
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands results to whatever fragment is in the container; with none, nothing is forwarded.
        val fragment = supportFragmentManager.findFragmentById(fragmentContainerId) ?: return
        fragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs on the main looper so the dialog and fragment work happen on the UI thread. The check
     * matters because committing a fragment transaction after state is saved throws
     * IllegalStateException.
     */
    private inner class SyncHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            hidePleaseWait()
            if (supportFragmentManager.isStateSaved) {
                pendingShowHighlights = true
                return
            }
            showProductHighlights()
        }
    }

    /**
     * Shows the given view when an edit inserts characters and hides it when the edit inserts
     * none, for example when it only removes text.
     */
    private class VisibilityTextWatcher(private val view: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            view.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
        override fun afterTextChanged(s: Editable?) {}
    }
}
