/*
 * Serves as one adapter for several unrelated roles, where the integer kind picks the role and
 * target holds the object that role works on. Each method casts target to the type it expects, so
 * a method only works on an instance built with the matching kind and target; any other pairing
 * fails with a cast exception. The roles cover cascading-menu hover scheduling, profile-install
 * diagnostics, WebView boundary factory calls, and local DNS for libbox that avoids VPN networks.
 * They also cover flow collection, a compare-and-set state store, text-input editing updates and
 * starting the VPN service. Only the menu hover path shares state across calls, through the popup
 * handler's posted callbacks.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.SparseIntArray
import android.view.View

import androidx.profileinstaller.ProfileInstallReceiver

import binding.BinaryReply

import boundary.BoundaryCasts

import channel.MessageHandler
import channel.TextCodec

import com.callatro.assistant.MainActivity
import com.callatro.assistant.VpnService

import common.ForwardingCollector

import compat.DnsQueries
import compat.TextInputTarget

import core.DataState
import core.FinalState
import core.ReadErrorState
import core.State
import core.Store
import core.Uninitialized

import dns.AppLog
import app.network.DefaultNetworkMonitor
import app.network.DnsAnswerCallback

import flow.MutableValueStream

import flowinternal.CheckedCollector

import io.flutter.plugin.editing.BoundsProjector
import io.flutter.plugin.editing.ListenableEditingState
import io.flutter.plugin.editing.TextInputPlugin
import io.flutter.plugin.common.MethodChannel

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport

import menu.ActionPresenter
import menu.HoverListener
import menu.MenuCallback

import menuimpl.CascadingPopup
import menuimpl.HoverRunnable
import menuimpl.MenuItemModel
import menuimpl.MenuModel
import menuimpl.PresenterCallback
import menuimpl.ShownMenu
import menuimpl.SubMenuModel

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

import profile.InlineExecutor
import profile.InstallDiagnostics

import systemchannels.EditState
import systemchannels.InputConfiguration

import tasks.CompositeCallback

import timers.DelayedReply

import webkit.ProviderFactory

import java.io.File
import java.io.Serializable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shared implementation whose behaviour is chosen by [kind]; [target] holds the
 * object each role works on.
 */
class DelegatingHost(
    @JvmField val kind: Int,
    @JvmField var target: Any?,
) : Flow<Any?>, Store, InstallDiagnostics, ProviderFactory, LocalDNSTransport, HoverListener, PresenterCallback, MenuCallback, MessageHandler {
    /**
     * Takes its target from initialTarget, so kind 6 starts with a stream holding Uninitialized,
     * kind 9 with an empty SparseIntArray, kind 11 with null and every other kind with an
     * AtomicInteger at zero.
     */
    constructor(kind: Int) : this(kind, initialTarget(kind))

    /**
     * Kind 19 holds the activity that startVpn casts target to.
     */
    constructor(context: MainActivity) : this(19, context)

    /**
     * Kind 18 holds the ConnectivityManager that findPhysicalNetwork, and through it exchange and
     * lookup, read.
     */
    constructor(service: VpnService) : this(18, service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Kind 15 holds the suspend block that the fallback branch of collect runs.
     */
    constructor(block: suspend (FlowCollector<Any?>) -> Unit) : this(15, block)

    /**
     * A change inside a submenu first closes the whole menu tree from its parent's root, then
     * forwards to the presenter's callback when one is set.
     */
    override fun onEntryChanged(menu: MenuModel?, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.rootMenu().close(false)
        }
        val callback = (target as ActionPresenter).callback
        callback?.onEntryChanged(menu, allMenusAreClosing)
    }

    /**
     * Yields false both for a null submenu and when the presenter has no callback, so nothing
     * handles the submenu then.
     */
    override fun shouldHandle(subMenu: SubMenuModel?): Boolean {
        if (subMenu != null) {
            val callback = (target as ActionPresenter).callback
            if (callback != null) {
                return callback.shouldHandle(subMenu)
            }
        }
        return false
    }

    override fun scheduleDelayed(menu: MenuModel?, item: MenuItemModel?) {
        val popup = target as CascadingPopup
        // A null token removes every pending callback, so at most one hover runnable is ever
        // waiting on this handler.
        popup.handler.removeCallbacksAndMessages(null)
        val menus = popup.showingMenus
        // Finds the hovered menu by identity among the showing menus; for menus [A, B, C] and menu
        // B the index is 1 and next is C, while for C next is null.
        var index = -1
        for (i in 0 until menus.size) {
            if (menu === (menus[i] as ShownMenu).menu) {
                index = i
                break
            }
        }
        if (index == -1) {
            return
        }
        val nextIndex = index + 1
        val next = if (nextIndex < menus.size) menus[nextIndex] as ShownMenu else null
        val runnable = HoverRunnable(this, next, item, menu)
        // Posting with menu as the token is what lets cancelPending remove exactly this runnable;
        // it runs 200 ms later unless cancelled.
        popup.handler.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun raw(): Boolean = false

    /**
     * Codes 9 and any value outside the table map to an empty label. Codes 6, 7 and 8 log at error
     * level with data cast to Throwable, so for them data must be a Throwable or null. The code is
     * stored on the receiver in every case.
     */
    override fun onInstallResult(code: Int, data: Serializable?) {
        val type: String = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", type)
        } else {
            Log.e("ProfileInstaller", type, data as Throwable?)
        }
        (target as ProfileInstallReceiver).resultCode = code
    }

    /**
     * Removes only callbacks posted with this menu as the token, which is how scheduleDelayed
     * posts its hover runnable.
     */
    override fun cancelPending(menu: MenuModel?, item: MenuItemModel?) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Answers a raw DNS message synchronously, blocking the calling thread until a reply, an
     * error, a cancel or ten seconds pass. Every failure path reports error code 1 except resolver
     * errors, which pass through as errno codes.
     */
    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        val log = AppLog.provider
        // rawQuery needs API 29, so older releases fail at once instead of querying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            log.get().info("API < 29, 不支持 rawQuery", "LocalResolver")
            ctx.errorCode(1)
            return
        }
        val physicalNetwork = findPhysicalNetwork()
        if (physicalNetwork == null) {
            log.get().info("无底层物理网络可用", "LocalResolver")
            ctx.errorCode(1)
            return
        }
        val dnsResolver = DnsResolver.getInstance()
        val cancellationSignal = CancellationSignal()
        val latch = CountDownLatch(1)
        val resultRef = AtomicReference<ByteArray?>(null)
        val errorRef = AtomicReference<Int?>(null)
        // A cancel from libbox goes to the composite callback with the signal and latch, so it can
        // stop the query and release the wait below.
        ctx.onCancel(CompositeCallback(cancellationSignal, latch))
        DnsQueries.rawQuery(
            dnsResolver, physicalNetwork, message, InlineExecutor(),
            cancellationSignal, DnsAnswerCallback(resultRef, latch, errorRef)
        )
        try {
            // The boolean from await is not checked: a timeout falls through, and the references
            // decide the outcome.
            latch.await(10L, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            log.get().info("DNS 查询等待被中断", "LocalResolver")
            ctx.errorCode(1)
            return
        }
        val answer = resultRef.get()
        val errorCode = errorRef.get()
        // An answer takes priority over an error code; when both are still null the wait timed out
        // or was cancelled.
        if (answer != null) {
            ctx.rawSuccess(answer)
            return
        }
        if (errorCode != null) {
            ctx.errnoCode(errorCode)
            return
        }
        log.get().info(
            "DNS 查询超时或被取消",
            "LocalResolver"
        )
        ctx.errorCode(1)
    }

    override suspend fun collect(transform: suspend (Any?) -> Any?): Any? =
        (target as Store).collect { transform(it) }

    /**
     * Kinds 1 and 5 wrap the collector, while any other kind treats target as a suspend block.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            // Kinds 1 and 5 forward to the wrapped target through a ForwardingCollector.
            1 -> (target as Flow<*>).collect(ForwardingCollector(collector))
            5 -> (target as CompositeCallback).collect(ForwardingCollector(collector))
            else -> {
                @Suppress("UNCHECKED_CAST")
                val block = target as suspend (FlowCollector<Any?>) -> Unit
                // The block receives a CheckedCollector bound to the caller's coroutine context,
                // and release runs in finally even when the block throws.
                val safeCollector = CheckedCollector(collector, coroutineContext)
                try {
                    block(safeCollector)
                } finally {
                    safeCollector.release()
                }
            }
        }
    }

    override val data: Flow<Any?>
        get() = (target as Store).data

    /**
     * The factory returns plain boundary objects, so each one goes through BoundaryCasts to become
     * the typed interface.
     */
    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryCasts.castTo(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return BoundaryCasts.castTo(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface
    }

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun supportedFeatures(): Array<String> {
        return (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun writeBuffer(buffer: ByteBuffer?, reply: BinaryReply?) {
        TextCodec.decode(buffer)
    }

    /**
     * Returns the first network with internet capability that is not a VPN transport, trying the
     * monitor's default network first, so queries are not routed through any VPN. Returns null
     * when no such network exists.
     */
    fun findPhysicalNetwork(): Network? {
        val cm = target as ConnectivityManager
        // Descending order on a Boolean puts the network equal to the monitor's default first; the
        // sort is stable, so the rest keep system order, and with no monitor instance the order
        // does not change.
        for (net in cm.allNetworks.sortedByDescending { it == DefaultNetworkMonitor.instance?.network }) {
            val caps = cm.getNetworkCapabilities(net)
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                return net
            }
        }
        return null
    }

    fun currentState(): State? {
        return (target as MutableValueStream).value as State?
    }

    /**
     * Resolves through the physical network when one exists, otherwise through the process
     * default, and returns the addresses joined by newlines. Addresses with a null hostAddress are
     * dropped. Any exception is logged and reported as error code 1.
     */
    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        try {
            val physical = findPhysicalNetwork()
            val addrs: Array<InetAddress> = if (physical != null) {
                physical.getAllByName(domain)
            } else {
                InetAddress.getAllByName(domain)
            }
            val parts = ArrayList<String>()
            for (a in addrs) {
                val h = a.hostAddress
                if (h != null) parts.add(h)
            }
            ctx.success(parts.joinToString("\n"))
        } catch (e: Exception) {
            AppLog.provider.get().info(
                "DNS lookup 失败(" + domain + "): " + e.message,
                "LocalResolver"
            )
            ctx.errorCode(1)
        }
    }

    /**
     * Calls e(plugin) on the current editing state h before replacing it, then calls a(plugin) on
     * the new state only after the configuration, flags and m are set.
     */
    fun attachInput(client: Int, configuration: InputConfiguration) {
        val plugin = target as TextInputPlugin
        plugin.d()
        plugin.f = configuration
        plugin.e = TextInputTarget(2, client)
        plugin.h.e(plugin)
        plugin.h = ListenableEditingState(
            configuration.autofill?.editState as EditState?,
            plugin.a
        )
        plugin.e(configuration)
        plugin.i = true
        if (plugin.e.type == 3) {
            plugin.p = false
        }
        plugin.m = null
        plugin.h.a(plugin)
    }

    /**
     * Projects the widget's four corners through the 4x4 transform and stores the bounding box in
     * pixels as plugin.m.
     */
    fun updateCursorRect(width: Double, height: Double, transform: DoubleArray) {
        val plugin = target as TextInputPlugin
        // Holds minX, maxX, minY, maxY in that order, seeded with the projected origin, which is
        // translation components 12 and 13 divided by component 15.
        val minMax = DoubleArray(4)
        val isAffine =
            transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0
        minMax[0] = transform[12] / transform[15]
        minMax[1] = minMax[0]
        minMax[2] = transform[13] / transform[15]
        minMax[3] = minMax[2]
        val minMaxCoords = BoundsProjector(
            isAffine,
            transform,
            minMax
        )
        // Widens the box with the other three corners (width, 0), (width, height) and (0, height).
        minMaxCoords.widen(width, 0.0)
        minMaxCoords.widen(width, height)
        minMaxCoords.widen(0.0, height)
        val density: Float =
            plugin.a.context.resources.displayMetrics.density
        // Left and top truncate while right and bottom round up, so the box never shrinks. With
        // density 2, minX 10.3 gives 20 and maxX 50.2 gives 101.
        plugin.m = Rect(
            (minMax[0] * density).toInt(),
            (minMax[2] * density).toInt(),
            Math.ceil(minMax[1] * density).toInt(),
            Math.ceil(minMax[3] * density).toInt()
        )
    }

    fun updateEditingValue(state: EditState) {
        val plugin = target as TextInputPlugin
        val view: View = plugin.a
        // When no restart is already pending, the previous composing region is compared with the
        // new one, and a restart is flagged unless both have the same length and the same
        // characters. For example, "ab" composing at 3..5 against "ab" at 0..2 counts as
        // unchanged, but a new region of length 3 counts as changed.
        if (!plugin.i) {
            val last = plugin.o
            if (last != null) {
                val start = last.composingStart
                // A missing previous state, a negative start or an empty region skips the
                // comparison and leaves the flag as it was.
                if (start >= 0) {
                    val end = last.composingEnd
                    if (end > start) {
                        val length = end - start
                        val newEnd = state.composingEnd
                        val newStart = state.composingStart
                        var changed = true
                        if (length == newEnd - newStart) {
                            changed = false
                            for (i2 in 0 until length) {
                                if (last.text[i2 + start] != state.text[i2 + newStart]) {
                                    changed = true
                                    break
                                }
                            }
                        }
                        plugin.i = changed
                    }
                }
            }
        }
        plugin.o = state
        plugin.h.f(state)
        // Restarts input on the view only after the new state is stored and passed to h, then
        // clears the flag.
        if (plugin.i) {
            plugin.b.restartInput(view)
            plugin.i = false
        }
    }

    /**
     * Copies the config into the app's files directory as config.json, overwriting any earlier
     * copy. A missing source or a copy failure answers CONFIG_FILE_ERROR.
     */
    fun startVpn(configPath: String, result: MethodChannel.Result) {
        val activity = target as MainActivity
        val copiedPath: String? = try {
            val file = File(configPath)
            val file2 = File(activity.filesDir, "config.json")
            if (file.exists()) {
                file.copyTo(file2, true)
                file2.absolutePath
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
        try {
            if (copiedPath == null) {
                result.error("CONFIG_FILE_ERROR", "配置文件准备失败", null)
            } else {
                val intent =
                    Intent(activity, VpnService::class.java)
                intent.action = "start"
                intent.putExtra("config_path", copiedPath)
                // Android O and later require startForegroundService for starting a service in
                // this way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
                println("VpnManager: libbox VPN service start command sent")
                // On success the result is answered three seconds later on the main thread by
                // DelayedReply, not at once.
                Handler(Looper.getMainLooper()).postDelayed(DelayedReply(result), 3000L)
            }
        } catch (e: Exception) {
            println("VpnManager: Error starting libbox VPN service: ${e.message}")
            result.error(
                "SERVICE_START_EXCEPTION",
                "启动libbox VPN服务时发生异常: " + e.message,
                null
            )
        }
    }

    /**
     * Retries until compareAndSet succeeds, so a writer that changes the value between the read
     * and the set forces a fresh decision. Error and uninitialized states always take the new
     * state, and a final state never changes. A data state is replaced only by a strictly higher
     * version, so version 3 against current version 3 keeps the current state.
     */
    fun updateState(newState: State) {
        val stream = target as MutableValueStream
        while (true) {
            val current = stream.value as State?
            val next: State = when (current) {
                is ReadErrorState, Uninitialized -> newState
                is DataState -> if (newState.version > current.version) newState else current
                is FinalState -> current
                else -> throw NoWhenBranchMatchedException()
            }
            if (stream.compareAndSet(current, next)) {
                return
            }
        }
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 17 keeps a String target and prints it in angle brackets.
            17 -> "<" + (target as String) + ">"
            else -> super.toString()
        }
    }

    companion object {
        @JvmField
        var sharedResult: MethodChannel.Result? = null

        @JvmField
        var sharedText: String? = null

        /**
         * Counts the groups of [chunkSize] filled while walking [totalLen] items,
         * plus one more when the trailing remainder would reach [chunkSize].
         */
        @JvmStatic
        fun countChunks(totalLen: Int, chunkSize: Int): Int {
            // With chunkSize 3, totalLen 6 gives 2, 7 gives 2 (remainder 1) and 8 gives 3
            // (remainder 2). With chunkSize 1 the result is always totalLen + 1, so even 0 items
            // give 1. The greater-than branch is reached only for chunkSize 0 or below, and then
            // every item adds one.
            var remaining = 0
            var count = 0
            for (i in 0 until totalLen) {
                remaining++
                if (remaining == chunkSize) {
                    count++
                    remaining = 0
                } else if (remaining > chunkSize) {
                    count++
                    remaining = 1
                }
            }
            return if (remaining + 1 >= chunkSize) count + 1 else count
        }

        /**
         * Compares code points, so it accepts the ASCII digits, '#' and '*' only.
         */
        @JvmStatic
        fun isDialChar(c: Int): Boolean =
            '0'.code <= c && c <= '9'.code || c == '#'.code || c == '*'.code
    }
}

private fun initialTarget(kind: Int): Any? = when (kind) {
    6 -> MutableValueStream(Uninitialized)
    9 -> SparseIntArray()
    11 -> null
    else -> AtomicInteger(0)
}
