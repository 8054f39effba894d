/*
 * Keeps one process-wide disk cache for community videos under the app cache directory and hands
 * out cache-backed data source factories sized by the requested megabytes. The cache is rebuilt
 * only when the clamped limit changes, and a limit of zero deletes it and yields null.
 */
package com.selnenix.vl

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

@UnstableApi
internal object CommunityVideoCache {
    private var cache: SimpleCache? = null
    /**
     * -1 never equals a clamped request, so the first call always builds or deletes the cache.
     */
    private var limit = -1

    @Synchronized
    fun factory(context: Context, requested: Int): CacheDataSource.Factory? {
        // Example: 250 becomes 100, giving 100 × 1,048,576 = 104,857,600 bytes; -5 becomes 0.
        val next = requested.coerceIn(0, 100)
        if (next != limit) {
            // The old cache is released before the same directory is reopened with the new evictor
            // or deleted.
            cache?.release()
            cache = null
            val directory = File(context.cacheDir, "community-video")
            if (next == 0) {
                SimpleCache.delete(directory, StandaloneDatabaseProvider(context))
            } else {
                cache = SimpleCache(
                    directory,
                    LeastRecentlyUsedCacheEvictor(next * 1_048_576L),
                    StandaloneDatabaseProvider(context),
                )
            }
            limit = next
        }
        return cache?.let {
            // FLAG_IGNORE_CACHE_ON_ERROR lets reads fall through to the network when the cache
            // fails.
            CacheDataSource.Factory()
                .setCache(it)
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
    }
}
