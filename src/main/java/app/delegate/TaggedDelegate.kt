package app.delegate

import accessibility.ViewCommand
import actionbar.ToolbarBar
import actionmenu.OverflowPresenter
import actionmenu.UdpHelper
import adcache.AdCache
import adload.AdLoadListener
import adload.AdRequest
import app.ads.AdManager
import analytics.EventHandler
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
import androidx.work.a0_2

import appcontext.ContextHolder
import appset.AppSetSource
import appsettings.AppSettings
import banner.BannerCallback

import com.google.android.gms.internal.ads.q22
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.appbar.AppBarLayout
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

import crashevents.CrashEventReceiver
import crashreport.ReportController

import eventfilter.EventFilters
import eventstore.EventDatabaseHelper

import factories.Factory
import factories.FactoryRef

import flow.AdState
import flow.RelaySink
import flow.ValueSink
import flow.ValueStream

import flowcontrol.AbortSignal

import handlerutil.HandlerFactory

import hooks.TaskHook

import hyper.rex.vultravpn.util.DebugLog

import interstitial.InterstitialCallback

import java.lang.reflect.InvocationTargetException
import java.util.EnumMap
import java.util.LinkedHashMap
import java.util.Objects

import kotlin.jvm.internal.v_2

import measurement.ConfigFlags
import measurement.ConsentSource
import measurement.ConsentType
import measurement.MeasurementCore
import measurement.MeasurementService
import measurement.WorkerComponent

import menu.MenuCallback
import menu.MenuModel
import menu.NoticePoller
import menu.SubMenuModel

import objectutil.ObjectUtils

import providers.InstanceSource

import settingsdata.SettingsRepository
import settingsdata.SettingsStore

import slides.PagerHolder

import textsupport.TextViewHelper

import viewutil.ContentInfoSource
import viewutil.InsetsListener
import viewutil.ViewFlags
import viewutil.ViewRegistry
import viewutil.WindowInsetsWrapper

/**
 * Single tagged delegate. Holds one of several unrelated objects,
 * selected by an integer tag.
 */
class TaggedDelegate : InsetsListener, Continuation<Any?, Any?>, AdLoadListener, ValueStream, NoticePoller, ViewCommand, EventHandler, MenuCallback, UdpHelper, a0_2, SuccessContinuation<Any?, Any?>, TaskHook, Factory, ContentInfoSource, LevelPlayInterstitialAdListener {

    @JvmField
    val target: Any?

    @JvmField
    val kind: Int

    /**
     * The tag picks what the new target is: 18 gets a main-thread Handler, 29 an empty map, and
     * every other tag an empty consent map.
     */
    constructor(kind: Int) {
        this.target = when (kind) {
            18 -> createMainHandler()
            // The third argument makes this map access-ordered: each get or put moves that entry
            // to the end, so iteration runs from least to most recently used.
            29 -> LinkedHashMap<Any, Any>(0, 0.75f, true)
            else -> EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        }
        this.kind = kind
    }

    constructor(instance: Any?, tag: Int) {
        this.kind = tag
        this.target = instance
    }

    constructor(service: MeasurementService, core: MeasurementCore) {
        this.kind = 14
        this.target = core
    }

    constructor(map: EnumMap<ConsentType, ConsentSource>) {
        this.kind = 12
        // Copying means later changes to the caller's map do not show up here, and changes made
        // here do not reach the caller.
        val copy = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        copy.putAll(map)
        this.target = copy
    }

    constructor(view: TextView) {
        this.kind = 6
        this.target = TextViewHelper(view)
    }

    constructor(contentInfo: ContentInfo) {
        this.kind = 25
        this.target = contentInfo
    }

    companion object {
        private fun createMainHandler(): Handler {
            val looper = Looper.getMainLooper()
            // From API 28 the platform can build an async Handler directly. Older versions need
            // the hidden three-argument constructor, with true as the async flag.
            if (Build.VERSION.SDK_INT >= 28) {
                return HandlerFactory.createAsync(looper)
            }
            return try {
                val ctor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                // If the constructor cannot be found or called, the fallback is a plain Handler on
                // the same looper, which is not async.
                ctor.newInstance(looper, null, true) as Handler
            } catch (e: IllegalAccessException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InstantiationException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: NoSuchMethodException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InvocationTargetException) {
                // When the constructor itself throws, unchecked causes are rethrown unchanged and
                // checked ones are wrapped, so the real failure is not hidden behind the
                // reflection wrapper.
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
            // Null is rejected here because tag 23 makes get() return this instance as it is.
            if (instance == null) {
                throw NullPointerException("instance cannot be null")
            }
            return TaggedDelegate(instance, 23)
        }
    }

override fun getClip(): ClipData {
        return (this.target as ContentInfo).clip
    }

override fun onCloseMenu(p0: MenuModel, p1: Boolean) {
        val menuBeingClosed = p0
        // Closing a sub-menu closes the whole menu tree from its root. The callback is told either
        // way, and only if one is set.
        if (menuBeingClosed is SubMenuModel) {
            menuBeingClosed.parentMenu.getRootMenu().close(false)
        }
        val delegate = (this.target as OverflowPresenter).callback
        if (delegate != null) {
            delegate.onCloseMenu(p0, p1)
        }
    }

override fun getFlags(): Int {
        return (this.target as ContentInfo).flags
    }

override suspend fun collect(collector: ValueSink) {
        // Each call uses a fresh token, so only an AbortSignal raised for this collection is
        // swallowed. Aborts owned by any other collection keep propagating.
        val sharedToken = Any()
        val throwState = v_2()
        try {
            (this.target as AdState).collect(RelaySink(throwState, collector, sharedToken, 1))
        } catch (e: AbortSignal) {
            if (e.owner !== sharedToken) {
                throw e
            }
        }
    }

override fun onMenuItemSelected(p0: MenuModel, p1: MenuItem): Boolean {
        return false
    }

override fun perform(p0: View): Boolean {
        val viewPager = p0 as ViewPager2
        val delegate = this.target as PagerHolder
        // The target is one page before the current one, for example page 3 leads to page 2. The
        // current page is read from the passed view, but the holder's pager is the one moved.
        val targetPage = viewPager.currentItem - 1
        val carousel = delegate.pager as ViewPager2
        if (carousel.r) {
            carousel.b(targetPage)
        }
        return true
    }

override fun onOpenSubMenu(p0: MenuModel): Boolean {
        val delegate = this.target as OverflowPresenter
        // The root menu is not a sub-menu, so it returns false before the cast below.
        if (p0 === delegate.menu) {
            return false
        }
        delegate.openSubMenuId = (p0 as SubMenuModel).item.itemId
        val inner = delegate.callback
        return if (inner != null) inner.onOpenSubMenu(p0) else false
    }

override fun onMenuModeChange(p0: MenuModel) {
        val delegate = this.target as ToolbarBar
        val windowCallback = delegate.windowCallback
        // When the overflow menu is showing, the panel is reported closed. Otherwise it is
        // reported opened only if onPreparePanel accepts it.
        if (delegate.decor.toolbar.isOverflowMenuShowing()) {
            windowCallback.onPanelClosed(108, p0)
        } else if (windowCallback.onPreparePanel(0, null, p0)) {
            windowCallback.onMenuOpened(108, p0)
        }
    }

override fun get(): Any? {
        // Creates or returns the object held for each tag.
        when (kind) {
            21 -> {
                // Tags 21, 22 and the default branch build a new object on every call. Tag 23
                // returns the held instance itself.
                val firebaseApp = (target as InstanceSource).get() as Context
                val schemaVersion = EventDatabaseHelper.SCHEMA_VERSION
                return EventDatabaseHelper(firebaseApp, "com.google.android.datatransport.events", schemaVersion)
            }
            22 -> {
                val firebaseApp = (target as FactoryRef).get() as SettingsStore
                return SettingsRepository(firebaseApp)
            }
            23 -> {
                return target
            }
            else -> {
                // For the default tag the target must itself be a TaggedDelegate whose target is a
                // Context.
                val context = (target as TaggedDelegate).target as Context
                return ContextHolder(context)
            }
        }
    }

override fun getWrapped(): ContentInfo {
        return target as ContentInfo
    }

override fun getSource(): Int {
        return (target as ContentInfo).source
    }

override fun onEventLogged(bundle: Bundle) {
        val delegate = target as CrashEventReceiver
        val alreadyHandled = "clx"
        val wasAgentLifecycle = "_ae"
        // Nothing is relogged when origin "clx" or name "_ae" is blocked.
        if (EventFilters.blockedOrigins.contains(alreadyHandled) || EventFilters.blockedNames.contains(wasAgentLifecycle)) {
            return
        }
        val whitelist = EventFilters.paramNames
        var allowListed = false
        // An event that carries any listed parameter is left alone. Otherwise the caller's bundle
        // is changed in place and logged again under "clx" / "_ae".
        for (i in 0 until whitelist.length) {
            if (bundle.containsKey(whitelist.get(i) as String)) {
                allowListed = true
                break
            }
        }
        if (allowListed) {
            return
        }
        bundle.putLong("_r", 1L)
        delegate.analytics.logEvent(alreadyHandled, wasAgentLifecycle, bundle)
    }

override fun onApplyWindowInsets(p0: View, p1: WindowInsetsWrapper): WindowInsetsWrapper {
        // Tag 0 handles a CoordinatorLayout and every other tag handles an AppBarLayout. Both pass
        // the insets on without consuming them.
        if (kind == 0) {
            val insets = p1
            val coordinatorLayout = target as CoordinatorLayout
            val systemWindowInsets = insets.impl
            // Work is done only when the insets change, so repeated dispatches of equal insets do
            // not trigger layout passes.
            if (!ObjectUtils.areEqual(coordinatorLayout.m, insets)) {
                coordinatorLayout.m = insets
                val drawStatusBarForeground = insets.getSystemWindowInsetTop() > 0
                coordinatorLayout.n = drawStatusBarForeground
                // With no top inset and no background there is nothing to draw, so drawing is
                // skipped.
                coordinatorLayout.setWillNotDraw(
                    if (!drawStatusBarForeground && coordinatorLayout.getBackground() == null) true else false
                )
                if (!systemWindowInsets.isConsumed()) {
                    val childCount = coordinatorLayout.getChildCount()
                    for (i in 0 until childCount) {
                        val child = coordinatorLayout.getChildAt(i)
                        ViewRegistry.views
                        // The loop stops as soon as the insets are consumed.
                        if (ViewFlags.getFitsSystemWindows(child) && (child.layoutParams as ChildLayoutParams).behavior != null && systemWindowInsets.isConsumed()) {
                            break
                        }
                    }
                }
                coordinatorLayout.requestLayout()
            }
            return insets
        }
        val insets = p1
        val appBarLayout = target as AppBarLayout
        ViewRegistry.views
        val lastInsets = insets
        var lastWindowInsets: WindowInsetsWrapper? = null
        // Insets are kept only when the bar fits system windows. Otherwise null is stored, which
        // still counts as a change if insets were kept before.
        if (ViewFlags.getFitsSystemWindows(appBarLayout)) {
            lastWindowInsets = lastInsets
        }
        if (!ObjectUtils.areEqual(appBarLayout.g, lastWindowInsets)) {
            appBarLayout.g = lastWindowInsets
            val hasInset = appBarLayout.u != null && appBarLayout.getTopInset() > 0
            appBarLayout.setWillNotDraw(!hasInset)
            appBarLayout.requestLayout()
        }
        return p1
    }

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

override fun onAdLoadFailed(error: LevelPlayAdError) {
        val delegate = target as AdManager
        // A failed load clears both flags, so the interstitial is never reported ready after an
        // error.
        delegate.connectLoading = false
        delegate.connectInterstitialReady = false
        Objects.toString(error)
        DebugLog.logBuffer
    }

override fun onAdLoaded(p0: LevelPlayAdInfo?) {
        val delegate = target as AdManager
        delegate.connectLoading = false
        delegate.connectInterstitialReady = true
        DebugLog.logBuffer
    }

override fun onAdLoaded() {
        when (kind) {
            3 -> {
                val delegate = target as com.google.android.gms.common.api.internal.i0_2
                // Tag 3 registers a banner callback and every other tag an interstitial callback.
                // A later load for the same placement replaces the earlier callback.
                val bannerAdMap = (delegate.d as AdCache).callbacks
                val placementId = (delegate.b as AdRequest).placementId
                val listener = (delegate.c) as BannerCallback
                bannerAdMap.put(placementId, listener)
            }
            else -> {
                val delegate = target as com.google.android.gms.common.api.internal.i0_2
                val interstitialAdMap = (delegate.d as AdCache).callbacks
                val placementId = (delegate.b as AdRequest).placementId
                val listener = (delegate.c) as InterstitialCallback
                interstitialAdMap.put(placementId, listener)
            }
        }
    }

fun checkForegroundSession() {
        val worker = target as WorkerComponent
        worker.checkOnWorkerThread()
        val core = worker.owner as MeasurementCore
        val sessionClock = core.prefs
        MeasurementCore.requirePrefs(sessionClock)
        // When a session is due, a new one is flagged. It starts right away only if the process
        // importance is 100; the log line calls this the foreground.
        if (sessionClock.isSessionDue(System.currentTimeMillis())) {
            val prefs = core.prefs
            MeasurementCore.requirePrefs(prefs)
            prefs.startNewSession.set(true)
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            if (info.importance == 100) {
                val logger = core.logger
                MeasurementCore.requireLogger(logger)
                logger.verbose.log("Detected application was in foreground")
                val currentTimeMillis = System.currentTimeMillis()
                // Realtime is passed as 0 when the config flag is off.
                val elapsedRealtime = if (core.config.isFlagSet(null, ConfigFlags.sessionRealtime)) {
                    SystemClock.elapsedRealtime()
                } else {
                    0L
                }
                startSession(currentTimeMillis, elapsedRealtime)
            }
        }
    }

fun isDebugLoggable(): Boolean {
        val measurement = (target as MeasurementCore).logger
        MeasurementCore.requireLogger(measurement)
        // Level 3 is Log.DEBUG.
        return Log.isLoggable(measurement.getTag(), 3)
    }

fun onActivityTick(nowMillis: Long, realtimeMillis: Long) {
        val worker = target as WorkerComponent
        worker.checkOnWorkerThread()
        worker.checkInitialized()
        val core = worker.owner as MeasurementCore
        val sessionClock = core.prefs
        MeasurementCore.requirePrefs(sessionClock)
        // A due session resets the tracker. The last activity time is written on every tick, and a
        // session starts if the flag is set, whether by this tick or an earlier one.
        if (sessionClock.isSessionDue(nowMillis)) {
            MeasurementCore.requirePrefs(sessionClock)
            sessionClock.startNewSession.set(true)
            core.getSessionTracker().reset()
        }
        MeasurementCore.requirePrefs(sessionClock)
        sessionClock.lastActivityTime.set(nowMillis)
        val isNewSession = sessionClock.startNewSession.get()
        if (isNewSession) {
            startSession(nowMillis, realtimeMillis)
        }
    }

fun setConsentFromCode(consent: ConsentType, status: Int) {
        val resolved = when (status) {
            -30 -> ConsentSource.TCF
            -20 -> ConsentSource.API
            -10 -> ConsentSource.MANIFEST
            0 -> ConsentSource.API
            30 -> ConsentSource.INITIALIZATION
            else -> ConsentSource.UNSET
        }
        (target as EnumMap<ConsentType, ConsentSource>).put(consent, resolved)
    }

fun startSession(nowMillis: Long, realtimeMillis: Long) {
        val worker = target as WorkerComponent
        worker.checkOnWorkerThread()
        val core = worker.owner as MeasurementCore
        // When measurement is disabled, nothing is written, including the last activity time.
        if (!core.isEnabled()) {
            return
        }
        val sessionClock = core.prefs
        MeasurementCore.requirePrefs(sessionClock)
        sessionClock.lastActivityTime.set(nowMillis)
        // The logged start time comes from elapsedRealtime here, not from realtimeMillis, which
        // can be 0.
        val sessionRealtime = SystemClock.elapsedRealtime()
        val logger = core.logger
        MeasurementCore.requireLogger(logger)
        logger.verbose.logValue(sessionRealtime, "Session started, time")
        // The session ID is whole seconds, for example 1_700_000_123_456 ms gives 1_700_000_123.
        val sessionIdSec = nowMillis / 1000L
        val sessionId = sessionIdSec
        val measurementApi = core.events
        MeasurementCore.requireComponent(measurementApi)
        measurementApi.setUserProperty(nowMillis, sessionId, "auto", "_sid")
        MeasurementCore.requirePrefs(sessionClock)
        sessionClock.sessionId.set(sessionIdSec)
        // startNewSession is cleared before the "_s" event is logged.
        sessionClock.startNewSession.set(false)
        val bundle = Bundle()
        bundle.putLong("_sid", sessionIdSec)
        MeasurementCore.requireComponent(measurementApi)
        measurementApi.logEvent(nowMillis, realtimeMillis, bundle, "auto", "_s")
        val referrer = sessionClock.referrer.get()
        // The "_ssr" event is sent only when a referrer is stored.
        if (!TextUtils.isEmpty(referrer)) {
            val refBundle = Bundle()
            refBundle.putString("_ffr", referrer)
            MeasurementCore.requireComponent(measurementApi)
            measurementApi.logEvent(nowMillis, realtimeMillis, refBundle, "auto", "_ssr")
            return
        }
    }

fun setConsent(consent: ConsentType, status: ConsentSource) {
        (target as EnumMap<ConsentType, ConsentSource>).put(consent, status)
    }

override fun then(p0: Task<Any?>): Any? {
        val stash = target as q22
        val task = p0

        // Successful and canceled tasks, and failures of any other exception type, are passed
        // through unchanged.
        if (task.isSuccessful || task.isCanceled) {
            return task
        }

        val failure = task.exception
        if (failure !is com.google.android.gms.common.api.d_2) {
            return task
        }

        when (failure.statusCode) {
            // For these status codes the app set ID is requested again from the source.
            43001, 43003, 43002, 17 -> {
                return (stash.c as AppSetSource).getAppSetIdInfo()
            }
            43000 -> {
                // Status codes 43000 and 15 are replaced with a readable failure, and any other
                // status is passed through.
                val exception = Exception("Failed to get app set ID due to an internal error. Please try again later.")
                return com.google.android.gms.tasks.Tasks.forException<Any?>(exception)
            }
            15 -> {
                val exception = Exception("The operation to get app set ID timed out. Please try again later.")
                return com.google.android.gms.tasks.Tasks.forException<Any?>(exception)
            }
        }

        return task
    }

override fun then(p0: Any?): Task<Any?> {
        val settings = p0 as AppSettings?
        val stash = target as q22

        // With null settings nothing is sent, but the task still completes with a null result, so
        // startup can go on.
        if (settings == null) {
            android.util.Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return com.google.android.gms.tasks.Tasks.forResult(null)
        }

        val crashlytics = stash.c as ReportController
        val crashlyticsAgain = stash.c as ReportController
        // The controller is prepared before sending. reportsReady is completed only after the send
        // has been issued.
        ReportController.prepare(crashlytics)
        crashlyticsAgain.sender.send(null, crashlyticsAgain.workers.executor)
        crashlyticsAgain.reportsReady.trySetResult(null)
        return com.google.android.gms.tasks.Tasks.forResult(null)
    }

override fun toString(): String {
        val container: Any? = target

        // Tag 12 prints the consent encoding, tag 25 the wrapped ContentInfo, and every other tag
        // the default form.
        if (kind != 12) {
            if (kind != 25) {
                return super.toString()
            }
            val detail = container as ContentInfo
            return "ContentInfoCompat{$detail}"
        }

        val consentMap = container as EnumMap<ConsentType, ConsentSource>
        // The output is "1" followed by one code per ConsentType in enum order, with missing
        // entries written as UNSET's code. For example, two types that are both absent give "1"
        // plus UNSET's code twice.
        val builder = StringBuilder("1")
        val entries = ConsentType.values()
        val counted = entries
        for (consentKey in counted) {
            var storedValue = consentMap[consentKey]
            if (storedValue == null) {
                storedValue = ConsentSource.UNSET
            }
            val serialized = storedValue!!.code
            builder.append(serialized)
        }
        return builder.toString()
    }
}
