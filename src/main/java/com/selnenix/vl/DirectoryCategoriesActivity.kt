/*
 * Shows the directory categories, first from a local cache and then refreshed from the network on
 * a background thread. onCreate binds the views and calls loadCategories. That method renders any
 * cached list at once, fetches and saves a fresh list off the UI thread, then re-renders it back
 * on the UI thread. The loading flag stops fetches from overlapping. Tapping a row opens
 * DirectoryListingsActivity with that category's id and name.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class DirectoryCategoriesActivity : AppCompatActivity() {
    private lateinit var categoriesList: LinearLayout
    private lateinit var categoriesProgress: ProgressBar
    private lateinit var categoriesError: TextView
    private lateinit var categoriesEmpty: TextView
    /**
     * Set true before the fetch thread starts and reset to false on both the success and the
     * failure path, so a later call can fetch again.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_directory_categories)
        WindowInsetsHelper.applyToContentRoot(this)

        categoriesList = findViewById(R.id.directoryCategoriesList)
        categoriesProgress = findViewById(R.id.directoryCategoriesProgress)
        categoriesError = findViewById(R.id.directoryCategoriesError)
        categoriesEmpty = findViewById(R.id.directoryCategoriesEmpty)
        findViewById<android.view.View>(R.id.directoryCategoriesBack).setOnClickListener { finish() }

        loadCategories()
    }

    private fun setLoading(value: Boolean) {
        loading = value
        categoriesProgress.visibility = if (value) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun loadCategories() {
        // A call made while a fetch is still pending returns at once and leaves the views
        // untouched.
        if (loading) return
        val cached = DirectoryCache.readCategories(this)
        // Cached rows are drawn right away so the screen is not blank during the fetch; the
        // fetched list later replaces them.
        if (cached.isNotEmpty()) {
            renderCategories(cached)
            categoriesError.visibility = android.view.View.GONE
        } else {
            categoriesList.removeAllViews()
            categoriesError.visibility = android.view.View.GONE
            categoriesEmpty.visibility = android.view.View.GONE
        }

        setLoading(true)
        Thread {
            try {
                val categories = DirectoryApi.fetchCategories(100, 0)
                DirectoryCache.saveCategories(this, categories)
                // Views may only be changed on the UI thread, so rendering and clearing the flag
                // are posted back with runOnUiThread.
                runOnUiThread {
                    renderCategories(categories)
                    setLoading(false)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // The error text appears only when no rows are on screen, so a failed refresh
                    // over cached rows leaves them showing with no message.
                    if (categoriesList.childCount == 0) {
                        categoriesError.visibility = android.view.View.VISIBLE
                        categoriesError.text = getString(R.string.directory_categories_load_error)
                    }
                    setLoading(false)
                }
            }
        }.start()
    }

    private fun renderCategories(categories: List<DirectoryCategoryDto>) {
        // Clearing first makes each render replace the rows rather than append: five cached rows
        // followed by seven fetched ones leave seven.
        categoriesList.removeAllViews()
        categories.forEach { category ->
            val row = layoutInflater.inflate(R.layout.item_directory_category, categoriesList, false)
            row.findViewById<TextView>(R.id.itemDirectoryCategoryTitle).text = category.name
            val icon = row.findViewById<ImageView>(R.id.itemDirectoryCategoryIcon)
            loadCategoryIcon(icon, category.iconUrl)
            row.setOnClickListener {
                startActivity(
                    Intent(this, DirectoryListingsActivity::class.java)
                        .putExtra("category_id", category.id)
                        .putExtra("category_name", category.name),
                )
            }
            categoriesList.addView(row)
        }
        // Driven by the rows actually added, so a fetched empty list shows the empty message even
        // after a cached render.
        categoriesEmpty.visibility = if (categoriesList.childCount == 0) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun loadCategoryIcon(view: ImageView, iconUrl: String?) {
        DirectoryImageCache.load(view, iconUrl, R.drawable.ic_tile_news)
    }
}
