/*
 * Shows two favourite tabs, an article list and a product highlight list, by swapping one fragment
 * at a time into a single container. onCreate reports the screen name to Firebase Analytics, loads
 * the company record for the app's company id and builds both fragments once, keyed by their tab
 * view ids. setupTabs then styles and wires the two tabs and shows the first one. The same
 * fragment instances are reused on every switch, and currentTab stops a tab from replacing itself.
 */
package com.sm3.MDNew.NewsPromo.utba.favourite

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.article.list.ArticleListFragment
import app.evsato.AppController
import app.ui.binding.FavouriteTabBinding
import text.TextFormatter
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3DIRApplication
import com.sm3.MDNew.ygn.sm3MDNew
import ui.highlight.ProductHighlightListFragment

class FavouriteTabActivity : AppCompatActivity() {
private lateinit var binding: FavouriteTabBinding
    /**
     * Maps a tab view id to its fragment, filled once by createTabFragments and read by the tab
     * click handlers.
     */
    private val fragmentsByTab = mutableMapOf<Int, Fragment>()
    private var companyInfo: Array<String>? = null
    /**
     * Id of the tab view last shown. It starts at 0, which is never a resource id, so the first
     * showTabFragment call always goes through.
     */
    private var currentTab = 0

    /**
     * The single container both tab fragments are placed into.
     */
    private val containerId = R.id.FavTabFragmentFlData

    /**
     * A second tap on the tab already showing does nothing. With animate set and a fragment
     * already in the container, the transaction removes that fragment and then replaces the
     * container's content; otherwise it only replaces.
     */
    private fun showTabFragment(fragment: Fragment, animate: Boolean, @IdRes tabId: Int) {
        if (currentTab == tabId) {
            return
        }

        currentTab = tabId
        val currentFragment = supportFragmentManager.findFragmentById(containerId)

        if (animate && currentFragment != null) {
            supportFragmentManager.beginTransaction()
                .remove(currentFragment)
                .replace(containerId, fragment)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .commit()
        }
    }

    private fun initCompanyInfo() {
        if(sm3MDNew.core == null)
            sm3MDNew.core = AppController(this)

        val cr = sm3MDNew.core!!.repository
        val companyId = resources.getString(R.string.companyID)
        // The companyID string resource must be numeric; the record it returns goes into both
        // fragments' arguments.
        companyInfo = cr.getCompanyInfo(companyId.toInt())

        createTabFragments()
    }

    private fun createTabFragments() {
        val articleListFragment = ArticleListFragment()
        val productListFragment = ProductHighlightListFragment()

        // Both fragments receive this same Bundle, holding the company record under the
        // company-info key.
        val args = Bundle()
        args.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)

        articleListFragment.arguments = args
        articleListFragment.setTagsEnabled(true)
        articleListFragment.setScreenNameSafe("")
        val analyticsToken = resources.getString(R.string.NewsPromoFNBFavouriteDetailScreenName)
        articleListFragment.setAnalyticsScreenName2(analyticsToken)

        productListFragment.setArguments(args)
        productListFragment.searchMode = true
        productListFragment.actionBarHeight = resources.getDimension(R.dimen.Dimen_60).toInt()
        val analyticsTokenProduct = resources.getString(R.string.NewsPromoPdHighlightFavouriteDetailScreenName)
        productListFragment.analyticsScreenName = analyticsTokenProduct

        fragmentsByTab[R.id.FavTabFragmentTabV1] = articleListFragment
        fragmentsByTab[R.id.FavTabFragmentTabV2] = productListFragment
    }

    /**
     * Must run after createTabFragments, since it shows the stored fragments. Each tab's click
     * handler moves the underline to itself and shows its fragment; at the end tab 2's underline
     * is hidden and tab 1 is shown without animation, so the first tab appears selected.
     */
    private fun setupTabs() {
        val colorWhite = ContextCompat.getColor(this, R.color.color_white)


        binding.backButton.typeface = sm3MDNew.core!!.typeface
        binding.backButton.setTextColor(colorWhite)
        binding.backButton.setOnClickListener {
            finish()
        }

        // Tab 1 (Fnb)
        val tab1Binding = binding.FavTabFragmentTabV1
        val tab2Binding = binding.FavTabFragmentTabV2

        // Underline
        val tab1Line = tab1Binding.underlineLayout
        val tab2Line = tab2Binding.underlineLayout

        // Tab 1
        tab1Binding.textLabel.typeface = sm3MDNew.core!!.typeface
        tab1Binding.textLabel.text = TextFormatter.format("F&B")
        tab1Binding.textLabel.setTextColor(colorWhite)
        // Tab 2
        tab2Binding.textLabel.typeface = sm3MDNew.core!!.typeface
        tab2Binding.textLabel.text = TextFormatter.format("Product Highlight")
        tab2Binding.textLabel.setTextColor(colorWhite)

        // Click listeners for tabs
        tab1Binding.root.setOnClickListener {
            // The underline moves before the fragment changes, and it still moves when the tab is
            // already showing.
            tab1Line.visibility = View.VISIBLE
            tab2Line.visibility = View.INVISIBLE

            fragmentsByTab[R.id.FavTabFragmentTabV1]?.let {
                showTabFragment(it, true, R.id.FavTabFragmentTabV1)
            }
        }

        tab2Binding.root.setOnClickListener {
            tab2Line.visibility = View.VISIBLE
            tab1Line.visibility = View.INVISIBLE

            fragmentsByTab[R.id.FavTabFragmentTabV2]?.let {
                showTabFragment(it, true, R.id.FavTabFragmentTabV2)
            }
        }

        tab2Line.visibility = View.INVISIBLE
        fragmentsByTab[R.id.FavTabFragmentTabV1]?.let {
            showTabFragment(it, false, R.id.FavTabFragmentTabV1)
        }
    }

    /**
     * Results are passed on to whichever fragment currently fills the container.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(containerId)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FavouriteTabBinding.inflate(layoutInflater)
        val view = binding.getRoot()
        setContentView(view)

        val analytics = (application as sm3DIRApplication).firebaseAnalytics
        val screenName = resources.getString(R.string.NewsPromoUTBAFavouriteScreenName)
        analytics.setCurrentScreen(this, screenName, null)

        // initCompanyInfo runs first because setupTabs shows the fragments that it creates.
        initCompanyInfo()
        setupTabs()

    }
}
