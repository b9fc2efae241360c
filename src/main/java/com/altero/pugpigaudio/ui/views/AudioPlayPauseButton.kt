/*
 * A two-state image button that shows a play or pause icon based on isPlaying and sends each click
 * to the matching listener. Assigning isPlaying calls updateButtonState, which swaps the drawable,
 * content description and tint together. The one click listener set at construction reads
 * isPlaying at click time, so callers only keep isPlaying in sync with playback. Icons from
 * setPlayIcon or setPauseIcon are stored but appear only on the next isPlaying assignment.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

class AudioPlayPauseButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AudioImageButton(context, attrs, defStyleAttr) {

    /**
     * Every assignment refreshes the display, even when the value does not change.
     */
    var isPlaying: Boolean = false
        set(value) {
            field = value
            updateButtonState()
        }

    private var playTintColor: Int? = null
    private var pauseTintColor: Int? = null
    /**
     * These start as the resource defaults; a null drawable leaves setImageDrawable with no image
     * to show.
     */
    private var playDrawable: Drawable? = null
    private var pauseDrawable: Drawable? = null

    private val contentDescriptionPlay: String
    private val contentDescriptionPause: String
    var playOnClickListener: View.OnClickListener? = null
    var pauseOnClickListener: View.OnClickListener? = null

    init {
        playDrawable = AppCompatResources.getDrawable(context, R.drawable.play_circle)
        pauseDrawable = AppCompatResources.getDrawable(context, R.drawable.pause_circle)
        contentDescriptionPlay = StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
        contentDescriptionPause = StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)

        scaleType = ImageView.ScaleType.FIT_CENTER
        background = null

        // While playing, a click goes to pauseOnClickListener, otherwise to playOnClickListener;
        // if that listener is unset, the click does nothing.
        setOnClickListener {
            if (isPlaying) {
                pauseOnClickListener?.onClick(it)
            } else {
                playOnClickListener?.onClick(it)
            }
        }
        // The setter does not run for the property initializer, so the initial play state is drawn
        // explicitly here.
        updateButtonState()
    }

    /**
     * The tint is put on the drawable and also kept for imageTintList; nothing is redrawn until
     * isPlaying is next assigned.
     */
    fun setPlayIcon(playDrawable: Drawable, @ColorInt tint: Int) {
        playDrawable.setTint(tint)
        this.playTintColor = tint
        this.playDrawable = playDrawable
    }

    fun setPauseIcon(pauseDrawable: Drawable, @ColorInt tint: Int) {
        pauseDrawable.setTint(tint)
        this.pauseTintColor = tint
        this.pauseDrawable = pauseDrawable
    }

    private fun updateButtonState() {
        setImageDrawable(if (isPlaying) pauseDrawable else playDrawable)
        contentDescription = if (isPlaying) contentDescriptionPause else contentDescriptionPlay
        // The tint is applied here as imageTintList, so it follows the current state rather than
        // the drawable's own tint. Until an icon's tint is given, that icon shows untinted.
        imageTintList = (if (isPlaying) pauseTintColor else playTintColor)?.let { ColorStateList.valueOf(it) }
    }
}
