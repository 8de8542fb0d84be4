/*
 * Collects the helpers behind an accent-color theme together with a set of small, independent
 * utilities. Theming starts at applyWindowBackground. It reads the accent from ThemePrefs, puts a
 * background on the window and the root view, and hands the content tree to applyThemeRecursive.
 * That walk sends buttons, text fields and input layouts to styleMaterialButton,
 * styleTextInputLayout and styleEditText. isBrandColor, isDefaultTintColor and isActionButton
 * decide which existing tints get replaced, and withAlpha builds the translucent variants. The
 * rest covers VPN route exclusion, vector path parsing and copying, a dependency-cycle check,
 * stream and file helpers, argument checks, and a trace check backed by top-level reflection
 * fields.
 */
@file:JvmName("ThemeCompat")

package app.vpn.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.VpnService
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.ImageViewCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.zuri.vpn.R

import app.crypto.AeadCipher
import app.dispatch.BaseActivity
import app.net.NetworkAddresses
import app.prefs.ThemeColors
import app.prefs.ThemePrefs
import compat.VpnBuilderCompat
import app.widget.CursorDrawable
import app.widget.DialogShowListener
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress

/**
 * Declares only abstract members and holds no state, so each subclass alone decides what every
 * member returns. The three cas methods each take an expected and an update value and report
 * through their Boolean result.
 */
abstract class SheetDelegate {

    abstract fun outerEdge(view: View): Int

    abstract fun parentInnerEdge(parent: CoordinatorLayout): Int

    abstract fun sheetEdge(): Int

    abstract fun isExpanding(velocity: Float): Boolean

    abstract fun isReleasedNearEdge(view: View): Boolean

    abstract fun isSwipeSignificant(dx: Float, dy: Float): Boolean

    abstract fun findView(id: Int): View?

    abstract fun isSettled(): Boolean

    abstract fun shouldHide(view: View, velocity: Float): Boolean

    abstract fun innerMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun slideOffset(position: Int): Float

    abstract fun casValue(future: androidx.concurrent.futures.AbstractResolvableFuture<*>?, expect: Any?, update: Any?): Boolean

    abstract fun updateMargin(params: ViewGroup.MarginLayoutParams, margin: Int)

    abstract fun updateSiblingMargins(params: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    abstract fun adjacentMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun hiddenOffset(): Int

    abstract fun expandedOffset(): Int

    abstract fun minPosition(): Int

    abstract fun maxPosition(): Int
}

/**
 * Caches the value read from Trace.TRACE_TAG_APP. isTraceEnabled fills it in together with
 * isTagEnabledMethod and passes it to that method on every reflective call.
 */
@JvmField
var traceTagAppValue: Long = 0L

/**
 * Stays null until isTraceEnabled has found isTagEnabled by reflection. While it is null, each
 * call first tries Trace.isEnabled().
 */
@JvmField
var isTagEnabledMethod: Method? = null

@JvmField
var cachedField: Field? = null

@JvmField
var cachedFieldFetched: Boolean = false

@JvmField
var cachedClass: Class<*>? = null

@JvmField
var cachedClassFetched: Boolean = false

@JvmField
var secondCachedField: Field? = null

@JvmField
var secondCachedFieldFetched: Boolean = false

@JvmField
var thirdCachedField: Field? = null

@JvmField
var thirdCachedFieldFetched: Boolean = false

/**
 * Sums the element hash codes, counts a null element as 0 and lets Int overflow wrap. For example,
 * a set of the Integers 1 and 2 gives 3.
 */
fun setHashCode(set: Set<*>): Int {
    var hash = 0
    for (element in set) {
        hash += element?.hashCode() ?: 0
    }
    return hash
}

/**
 * Uses Trace.isEnabled() and falls back to the hidden isTagEnabled method where it is missing.
 */
fun isTraceEnabled(): Boolean {
    try {
        // Once the reflective method has been cached, this branch is skipped, and later calls go
        // straight to the cached method.
        if (isTagEnabledMethod == null) {
            return Trace.isEnabled()
        }
    } catch (e: NoSuchMethodError) {
    } catch (e: NoClassDefFoundError) {
    }
    // Reached when Trace.isEnabled() is missing on this platform, or on every call after the
    // reflective lookup has succeeded.
    return try {
        if (isTagEnabledMethod == null) {
            traceTagAppValue = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
            isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
        }
        isTagEnabledMethod!!.invoke(null, traceTagAppValue) as Boolean
    } catch (e: Exception) {
        // An exception thrown inside isTagEnabled is rethrown as it is when it is a
        // RuntimeException, otherwise wrapped. Any other failure, such as a missing field or
        // method, makes the answer false and leaves the cache empty, so the next call tries again.
        if (e is InvocationTargetException) {
            val cause = e.cause
            if (cause is RuntimeException) {
                throw cause
            }
            throw RuntimeException(cause)
        }
        false
    }
}

/**
 * Signed bytes from -128 to -65 are 0x80 to 0xBF, the UTF-8 continuation range. Every other byte
 * returns true.
 */
fun isNotContinuationByte(value: Byte): Boolean = value > -65

fun logInstallReferrerWarning(message: String) {
    if (Log.isLoggable("InstallReferrerClient", Log.WARN)) {
        Log.w("InstallReferrerClient", message)
    }
}

/**
 * The first string must be as long as the second or one character longer, and characters alternate
 * starting with the first. For example, "ace" and "bd" give "abcde"; "ab" and "abc" throw.
 */
fun interleave(first: String, second: String): String {
    val difference = first.length - second.length
    if (difference < 0 || difference > 1) {
        throw IllegalArgumentException("Invalid input received")
    }
    val builder = StringBuilder(first.length + second.length)
    for (index in 0 until first.length) {
        builder.append(first[index])
        // Only skipped on the last index, when the first string is the longer one.
        if (second.length > index) {
            builder.append(second[index])
        }
    }
    return builder.toString()
}

/**
 * Sizes the set so expectedSize elements fit under the 0.75 load factor. For example, 6 gives 6 /
 * 0.75 + 1 = 9, and 2 gives 3.
 */
fun <E> newHashSetWithExpectedSize(expectedSize: Int): HashSet<E> {
    val capacity: Int
    if (expectedSize < 3) {
        // Only small values are checked, so a negative size throws here with a named message.
        checkNonnegative(expectedSize, "expectedSize")
        capacity = expectedSize + 1
    } else {
        // At or above 1073741824 the division would pass Int range, so the capacity is capped at
        // Int.MAX_VALUE.
        capacity = if (expectedSize < 1073741824) (expectedSize / 0.75f + 1.0f).toInt() else Int.MAX_VALUE
    }
    return HashSet(capacity)
}

fun lookUpEditorHint(info: EditorInfo, connection: InputConnection?, view: TextView) {
    if (connection != null && info.hintText == null) {
        // Walks the parent chain without taking a hint from it.
        var parent: ViewParent? = view.parent
        while (parent is View) {
            parent = parent.parent
        }
    }
}

fun readBytes(stream: InputStream): ByteArray {
    // available() is only an estimate, so it sets the starting buffer size, never less than 8192,
    // and the stream is read to its end regardless.
    val output = ByteArrayOutputStream(Math.max(8192, stream.available()))
    copyStream(stream, output)
    return output.toByteArray()
}

fun <T> setResultOrApiException(status: Status, result: T, source: TaskCompletionSource<T>) {
    // A non-positive statusCode completes the task with the result. Otherwise the exception type depends
    // on whether the status carries a non-null resolution.
    if (status.statusCode <= 0) {
        source.setResult(result)
        return
    }
    source.setException(
        if (status.resolution != null) com.google.android.gms.common.api.ResolvableApiException(status)
        else com.google.android.gms.common.api.ApiException(status)
    )
}

fun setDrawableTint(drawable: Drawable, color: Int) {
    DrawableCompat.setTint(drawable, color)
}

/** Builds the dialog and shows it with the themed show listener. */
fun AlertDialog.Builder.showDialog() {
    val dialog = create()
    // The listener is set before show() so that it receives this very show.
    dialog.setOnShowListener(DialogShowListener(dialog))
    dialog.show()
}

/**
 * Applies the accent background to the window and themes the content views.
 */
fun BaseActivity.applyWindowBackground() {
    // The same accent drives the window background, the text color choice below and the whole
    // recursive walk.
    val accent = ThemePrefs(this).accentColor
    val bg = AeadCipher.createBackgroundDrawable(this, accent)
    window.setBackgroundDrawable(bg)
    
    findViewById<View>(android.R.id.content)?.let { content ->
        if (content is ViewGroup && content.childCount > 0) {
            val rootView = content.getChildAt(0)
            // The root view gets its own mutated copy of the window drawable, so changing one does
            // not change the other. When there is no constant state, a fresh drawable is built
            // from the accent.
            val rootBg = bg.constantState?.newDrawable()?.mutate()
                ?: AeadCipher.createBackgroundDrawable(this, accent)
            rootView.background = rootBg
        }
        // Text on the accent is near-black for a light accent and white otherwise.
        val finalColor = if (ThemeColors.isLightColor(accent)) 0xFF121212.toInt() else 0xFFFFFFFF.toInt()
        applyThemeRecursive(this, content, accent, finalColor, bg)
    }
}

fun setButtonTextColor(button: Button?, color: Int) {
    button?.let {
        it.setTextColor(color)
        if (it is com.google.android.material.button.MaterialButton) {
            // Only Material buttons get a ripple, made from the same color at alpha 0x44. A null
            // button is ignored.
            it.rippleColor = ColorStateList.valueOf(withAlpha(color, 0x44))
        }
    }
}

@JvmName("excludeLocalNetworks")
fun addLocalNetworkSplitIfPossible(
    builder: VpnService.Builder,
    enabled: Boolean,
) {
    // Route exclusion is only attempted from API 33 on. Each range has its own try, so one failing
    // range does not stop the others.
    if (enabled && Build.VERSION.SDK_INT >= 33) {
        try {
            VpnBuilderCompat.excludeRoute(builder, NetworkAddresses.prefix16(InetAddress.getByName("192.168.0.0")))
        } catch (e: Exception) {
        }
        try {
            VpnBuilderCompat.excludeRoute(builder, NetworkAddresses.prefix12(InetAddress.getByName("172.16.0.0")))
        } catch (e: Exception) {
        }
        try {
            VpnBuilderCompat.excludeRoute(builder, NetworkAddresses.prefix16(InetAddress.getByName("169.254.0.0")))
        } catch (e: Exception) {
        }
    }
}

fun styleEditText(editText: android.widget.EditText, accent: Int, isDark: Boolean) {
    // The text selection highlight is the accent at alpha 0x66.
    editText.highlightColor = withAlpha(accent, 0x66)
    // setTextCursorDrawable exists from API 29 on. Older versions instead clear TextView's private
    // cursor resource field by reflection and ignore any failure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val cursor = CursorDrawable().apply {
            setColor(accent)
            // The cursor is twice the density in pixels, but never under 2, and one line tall. For
            // example, density 2.75 gives round(5.5) = 6.
            setSize(Math.max(2, Math.round(editText.resources.displayMetrics.density * 2f)), editText.lineHeight)
        }
        editText.setTextCursorDrawable(cursor)
    } else {
        try {
            val cursorRes = android.widget.TextView::class.java.getDeclaredField("mCursorDrawableRes")
            cursorRes.isAccessible = true
            cursorRes.set(editText, 0)
        } catch (e: Exception) {
        }
    }
    val density = editText.resources.displayMetrics.density
    // The stroke is about 1dp, never under 1 pixel.
    val strokeWidth = Math.max(1, Math.round(density))
    val hintColor = if (isDark) withAlpha(Color.WHITE, 0x55) else withAlpha(0xFF0A1520.toInt(), 0x40)
    val background = editText.background
    // The handling depends on the current background: a GradientDrawable is mutated and gets an
    // accent stroke, a ColorDrawable is swapped for a rounded GradientDrawable of the same color,
    // and anything else is tinted by focus state.
    when (background) {
        is GradientDrawable -> (background.mutate() as GradientDrawable).setStroke(strokeWidth, withAlpha(accent, 0x88))
        is ColorDrawable -> {
            // The 8dp corner radius and the stroke at alpha 0x99 apply only when a plain color
            // background is replaced.
            val drawable = GradientDrawable()
            drawable.setColor(background.color)
            drawable.cornerRadius = density * 8f
            drawable.setStroke(strokeWidth, withAlpha(accent, 0x99))
            editText.background = drawable
        }
        else -> if (background != null) {
            // The tint list uses the accent while focused and hintColor otherwise. Failures keep
            // the old background.
            try {
                val drawable = background.mutate()
                DrawableCompat.setTintList(
                    drawable,
                    ColorStateList(
                        arrayOf(
                            intArrayOf(android.R.attr.state_focused),
                            intArrayOf(-android.R.attr.state_focused)
                        ),
                        intArrayOf(accent, hintColor)
                    )
                )
                editText.background = drawable
            } catch (e: Exception) {
            }
        }
    }
}

suspend fun awaitClose(scope: ProducerScope<*>, block: () -> Unit) {
    // The element under key Job in the caller's context must be this very scope, compared by
    // identity. Otherwise the call throws before suspending.
    if (coroutineContext[Job] !== scope) {
        throw IllegalStateException("awaitClose() can only be invoked from the producer context")
    }
    try {
        suspendCancellableCoroutine<Unit> { cancellable ->
            scope.invokeOnClose { cancellable.resume(Unit) }
        }
    } finally {
        // Because it runs in finally, block runs whether the suspension ends normally or by an
        // exception such as cancellation.
        block()
    }
}

/**
 * Walks the whole tree depth first from the given view. Only TextInputLayout and EditText views
 * are restyled, and a null view ends that branch.
 */
fun applyTintRecursive(accent: Int, view: View?) {
    view?.let {
        val secondary = ContextCompat.getColor(it.context, R.color.text_secondary)
        val isDark = AeadCipher.isDarkTheme(it.context)
        // A TextInputLayout also styles its own EditText, and the walk below reaches that EditText
        // again as a descendant.
        if (it is com.google.android.material.textfield.TextInputLayout) {
            styleTextInputLayout(it, accent, secondary)
        } else if (it is android.widget.EditText) {
            styleEditText(it, accent, isDark)
        }
        if (it is ViewGroup) {
            for (i in 0 until it.childCount) {
                applyTintRecursive(accent, it.getChildAt(i))
            }
        }
    }
}

fun styleMaterialButton(button: com.google.android.material.button.MaterialButton, accent: Int, textColor: Int, isDark: Boolean) {
    val id = button.id
    // freeExtendButton is never restyled. The listed ids are always drawn as outlined buttons, and
    // connectButton keeps a brand-green tint.
    when (id) {
        R.id.freeExtendButton -> return
        R.id.refreshLogButton,
        R.id.clearLogButton,
        R.id.copyLogButton,
        R.id.tcp_config_paste_btn,
        R.id.subscriptionRefreshButton,
        R.id.importDeviceIdRevealButton,
        R.id.updateServerListButton,
        R.id.copy_code_button,
        R.id.bind_button,
        R.id.copy_socks_button,
        R.id.copy_http_button -> {
            button.strokeColor = ColorStateList.valueOf(accent)
            // Outlined text color rule for a dark theme: a light accent is used fully opaque,
            // while a dark accent is raised. For example, value 0.3 and saturation 0.8 become
            // value 0.72 and saturation 0.68.
            val finalTextColor = if (isDark) {
                if (ThemeColors.isLightColor(accent)) {
                    accent or 0xFF000000.toInt()
                } else {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(accent, hsv)
                    if (hsv[2] < 0.45f) {
                        hsv[2] = 0.72f
                        if (hsv[1] > 0.15f) hsv[1] = Math.min(1.0f, hsv[1] * 0.85f)
                        Color.HSVToColor(hsv)
                    } else {
                        accent or 0xFF000000.toInt()
                    }
                }
            } else {
                // In a light theme a light accent is darkened. For example, value 0.9 and
                // saturation 0.2 become value 0.55 and saturation 0.35. A dark accent is only made
                // opaque.
                if (ThemeColors.isLightColor(accent)) {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(accent, hsv)
                    hsv[2] = Math.min(0.55f, hsv[2])
                    hsv[1] = Math.min(1.0f, Math.max(0.35f, hsv[1]))
                    Color.HSVToColor(hsv)
                } else {
                    accent or 0xFF000000.toInt()
                }
            }
            button.setTextColor(finalTextColor)
            button.iconTint = ColorStateList.valueOf(finalTextColor)
            button.rippleColor = ColorStateList.valueOf(withAlpha(accent, 0x55))
            return
        }
        R.id.connectButton -> {
            val currentTint = button.backgroundTintList
            // A brand-colored fill is left as it is, text color included.
            if (currentTint != null && isBrandColor(currentTint.defaultColor)) return
            button.backgroundTintList = ColorStateList.valueOf(accent)
            button.setTextColor(textColor)
            button.iconTint = ColorStateList.valueOf(textColor)
            return
        }
    }
    
    // Any other button with a stroke is treated as outlined and colored by the same rules, except
    // action buttons, which fall through to the filled handling.
    if (button.strokeWidth > 0 && !isActionButton(id)) {
        button.strokeColor = ColorStateList.valueOf(accent)
        val finalTextColor = if (isDark) {
            if (ThemeColors.isLightColor(accent)) {
                accent or 0xFF000000.toInt()
            } else {
                val hsv = FloatArray(3)
                Color.colorToHSV(accent, hsv)
                if (hsv[2] < 0.45f) {
                    hsv[2] = 0.72f
                    if (hsv[1] > 0.15f) hsv[1] = Math.min(1.0f, hsv[1] * 0.85f)
                    Color.HSVToColor(hsv)
                } else {
                    accent or 0xFF000000.toInt()
                }
            }
        } else {
            if (ThemeColors.isLightColor(accent)) {
                val hsv = FloatArray(3)
                Color.colorToHSV(accent, hsv)
                hsv[2] = Math.min(0.55f, hsv[2])
                hsv[1] = Math.min(1.0f, Math.max(0.35f, hsv[1]))
                Color.HSVToColor(hsv)
            } else {
                accent or 0xFF000000.toInt()
            }
        }
        button.setTextColor(finalTextColor)
        button.iconTint = ColorStateList.valueOf(finalTextColor)
        button.rippleColor = ColorStateList.valueOf(withAlpha(accent, 0x55))
        return
    }
    
    val currentTint = button.backgroundTintList
    // A filled button with no tint list, or with a brand tint, is never changed.
    if (currentTint != null && !isBrandColor(currentTint.defaultColor)) {
        val tintColor = currentTint.defaultColor
        // The tint becomes the accent when it is one of the default colors, when it already has
        // the accent's RGB with any alpha, or when the id is an action button. For example,
        // 0x802196F3 matches the default blue.
        if (isDefaultTintColor(tintColor) || (tintColor and 0xFFFFFF) == (accent and 0xFFFFFF) || isActionButton(id)) {
            button.backgroundTintList = ColorStateList.valueOf(accent)
            button.setTextColor(textColor)
            button.iconTint = ColorStateList.valueOf(textColor)
        }
    }
}

fun styleTextInputLayout(layout: com.google.android.material.textfield.TextInputLayout, accent: Int, secondary: Int) {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(-android.R.attr.state_focused)
    )
    // When the field is focused, the box stroke and the hint use the accent. Otherwise they use
    // the secondary text color at alpha 0x88.
    val colors = intArrayOf(
        accent,
        withAlpha(secondary, 0x88)
    )
    val stateList = ColorStateList(states, colors)
    layout.setBoxStrokeColorStateList(stateList)
    layout.setHintTextColor(stateList)
    // The resting hint keeps the full secondary color, not the translucent one.
    layout.defaultHintTextColor = ColorStateList.valueOf(secondary)
    layout.editText?.let { styleEditText(it, accent, AeadCipher.isDarkTheme(layout.context)) }
}

/**
 * Walks the tree depth first. Each view takes the first branch that matches its type, then its
 * children are visited with the same colors and background. The secondary color and the dark flag
 * are looked up again for every view.
 */
fun applyThemeRecursive(activity: Activity, view: View?, accent: Int, textColor: Int, background: LayerDrawable) {
    if (view == null) return
    val secondary = ContextCompat.getColor(activity, R.color.text_secondary)
    val isDark = AeadCipher.isDarkTheme(activity)
    // This is not part of the else chain, so these layouts also go through the checks below after
    // their background is set.
    if (view is DrawerLayout || view is CoordinatorLayout) {
        view.background = background.constantState?.newDrawable()?.mutate()
            ?: AeadCipher.createBackgroundDrawable(activity, accent)
    }
    // In a dark theme the Toolbar and status bar use title_bar_bg. In a light theme they use the
    // accent, with title and icons in textColor.
    if (view is AppBarLayout) {
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_surface))
    } else if (view is Toolbar) {
        if (!isDark) {
            view.setBackgroundColor(accent)
            activity.window.statusBarColor = accent
            view.setTitleTextColor(textColor)
            val navigationIcon = view.navigationIcon
            if (navigationIcon != null) {
                // The icons are mutated before tinting so that other users of the same drawable
                // keep their own colors.
                val icon = navigationIcon.mutate()
                DrawableCompat.setTint(icon, textColor)
                view.navigationIcon = icon
            }
            val overflowIcon = view.overflowIcon
            val icon: Drawable?
            if (overflowIcon == null) {
                icon = null
            } else {
                icon = overflowIcon.mutate()
                DrawableCompat.setTint(icon, textColor)
            }
            view.overflowIcon = icon
        } else {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.title_bar_bg))
            activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.title_bar_bg)
        }
    } else if (view is TabLayout) {
        view.setSelectedTabIndicatorColor(accent)
        view.setTabTextColors(secondary, accent)
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_surface))
    } else if (view is RadioButton) {
        // A checked radio button uses the accent. Every other state matches the empty state set
        // and uses the secondary text color.
        val stateList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), IntArray(0)),
            intArrayOf(accent, ContextCompat.getColor(activity, R.color.text_secondary))
        )
        CompoundButtonCompat.setButtonTintList(view, stateList)
        view.setTextColor(stateList)
    } else if (view is TextInputLayout) {
        styleTextInputLayout(view, accent, secondary)
    } else if (view is EditText) {
        styleEditText(view, accent, isDark)
    } else {
        val isMaterialButton = view is MaterialButton
        if (isMaterialButton) {
            styleMaterialButton(view as MaterialButton, accent, textColor, isDark)
        } else if (view !is AppCompatButton && view !is Button) {
            if (view is ProgressBar) {
                // Other progress bars switch only their indeterminate tint, and only when a tint
                // is set and it is not brand green. These two ids always get the accent for both
                // tints.
                if (view.id != R.id.statusProgressBar && view.id != R.id.adminNoticeProgress) {
                    val indeterminateTintList = view.indeterminateTintList
                    if (indeterminateTintList != null && !isBrandColor(indeterminateTintList.defaultColor)) {
                        view.indeterminateTintList = ColorStateList.valueOf(accent)
                    }
                } else {
                    view.indeterminateTintList = ColorStateList.valueOf(accent)
                    view.progressTintList = ColorStateList.valueOf(accent)
                }
            } else if (view is TextView) {
                // Only text already in a default tint color becomes the accent, so custom text
                // colors survive.
                if (isDefaultTintColor(view.currentTextColor)) {
                    view.setTextColor(accent)
                }
            } else if (view is ImageView) {
                val tintList = ImageViewCompat.getImageTintList(view)
                if (tintList != null && isDefaultTintColor(tintList.defaultColor)) {
                    ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(accent))
                }
            }
        } else if (view.id == R.id.connectButton) {
            if (isMaterialButton) {
                styleMaterialButton(view as MaterialButton, accent, textColor, isDark)
            } else if (view is Button) {
                view.backgroundTintList = ColorStateList.valueOf(accent)
                view.setTextColor(textColor)
            }
        }
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            applyThemeRecursive(activity, view.getChildAt(i), accent, textColor, background)
        }
    }
}

fun checkEntryNotNull(key: Any?, value: Any?) {
    // The key is checked first, so when both are null the message names the key.
    if (key == null) {
        val text = value.toString()
        throw NullPointerException(
            StringBuilder(text.length + 24).append("null key in entry: null=").append(text).toString()
        )
    }
    if (value == null) {
        val text = key.toString()
        throw NullPointerException(
            StringBuilder(text.length + 26).append("null value in entry: ").append(text).append("=null").toString()
        )
    }
}

/**
 * Keeps the RGB bits and replaces the top byte with the low 8 bits of alpha. For example,
 * 0xFF2196F3 with 0x44 gives 0x442196F3.
 */
fun withAlpha(color: Int, alpha: Int): Int =
    (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)

/**
 * For example, name "expectedSize" with -1 gives "expectedSize cannot be negative but was: -1".
 */
fun checkNonnegative(value: Int, name: String) {
    if (value < 0) {
        throw IllegalArgumentException(
            StringBuilder(name.length + 40).append(name).append(" cannot be negative but was: ").append(value).toString()
        )
    }
}

/**
 * Returns a new array of newLength. It is truncated when shorter and padded with zeros when
 * longer. For example, [1, 2, 3] with length 5 gives [1, 2, 3, 0, 0]; a negative length throws.
 */
fun copyFloats(array: FloatArray, newLength: Int): FloatArray {
    if (newLength < 0) {
        throw IllegalArgumentException()
    }
    val length = array.size
    if (length < 0) {
        throw ArrayIndexOutOfBoundsException()
    }
    val count = Math.min(newLength, length)
    val copy = FloatArray(newLength)
    System.arraycopy(array, 0, copy, 0, count)
    return copy
}

/**
 * toIndex may equal size, since it is an exclusive bound. Only a larger value throws.
 */
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

@Throws(IOException::class)
fun copyStream(input: InputStream, output: OutputStream): Long {
    val buffer = ByteArray(8192)
    var read = input.read(buffer)
    var total = 0L
    // Copies until read returns a negative value at end of stream. A zero-length read writes
    // nothing and the loop goes on. The result is the total number of bytes written, and neither
    // stream is closed.
    while (read >= 0) {
        output.write(buffer, 0, read)
        total += read.toLong()
        read = input.read(buffer)
    }
    return total
}

/**
 * Splits SVG path data into one node per command letter, a pair of the letter and its numbers.
 * For example, "M10,20L30-40z" gives M [10, 20], L [30, -40] and z []. Null input gives
 * null, and an empty string gives an empty array.
 */
fun parsePathNodes(pathData: String?): Array<Pair<Char, FloatArray>>? {
    if (pathData == null) {
        return null
    }
    val nodes = ArrayList<Pair<Char, FloatArray>>()
    var start = 0
    var end = 1
    while (end < pathData.length) {
        // Advance to the next command letter; 'e' and 'E' belong to exponents.
        while (end < pathData.length) {
            val current = pathData[end]
            // A letter is any character from A to Z or from a to z, found by checking that the two
            // differences have opposite signs. e and E are excluded so that exponents like 1e-5
            // stay inside one number.
            if (((current - 'Z') * (current - 'A') <= 0 || (current - 'z') * (current - 'a') <= 0) &&
                current != 'e' && current != 'E'
            ) {
                break
            }
            end++
        }
        val segment = pathData.substring(start, end).trim { it <= ' ' }
        if (segment.isNotEmpty()) {
            val values: FloatArray
            // z and Z close the path and never carry numbers, so their number list is empty.
            if (segment[0] != 'z' && segment[0] != 'Z') {
                try {
                    // The segment length is an upper bound on how many numbers it can hold. The
                    // array is trimmed to count afterwards.
                    val results = FloatArray(segment.length)
                    val length = segment.length
                    var count = 0
                    var startPosition = 1
                    // Scanning starts after the command letter. Each pass reads one number and
                    // moves past its terminator.
                    while (startPosition < length) {
                        var previousIsExponent = false
                        var seenDot = false
                        var foundEnd = false
                        // The separating character starts the next number.
                        var keepSeparator = false
                        var position = startPosition
                        while (position < segment.length) {
                            val current = segment[position]
                            if (current != ' ') {
                                if (current != 'E' && current != 'e') {
                                    when (current) {
                                        ',' -> {
                                            previousIsExponent = false
                                            foundEnd = true
                                        }
                                        '-' -> {
                                            // A minus sign that is not the first character and
                                            // does not follow an exponent starts a new number, so
                                            // "30-40" gives 30 and -40, while "1e-5" stays whole.
                                            if (position != startPosition && !previousIsExponent) {
                                                foundEnd = true
                                                keepSeparator = true
                                            }
                                            previousIsExponent = false
                                        }
                                        '.' -> {
                                            // A second dot starts a new number, so "0.5.5" gives
                                            // 0.5 and 0.5.
                                            if (!seenDot) {
                                                seenDot = true
                                            } else {
                                                foundEnd = true
                                                keepSeparator = true
                                            }
                                            previousIsExponent = false
                                        }
                                        else -> previousIsExponent = false
                                    }
                                } else {
                                    previousIsExponent = true
                                }
                            } else {
                                previousIsExponent = false
                                foundEnd = true
                            }
                            if (foundEnd) {
                                break
                            }
                            position++
                        }
                        // Empty stretches, such as those between repeated separators, produce no
                        // number.
                        if (startPosition < position) {
                            results[count] = segment.substring(startPosition, position).toFloat()
                            count++
                        }
                        // A minus sign or a dot that ended the number belongs to the next one, so
                        // scanning resumes on it. Spaces and commas are skipped.
                        startPosition = if (keepSeparator) position else position + 1
                    }
                    values = copyFloats(results, count)
                } catch (e: NumberFormatException) {
                    // A malformed number becomes a RuntimeException that quotes the segment.
                    throw RuntimeException("error in parsing \"$segment\"", e)
                }
            } else {
                values = FloatArray(0)
            }
            val node = Pair(segment[0], values)
            nodes.add(node)
        }
        // The next segment starts at the letter just found.
        start = end
        end++
    }
    // A last command that is a single character, such as a trailing z, is not reached by the loop,
    // so it is added here without numbers. With an empty string start equals the length, and
    // nothing is added.
    if (end - start == 1 && start < pathData.length) {
        val node = Pair(pathData[start], FloatArray(0))
        nodes.add(node)
    }
    return nodes.toTypedArray()
}

@Throws(IOException::class)
fun createParentDirs(file: File) {
    // The canonical path resolves relative and dotted paths first. A file with no parent, such as
    // a root, needs nothing.
    val parentFile = file.canonicalFile.parentFile
    if (parentFile != null) {
        parentFile.mkdirs()
        // The result of mkdirs is not used. Only the final state counts, so a directory that
        // already exists passes.
        if (!parentFile.isDirectory) {
            val text = file.toString()
            throw IOException(
                StringBuilder(text.length + 39).append("Unable to create parent directories of ").append(text).toString()
            )
        }
    }
}

/**
 * Makes a deep copy: new nodes and new float arrays, so later edits to the copy never reach the
 * original nodes.
 */
fun copyPathNodes(nodes: Array<Pair<Char, FloatArray>>?): Array<Pair<Char, FloatArray>>? {
    if (nodes == null) {
        return null
    }
    return Array(nodes.size) { index ->
        val node = nodes[index]
        val values = node.second
        val copy = Pair(node.first, copyFloats(values, values.size))
        copy
    }
}

/**
 * Identity is tested first, so two nulls are equal. Null against non-null gives false without
 * calling equals.
 */
fun objectsEqual(first: Any?, second: Any?): Boolean =
    first === second || first != null && first.equals(second)

fun boxedJavaClass(kClass: kotlin.reflect.KClass<*>): Class<*> {
    val type = (kClass as kotlin.jvm.internal.ClassReference).jClass
    // Primitive classes map to their wrapper classes, and void maps to Void. Any other class is
    // returned unchanged.
    if (type.isPrimitive) {
        when (type.name) {
            "double" -> return java.lang.Double::class.java
            "int" -> return java.lang.Integer::class.java
            "byte" -> return java.lang.Byte::class.java
            "char" -> return java.lang.Character::class.java
            "long" -> return java.lang.Long::class.java
            "void" -> return java.lang.Void::class.java
            "boolean" -> return java.lang.Boolean::class.java
            "float" -> return java.lang.Float::class.java
            "short" -> return java.lang.Short::class.java
        }
    }
    return type
}

/**
 * Only the RGB bits are compared, so alpha is ignored. For example, 0x804CAF50 matches.
 */
fun isBrandColor(color: Int): Boolean {
    val rgb = color and 0xFFFFFF
    // Green tints that are left as they are when re-theming.
    return rgb == 0x4CAF50 || rgb == 0x3DDC84 || rgb == 0x2E9E5B || rgb == 0x168653
}

/**
 * Alpha is masked off, the same way isBrandColor does it.
 */
fun isDefaultTintColor(color: Int): Boolean {
    val rgb = color and 0xFFFFFF
    // Tints that get replaced by the accent color.
    return rgb == 0x123B70 || // dark blue
           rgb == 0x0C2950 || // navy
           rgb == 0x2196F3 || // blue
           rgb == 0x1976D2 || // darker blue
           rgb == 0x673AB7 || // purple
           rgb == 0x512DA8 || // dark purple
           rgb == 0xFFD700 || // gold
           rgb == 0xFFC107 || // amber
           rgb == 0xE53935 || // red
           rgb == 0xC62828 || // dark red
           rgb == 0x4169E1 || // royal blue
           rgb == 0x4FC3F7    // light blue
}

/**
 * In styleMaterialButton these ids are never treated as outlined, and a non-brand tint on them is
 * always replaced by the accent.
 */
fun isActionButton(id: Int): Boolean {
    return id == R.id.connectButton ||
           id == R.id.importConfigButton ||
           id == R.id.start_test_button ||
           id == R.id.subscriptionRequestButton ||
           id == R.id.importDeviceIdCopyButton ||
           id == R.id.share_code_button ||
           id == R.id.claim_button ||
           id == R.id.hotspot_settings_button ||
            id == R.id.deviceIdCopyButton
}
