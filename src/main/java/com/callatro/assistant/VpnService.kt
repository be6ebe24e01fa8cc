/*
 * Runs an Android VPN service that hosts a libbox proxy core and also serves as that core's
 * PlatformInterface. A "start" action with a "config_path" extra reads the config file and creates
 * a BoxService with this object as its platform. The core can then call back into openTun to build
 * the TUN device, autoDetectInterfaceControl to keep its own sockets off the tunnel, and
 * getInterfaces or the default-interface monitor methods to learn about physical networks.
 * boxService and tunDescriptor are per-instance state that stopVpn releases together, while the
 * companion keeps process-wide flags. Notification id 1 is the foreground status and id 2 is the
 * error notice.
 */
package com.callatro.assistant

import monitor.NetworkWatcher
import app.bridge.DelegatingHost
import bridge.NotificationUtils
import bridge.RouteUtils
import network.AppGlobals
import app.network.DefaultNetworkMonitor
import app.network.IteratorWrapper
import app.network.StringIteratorWrapper

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.io.FileDescriptor
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface

/**
 * Android VPN服务
 */
class VpnService : android.net.VpnService(), PlatformInterface {

    /**
     * The running libbox service. While it is non-null, onStartCommand ignores further "start"
     * actions, until stopVpn sets it back to null.
     */
    private var boxService: BoxService? = null
    /**
     * The descriptor that builder.establish() returns in openTun. The core receives only its
     * integer fd, so this object is kept here for stopVpn, which closes it after the core.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null
    
    /**
     * The companion holds state that outlives a single service instance within the process.
     */
    companion object {
        /**
         * Libbox.setup must run once per process. This flag is set only after setup returns, so if
         * setup throws, the flag stays false and the next onCreate tries again.
         */
        private var setupDone = false
        @Volatile
        var running = false
            private set
        
        // 辅助函数
        private fun toIpPrefix(prefix: RoutePrefix): IpPrefix {
            // Turns the core's textual prefix into the platform IpPrefix that the Android 13
            // include and exclude routes need. For a literal address, getByName parses it rather
            // than looking up a host name.
            val address = InetAddress.getByName(prefix.address())
            return RouteUtils.ipPrefix(address, prefix.prefix())
        }
        
        private fun formatInterfaceAddress(address: InterfaceAddress): String {
            val hostAddress = address.address
            return if (hostAddress is Inet6Address) {
                InetAddress.getByAddress(hostAddress.address).hostAddress + "/" + address.networkPrefixLength
            } else {
                hostAddress.hostAddress + "/" + address.networkPrefixLength
            }
        }
    }

    /**
     * Removes the notice that showErrorNotification posted under id 2. A failure here is only
     * logged, so it can never abort the start attempt that calls it.
     */
    private fun clearErrorNotification() {
        val logger = AppGlobals.logger
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(2) // 使用与showErrorNotification相同ID
            logger.nativeLogger().debug("已清除错误通知", "VpnService")
        } catch (e: Exception) {
            logger.nativeLogger().error("清除错误通知失败: ${e.message}", "VpnService")
        }
    }

    /**
     * The platform VpnService returns its binder only for the system's VPN bind action.
     */
    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    /**
     * The steps run in a fixed order. The notification channel is registered first, because
     * Android O and later need a channel before posting. Then the service enters the foreground
     * with id 1, performs the one-time Libbox setup, and finally starts the network watcher.
     */
    override fun onCreate() {
        super.onCreate()
        val logger = AppGlobals.logger
        logger.nativeLogger().init(this)
        logger.nativeLogger().info("VPN服务创建", "VpnService")
        
        // 初始化通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationUtils builds and configures the channel, and the system
            // NotificationManager then registers it.
            NotificationUtils.prepareChannel()
            val channel = NotificationUtils.createChannel()
            NotificationUtils.configureChannel(channel)
            NotificationUtils.registerChannel(channel)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        
        // 设置前台服务通知
        val intent = Intent(this, MainActivity::class.java)
        // Android 12 and later require a PendingIntent to declare mutability, which is why
        // FLAG_IMMUTABLE is set. Request code 0 and the MainActivity target are the same as in
        // buildServiceNotification and showErrorNotification.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // From Android O the builder comes from NotificationUtils. Older releases use the plain
        // Notification.Builder constructor, which takes no channel.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createBuilder(this)
        } else {
            Notification.Builder(this)
        }
            .setContentTitle("网络代理服务初始化中")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
        
        // This id 1 notification is later replaced in place by buildServiceNotification, and
        // stopForeground(true) in stopVpn removes it.
        startForeground(1, notification)
        
        // 初始化libbox
        if (!setupDone) {
            val baseDir = filesDir
            // getExternalFilesDir returns null when shared storage is unavailable; the working
            // path then falls back to internal filesDir.
            val workingDir = getExternalFilesDir(null) ?: filesDir
            val tempDir = cacheDir
            // mkdirs only creates directories that are missing, so running it on existing ones
            // changes nothing.
            baseDir.mkdirs()
            workingDir.mkdirs()
            tempDir.mkdirs()
            
            val setupOptions = SetupOptions().apply {
                basePath = baseDir.path
                workingPath = workingDir.path
                tempPath = tempDir.path
            }
            // The three paths are handed to the core once, before any Libbox.newService call in
            // this process.
            Libbox.setup(setupOptions)
            setupDone = true
        }
        
        // 初始化网络监控
        try {
            // A watcher failure is logged and creation goes on. The default-interface methods
            // below reach DefaultNetworkMonitor.instance only through safe calls, so they also
            // cope with a null instance.
            NetworkWatcher.start(this)
        } catch (e: Exception) {
            logger.nativeLogger().warning("启动网络监控失败，继续执行: ${e.message}", "VpnService")
        }
    }

    /**
     * Unregisters the monitor's callback and resets its fields. It then drops the singleton, so a
     * recreated service does not reuse stale monitor state. Last, it releases the core and the TUN
     * device through stopVpn.
     */
    override fun onDestroy() {
        super.onDestroy()
        val logger = AppGlobals.logger
        logger.nativeLogger().debug("VPN服务销毁", "VpnService")
        
        // 清理网络监控
        val networkMonitor = DefaultNetworkMonitor.instance
        // Only a started monitor has a registered callback. ConnectivityManager throws
        // IllegalArgumentException when asked to unregister a callback it does not hold.
        if (networkMonitor != null && networkMonitor.started) {
            try {
                networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.networkCallback)
                networkMonitor.started = false
                networkMonitor.network = null
                logger.nativeLogger().debug("网络监控已停止", "DefaultNetworkMonitor")
            } catch (e: Exception) {
                logger.nativeLogger().error("停止网络监控失败: ${e.message}", "DefaultNetworkMonitor")
            }
        }
        // The singleton is cleared even when unregistering failed.
        DefaultNetworkMonitor.instance = null
        
        stopVpn()
    }

    /**
     * Only the "start" and "stop" actions do anything; any other action, or a null intent, falls
     * through. A null intent is what a sticky restart after the process was killed delivers. The
     * method always returns START_STICKY, so the system may recreate the service and call this
     * again with no intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> {
                // A "start" without a config path stops the service straight away.
                val configPath = intent.getStringExtra("config_path") ?: run {
                    stopSelf()
                    return START_STICKY
                }
                val logger = AppGlobals.logger
                // A second "start" while a core is already present is ignored.
                if (boxService == null) {
                    try {
                        logger.nativeLogger().debug("开始启动VPN服务，Android版本: ${Build.VERSION.SDK_INT}", "VpnService")
                        
                        // 清除之前的错误通知
                        clearErrorNotification()
                        
                        // 检查VPN权限
                        val prepareIntent = android.net.VpnService.prepare(this)
                        // prepare returns a non-null Intent while the user has not yet granted
                        // this app VPN consent, and a service cannot show that consent screen
                        // itself. The outer catch matches this message's text and shows it
                        // unchanged.
                        if (prepareIntent != null) {
                            throw Exception("VPN权限不足，请先授权VPN权限")
                        }
                        
                        // 读取配置
                        val configFile = File(configPath)
                        // Both config failures use messages containing the text "配置文件", which the
                        // outer catch matches, so they reach the error notification word for word.
                        if (!configFile.exists()) {
                            logger.nativeLogger().error("配置文件不存在: $configPath", "VpnService")
                            throw Exception("配置文件不存在: $configPath")
                        }
                        // readText decodes the file as UTF-8.
                        val configContent = configFile.readText()
                        if (configContent.isBlank()) {
                            throw Exception("配置文件内容为空")
                        }
                        
                        // 注册本地DNS传输
                        try {
                            // Failing to register the DNS transport is not fatal; the start
                            // continues without it.
                            Libbox.registerLocalDNSTransport(DelegatingHost(this))
                            logger.nativeLogger().debug("本地DNS传输注册成功", "VpnService")
                        } catch (e: Exception) {
                            logger.nativeLogger().warning("注册本地DNS传输失败: ${e.message}", "VpnService")
                        }

                        // 设置内存限制
                        try {
                            logger.nativeLogger().debug("设置内存限制", "VpnService")
                            // A failure here is also only logged.
                            Libbox.setMemoryLimit(true)
                            logger.nativeLogger().debug("内存限制设置成功", "VpnService")
                        } catch (e: Exception) {
                            logger.nativeLogger().warning("设置内存限制失败: ${e.message}", "VpnService")
                        }
                        
                        // 检查网络接口可用性
                        try {
                            logger.nativeLogger().debug("检查网络接口可用性", "VpnService")
                            // This pass only logs what getInterfaces reports; the iterator is used
                            // up and thrown away. getInterfaces returns null for an empty list as
                            // well as on error, so the else branch covers both, and neither stops
                            // the start.
                            val interfaceIterator = getInterfaces()
                            if (interfaceIterator != null && interfaceIterator.hasNext()) {
                                var count = 0
                                while (interfaceIterator.hasNext()) {
                                    val iface = interfaceIterator.next()
                                    count++
                                    logger.nativeLogger().debug(
                                        "✅ 可用接口 $count: ${iface.name} (type=${iface.type}, index=${iface.index})",
                                        "VpnService"
                                    )
                                }
                                logger.nativeLogger().debug("✅ 总共找到 $count 个可用网络接口", "VpnService")
                            } else {
                                logger.nativeLogger().error("❌ 警告：没有可用的网络接口，VPN可能无法正常工作", "VpnService")
                            }
                        } catch (e: Exception) {
                            logger.nativeLogger().warning("网络监控检查失败: ${e.message}", "VpnService")
                        }
                        
                        // 创建并启动libbox服务
                        // 关键：将VpnService作为PlatformInterface传递给newService()
                        logger.nativeLogger().debug("开始启动libbox服务...", "VpnService")
                        
                        try {
                            val service = Libbox.newService(configContent, this)
                            // boxService is set before start(), so a failed start is closed by
                            // stopVpn below, which clears it again for a later "start".
                            boxService = service
                            service.start()
                            // running turns true only after start() returns without throwing.
                            running = true
                            
                            // 更新前台服务通知
                            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // Posting again under id 1 replaces the "initialising" foreground text
                            // with the connected notification.
                            notificationManager.notify(1, buildServiceNotification())
                            
                            logger.nativeLogger().debug("✅ VPN服务启动成功，等待libbox调用openTun创建TUN接口", "VpnService")
                        } catch (e: Exception) {
                            logger.nativeLogger().error("启动libbox服务失败: ${e.message}", "VpnService")
                            running = false
                            // The first matching substring wins. A message containing "unknown
                            // rule-set version" gets the version text, even though it also
                            // contains "rule-set". A message containing only "rule-set" gets the
                            // rule-set text.
                            val errorMsg = when {
                                e.message?.contains("unknown rule-set version") == true -> "配置文件版本不兼容，请更新应用或重新获取配置"
                                e.message?.contains("rule-set") == true -> "规则集配置错误，请检查网络配置"
                                e.message?.contains("initialize") == true -> "VPN服务初始化失败，请重试或重启应用"
                                else -> "VPN服务启动失败: ${e.message ?: "未知错误"}"
                            }
                            // This inner handler posts its own notice and stops, so errors from
                            // newService or start never reach the outer catch below.
                            showErrorNotification(errorMsg)
                            stopVpn()
                        }
                        
                    } catch (e: Exception) {
                        logger.nativeLogger().error("启动VPN服务失败: ${e.message}", "VpnService")
                        running = false
                        // 显示错误通知
                        val errorMessage = when {
                            e.message?.contains("VPN权限不足") == true -> e.message!!
                            e.message?.contains("配置文件") == true -> e.message!!
                            else -> "VPN服务启动失败，请检查网络设置或重试"
                        }
                        showErrorNotification(errorMessage)
                        stopVpn()
                    }
                }
            }
            "stop" -> {
                // "stop" calls stopVpn even when nothing is running, which still ends the service
                // through stopSelf.
                stopVpn()
            }
        }
        return START_STICKY
    }
    
    /**
     * Uses the same builder choice and PendingIntent as onCreate's notification, with the
     * connected title. It is posted under id 1 only after the core has started.
     */
    private fun buildServiceNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createBuilder(this)
        } else {
            Notification.Builder(this)
        }
            .setContentTitle("网络代理服务已连接")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
    
    /**
     * The steps run in a set order: running is cleared first, then the core is closed, and only
     * after the pause is the TUN descriptor closed, so the core is shut down before its fd goes
     * away. Each field is nulled after closing, so a later call skips what is already released.
     * Exceptions are logged, and stopSelf in finally runs in every case.
     */
    private fun stopVpn() {
        val logger = AppGlobals.logger
        try {
            running = false
            
            // 先关闭boxService
            boxService?.close()
            boxService = null
            
            // 等待一小段时间
            Thread.sleep(100)
            
            // 最后关闭TUN接口
            tunDescriptor?.close()
            tunDescriptor = null
            
            // stopForeground(true) removes only the id 1 notification. An error notice under id 2
            // stays visible.
            stopForeground(true)
            logger.nativeLogger().debug("VPN服务停止完成", "VpnService")
        } catch (e: Exception) {
            logger.nativeLogger().error("停止VPN服务时出错: ${e.message}", "VpnService")
            running = false
        } finally {
            stopSelf()
        }
    }
    
    /**
     * Posts the failure under id 2 so it does not replace the foreground id 1. It cancels itself
     * when tapped, and BigTextStyle shows long messages in full. clearErrorNotification removes it
     * at the next start.
     */
    private fun showErrorNotification(errorMessage: String) {
        val logger = AppGlobals.logger
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                // Tapping the notice opens MainActivity in a fresh task, clearing whatever
                // activity stack that task held.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createBuilder(this)
            } else {
                Notification.Builder(this)
            }
                .setContentTitle("VPN连接失败")
                .setContentText(errorMessage)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(Notification.BigTextStyle().bigText(errorMessage))
                .build()
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(2, notification) // 使用ID 2来区分服务通知
            logger.nativeLogger().debug("已显示错误通知: $errorMessage", "VpnService")
        } catch (e: Exception) {
            logger.nativeLogger().error("显示错误通知失败: ${e.message}", "VpnService")
        }
    }

    // ============ PlatformInterface 实现 ============
    
    override fun autoDetectInterfaceControl(fd: Int) {
        // The core calls this for its outbound sockets because
        // usePlatformAutoDetectInterfaceControl returns true. protect(fd) exempts the socket from
        // the tunnel; if that fails, the method returns and the socket is not bound. On Android M
        // and later it then binds the socket to a physical network. Every failure is only logged,
        // never thrown back to the core.
        val logger = AppGlobals.logger
        try {
            // 使用Android VpnService的protect方法保护socket，防止流量循环
            val protectResult = protect(fd)
            if (!protectResult) {
                logger.nativeLogger().error("❌ socket保护失败: $fd", "VpnService")
                return
            }
            
            // 在Android上，还需要绑定socket到原始的物理网络接口
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The default network, as the monitor tracks it, is tried first.
                val networks = connectivityManager.allNetworks.sortedByDescending { it == DefaultNetworkMonitor.instance?.network }
                var targetNetwork: Network? = null
                
                // 查找最合适的物理网络
                for (network in networks) {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    // A network must offer internet and must not be a VPN transport, so the
                    // tunnel's own network is never chosen.
                    if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        targetNetwork = network
                        break
                    }
                }
                
                if (targetNetwork != null) {
                    try {
                        // 创建FileDescriptor并设置值
                        val fileDescriptor = FileDescriptor()
                        // Network.bindSocket takes a FileDescriptor, but the core passes a raw
                        // int. The int is therefore written into the private "descriptor" field by
                        // reflection. The FileDescriptor object is never closed here, so the
                        // socket stays owned by the core.
                        val field = fileDescriptor.javaClass.getDeclaredField("descriptor")
                        field.isAccessible = true
                        field.setInt(fileDescriptor, fd)
                        
                        // 绑定socket到物理网络
                        targetNetwork.bindSocket(fileDescriptor)
                    } catch (e: Exception) {
                        logger.nativeLogger().error("❌ Socket $fd 绑定到网络失败: ${e.message}", "VpnService")
                    }
                } else {
                    logger.nativeLogger().warning("⚠️ 未找到可用的物理网络来绑定socket $fd", "VpnService")
                }
            }
        } catch (e: Exception) {
            logger.nativeLogger().error("❌ socket接口控制失败: $fd: ${e.message}", "VpnService")
        }
    }
    
    /**
     * Builds the TUN interface from the core's options and returns its integer fd. The
     * ParcelFileDescriptor is kept in tunDescriptor for stopVpn. The platform's establish returns
     * null when the app is not prepared as the VPN or has been revoked, and that surfaces as the
     * exception below.
     */
    override fun openTun(options: TunOptions): Int {
        val logger = AppGlobals.logger
        logger.nativeLogger().debug("🚀 libbox请求创建TUN接口...", "VpnService")
        
        // Builder is the inner VpnService.Builder. The MTU comes from the core unchanged.
        val builder = Builder()
            .setSession("elink-vpn")
            .setMtu(options.mtu)
        
        // 配置IPv4地址
        var hasInet4Address = false
        val inet4AddressIterator = options.inet4Address
        while (inet4AddressIterator.hasNext()) {
            val prefix = inet4AddressIterator.next()
            builder.addAddress(prefix.address(), prefix.prefix())
            logger.nativeLogger().debug("添加IPv4地址: ${prefix.address()}/${prefix.prefix()}", "VpnService")
            hasInet4Address = true
        }
        // 如果没有IPv4地址，添加一个默认地址
        if (!hasInet4Address) {
            logger.nativeLogger().warning("没有IPv4地址配置，添加默认地址", "VpnService")
            // This fixed fallback ensures the interface always has at least one IPv4 address.
            builder.addAddress("198.18.0.1", 24)
        }
        
        // 配置IPv6地址
        val inet6AddressIterator = options.inet6Address
        // IPv6 addresses are optional and have no fallback.
        while (inet6AddressIterator.hasNext()) {
            val prefix = inet6AddressIterator.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        
        // DNS配置
        // 确保DNS正确配置，避免DNS泄露
        try {
            val dnsServerAddress = options.dnsServerAddress
            val dnsServerAddressStr = dnsServerAddress?.value
            if (!dnsServerAddressStr.isNullOrBlank()) {
                builder.addDnsServer(dnsServerAddressStr)
                logger.nativeLogger().debug("添加DNS服务器(防泄露): $dnsServerAddressStr", "VpnService")
            } else {
                // 如果没有配置DNS，使用默认DNS
                builder.addDnsServer("172.18.0.1")
                logger.nativeLogger().debug("添加默认DNS服务器(防泄露): 172.18.0.1", "VpnService")
            }
        } catch (e: Exception) {
            // 如果DNS配置有问题，使用默认DNS
            builder.addDnsServer("172.18.0.1")
            logger.nativeLogger().warning("DNS配置异常，使用默认: ${e.message}", "VpnService")
        }
        
        // 配置路由
        if (options.autoRoute) {
            logger.nativeLogger().debug("autoRoute模式已启用", "VpnService")
            var hasRoute = false
            
            // Builder.addRoute(IpPrefix) and excludeRoute exist only from Android 13, so only
            // there are exclusions applied; exclusions never set hasRoute. Older releases add the
            // core's inet4RouteRange and inet6RouteRange prefixes with addRoute as given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteIterator = options.inet4RouteAddress
                while (inet4RouteIterator.hasNext()) {
                    val routePrefix = inet4RouteIterator.next()
                    val ipPrefix = toIpPrefix(routePrefix)
                    RouteUtils.includeRoute(builder, ipPrefix)
                    logger.nativeLogger().debug("添加IPv4路由: $ipPrefix", "VpnService")
                    hasRoute = true
                }
                
                val inet6RouteIterator = options.inet6RouteAddress
                while (inet6RouteIterator.hasNext()) {
                    val routePrefix = inet6RouteIterator.next()
                    val ipPrefix = toIpPrefix(routePrefix)
                    RouteUtils.includeRoute(builder, ipPrefix)
                    logger.nativeLogger().debug("添加IPv6路由: $ipPrefix", "VpnService")
                    hasRoute = true
                }
                
                val inet4RouteExcludeIterator = options.inet4RouteExcludeAddress
                while (inet4RouteExcludeIterator.hasNext()) {
                    val routePrefix = inet4RouteExcludeIterator.next()
                    val ipPrefix = toIpPrefix(routePrefix)
                    RouteUtils.excludeRoute(builder, ipPrefix)
                    logger.nativeLogger().debug("排除IPv4路由: $ipPrefix", "VpnService")
                }
                
                val inet6RouteExcludeIterator = options.inet6RouteExcludeAddress
                while (inet6RouteExcludeIterator.hasNext()) {
                    val routePrefix = inet6RouteExcludeIterator.next()
                    val ipPrefix = toIpPrefix(routePrefix)
                    RouteUtils.excludeRoute(builder, ipPrefix)
                    logger.nativeLogger().debug("排除IPv6路由: $ipPrefix", "VpnService")
                }
            } else {
                // 兼容旧版本
                val inet4RouteIterator = options.inet4RouteRange
                while (inet4RouteIterator.hasNext()) {
                    val route = inet4RouteIterator.next()
                    builder.addRoute(route.address(), route.prefix())
                    logger.nativeLogger().debug("添加IPv4路由: ${route.address()}/${route.prefix()}", "VpnService")
                    hasRoute = true
                }
                
                val inet6RouteIterator = options.inet6RouteRange
                while (inet6RouteIterator.hasNext()) {
                    val route = inet6RouteIterator.next()
                    builder.addRoute(route.address(), route.prefix())
                    logger.nativeLogger().debug("添加IPv6路由: ${route.address()}/${route.prefix()}", "VpnService")
                    hasRoute = true
                }
            }
            
            // 确保至少有一个默认路由
            if (!hasRoute) {
                builder.addRoute("0.0.0.0", 0)
            }
            
            // 配置应用白名单/黑名单
            var includePackageIterator = options.includePackage
            while (includePackageIterator.hasNext()) {
                try {
                    builder.addAllowedApplication(includePackageIterator.next())
                } catch (e: PackageManager.NameNotFoundException) {
                    // Ignore
                }
            }
            
            var excludePackageIterator = options.excludePackage
            while (excludePackageIterator.hasNext()) {
                try {
                    builder.addDisallowedApplication(excludePackageIterator.next())
                } catch (e: PackageManager.NameNotFoundException) {
                    // Ignore
                }
            }
        }
        
        // 建立VPN连接
        val descriptor = builder.establish()
        if (descriptor == null) {
            throw Exception("创建TUN接口失败")
        }
        // The descriptor is kept so stopVpn can close it after the core.
        tunDescriptor = descriptor
        
        logger.nativeLogger().debug("TUN接口已建立，系统VPN图标应该已显示", "VpnService")
        // 返回TUN接口文件描述符
        return descriptor.fd
    }
    
    /**
     * The core's log lines are discarded.
     */
    override fun writeLog(message: String) {
    }
    
    override fun useProcFS(): Boolean {
        // Returns true only below Android Q. That is the same threshold below which
        // findConnectionOwner returns -1.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }
    
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        // getConnectionOwnerUid needs Android Q and returns the owning uid, or -1 when none is
        // found. ipProtocol is the IP protocol number, and each address string is parsed into an
        // InetSocketAddress with its port.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort)
            )
        }
        return -1
    }
    
    override fun packageNameByUid(uid: Int): String {
        // Several packages can share one uid; only the first listed is returned. An unknown uid
        // gives "".
        val packages = packageManager.getPackagesForUid(uid)
        return packages?.getOrNull(0) ?: ""
    }
    
    override fun uidByPackageName(packageName: String): Int {
        return try {
            // Android 13 needs the flags object from RouteUtils.packageFlags(), while older
            // releases read ApplicationInfo.uid. Any failure, including an unknown package, yields
            // -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageUid(packageName, RouteUtils.packageFlags())
            } else {
                packageManager.getApplicationInfo(packageName, 0).uid
            }
        } catch (e: Exception) {
            -1
        }
    }
    
    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true // 启用平台自动检测接口控制，用于socket保护
    }    
    
    /**
     * Joins ConnectivityManager's networks with java.net interfaces by name and builds one libbox
     * NetworkInterface per match. A network is skipped if it lacks link properties, capabilities
     * or an interface name, if its name starts with "tun" or "utun", or if no java interface has
     * that name. Returns null both for an empty result and on any exception.
     */
    override fun getInterfaces(): NetworkInterfaceIterator? {
        val logger = AppGlobals.logger
        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = connectivityManager.allNetworks
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            val interfaces = java.util.Collections.list(networkInterfaces)
            val interfaceList = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            
            for (network in networks) {
                val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
                val interfaceName = linkProperties.interfaceName ?: continue
                
                // 过滤掉TUN接口，避免包含自身
                if (interfaceName.startsWith("tun") || interfaceName.startsWith("utun")) {
                    logger.nativeLogger().debug("跳过TUN接口: $interfaceName", "VpnService")
                    continue
                }
                
                var networkInterface: NetworkInterface? = null
                // Linear search by name; an unmatched network falls to the continue below.
                for (iface in interfaces) {
                    if (iface.name == interfaceName) {
                        networkInterface = iface
                        break
                    }
                }
                
                networkInterface ?: continue
                
                val boxInterface = io.nekohasekai.libbox.NetworkInterface().apply {
                    name = interfaceName
                    
                    // 收集DNS服务器地址
                    val dnsServerList = mutableListOf<String>()
                    for (dns in linkProperties.dnsServers) {
                        // Servers whose hostAddress is null are left out, so the list can be
                        // empty.
                        dns.hostAddress?.let { dnsServerList.add(it) }
                    }
                    dnsServer = StringIteratorWrapper(dnsServerList.iterator())
                    
                    // 接口类型：0=WiFi，1=蜂窝，2=以太网，3=其他
                    type = when {
                        // Checks are made in order, so a network with both Wi-Fi and cellular
                        // transports reports 0.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                            logger.nativeLogger().debug("检测到WiFi接口: $name", "VpnService")
                            0
                        }
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            logger.nativeLogger().debug("检测到蜂窝接口: $name", "VpnService")
                            1
                        }
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                            logger.nativeLogger().debug("检测到以太网接口: $name", "VpnService")
                            2
                        }
                        else -> {
                            logger.nativeLogger().debug("检测到其他类型接口: $name", "VpnService")
                            3
                        }
                    }
                    index = networkInterface.index
                    
                    // 处理MTU
                    runCatching { mtu = networkInterface.mtu }.onFailure { e ->
                        logger.nativeLogger().error("获取接口${name}的MTU失败: $e", "VpnService")
                        mtu = 1500 // 默认MTU
                    }
                    
                    // 收集地址
                    val addressStrings = mutableListOf<String>()
                    for (address in networkInterface.interfaceAddresses) {
                        addressStrings.add(formatInterfaceAddress(address))
                    }
                    addresses = StringIteratorWrapper(addressStrings.iterator())
                    
                    // 设置接口标志
                    var interfaceFlags = 0
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        // UP and RUNNING depend only on the internet capability, while the other
                        // flags come from the java interface. A Wi-Fi network with internet and
                        // multicast yields IFF_UP|IFF_RUNNING|IFF_MULTICAST.
                        interfaceFlags = interfaceFlags or (OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
                    }
                    if (networkInterface.isLoopback) interfaceFlags = interfaceFlags or OsConstants.IFF_LOOPBACK
                    if (networkInterface.isPointToPoint) interfaceFlags = interfaceFlags or OsConstants.IFF_POINTOPOINT
                    if (networkInterface.supportsMulticast()) interfaceFlags = interfaceFlags or OsConstants.IFF_MULTICAST
                    flags = interfaceFlags
                    
                    // A network counts as metered whenever it lacks NOT_METERED.
                    metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                }
                interfaceList.add(boxInterface)
                logger.nativeLogger().debug(
                    "添加网络接口: name=${boxInterface.name}, type=${boxInterface.type}, index=${boxInterface.index}",
                    "VpnService"
                )
            }
            
            logger.nativeLogger().debug("总共获取到 ${interfaceList.size} 个网络接口", "VpnService")
            if (interfaceList.isEmpty()) {
                logger.nativeLogger().warning("警告：没有可用的网络接口", "VpnService")
                return null
            }
            
            return IteratorWrapper(interfaceList.iterator())
        } catch (e: Exception) {
            logger.nativeLogger().error("获取网络接口失败: ${e.message}", "VpnService")
            return null
        }
    }
    
    override fun underNetworkExtension(): Boolean {
        // Fixed answer: false.
        return false
    }
    
    override fun includeAllNetworks(): Boolean {
        // Fixed answer: false.
        return false
    }
    
    /**
     * Does nothing.
     */
    override fun clearDNSCache() {
    }
    
    override fun readWIFIState(): WIFIState? {
        // Wi-Fi state is never reported; the core always receives null.
        return null
    }
    
    /**
     * Notifications requested by the core are ignored.
     */
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
    }
    
    /**
     * 启动默认接口监控
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // Registers nothing itself; it hands the listener to the monitor created elsewhere. When
        // DefaultNetworkMonitor.instance is null, both statements are skipped and the listener is
        // never stored.
        val networkMonitor = DefaultNetworkMonitor.instance
        networkMonitor?.listener = listener
        // 立即按当前网络更新一次
        networkMonitor?.updateInterface(networkMonitor.network)
    }
    
    /**
     * 关闭默认接口监控
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // Clears whichever listener the monitor currently holds, without comparing it to the
        // argument.
        val networkMonitor = DefaultNetworkMonitor.instance
        networkMonitor?.listener = null
        // 立即按当前网络更新一次
        networkMonitor?.updateInterface(networkMonitor.network)
    }
    
}
