package app.bridge

import android.content.BroadcastReceiver.PendingResult
import android.graphics.Rect
import android.os.Looper.getMainLooper
import android.util.Log
import android.view.AttachedSurfaceControl
import android.view.SurfaceControl
import android.view.View
import androidx.profileinstaller.ProfileInstallReceiver
import app.network.SurfaceTransactionHelper
import core.*
import flow.*
import io.flutter.plugin.editing.TextInputPlugin
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit.*
import kotlin.coroutines.*
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import menu.*
import menuimpl.*
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import systemchannels.*
import tasks.CompositeCallback

@RunWith(RobolectricTestRunner::class)
class DelegatingHostRolesTest {
    /**
     * Runs the block on the calling thread; it must not really suspend, else r stays null and !!
     * throws.
     */
    private fun <T> run(b: suspend () -> T): T {
        var r: Result<T>? = null
        b.startCoroutine(Continuation(EmptyCoroutineContext) { r = it })
        return r!!.getOrThrow()
    }

    /**
     * Collects every emitted value, in order.
     */
    private fun items(s: Flow<Any?>): List<Any?> {
        val out = ArrayList<Any?>()
        run { s.collect { out += it } }
        return out
    }

    @Test fun hoverOpensSubmenuAfter200msUnlessCancelled() {
        val popup = CascadingPopup()
        val root = MenuModel()
        val next = MenuModel().apply { open() }
        val sub = SubMenuModel(root)
        popup.showingMenus += listOf(ShownMenu(root), ShownMenu(next))
        val h = DelegatingHost(0, popup)
        val looper = shadowOf(getMainLooper())
        // A menu not among showingMenus schedules nothing.
        h.scheduleDelayed(MenuModel(), MenuItemModel(sub))
        assertFalse(popup.handler.hasMessagesOrCallbacks())
        h.scheduleDelayed(root, MenuItemModel(sub))
        // Cancelled before the delay, so next is still open after a full second.
        h.cancelPending(root, null)
        looper.idleFor(1, SECONDS)
        assertTrue(next.isOpen)
        h.scheduleDelayed(root, MenuItemModel(sub))
        // The pending action is posted with what 0 and the menu as token.
        assertTrue(popup.handler.hasMessages(0, root))
        // At 199 ms nothing has run; the 200th millisecond runs it.
        looper.idleFor(199, MILLISECONDS)
        assertFalse(sub.isOpen)
        looper.idleFor(1, MILLISECONDS)
        // next is closed and sub opened, leaving [root, sub].
        assertFalse(next.isOpen)
        assertTrue(sub.isOpen)
        assertEquals(listOf(root, sub), popup.showingMenus.map { it.menu })
    }

    @Test fun menuCallbacksCloseRootAndAskTheCallback() {
        val p = ActionPresenter()
        val h = DelegatingHost(0, p)
        val sub = SubMenuModel(MenuModel())
        // With no callback set, shouldHandle is false.
        assertFalse(h.shouldHandle(sub))
        val seen = ArrayList<Any?>()
        p.callback = object : MenuCallback {
            override fun onEntryChanged(menu: MenuModel?, all: Boolean) { seen.addAll(listOf(menu, all)) }
            override fun shouldHandle(subMenu: SubMenuModel?) = true
        }
        // A null submenu is not handled, even with a callback answering true.
        assertFalse(h.shouldHandle(null))
        assertTrue(h.shouldHandle(sub))
        sub.parentMenu.open()
        // Closes the root of sub, then passes the event on unchanged.
        h.onEntryChanged(sub, true)
        assertFalse(sub.parentMenu.isOpen)
        assertEquals(listOf(sub, true), seen)
    }

    @Test fun installResultSetsCodeAndLogsFailuresAsErrors() {
        val r = ProfileInstallReceiver()
        // resultCode can be set only on a receiver with a pending result.
        r.pendingResult = PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val h = DelegatingHost(0, r)
        val e = IOException()
        // Code 7 is logged as an error with the exception; code 1 as debug.
        h.onInstallResult(7, e)
        assertEquals(7, r.resultCode)
        h.onInstallResult(1, null)
        assertEquals(1, r.resultCode)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").takeLast(2)
        assertEquals(listOf(Log.ERROR, Log.DEBUG), logs.map { it.type })
        assertEquals(listOf("RESULT_IO_EXCEPTION", "RESULT_INSTALL_SUCCESS"), logs.map { it.msg })
        assertSame(e, logs[0].throwable)
    }

    @Test fun webViewProviderCallsReachTheTargetsHandlers() {
        val f = object : WebViewProviderFactoryBoundaryInterface {
            override fun getStatics() = InvocationHandler { _, m, _ -> "S" + m.name }
            override fun getWebkitToCompatConverter() = InvocationHandler { _, m, _ -> "C" + m.name }
            override fun getSupportedFeatures() = arrayOf("F")
        }
        val h = DelegatingHost(0, f)
        // Calls on statics reach its handler, so toString gives "S" plus the method name.
        assertEquals("StoString", h.statics.toString())
        assertEquals("CtoString", h.webkitToCompatConverter.toString())
        assertArrayEquals(arrayOf("F"), h.supportedFeatures())
    }

    @Test @Config(qualifiers = "hdpi")
    fun textInputAttachCursorRectAndEditingValue() {
        val plugin = TextInputPlugin(View(RuntimeEnvironment.getApplication()))
        val old = plugin.h
        val h = DelegatingHost(0, plugin)
        val conf = InputConfiguration(InputConfiguration.Autofill(EditState("ab", 0, 2)))
        // Client 5 sets type 2, keeps the configuration and builds a new edit state from
        // autofill's "ab".
        h.attachInput(5, conf)
        assertSame(conf, plugin.f)
        assertEquals(listOf(2, 5), listOf(plugin.e.type, plugin.e.client))
        assertNotSame(old, plugin.h)
        assertEquals("ab", plugin.h.text)
        assertEquals(listOf(plugin), plugin.h.listeners)
        // Scale 2 and 3 plus offset 1 map the 5 by 4 cursor to x 1..11, y 1..13; times 1.5 at
        // hdpi, rounded outward: (1, 1, 17, 20).
        val m = DoubleArray(16).apply { this[0] = 2.0; this[5] = 3.0; this[10] = 1.0; this[12] = 1.0; this[13] = 1.0; this[15] = 1.0 }
        h.updateCursorRect(5.0, 4.0, m)
        assertEquals(Rect(1, 1, 17, 20), plugin.m)
        // w = 1 + 0.2x halves the x = 5 corners: bounds 2.5 by 4, times 1.5, rounded up to 4 by 6.
        val p = DoubleArray(16).apply { this[0] = 1.0; this[5] = 1.0; this[10] = 1.0; this[3] = 0.2; this[15] = 1.0 }
        h.updateCursorRect(5.0, 4.0, p)
        assertEquals(Rect(0, 0, 4, 6), plugin.m)
        val s = EditState("xyz", 1, 3)
        // The new value is kept and copied into the existing edit state.
        h.updateEditingValue(s)
        assertSame(s, plugin.o)
        assertEquals(listOf("xyz", 1, 3), plugin.h.run { listOf(text, composingStart, composingEnd) })
    }

    @Test fun updateStateRuleAndReads() {
        // Starts Uninitialized, version -1.
        val h = DelegatingHost(6)
        assertSame(Uninitialized, h.currentState())
        val d2 = DataState("a", 2)
        fun up(s: State) = h.updateState(s).let { h.currentState() }
        assertSame(d2, up(d2))
        // The same version 2 does not replace the data.
        assertSame(d2, up(DataState("b", 2)))
        // A lower version is ignored.
        assertSame(d2, up(DataState("b", 1)))
        val e = ReadErrorState(Exception(), 5)
        // An error at version 5 replaces the data.
        assertSame(e, up(e))
        val d1 = DataState("c", 1)
        // Any state replaces an error, even at the lower version 1.
        assertSame(d1, up(d1))
        val f = FinalState(Exception())
        assertSame(f, up(f))
        // Nothing replaces FinalState, even version 9.
        assertSame(f, up(DataState("d", 9)))
        // data emits only the current state.
        assertEquals(listOf(f), items(h.data))
        assertSame(f, run { (h as Store).collect { it } })
    }

    @Test fun streamsCollectInOrder() {
        var saved: FlowCollector<Any?>? = null
        val b = DelegatingHost { c -> c.emit(1); c.emit(2); saved = c }
        assertEquals(listOf(1, 2), items(b))
        // Emitting after collection has ended throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run { saved!!.emit(3) } }
        val a = MutableValueStream("a")
        // A composite emits first's value, then second's.
        assertEquals(listOf("a", "b"), items(DelegatingHost(5, CompositeCallback(a, MutableValueStream("b")))))
        assertEquals(listOf("a"), items(DelegatingHost(1, a)))
    }

    @Test fun smallRules() {
        val buf = ByteBuffer.wrap("hi".toByteArray())
        // Reading the buffer leaves its position at 0.
        DelegatingHost(0).writeBuffer(buf, null)
        assertEquals(0, buf.position())
        assertEquals("<x>", DelegatingHost(17, "x").toString())
        assertEquals(listOf(0, 1, 2, 2, 6), listOf(0 to 3, 2 to 3, 6 to 3, 5 to 3, 5 to 1).map { DelegatingHost.countChunks(it.first, it.second) })
        // Digits, # and * are dial characters; /, :, + and letters are not.
        assertTrue("09#*".all { DelegatingHost.isDialChar(it.code) })
        assertFalse("/:+a".any { DelegatingHost.isDialChar(it.code) })
    }

    @Test fun transactionAppliedOnNextDraw() {
        val got = ArrayList<Any?>()
        val a = object : AttachedSurfaceControl {
            override fun buildReparentTransaction(c: SurfaceControl) = null
            // Recording the transaction shows the helper hands it over unchanged for the next
            // draw.
            override fun applyTransactionOnDraw(t: SurfaceControl.Transaction) = got.add(t)
        }
        val t = SurfaceControl.Transaction()
        SurfaceTransactionHelper.applyTransaction(a, t)
        assertEquals(listOf(t), got)
    }
}
