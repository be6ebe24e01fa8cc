/*
 * Reports the current default network's interface name and numeric index to an attached
 * InterfaceUpdateListener. A caller sets listener, then calls updateInterface with a Network or
 * null. The interface name comes from ConnectivityManager link properties, and the index comes
 * from java.net.NetworkInterface, with retries. The network, started, handler and networkCallback
 * fields, like the companion instance, are not read by updateInterface.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.callatro.assistant.VpnService
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import network.AppGlobals

class DefaultNetworkMonitor(
    service: VpnService
) {

    var listener: InterfaceUpdateListener? = null
    @JvmField
    var network: Network? = null
    var started = false
    val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val handler = Handler(Looper.getMainLooper())
    val networkCallback = DefaultNetworkCallback(this)

    fun updateInterface(network: Network?) {
        // The listener is copied to a local so it cannot turn null between the check and the
        // calls; with no listener the method does nothing.
        val currentListener = listener
        if (currentListener != null) {
            val logger = AppGlobals.logger
            if (network == null) {
                logger.nativeLogger().debug("清除网络接口信息", "DefaultNetworkMonitor")
                // A null network clears the interface, sending an empty name and index -1.
                currentListener.updateDefaultInterface("", -1, false, false)
                return
            }

            try {
                val linkProperties = connectivityManager.getLinkProperties(network)
                // Null link properties end the method with no listener call and no log.
                if (linkProperties != null) {
                    val interfaceName = linkProperties.interfaceName
                    logger.nativeLogger().debug("更新网络接口: $interfaceName", "DefaultNetworkMonitor")

                    // 尝试获取接口索引
                    val maxRetries = 10
                    // At most 10 lookups with 100 ms pauses, so an interface that never appears
                    // blocks the calling thread about 900 ms before the error log.
                    for (i in 0 until maxRetries) {
                        try {
                            val networkInterface = NetworkInterface.getByName(interfaceName)
                            if (networkInterface != null) {
                                val index = networkInterface.index
                                logger.nativeLogger().debug("接口索引获取成功: name=$interfaceName, index=$index", "DefaultNetworkMonitor")
                                currentListener.updateDefaultInterface(
                                    interfaceName,
                                    index,
                                    false,
                                    false
                                )
                                // Returning here skips the final error log.
                                return
                            }
                        } catch (e: Exception) {
                            logger.nativeLogger().warning("获取接口索引失败，重试 ${i+1}/$maxRetries: ${e.message}", "DefaultNetworkMonitor")
                        }
                        // The 100 ms pause follows every lookup that found nothing, failed or not,
                        // and never the last attempt.
                        if (i < maxRetries - 1) Thread.sleep(100)
                    }
                    logger.nativeLogger().error("无法获取接口索引: $interfaceName", "DefaultNetworkMonitor")
                }
            } catch (e: Exception) {
                // An interrupted sleep also lands here, ending the retries, and the listener keeps
                // whatever interface it last received.
                logger.nativeLogger().error("处理网络接口信息失败: ${e.message}", "DefaultNetworkMonitor")
            }
        }
    }

    companion object {
        var instance: DefaultNetworkMonitor? = null
    }
}
