/*
 * Supplies artwork bitmaps to Media3 as ListenableFutures, either by decoding embedded bytes or by
 * loading from a URI. URI loads first check a five-entry LRU cache keyed by the URI string, and on
 * a miss pass that cache and the optional target size to AudioBitmapUtils.retrieveBitmap.
 */
package com.altero.pugpigaudio.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.BitmapLoader
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigaudio.util.AudioBitmapUtils

class AudioBitmapLoader(val size: Size? = null): BitmapLoader {
    /**
     * LruCache counts entries by default, so this holds five bitmaps whatever their byte size.
     */
    private val bitmapCache = LruCache<String, Bitmap>(5)

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> {
        // Decoding runs at once on the calling thread; bytes that cannot be decoded give null, so
        // the future can complete with null.
        return CallbackToFutureAdapter.getFuture { completer ->
            completer.set(BitmapFactory.decodeByteArray(data, 0, data.size))
        }
    }
    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        return CallbackToFutureAdapter.getFuture { completer ->
            //Check cache
            val bitmap = bitmapCache.get(uri.toString())
            if (bitmap == null){
                // On a miss the future completes with the fetched bitmap, or null if none is fetched.
                AudioBitmapUtils.retrieveBitmap(uri.toString(), size, bitmapCache) { bitmapAny ->
                    completer.set(bitmapAny as Bitmap?)
                }
            }else{
                completer.set(bitmap)
            }
        }
    }

    override fun loadBitmapFromMetadata(metadata: MediaMetadata): ListenableFuture<Bitmap>? {
        val artworkUri = metadata.artworkUri
        val artworkData = metadata.artworkData
        when {
            // Non-empty embedded bytes win over the URI; an empty array falls through to the URI
            // case.
            artworkData != null && artworkData.isNotEmpty() -> return decodeBitmap(artworkData)
            artworkUri != null -> return loadBitmap(artworkUri)
            else -> {} // ignore
        }
        // With neither source, an already completed future holding null is returned instead of a
        // null future.
        return CallbackToFutureAdapter.getFuture { completer -> completer.set(null) }
    }

    override fun supportsMimeType(mimeType: String): Boolean {
        // Every MIME type is reported as supported.
        return true
    }
}
