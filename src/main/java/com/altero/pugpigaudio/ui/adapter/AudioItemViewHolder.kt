/*
 * Binds one MediaItem into a row of an audio track list and forwards taps on the row to the
 * supplied callback. onBind first stores the item and fills the fields every row shares: title,
 * artwork from the shared bitmap cache or a fallback, duration, subtitle and their separator. It
 * then branches on the view type. History rows hide the download controls and drag handle. Queue
 * rows tint their icons, wire download and cancel taps to AudioDownloadManager, and ask it for the
 * item's download state.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class AudioItemViewHolder(
        private val binding: ViewAudioItemBinding,
        private val onClickMediaItem: (MediaItem) -> Unit
) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

    /**
     * Null until the first onBind, so a tap before binding does nothing; every later bind method
     * reads the item from here.
     */
    private var mediaItem: MediaItem? = null

    /**
     * Read from the theme on first use and then kept for this holder's lifetime, even if the theme
     * changes later.
     */
    private val fallbackImage: Drawable by lazy {
        App.getTheme().audioplayer_tracklist_cell_default_image
    }

    init {
        itemView.setOnClickListener(this)
        (binding.downloading.drawable as AnimationDrawable).apply {
            callback = binding.downloading
            setVisible(true, true)
            start()
        }
    }

    override fun onClick(view: View) {
        mediaItem?.let { onClickMediaItem(it) }
    }

    fun onBind(mediaItem: MediaItem, bitmapCache: LruCache<String, Bitmap>) {
        this.mediaItem = mediaItem
        // Shared fields are bound before the type-specific step, which also reads the stored item
        // for its content description.
        onBindViewHolder(bitmapCache)
        // view type 0 is a history cell, 1 is a queue cell
        when (itemViewType) {
            0 -> onBindHistory()
            1 -> onBindQueue()
        }
    }

    fun showDownloadingIcon() {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.VISIBLE
    }

    fun showDownloadIcon() {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.VISIBLE
        binding.downloading.visibility = View.GONE
    }

    fun hideDownloadIcons() {
        binding.downloadFrame.visibility = View.GONE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.GONE
    }

    private fun onBindViewHolder(bitmapCache: LruCache<String, Bitmap>) {
        binding.theme = App.getTheme()
        binding.title.text = mediaItem?.title

        // Any non-empty URI string goes to the bitmap loader, with the fallback image and the
        // shared cache passed along.
        mediaItem?.artworkUri.toString().let {
            if (it.isNotEmpty()) {
                AudioBitmapUtils.applyBitmapToImageView(it, binding.image, fallbackImage, null, bitmapCache, null)
            } else {
                binding.image.setImageDrawable(fallbackImage)
            }
        }

        // Duration is treated as seconds; when it is null, the elvis branch hides the text instead
        // of leaving a recycled row's old value.
        mediaItem?.duration?.let {
            binding.duration.text = TimeUtils.getReadableAbbreviatedTime(it, TimeUnit.SECONDS)
            binding.duration.visibility = View.VISIBLE
        } ?: let {
            binding.duration.visibility = View.GONE
        }

        mediaItem?.subtitle.let { str ->
            if (str.isNullOrEmpty()) {
                binding.subtitle.visibility = View.GONE
            } else {
                binding.subtitle.text = str
                binding.subtitle.visibility = View.VISIBLE
            }
        }

        // This must run after the duration and subtitle blocks, because it reads the visibility
        // they just set; the separator shows only when both are visible.
        binding.separator.visibility = if (binding.duration.visibility == View.VISIBLE && binding.subtitle.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    private fun onBindQueue() {
        val theme = App.getTheme()

        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_up_next)

        binding.download.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_download_icon)
        binding.downloading.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_downloading_icon)

        // SRC_ATOP recolours only the icon's opaque pixels with the theme tint.
        binding.download.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        binding.downloading.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        binding.handle.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_dragbutton_tintcolor, BlendModeCompat.SRC_ATOP)

        // Listeners are replaced on each bind and read the stored item when tapped, so a recycled
        // holder acts on the item it currently shows.
        binding.download.setOnClickListener {
            mediaItem?.let { mediaItem ->
                App.getAnalytics().trackAudioDownloadTapped(mediaItem, mediaItem.duration, "queue_download_individual")
            }
            AudioDownloadManager.download(mediaItem)
        }

        binding.downloading.setOnClickListener {
            mediaItem?.let { AudioDownloadManager.remove(it) }
        }

        mediaItem?.let { mediaItem ->
            val mediaId = mediaItem.mediaId
            // The media id is captured now so the callback can compare it with whatever item the
            // holder shows when the result arrives.
            AudioDownloadManager.stateForMediaItem(mediaItem, IRunnableWith<Int> {
                // ignore results for an item this holder no longer shows
                if (mediaId != this.mediaItem?.mediaId) return@IRunnableWith
                // States map as follows: negative or unlisted values (for example 1) show the
                // download icon, 0 or 2 show the downloading animation, and 3 hides both.
                when {
                    it < 0 -> showDownloadIcon()
                    it == 0 || it == 2 -> showDownloadingIcon()
                    it == 3 -> hideDownloadIcons()
                    else -> showDownloadIcon()
                }
            })
        }
    }

    private fun onBindHistory() {
        hideDownloadIcons()
        // History rows cannot be reordered, so the drag handle and its spacing are removed.
        binding.handleSpace.visibility = View.GONE
        binding.handle.visibility = View.GONE
        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_history)
    }

    /**
     * Builds the accessibility text in the order title, duration, subtitle and action. With a null
     * duration and an empty subtitle, the result is just the title, ", " and the action string.
     */
    private fun contentDescription(actionStringId: Int): String {
        val duration = mediaItem?.duration
        val title = mediaItem?.title
        val durationSummary = if (duration == null) {
            ""
        } else {
            ", " + TimeUtils.getReadableLongTime(duration, TimeUnit.SECONDS)
        }
        val subtitle = if (mediaItem?.subtitle.isNullOrEmpty()) {
            ""
        } else {
            ", " + mediaItem?.subtitle
        }
        return title + durationSummary + subtitle + ", " + StringUtils.getLocalisableString(actionStringId)
    }

}
