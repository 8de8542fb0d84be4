/*
 * TaggedDelegate pairs one object with an integer tag, and each method casts that object to the
 * type it expects. The ContentInfo accessors and toString treat the target as a ContentInfo, which
 * the secondary constructor stores with tag 25. The interstitial ad callbacks treat it as an
 * AdManager and update its loading and readiness flags. The casts are unchecked, so a caller must
 * only invoke methods that match the stored object, or a ClassCastException follows.
 */
package app.delegate

import app.ads.AdManager
import android.app.ActivityManager
import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.appbar.AppBarLayout
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

import androidx.core.os.HandlerCompat

import hyper.rex.vultravpn.util.DebugLog

import java.lang.reflect.InvocationTargetException
import java.util.EnumMap
import java.util.LinkedHashMap
import java.util.Objects

/**
 * Single tagged delegate. Holds one of several unrelated objects,
 * selected by an integer tag.
 */
class TaggedDelegate : LevelPlayInterstitialAdListener {

    @JvmField
    val target: Any?

    @JvmField
    val kind: Int

    /**
     * Stores the tag exactly as given, without checking that it matches the instance's type.
     */
    constructor(instance: Any?, tag: Int) {
        this.kind = tag
        this.target = instance
    }

    /**
     * Fixing the tag at 25 is what makes toString print the ContentInfoCompat form.
     */
    constructor(contentInfo: ContentInfo) {
        this.kind = 25
        this.target = contentInfo
    }

    companion object {
        /**
         * Builds a main-looper Handler whose messages are asynchronous. From API 28 it uses
         * HandlerCompat.createAsync. Below that, it calls the Handler(Looper, Callback, boolean)
         * constructor through reflection, passing true for the async flag.
         */
        private fun createMainHandler(): Handler {
            val looper = Looper.getMainLooper()
            if (Build.VERSION.SDK_INT >= 28) {
                return HandlerCompat.createAsync(looper)
            }
            return try {
                val ctor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                ctor.newInstance(looper, null, true) as Handler
            } catch (e: IllegalAccessException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                // When reflection cannot reach the constructor, it falls back to an ordinary,
                // synchronous main-looper Handler.
                Handler(looper)
            } catch (e: InstantiationException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: NoSuchMethodException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InvocationTargetException) {
                // Failures thrown inside the constructor are unwrapped: unchecked exceptions and
                // Errors are rethrown as they are, and any other cause is wrapped in a
                // RuntimeException.
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                if (cause is Error) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
        }

        @JvmStatic
        fun wrap(instance: Any?): TaggedDelegate {
            // A null instance fails here, so a wrapped delegate always holds a non-null target
            // with tag 23.
            if (instance == null) {
                throw NullPointerException("instance cannot be null")
            }
            return TaggedDelegate(instance, 23)
        }
    }

/**
 * This accessor and the three below ignore the tag and cast directly, so they throw when the
 * target is not a ContentInfo.
 */
fun getClip(): ClipData {
        return (this.target as ContentInfo).clip
    }

fun getFlags(): Int {
        return (this.target as ContentInfo).flags
    }

fun getWrapped(): ContentInfo {
        return target as ContentInfo
    }

fun getSource(): Int {
        return (target as ContentInfo).source
    }

/**
 * Apart from the load result, ad events leave the AdManager untouched.
 */
override fun onAdClicked(p0: LevelPlayAdInfo?) {
    }

override fun onAdClosed(p0: LevelPlayAdInfo?) {
    }

override fun onAdDisplayFailed(error: LevelPlayAdError?, info: LevelPlayAdInfo?) {
    }

override fun onAdDisplayed(p0: LevelPlayAdInfo?) {
    }

override fun onAdInfoChanged(p0: LevelPlayAdInfo?) {
    }

/**
 * A failed load clears both flags, so the manager reads as neither loading nor holding a ready
 * interstitial.
 */
override fun onAdLoadFailed(error: LevelPlayAdError) {
        val manager = target as AdManager
        manager.connectLoading = false
        manager.connectInterstitialReady = false
        Objects.toString(error)
        DebugLog.logBuffer
    }

/**
 * A successful load ends loading and marks the interstitial as ready to show.
 */
override fun onAdLoaded(p0: LevelPlayAdInfo?) {
        val manager = target as AdManager
        manager.connectLoading = false
        manager.connectInterstitialReady = true
        DebugLog.logBuffer
    }

override fun toString(): String {
        val container: Any? = target

        // Tag 25 prints the wrapped ContentInfo, and every other tag
        // the default form.
        if (kind != 25) {
            return super.toString()
        }
        val detail = container as ContentInfo
        return "ContentInfoCompat{$detail}"
    }
}
