package com.velriza.app.custom

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Handler
import android.util.AttributeSet
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * TextView that appends characters to simulate the effect of a typewriter.
 */
class TypeWriterTextView : androidx.appcompat.widget.AppCompatTextView {
    private var mTypeface: Typeface? = null
    private var soundResId: Int? = null

    /** CharSequence to animate */
    internal var mText: CharSequence? = null
    /** Progress counter */
    internal var mIndex: Int = 0
    /** Delay between each character's insertion in milliseconds */
    internal var mDelay: Long = 50
    internal var cancelled = false
    /** Whether to play key-stroke sounds as characters are added */
    internal var mEnableSoundEffect = false
    /** Volume of key-stroke sounds */
    internal var mVolume: Float = 0.01F

    /**
     * Bound to the looper of the thread that builds the view; every tick runs there.
     */
    internal val mHandler = Handler()
    internal var mediaPlayer: MediaPlayer? = null

    internal var onAnimationListener: OnAnimationListener? = null

    constructor(context: Context) : super(context) {
        if (context != null) {
            setFont(context)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (context != null) {
            setFont(context)
        }
    }

    /** Stops the current animation; notifies the listener of the interruption when [isCancelled] is true. */
    fun cancel(isCancelled: Boolean = true) {
        cancelled = isCancelled
        // Clears every pending post on this handler, not only the character ticks.
        mHandler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
        if (isCancelled) {
            this.onAnimationListener?.onInterrupt()
        }
    }

    /** Appends a character to the text, and executes itself again after a certain amount of time. */
    private val characterAdder = object : Runnable {
        override fun run() {
            // A set flag ends the chain here and the listener gets onInterrupt.
            if (cancelled) {
                // Animation has been cancelled, don't continue it
                mHandler.removeCallbacksAndMessages(null)
                onAnimationListener?.onInterrupt()
                return
            }

            // subSequence takes the old index and then advances it, so the first tick shows "" and
            // a text of length n needs n+1 ticks. With "abc" and 50 ms, "abc" appears on the
            // fourth tick at about 200 ms.
            text = mText!!.subSequence(0, mIndex++)
            // Once the index passes the length the whole text is shown, so the chain stops and the
            // listener hears completion.
            if (mIndex <= mText!!.length) {
                if (mEnableSoundEffect) {
                    playKeyStroke()
                }
                mHandler.postDelayed(this, mDelay)
            } else {
                mediaPlayer?.release()
                mediaPlayer = null
                onAnimationListener?.onAnimationComplete()
            }
        }
    }

    /** Plays a keystroke sound. */
    internal fun playKeyStroke() {
        // The raw resource lookup runs only while no id is cached.
        if (soundResId == null) {
            soundResId = resources.getIdentifier("keypress", "raw", getContext().getPackageName())
        }
        if (soundResId != null) {
            val id = soundResId!!
            // One player is created and reused for every keystroke, and released when the text is
            // complete or cancelled.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, id)
            }
            // Plays the sound in a background coroutine
            GlobalScope.async {
                mediaPlayer?.setVolume(mVolume, mVolume)
                mediaPlayer?.start()
                mediaPlayer?.setOnSeekCompleteListener(object: MediaPlayer.OnSeekCompleteListener {
                    override fun onSeekComplete(mp: MediaPlayer) {
                        mp.release()
                    }
                })
            }
        }
    }

    private fun setFont(context: Context, myTypeFace: Typeface? = null) {
        var myTypeFace = myTypeFace
        if (myTypeFace == null) {
            if (mTypeface != null) {
                myTypeFace = mTypeface
            } else {
                myTypeFace = Typeface.createFromAsset(context.assets, "fonts/bubblegumsans_regular.ttf")
                mTypeface = myTypeFace
            }
        }
        setTypeface(myTypeFace)
    }

    /**
     * Animate the text with typewriter effect.
     */
    fun animateText(
            text: CharSequence,
            onAnimationListenerImpl: OnAnimationListener? = null,
            enableSoundEffect: Boolean = false,
            volume: Float = 0.05F
    ) {
        mText = text
        mIndex = 0
        // A new text types even after an earlier one was cancelled.
        cancelled = false

        setText("")
        // Drops any chain still pending from an earlier call, so two chains never append at once.
        mHandler.removeCallbacks(characterAdder)
        // The first tick comes one delay after this call, so the listener and sound settings set
        // below are in place before it reads them.
        mHandler.postDelayed(characterAdder, mDelay)

        onAnimationListener = onAnimationListenerImpl
        onAnimationListenerImpl?.onAnimationStart()
        mEnableSoundEffect = enableSoundEffect
        mVolume = volume
    }

    /**
     * Sets the delay between each character's insertion in milliseconds.
     */
    fun setCharacterDelay(millis: Long) {
        // Applies from the next tick that gets posted.
        mDelay = millis
    }

    interface OnAnimationListener {
        fun onAnimationStart()
        fun onAnimationComplete()
        fun onInterrupt()
    }
}
