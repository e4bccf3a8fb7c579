/*
 * Lists one company's product categories and opens the products of a tapped category in this
 * fragment's place. The fragment is both the delegate and the click handler of its ArticleAdapter,
 * so counts, rows and taps all come back here. setItemType must run before the view is created,
 * because its company id drives the query in onViewCreated. The list type and the selection
 * callback are read on each tap. The rows are loaded once per view, and the adapter is attached
 * only after they are loaded.
 */
package app.article.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder
import app.evsato.AppController
import app.ui.binding.ContentRecyclerViewBinding
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import text.TextFormatter

/**
 * A shop's product categories (UTBABsnCategoryMain's first page): a row for each; a tap shows the category's products
 * in its place (a ProductListFragment of the list type) and tells the listener (position, category key, name).
 */
class CategoryListFragment : Fragment(), ItemClickHandler, AdapterDelegate {

    companion object {
        /** ProductListFragment's search mode that lists the products of one category key. */
        private const val PRODUCTS_OF_CATEGORY = 13

        /**
         * This is the search mode used unless setListType gives another.
         */
        fun defaultListType(): Int = PRODUCTS_OF_CATEGORY
    }

    private var binding: ContentRecyclerViewBinding? = null

    // [0] id, [1] name, [2] key (the category the products are filtered by)
    private var categories: Array<Array<String?>>? = null

    private var companyInfo: Array<String>? = null
    private var listType: Int = defaultListType()
    private var companyId: String = ""
    private var onSelectionChanged: ((Int, String, String) -> Unit)? = null

    fun setListType(listType: Int) {
        this.listType = listType
    }

    /** The company whose categories are listed (its id). */
    fun setItemType(companyId: String) {
        this.companyId = companyId
    }

    fun setOnSelectionChanged(listener: (Int, String, String) -> Unit) {
        this.onSelectionChanged = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Creates the shared controller when none exists yet, because the query, the typeface and
        // the holders below all use it.
        if (sm3MDNew.core == null) sm3MDNew.core = AppController(requireContext())
        companyInfo = arguments?.getStringArray(getString(R.string.intentExtraCompanyInfo))

        val root = inflater.inflate(R.layout.content_recycler_view, container, false)
        binding = ContentRecyclerViewBinding.bind(root)
        // Only the recycler of the shared layout is used.
        binding!!.listView.visibility = View.GONE
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding!!.recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        categories = sm3MDNew.core.repository.getCategories(companyId, "", null)
        binding!!.recyclerView.adapter = ArticleAdapter(this, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * While categories is null there are no rows, so binding never runs before the load.
     */
    override fun getItemCount(): Int = categories?.size ?: 0

    /**
     * There is a single row kind; the value only has to stay constant.
     */
    override fun getItemViewType(position: Int): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        CategoryViewHolder(layoutInflater.inflate(R.layout.row1, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as CategoryViewHolder).label.text = TextFormatter.format(categories!![position][1])
    }

    override fun onItemClick(position: Int, viewType: Int, holder: ViewHolder, adapter: ArticleAdapter) {
        // A null list, or a position outside the loaded rows, ends the tap without doing anything.
        val category = categories?.getOrNull(position) ?: return

        val fragment = ProductListFragment()
        fragment.arguments = Bundle().apply {
            putStringArray(getString(R.string.intentExtraCompanyInfo), companyInfo)
        }
        fragment.setCategoryFilter(companyId)
        fragment.setSearchMode(listType)
        // A null key or name becomes "", so neither the product list nor the callback gets null.
        val key = category[2] ?: ""
        val name = category[1] ?: ""
        fragment.setSearchField(key)
        fragment.setStatusText(name)
        // id is the container this fragment sits in, so the product list replaces it there. No
        // back-stack entry is added.
        parentFragmentManager.beginTransaction().replace(id, fragment).commit()

        // commit only schedules the swap, so the listener runs before the product list is shown.
        onSelectionChanged?.invoke(position, key, name)
    }

    private inner class CategoryViewHolder(itemView: View) : ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.r1_Lbl)

        init {
            // The typeface is set once for each holder, not on every bind.
            label.typeface = sm3MDNew.core.typeface
        }
    }
}
