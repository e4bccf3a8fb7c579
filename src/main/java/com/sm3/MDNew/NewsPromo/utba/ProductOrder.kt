/*
 * Shows the current company's cart as a list, lets the user change a row's quantity and note, and
 * sends the order as a message once a buyer name is given. The activity is its own list delegate
 * and click handler, and it binds rows from the string table in items. A short delayed post on the
 * main thread first fills that table, and it is read again after each edit. The wait, edit and
 * buyer dialogs are built on first use and then reused. Checkout saves the buyer name, builds the
 * order text, deletes the company's cart rows and finishes, while pressing back writes each row's
 * note and quantity back to storage.
 */
package com.sm3.MDNew.NewsPromo.utba

import android.app.Dialog
import android.content.DialogInterface
import android.database.DatabaseUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sm3.MDNew.ygn.R
import com.sm3.MDNew.ygn.sm3MDNew
import app.evsato.AppController
import app.ui.binding.OrderFormBinding
import decoration.SpacingItemDecoration
import text.TextFormatter
import app.adapter.AdapterDelegate
import app.adapter.ArticleAdapter
import app.adapter.ItemClickHandler
import app.adapter.ViewHolder

class ProductOrder : AppCompatActivity(), ItemClickHandler,
    AdapterDelegate {
    private lateinit var binding: OrderFormBinding
    private var pDialog: Dialog? = null
    private var orderEditDialog: Dialog? = null
    private var buyerFormDialog: Dialog? = null
    /**
     * Cart rows from queryItems, one string array per row: column 0 is read as the row id, 2 as
     * the name, 3 as the quantity, 6 as the note, 7 as the amount summed into the total, 8 as the
     * discount and 9 as the text put before the quantity in the order message; null is shown as an
     * empty cart.
     */
    private var items: Array<Array<String?>?>? = null
    private var orderAdapter: ArticleAdapter? = null
    private var itemType: String? = null
    private var buyerName: String? = null
    private var companyInfo: String? = null
    /**
     * Set in setupViews before any row is bound, and used to colour the quantity part of each
     * price line.
     */
    private var grayColor = 0
    private var languageIndex = 0
    private var useSingleIcon = false
    private var primaryColor = 0
    private var textColor = 0
    /**
     * Filters every cart query and the delete done at checkout; it stays empty when the extra is
     * absent.
     */
    private var companyId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = OrderFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // With no extras none of these are set, so the colours stay 0, companyId stays empty and
        // useSingleIcon stays false.
        intent.extras?.let {
            useSingleIcon = it.getBoolean(resources.getString(R.string.intentExtraIsUseSingleIcon))
            itemType = it.getString(resources.getString(R.string.intentExtraItemType))
            companyInfo = it.getString(resources.getString(R.string.intentExtraCompanyInfo))
            companyId = it.getString(resources.getString(R.string.intentExtraCurLat), "")
            primaryColor = it.getInt(
                resources.getString(R.string.intentExtraPrimaryColor),
                ContextCompat.getColor(this, R.color.MainCategoryListDark)
            )
            textColor = it.getInt(
                resources.getString(R.string.intentExtraTextColor),
                ContextCompat.getColor(this, R.color.color_black)
            )
        }
        // Runs after the extras are read, because it applies the colours and loads rows for
        // companyId.
        setupViews()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, position: Int) {
        val vh = viewHolder as MyViewHolder
        val o = items!![position]!!
        vh.itemNameView().text = TextFormatter.format(o[2])
        // Quantity and amount are joined by two spaces, so the range passed below runs from 0 to
        // the separator; for "2" and "3000" the text is "2  3000" and the range is 0 to 1.
        val priceText = o[3] + "  " + o[7]
        vh.priceView().text =
            sm3MDNew.core.colorizeText(
                priceText, 0, priceText.indexOf("  ", 0, true),
                grayColor
            )
        // A promo value that is empty or below 1 hides the line: "0" hides it and "1" shows "- "
        // followed by column 8.
        if (o[5].isNullOrEmpty() || o[5]!!.toInt() < 1) {
            vh.promoValueView().visibility = View.GONE
        } else {
            vh.promoValueView().visibility = View.VISIBLE
            vh.promoValueView().text = TextFormatter.format("- " + o[8])
        }
        if (o[6].isNullOrEmpty()) {
            vh.commentView().text = ""
        } else {
            vh.commentView().text = o[6]
        }
        // The block is shown when either the promo column or the note is non-empty, so a promo of
        // "0" with no note still shows the block while its value line stays hidden.
        if (!o[5].isNullOrEmpty() || !o[6].isNullOrEmpty()) {
            vh.promoInfoLayout().visibility = View.VISIBLE
        } else {
            vh.promoInfoLayout().visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.order_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Reports no rows until loadData has filled items, and also when the query returned null.
        return if (items == null) 0 else items!!.size
    }

    override fun onItemClick(position: Int, action: Int, viewHolder: ViewHolder, adapter: ArticleAdapter) {
        // In single-icon mode rows can't be edited, and setupList also hides checkout in this
        // mode.
        if (useSingleIcon) return
        showOrderItemEdit(position)
    }

    /**
     * Returns false, so a long press is reported as not handled.
     */
    override fun onItemLongClick(position: Int, action: Int, viewHolder: ViewHolder, adapter: ArticleAdapter):
            Boolean {
        return false
    }

    public override fun getItemViewType(position: Int): Int {
        return position
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the back handling of the superclass, and stores every row's current note and
        // quantity.
        sendComments()
    }

    private fun setupViews() {
        // The shared controller is created here if absent, because every later step, including the
        // wait dialog and the data load, calls into it.
        if (sm3MDNew.core == null) {
            sm3MDNew.core = AppController(this)
        }
        // Read before loadData, because showPleaseWait uses it to pick the localized wait label.
        languageIndex = sm3MDNew.core.getLanguageIndex(this)
        grayColor = ContextCompat.getColor(this, R.color.color_comment_gray)
        binding.titleLayout.setBackgroundColor(primaryColor)
        binding.orderLabel.apply {
            typeface = sm3MDNew.core.typeface
            setTextColor(textColor)
        }
        binding.priceLabel.apply {
            typeface = sm3MDNew.core.typeface
            setTextColor(textColor)
        }
        // These labels get the shared typeface only below API 26; the order and price labels above
        // get it on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            binding.apply {
                itemNameLabel.typeface = sm3MDNew.core.typeface
                discountPriceLabel.typeface = sm3MDNew.core.typeface
                totalLabel.typeface = sm3MDNew.core.typeface
                totalPriceLabel.typeface = sm3MDNew.core.typeface
                checkoutLabel.typeface = sm3MDNew.core.typeface
            }
        }
        binding.checkoutLabel.setOnClickListener { onCheckoutClick() }
        loadData()
    }

    // Shows the wait dialog, then reads the buyer name and the order rows on the main thread.
    private fun loadData() {
        val runnable = Runnable {
            buyerName = sm3MDNew.core.getBuyerName(this@ProductOrder)
            items = sm3MDNew.core.repository.queryItems(0, null, companyId)
            hidePleaseWait()
            setupList()
        }
        showPleaseWait()
        val handler = Handler(Looper.getMainLooper())
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 10L)
    }

    /**
     * Builds the buyer dialog once; onCheckoutClick reuses it and fills in the stored name each
     * time.
     */
    private fun showBuyerForm() {
        val marginWidth = resources.getDimension(R.dimen.Dimen_60).toInt()
        // Dialog width is the screen width minus the Dimen_60 margin, for example 1080 px minus
        // 180 px gives 900 px.
        val windowWidth = sm3MDNew.core.getScreenSize(this)[0] - marginWidth
        buyerFormDialog = Dialog(this, R.style.CustomDialogTheme).apply {
            window!!.requestFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.buyer_form_v2)
            findViewById<ConstraintLayout>(R.id.BuyerForm2ConstlMain).layoutParams.width =
                windowWidth
            val label = findViewById<TextView>(R.id.BuyerForm2LblTitle)
            label.setBackgroundColor(primaryColor)
            label.setTextColor(textColor)
            val textName = findViewById<EditText>(R.id.BuyerForm2TxtName)
            val btnSubmit = findViewById<TextView>(R.id.BuyerForm2LblSubmit)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                findViewById<TextView>(R.id.BuyerForm2LblName).typeface = sm3MDNew.core.typeface
                findViewById<TextView>(R.id.BuyerForm2LblNameStar).typeface = sm3MDNew.core.typeface
                btnSubmit.typeface = sm3MDNew.core.typeface
            }
            textName.typeface = null
            // Submission is checked in submitBuyerForm, which keeps the dialog open when the name
            // is blank.
            btnSubmit.setOnClickListener { view: View? -> submitBuyerForm(this) }
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    /**
     * Reuses the row layout, hiding its display part and showing its edit part, so one layout
     * serves both the list row and this dialog.
     */
    private fun showOrderEdit() {
        val marginWidth = resources.getDimension(R.dimen.Dimen_60).toInt()
        val windowWidth = sm3MDNew.core.getScreenSize(this)[0] - marginWidth
        orderEditDialog = Dialog(this, R.style.CustomDialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.order_item)
            // Each dismissal, whether by save, cancel or touch, goes through notifyPriceChanged.
            setOnDismissListener { dialogInterface: DialogInterface -> notifyPriceChanged(dialogInterface) }
            findViewById<ConstraintLayout>(R.id.OrderItemConstLMain).layoutParams.width =
                windowWidth
            findViewById<LinearLayout>(R.id.OrderItemLlShow).visibility = View.GONE
            findViewById<LinearLayout>(R.id.OrderItemLlEditInfo).visibility = View.VISIBLE
            val lblTitle = findViewById<TextView>(R.id.OrderItemLblTitle)
            lblTitle.visibility = View.VISIBLE
            lblTitle.setBackgroundColor(primaryColor)
            lblTitle.setTextColor(textColor)
            val lblInc = findViewById<TextView>(R.id.OrderItemLblInc)
            val lblDec = findViewById<TextView>(R.id.OrderItemLblDec)
            val lblQty = findViewById<TextView>(R.id.OrderItemLblQty)
            val textNote = findViewById<EditText>(R.id.OrderItemTxtNote)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                lblTitle.typeface = sm3MDNew.core.typeface
                lblInc.typeface = sm3MDNew.core.typeface
                lblDec.typeface = sm3MDNew.core.typeface
                lblQty.typeface = sm3MDNew.core.typeface
            }
            textNote.typeface = null
            findViewById<Button>(R.id.OrderItemEditBtnCancel).typeface = sm3MDNew.core.typeface
            findViewById<Button>(R.id.OrderItemEditBtnSave).typeface = sm3MDNew.core.typeface
        }
    }

    // Refreshes the list row whose position was last stored on the save button.
    private fun notifyPriceChanged(dialogInterface: DialogInterface) {
        // The tag is set only at the end of a save, so before the first save this returns without
        // refreshing. After that it keeps the last saved position.
        val tag = orderEditDialog!!.findViewById<Button>(R.id.OrderItemEditBtnSave)
            .getTag(R.id.id_item_info) ?: return
        binding.orderRecyclerView.adapter!!.notifyItemChanged(tag as Int)
    }

    private fun submitBuyerForm(dialog: Dialog) {
        // The name is trimmed, so input made only of spaces counts as empty and shows the toast.
        val buyerName =
            dialog.findViewById<EditText>(R.id.BuyerForm2TxtName).text.toString().trim()
        if (buyerName.isEmpty()) {
            Toast.makeText(this, "Please insert the require fields!", Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        // The name is stored before the order is sent, so the next checkout fills it in again.
        sm3MDNew.core.saveBuyerName(this, buyerName)
        saveOrder(buyerName)
        finish()
    }

    private fun saveOrder(name: String) {
        // With no rows nothing is deleted or sent, and submitBuyerForm still finishes the
        // activity.
        if (items == null) return
        // The message starts with the buyer name on its own line, then for each row with quantity
        // 1 or more its name line and column 9 followed by the quantity; rows below 1 are skipped.
        var orderMsg = "$name\n"
        for (i in items!!.indices) {
            val o = items!![i] ?: continue
            val qty = o[3]!!.toInt()
            if (qty >= 1) {
                orderMsg += o[2].toString() + "\n" + o[9] + qty.toString() + if (qty < 2) "" else ""
                if (i < items!!.size - 1) orderMsg += "\n"
            }
        }
        // Clears every cart row for this company with an escaped value, so after checkout the cart
        // is empty whatever the send does.
        sm3MDNew.core.repository.deleteRows(
            "tbl_product_order",
            "company_id = " + DatabaseUtils.sqlEscapeString(companyId)
        )
        sm3MDNew.core.sendSms(this, orderMsg, true, companyInfo)
    }

    private fun setupList() {
        // A null result shows the empty-cart layout and never creates the adapter, so the totals
        // and the list stay unset.
        if (items == null) {
            showEmptyCart()
            return
        }
        // The activity is passed as both the click handler and the delegate that creates and binds
        // the rows.
        orderAdapter =
            ArticleAdapter(this, this)
        binding.orderRecyclerView.apply {
            adapter = orderAdapter
            layoutManager = LinearLayoutManager(
                this@ProductOrder, RecyclerView.VERTICAL,
                false
            )
            val bgColor = ContextCompat.getColor(this@ProductOrder, R.color.color_list_bg)
            var colNo = 2
            var colSpacing = 20
            // Uses 2 columns with spacing 20 unless the display density is above 480, in which
            // case it uses 4 and 40.
            if (resources.displayMetrics.density > 480) {
                colNo = 4
                colSpacing = 40
            }
            addItemDecoration(
                SpacingItemDecoration(
                    this@ProductOrder, bgColor, colNo, colSpacing
                )
            )
        }
        // Totals are computed only here and after an edit, both times with a non-null items.
        updateTotals()
        if (useSingleIcon) binding.checkoutLabel.visibility = View.GONE
    }

    private fun onCheckoutClick() {
        // The dialog is built on first checkout only; the stored name, if any, overwrites whatever
        // was typed last time.
        if (buyerFormDialog == null) showBuyerForm()
        if (buyerName != null) {
            buyerFormDialog!!.findViewById<EditText>(R.id.BuyerForm2TxtName).setText(
                Editable.Factory.getInstance().newEditable(buyerName.toString())
            )
        }
        buyerFormDialog!!.show()
    }

    /**
     * Replaces the main layout with the no-data layout, and its button leaves through
     * onBackPressed, which also runs sendComments.
     */
    private fun showEmptyCart() {
        binding.mainLayout.visibility = View.GONE
        binding.noDataLayout.visibility = View.VISIBLE
        binding.apply {
            noDataLabel.typeface = sm3MDNew.core.typeface
            shoppingLabel.typeface = sm3MDNew.core.typeface
            noDataLabel.text = TextFormatter.format("No item in cart.")
            shoppingLabel.text =
                TextFormatter.format("CONTINUE SHOPPING")
            shoppingLabel.setOnClickListener { v -> onBackPressed() }
        }
    }

    /**
     * The dialog and its views are shared, but the listeners are bound again on each call, so they
     * capture the current position and row.
     */
    private fun showOrderItemEdit(position: Int) {
        if (orderEditDialog == null) showOrderEdit()
        val o = items!![position]!!
        orderEditDialog!!.apply {
            findViewById<TextView>(R.id.OrderItemLblTitle).text =
                TextFormatter.format(o[2])
            val lblQty = findViewById<TextView>(R.id.OrderItemLblQty)
            lblQty.text = o[3]
            val textNote = findViewById<EditText>(R.id.OrderItemTxtNote)
            // Cleared first so that a row with no note doesn't show the note left from the
            // previous row.
            textNote.text.clear()
            if (!o[6].isNullOrEmpty()) {
                textNote.setText(
                    Editable.Factory.getInstance().newEditable(
                        o[6].toString()
                    )
                )
                textNote.setSelection(o[6]!!.length)
            }
            findViewById<Button>(R.id.OrderItemEditBtnCancel)
                .setOnClickListener { v: View? -> orderEditDialog!!.dismiss() }
            val btnSave = findViewById<Button>(R.id.OrderItemEditBtnSave)
            // The dialog is dismissed before the row is written, and the quantity and note are
            // read from the dialog views afterwards.
            btnSave.setOnClickListener { v: View ->
                orderEditDialog!!.dismiss()
                val qtyText = lblQty.text.toString()
                val noteText = textNote.text.toString()
                // A quantity below 1 deletes the row by its id; otherwise note and quantity are
                // written in that order, as in sendComments.
                if (qtyText.toInt() < 1) {
                    val id = items!![position]!![0]!!
                    sm3MDNew.core.repository.deleteById("tbl_product_order", id.toInt())
                } else {
                    val values = arrayOf(noteText, qtyText)
                    val id = items!![position]!![0]!!
                    sm3MDNew.core.repository.updateQuantity(values, id)
                }
                // The rows are read again after the write, so a deleted row disappears and an
                // empty cart switches to the empty-cart layout.
                items = sm3MDNew.core.repository.queryItems(0, null, companyId)
                if (items == null) {
                    showEmptyCart()
                } else {
                    orderAdapter!!.notifyDataSetChanged()
                    updateTotals()
                }
                // Stores the edited position for notifyPriceChanged, which reads it when the
                // dialog is dismissed.
                btnSave.setTag(R.id.id_item_info, position)
            }
            findViewById<TextView>(R.id.OrderItemLblInc).setOnClickListener { view: View ->
                val s = lblQty.text.toString().trim()
                var q = 0
                if (s.isNotEmpty()) q = s.toInt()
                q += 1
                lblQty.text = q.toString()
            }
            findViewById<TextView>(R.id.OrderItemLblDec).setOnClickListener { view: View ->
                val s = lblQty.text.toString().trim()
                var q = 0
                if (s.isNotEmpty()) q = s.toInt()
                q -= 1
                // The quantity never goes below 0: "1" becomes "0", and "0" stays "0"; saving 0
                // deletes the row.
                if (q > 0) lblQty.text =
                    q.toString() else lblQty.text = "0"
            }
        }
        orderEditDialog!!.show()
    }

    private fun updateTotals() {
        // The discount is subtracted from the summed amounts: with amounts 3000 and 2000 and
        // discounts 500 and 0, the labels show "- 500" and 4500.
        val discountPrice = sumDiscount()
        binding.discountPriceLabel.text =
            TextFormatter.format("- $discountPrice")
        val s = (sumTotal() - discountPrice).toString()
        binding.totalPriceLabel.text = TextFormatter.format(s)
    }

    private fun sumDiscount(): Int {
        var sum = 0
        // Every row must have a numeric column 8 and every row must be non-null; a null items
        // fails here, so callers check it first.
        items!!.forEach { sum += it!![8]!!.toInt() }
        return sum
    }

    private fun sumTotal(): Int {
        var sum = 0
        // Column 7 is summed as the gross amount, the same value shown after the quantity in each
        // row.
        items!!.forEach { sum += it!![7]!!.toInt() }
        return sum
    }

    private fun showPleaseWait() {
        // Created once, with the label chosen by languageIndex from the wait-label array.
        if (pDialog == null) pDialog = sm3MDNew.core.viewBuilder.createWaitDialog(
            this,
            resources.getStringArray(R.array.PleaseWaitLabels)[languageIndex]
        )
        // Does nothing if the dialog is already visible, so a second call doesn't show it twice.
        if (pDialog!!.isShowing) return
        pDialog!!.show()
    }

    private fun hidePleaseWait() {
        // Safe to call before showPleaseWait has ever run; it then does nothing.
        if (pDialog == null) return
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Writes back every non-null row's note and quantity as they are held in items, which the edit
     * dialog keeps up to date by reading the rows again after each save.
     */
    private fun sendComments() {
        if (items == null) return
        items!!.forEach {
            if (it != null) {
                val values = arrayOf(it[6], it[3])
                val id = it[0]!!
                sm3MDNew.core.repository.updateQuantity(values, id)
            }
        }
    }

    /**
     * Finds the row views once per holder and gives the text a blank start before onBindViewHolder
     * fills it.
     */
    private inner class MyViewHolder(itemView: View) : ViewHolder(itemView) {
        private val itemNameTextView: TextView
        private val priceTextView: TextView
        private val commentTextView: TextView
        private val promoValueTextView: TextView
        private val promoInfoLayoutView: LinearLayout

        init {
            promoInfoLayoutView = itemView.findViewById(R.id.OrderItemLlPromoInfo)
            itemNameTextView = itemView.findViewById(R.id.OrderItemLblItemName)
            priceTextView = itemView.findViewById(R.id.OrderItemLblPrice)
            commentTextView = itemView.findViewById(R.id.OrderItemLblComment)
            promoValueTextView = itemView.findViewById(R.id.OrderItemLblItemPromoValue)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                itemNameTextView.typeface = sm3MDNew.core.typeface
                priceTextView.typeface = sm3MDNew.core.typeface
                promoValueTextView.typeface = sm3MDNew.core.typeface
            }
            // The note keeps the system typeface on every version, while the other labels get the
            // shared one below API 26.
            commentTextView.typeface = null
            itemNameTextView.text = ""
            priceTextView.text = ""
            commentTextView.text = ""
            promoValueTextView.text = ""
            // Notes are limited to two lines when rows are editable; in single-icon mode the limit
            // isn't set.
            if (!useSingleIcon) commentTextView.maxLines = 2
        }

        fun priceView(): TextView {
            return priceTextView
        }

        fun commentView(): TextView {
            return commentTextView
        }

        fun promoValueView(): TextView {
            return promoValueTextView
        }

        fun itemNameView(): TextView {
            return itemNameTextView
        }

        fun promoInfoLayout(): LinearLayout {
            return promoInfoLayoutView
        }
    }
}
