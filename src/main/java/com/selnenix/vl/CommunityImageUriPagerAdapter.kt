/*
 * Shows a list of image URIs as swipeable pages, inflating one item view per URI and reporting
 * long presses by position. Callers swap the list through submit. Binding hides the loading row
 * and loads the URI directly into the image view.
 */
package com.selnenix.vl

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class CommunityImageUriPagerAdapter(
    private var items: List<Uri>,
    private val onItemLongTap: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<CommunityImageUriPagerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.communityImagePagerItemImage)
        val loadingWrap: LinearLayout = view.findViewById(R.id.communityImagePagerItemLoading)
    }

    /**
     * Replaces the list and rebinds every page, because no per-item difference is computed.
     */
    fun submit(newItems: List<Uri>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_community_image_pager, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.loadingWrap.visibility = View.GONE
        holder.imageView.visibility = View.VISIBLE
        holder.imageView.setImageURI(items[position])
        holder.itemView.setOnLongClickListener {
            // Reads the position at press time rather than at bind time, so it stays correct after
            // items move. NO_POSITION means the holder is being removed, so the press is not
            // consumed.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnLongClickListener false
            onItemLongTap?.invoke(pos)
            true
        }
    }
}
