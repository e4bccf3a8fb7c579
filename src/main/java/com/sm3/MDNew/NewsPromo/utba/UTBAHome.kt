/*
 * Shows one of three article-list screens, picked by an integer extra, after syncing company data
 * in the background. onCreate reads the extra, builds the action bar and ad, shows a wait dialog
 * and starts LoadContentTask. That task syncs and loads company info off the main thread, then
 * builds an ArticleListFragment on the main thread and places it in the content frame through
 * replaceContent. The action bar swaps between a title view and a search view; search text becomes
 * the fragment's filter. Back clears an active filter before it closes the screen.
 */
package com.sm3.MDNew.NewsPromo.utba

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.article.list.ArticleListFragment
import app.evsato.AppController
import text.TextFormatter
import databinding.UtbaHomeBinding
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew

class UTBAHome : AppCompatActivity() {

    private lateinit var binding: UtbaHomeBinding
    private lateinit var customActionView: View
    private lateinit var customActionSearchView: View
    private var pDialog: Dialog? = null
    private lateinit var txtSearchActionSearch: EditText
    private lateinit var lblActionSearch: TextView
    private lateinit var lblActionTitle: TextView
    private lateinit var adView: AdView

    private lateinit var inputMethodMgr: InputMethodManager
    private lateinit var handler: Handler
    /**
     * Written by LoadContentTask's background step and read in onPostExecute, where it goes into
     * the fragment's arguments; null until that step has run.
     */
    private var companyInfo: Array<String?>? = null

    private var paddingPx: Int = 0
    /**
     * Indexes the PleaseWaitLabels string array, so it must be a valid position in that array.
     */
    private var lngIndex: Int = 0
    /**
     * Stays 0 until content loads; applySearchQuery casts the fragment to ArticleListFragment only
     * for values 6, 7 and 8.
     */
    private var listType: Int = 0
    /**
     * Bundle.getInt gives 0 when the key is missing; no branch of the when in onPostExecute
     * handles 0, so no fragment is shown.
     */
    private var item_type: Int = 0
    /**
     * Passed as the task argument and checked in both task steps, so only this id triggers the
     * sync and the fragment build.
     */
    private var loadTaskId: Int = 1

    /**
     * count is the number of characters inserted by the latest edit, so typing shows the delete
     * label and any edit that inserts nothing hides it. For example, deleting one character of
     * "abc" gives count 0 and hides the label while "ab" remains.
     */
    private class SearchTextWatcher(private val view: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (count > 0) {
                if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Order matters: item_type must be read before the task's onPostExecute switches on it, and
     * setupScreen sets sm3MDNew.core and lngIndex, which showProgressDialog uses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readItemTypeExtra()
        setupScreen()
        showProgressDialog()
        LoadContentTask().execute(loadTaskId)
    }

    private fun setupScreen() {
        // Creates the shared controller lazily; every later sm3MDNew.core call in this class
        // depends on it being set here.
        if (sm3MDNew.core == null) sm3MDNew.core = AppController(this)
        paddingPx = resources.getDimension(R.dimen.Padding10).toInt()
        lngIndex = sm3MDNew.core.getLanguageIndex(this)

        inputMethodMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        handler = Handler(Looper.getMainLooper())

        val mFireBaseAnalytics = (application as sm3DIRApplication).firebaseAnalytics
        mFireBaseAnalytics.setCurrentScreen(this, getString(R.string.ShopFromHomeScreenName), null)

        binding = UtbaHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.mainParallaxAppBar.toolbar)
        setupActionBar()
        setupAdView()

        // Marks the item as viewed only when both the table name and the id extras are non-empty;
        // toInt throws NumberFormatException if the id is not numeric.
        if (intent.extras != null) {
            val tblName = intent.extras!!.getString(resources.getString(R.string.intentExtraTableName))
            val id = intent.extras!!.getString(resources.getString(R.string.intentExtraID))
            if (!tblName.isNullOrEmpty() && !id.isNullOrEmpty()) {
                sm3MDNew.core.repository.setViewed(tblName, id.toInt(), 1)
            }
        }
    }

    private fun setupAdView() {
        adView = binding.mainParallaxAppBar.adView
        // The ad view becomes visible only after an ad has loaded.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }
        }
        adView.loadAd(sm3MDNew.core.adRequest)
    }

    private fun setupActionBar() {
        // The !! relies on setSupportActionBar having run just before in setupScreen.
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_privileges_gradient))

        val mInflater = layoutInflater
        // Both custom views are inflated once and swapped as the action bar's customView, so the
        // search field keeps its listeners and text across swaps.
        customActionView = mInflater.inflate(R.layout.custom_action_bar, null)
        customActionSearchView = mInflater.inflate(R.layout.action_bar_search, null)

        actionBar.customView = customActionView
        actionBar.setDisplayShowCustomEnabled(true)

        val lblActionMenu = customActionView.findViewById<TextView>(R.id.CActionBarLblMenu)
        lblActionTitle = customActionView.findViewById(R.id.CActionBarLblTitle)
        lblActionSearch = customActionView.findViewById(R.id.CActionBarLblSearch)
        val lblSearchBack = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        txtSearchActionSearch = customActionSearchView.findViewById(R.id.ActionBarSearchTxtSearch)
        val lblSearchSubmit = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        val lblSearchDel = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblDel)
        txtSearchActionSearch.typeface = null

        // The custom typeface is applied only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblActionMenu.typeface = sm3MDNew.core.typeface
            lblActionTitle.typeface = sm3MDNew.core.typeface
            lblActionSearch.typeface = sm3MDNew.core.typeface
            lblSearchBack.typeface = sm3MDNew.core.typeface
            lblSearchSubmit.typeface = sm3MDNew.core.typeface
            lblSearchDel.typeface = sm3MDNew.core.typeface
        }

        lblActionMenu.setOnClickListener { finish() }
        txtSearchActionSearch.addTextChangedListener(SearchTextWatcher(lblSearchDel))
        // Every editor action starts a search, whatever its action id, and the listener always
        // reports the event as handled.
        txtSearchActionSearch.setOnEditorActionListener { _, _, _ ->
            performSearch()
            true
        }
        lblActionSearch.setOnClickListener {
            actionBar.customView = customActionSearchView
            txtSearchActionSearch.requestFocusFromTouch()
            inputMethodMgr.showSoftInput(txtSearchActionSearch, 0)
        }
        // Leaving search resets the search UI and reloads the list with an empty query.
        lblSearchBack.setOnClickListener {
            closeSearch()
            applySearchQuery("")
        }
        lblSearchSubmit.setOnClickListener { performSearch() }
        lblSearchDel.setOnClickListener { txtSearchActionSearch.text.clear() }
    }

    private fun readItemTypeExtra() {
        if (intent.extras != null) {
            item_type = intent.extras!!.getInt(resources.getString(R.string.intentExtraItemType))
        }
    }

    private fun performSearch() {
        // The keyboard is hidden even when the query is empty; an empty query does not change the
        // filter or reload the list.
        val query = sm3MDNew.core.getInputText(txtSearchActionSearch, true, resources.getInteger(R.integer.kbLngZawgyi))
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        if (query.isEmpty()) return
        applySearchQuery(query)
    }

    /**
     * For list types 6–8 the content frame must hold an ArticleListFragment, because the non-null
     * cast throws on null. Before content loads, listType is 0, so only the reload runs, and only
     * if a fragment exists.
     */
    private fun applySearchQuery(query: String) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
        if (listType == 6 || listType == 7 || listType == 8) {
            (currentFragment as ArticleListFragment).setFilter(query)
        }
        currentFragment?.let { sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, it) }
    }

    /**
     * The first call only creates the dialog through the view builder. Later calls show it again
     * if it is hidden. Nothing happens once the activity is finishing.
     */
    private fun showProgressDialog() {
        if (isFinishing) return
        if (pDialog == null) {
            pDialog = sm3MDNew.core.viewBuilder.createWaitDialog(
                this,
                resources.getStringArray(R.array.PleaseWaitLabels)[lngIndex]
            )
        } else if (!pDialog!!.isShowing) {
            pDialog!!.show()
        }
    }

    private fun hideProgressDialog() {
        if (isFinishing) return
        if (pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Forwards every result to the fragment in the content frame, if there is one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val currentFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back while a filter is active clears the search bar, the filter and the selected tags, then
     * reloads. With no filter it finishes. If the frame holds no ArticleListFragment, for instance
     * while loading, the press does nothing.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
        if (currentFragment is ArticleListFragment) {
            if (currentFragment.getFilter() != null) {
                closeSearch()
                currentFragment.setFilter(null)
                currentFragment.getSelectedTags().clear()
                sm3MDNew.core.viewBuilder.reloadFragment(supportFragmentManager, currentFragment)
            } else {
                finish()
            }
        }
    }

    /**
     * doInBackground runs off the main thread and onPostExecute runs on it. The Message only
     * carries the task id in what.
     */
    private inner class LoadContentTask : AsyncTask<Int, Message, Message>() {
        override fun doInBackground(vararg taskId: Int?): Message {
            val companyIDStr = resources.getString(R.string.companyID)
            val message = Message()
            message.what = taskId[0]!!
            // The sync finishes before the company info is read. companyID must be a numeric
            // string resource for toInt to succeed.
            if (taskId[0] == loadTaskId) {
                sm3MDNew.core.evsaTo.syncCompanyFull(companyIDStr)
                companyInfo = sm3MDNew.core.repository.getCompanyInfo(companyIDStr.toInt())
            }
            return message
        }

        override fun onPostExecute(result: Message) {
            super.onPostExecute(result)
            hideProgressDialog()
            if (result.what == loadTaskId) {
                // Requires intent extras to be present because of the !!. selectedDataKey is null
                // when its extra is absent.
                val selectedDataKey = intent.extras!!.getString(resources.getString(R.string.intentExtraSelectedPosition))
                val secName = intent.extras!!.getString(resources.getString(R.string.intentExtraItemPrefix), "")
                val tagsByItem: String = intent.extras?.getString(resources.getString(R.string.intentExtraTagsByItem), "") ?: ""
                val d = Bundle()
                d.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                var fragment: Fragment? = null
                var sectionName = ""

                when (item_type) {
                    6 -> {
                        sectionName = if (secName == "") resources.getString(R.string.UTBAbfhName) else secName
                        listType = 6
                        val listFragment = ArticleListFragment()
                        // Example: a key "x" gives 13 whatever the tags are; a null key with tags
                        // "a" gives 17; a null key with empty tags gives 12.
                        val type = when {
                            selectedDataKey != null -> 13
                            tagsByItem.isNotEmpty() -> 17
                            else -> 12
                        }
                        listFragment.setListType(type)
                        listFragment.setFilterKey(selectedDataKey)
                        listFragment.setSectionName(sectionName)
                        listFragment.setArguments(d)
                        listFragment.setCategory(tagsByItem)
                        listFragment.setScreenNameSafe(resources.getString(R.string.NewsPromoFNBScreenName))
                        listFragment.setAnalyticsScreenName2(resources.getString(R.string.NewsPromoFNBDetailScreenName))
                        fragment = listFragment
                    }
                    // Types 7 and 8 fall back to fixed English section names, while type 6 takes
                    // its name from a resource.
                    7 -> {
                        sectionName = if (secName == "") "News" else secName
                        listType = 7
                        val listFragment = ArticleListFragment()
                        listFragment.setListType(12)
                        listFragment.setFilterKey(selectedDataKey)
                        listFragment.setSectionName(sectionName)
                        listFragment.setArguments(d)
                        listFragment.setCategory(tagsByItem)
                        fragment = listFragment
                    }
                    // Unlike types 6 and 7, this branch sets no category.
                    8 -> {
                        sectionName = if (secName == "") "Promotions" else secName
                        listType = 8
                        val listFragment = ArticleListFragment()
                        listFragment.setListType(14)
                        listFragment.setFilterKey(selectedDataKey)
                        listFragment.setSectionName(sectionName)
                        listFragment.setArguments(d)
                        fragment = listFragment
                    }
                }
                // An item_type other than 6–8 leaves fragment null, so nothing is placed in the
                // frame and listType stays 0.
                fragment?.let { replaceContent(it, sectionName, false) }
            }
        }
    }

    private fun closeSearch() {
        // Clearing the text fires SearchTextWatcher with count 0, which hides the delete label
        // before the title view returns.
        txtSearchActionSearch.setText("")
        txtSearchActionSearch.clearFocus()
        inputMethodMgr.hideSoftInputFromWindow(txtSearchActionSearch.windowToken, 0)
        val actionBar = supportActionBar!!
        actionBar.customView = customActionView
    }

    /**
     * An empty frame gets a plain replace. Otherwise the current fragment is removed in the same
     * transaction before the replace. In this class addToBackStack is false at every call.
     */
    private fun replaceContent(fragment: Fragment, titleName: String, addToBackStack: Boolean) {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentById(R.id.MainFramContentContent) == null) {
            if (addToBackStack) {
                fragmentManager.beginTransaction()
                    .replace(R.id.MainFramContentContent, fragment)
                    .addToBackStack("DemoHome")
                    .commit()
            } else {
                fragmentManager.beginTransaction()
                    .replace(R.id.MainFramContentContent, fragment)
                    .commit()
            }
        } else if (addToBackStack) {
            fragmentManager.beginTransaction()
                .remove(fragmentManager.findFragmentById(R.id.MainFramContentContent)!!)
                .replace(R.id.MainFramContentContent, fragment)
                .addToBackStack("DemoHome")
                .commit()
        } else {
            fragmentManager.beginTransaction()
                .remove(fragmentManager.findFragmentById(R.id.MainFramContentContent)!!)
                .replace(R.id.MainFramContentContent, fragment)
                .commit()
        }
        // The title is set right after commit is scheduled, not after the transaction runs.
        lblActionTitle.text = TextFormatter.format(titleName)
    }
}
