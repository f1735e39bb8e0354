/*
 * Shows purchasable items in a RecyclerView, with a title, a description and a button on each row,
 * and reports button taps to a PurchaseItemListener. Each holder gets its own click listener,
 * which reads the adapter's listener field at tap time, so replacing or clearing that field later
 * affects rows already created. Binding fills the row from the item at that position and
 * re-attaches the button handler for that item.
 */
package co.talnotec.rica.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import co.talnotec.ui.BaseViewHolder
import co.talnotec.rica.R
import co.talnotec.rica.activity.PurchaseActivity.PurchaseItem

class PurchaseAdapter(private val items: List<PurchaseItem>, listener: PurchaseItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Nullable so it can be cleared; a tap while it is null does nothing.
     */
    var listener: PurchaseItemListener? = listener

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder  =
            createPurchaseHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) =
            bindPurchaseHolder(holder as PurchaseViewHolder?, position)

    fun createPurchaseHolder(group: ViewGroup?, viewType: Int) : PurchaseViewHolder {
        val view = LayoutInflater.from(group?.context).inflate(R.layout.item_view_purchase, group, false)

        val clickListener = object : PurchaseViewHolder.PurchaseClickListener {
            override fun onPurchaseClick(item: PurchaseItem) {
                listener?.onPurchaseSelected(item)
            }
        }

        return PurchaseViewHolder(view, clickListener)
    }

    fun bindPurchaseHolder(holder: PurchaseViewHolder?, position: Int) {
        holder?.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    interface PurchaseItemListener {
        fun onPurchaseSelected(item: PurchaseItem)
    }

    class PurchaseViewHolder(itemView: View, listener: PurchaseViewHolder.PurchaseClickListener) : BaseViewHolder<Any>(itemView) {

        var listener: PurchaseClickListener? = listener

        override fun onBind(item: Any) = bindPurchase(item as PurchaseItem?)

        protected fun bindPurchase(item: PurchaseItem?) {
            // A null item leaves the row's views as they were.
            if (item != null) {
                itemView.findViewById<TextView>(R.id.titleTextView).text = item.title

                itemView.findViewById<TextView>(R.id.descriptionTextView).text = item.description

                // A purchased item shows the downloaded label instead of its price; the button
                // stays clickable in both cases.
                if (item.purchased) itemView.findViewById<Button>(R.id.purchaseButton).text = resources.getString(R.string.downloaded)
                else itemView.findViewById<Button>(R.id.purchaseButton).text = item.price

                // The handler is set again on every bind, so a recycled row reports the item it
                // now shows, not the one it showed before.
                itemView.findViewById<Button>(R.id.purchaseButton).setOnClickListener { listener?.onPurchaseClick(item) }
            }
        }

        interface PurchaseClickListener {
            fun onPurchaseClick(item: PurchaseItem)
        }
    }
}
