package com.selnenix.vl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import coil.load

/**
 * Pages of post photos by URL for the View-based my-posts screen; relative /uploads/ paths are
 * resolved against the media host. The loading overlay shows until the photo arrives or fails.
 */
class CommunityImageUrlPagerAdapter(
    private val items: List<String>,
) : RecyclerView.Adapter<CommunityImageUrlPagerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.communityImagePagerItemImage)
        val loadingWrap: LinearLayout = view.findViewById(R.id.communityImagePagerItemLoading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_community_image_pager, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.loadingWrap.visibility = View.VISIBLE
        holder.imageView.load(CommunityPresentation.safeImageUrl(items[position], CommunityPresentation.MEDIA_BASE)) {
            error(R.drawable.img_news_1)
            listener(onSuccess = { _, _ -> holder.loadingWrap.visibility = View.GONE }, onError = { _, _ -> holder.loadingWrap.visibility = View.GONE })
        }
    }
}
