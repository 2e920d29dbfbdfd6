/*
 * Runs a live-stream acceleration session: open stores the mode, tokens and app ids in
 * AcceleratorConfig, authenticates over HTTPS, looks up the app's name and icon in a whitelist,
 * then asks for VPN permission through VPNPermissionActivity and waits for the result broadcast.
 * Session state lives in the companion object's status and statusCallback and in
 * AcceleratorConfig. trigger changes that state on the main thread. A receiver maps the tunnel
 * service's status broadcasts to CONNECTED or DISCONNECTED. close asks TunService to stop. stat
 * and accelRecord decode JSON from TmioProxy, and supportedApps keeps a whitelist cache on the
 * Context that stays fresh for three hours.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 *  直播加速模块,提供状态变更回调
 */
@OptIn(ExperimentalSerializationApi::class)
class LiveAccelerator {
    enum class Mode {
        DEFAULT,      // 默认模式
        DOUBLE_TUNNEL // 双通道模式
    }

    /**
     * intValue gives each error a fixed integer, so the numbering does not depend on declaration
     * order.
     */
    enum class Error(val intValue: Int) {
        NONE(0),
        PERMISSION_FAIL(1),
        AUTH_FAIL(2),
        AUTH_TIMEOUT(3);
    }

    enum class LogLevel(val value: Int) {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARNING(3),
        ERROR(4),
        FATAL(5),
        NONE(6);
    }

    /**
     * Written by trigger and reported through StatusCallback; fetchStatus reports the last value
     * again.
     */
    enum class StatusType(val value: Int) {
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3)
    }

    /**
     * Decoded by stat from TmioProxy's ping JSON; property names must match the JSON keys, because
     * the default Json instance is used.
     */
    @Serializable
    data class StatInfo(val delay: Double, val delayBefAccel: Double, val loss: Double, val stability: Double)

    /**
     * Decoded from TmioProxy.getAccelRecord(); app, name and icon default to empty because
     * accelRecord overwrites them from AcceleratorConfig.
     */
    @Serializable
    data class AccelRecord(
        val app: String = "",
        val name: String = "",
        val icon: String = "",
        val startTime: Long,
        val totalTime: Float,
        val interval: Float,
        val avgPercent: Float,
        val avgDelayBefore: Float,
        val avgDelayAfter: Float,
        val avgLoss: Float,
        val avoidRebuffer: Int,
        val interception: Int,
        val rttBefore: FloatArray,
        val rttAfter: FloatArray,
        val bitrate: FloatArray,
        val isRebuffer: BooleanArray,
        val liveTimestamp: LongArray
    )

    /**
     * One whitelist entry. supportedApps keeps only entries whose platform equals "android",
     * ignoring case.
     */
    @Serializable
    data class AppInfo(val app: String, val name: String, val oversea: Int, val platform: String, val icon: String, val appdesc: String, val related_app: List<String>) {
        /**
         * Puts the main app id first, then related_app in order; for app "a" with related_app
         * ["b","c"] the result is "a,b,c".
         */
        fun getSupportedAppnames(): String {
            val appName = mutableListOf(app)
            appName.addAll(related_app)
            return appName.joinToString(",")
        }
    }

    /**
     * Wraps the top-level "whitelist" array of both the fetched and the cached whitelist JSON.
     */
    @Serializable
    data class Wrapper(val whitelist: List<AppInfo>)

    /**
     * Called on the main thread, because trigger launches on Dispatchers.Main; stateInfo is always
     * passed as "".
     */
    interface StatusCallback {
        fun onStatus(status: StatusType, statusMsg: String, stateInfo: String)
    }

    companion object {
        /**
         * Changed only inside trigger's main-thread coroutine, so it can lag just after a trigger
         * call.
         */
        internal var status: StatusType = StatusType.DISCONNECTED
        /**
         * Holds one callback; onStatus replaces it, and with none set, status changes are stored
         * but not reported.
         */
        internal var statusCallback: StatusCallback? = null

        // 鉴权后申请VPN权限并启动加速
        // appIds appId1,appId2 直播间可能使用多个app_id
        // mode 默认加速模式/双通道模式
        // token 鉴权使用的账号信息
        @JvmStatic
        suspend fun open(context: Context, appIds: String, mode: Mode, token: String): Error {
            AcceleratorLog.info("open", "SDK Version: 1.0.47")

            // 设置 Context
            AcceleratorConfig.appContext = context.applicationContext

            // 设置 Mode
            changeMode(mode)

            // 设置占位符
            AcceleratorConfig.setPlaceholder(appIds)

            AcceleratorConfig.account = token

            AcceleratorLog.info("open", "open with $appIds $mode $token")

            // Only the first, trimmed id from the comma-separated appIds is recorded and becomes
            // appId and userId.
            appIds.split(",").firstOrNull()?.trim()?.let { appId ->
                val recentApps = context.getRecentApps().toMutableList()
                // Removing before inserting keeps each id once; recent ["b","a","c"] opened with
                // "a" becomes ["a","b","c"].
                recentApps.remove(appId)
                recentApps.add(0, appId)

                // 只保留最新的 10 条记录
                context.setRecentApps(recentApps.take(10))
                AcceleratorConfig.appId = appId
                AcceleratorConfig.userId = appId
            }

            // 进行鉴权
            val ret = auth(token)
            // Auth failure returns before any receiver is registered or status is triggered, so no
            // CONNECTING is reported.
            if (ret != Error.NONE) {
                return ret
            }

            // 根据appId从白名单中提取名字和图标
            val appInfo = supportedApps().firstOrNull { it.app == AcceleratorConfig.userId }
            AcceleratorConfig.appName = appInfo?.name ?: ""
            AcceleratorConfig.appIcon = appInfo?.icon ?: ""

            // 监听服务状态
            observeStatus(context.applicationContext)
            // Reported before permission is asked, so a denied permission returns PERMISSION_FAIL
            // with CONNECTING as the last triggered status.
            trigger(StatusType.CONNECTING, "connecting vpn")

            // Holds the permission result written by the receiver and read after the latch is
            // released. It stays false unless the broadcast carries a true "permission_result_key"
            // extra.
            val permissionResult = Ref.BooleanRef()
            val latch = CountDownLatch(1)

            // 注册广播
            val permissionResultReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        "permission_result_action" -> {
                            permissionResult.element = intent.getBooleanExtra("permission_result_key", false)
                            latch.countDown() // Notify that the broadcast has been received
                        }
                    }
                }
            }
            // The receiver must be registered before the activity starts, or a fast result
            // broadcast would be missed and the latch never released.
            registerAppReceiver(context, permissionResultReceiver, IntentFilter("permission_result_action"));
            // NEW_TASK is needed because context may not be an Activity.
            context.startActivity(VPNPermissionActivity::class.getIntent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })

            // 等待权限结果广播
            withContext(Dispatchers.IO) {
                // Waits with no timeout on an IO thread, so the suspending caller is not blocked
                // but open does not return until the broadcast arrives.
                latch.await()
            }
            // Unregistered after every wait, so each open call registers a fresh receiver.
            context.unregisterReceiver(permissionResultReceiver)

            if (!permissionResult.element) {
                return Error.PERMISSION_FAIL
            }

            return Error.NONE
        }

        /**
         * Tries up to three times and stops at the first NONE. A 200 reply whose code is non-zero
         * returns AUTH_FAIL at once without a retry. A reply that cannot be parsed keeps the
         * previous ret. A thrown exception sets AUTH_TIMEOUT. After three failed tries the last
         * ret is returned.
         */
        private suspend fun auth(account: String): Error {
            var ret = Error.AUTH_FAIL
            var sleep = 1000
            for (i in 1 .. 3) {
                try {

                    val body = "{\"account\":\"${account}\"}"
                    // Seconds, not milliseconds. The Signature header is hmacSha256 of the body
                    // followed by this number, e.g. body {"account":"x"} at 100 signs
                    // {"account":"x"}100.
                    val timestamp = System.currentTimeMillis() / 1000
                    val connection = withContext(Dispatchers.IO) {
                        URL("https://accel-service.example/LiveAccelerator/v2/Auth").openConnection()
                    } as HttpsURLConnection
                    val sslSocketFactory = SSLContext.getDefault().socketFactory
                    connection.sslSocketFactory = sslSocketFactory
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.addRequestProperty("secretid", "YOUR_SECRET_ID")
                    connection.addRequestProperty("Signature", hmacSha256(body + "$timestamp"))
                    connection.addRequestProperty("Timestamp", "$timestamp")
                    connection.requestMethod = "POST"
                    connection.doOutput = true

                    // Writing the body opens the connection, so it runs on Dispatchers.IO.
                    withContext(Dispatchers.IO) {
                        connection.outputStream.bufferedWriter().use {
                            it.write(body)
                        }
                    }

                    val responseCode = connection.responseCode
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                        val result = reader.readText()
                        AcceleratorLog.info("open", "auth response length ${result.length}")

                        try {
                            val json = JSONObject(result)
                            if (json.getInt("code") != 0) {
                                connection.disconnect()
                                return Error.AUTH_FAIL
                            }

                            val data = json.getJSONObject("data")
                            // Both push values must be present; a missing key throws, is caught
                            // below, and leaves ret unchanged.
                            AcceleratorConfig.pushKey = data.getString("push_key")
                            AcceleratorConfig.pushDomain = data.getString("push_domain")
                            ret = Error.NONE
                        } catch (e: Exception) {
                            AcceleratorLog.warn("auth", "parse return json error $e")
                        }
                    } else {
                        AcceleratorLog.warn("open", "Request failed with response code $responseCode")
                        ret = Error.AUTH_FAIL
                    }
                    connection.disconnect()
                } catch (e: Exception) {
                    AcceleratorLog.info("open", "exception e:$e")
                    ret = Error.AUTH_TIMEOUT
                }
                // sleep grows 1000, 2000, 6000 across attempts.
                sleep *= (i + 1)
                if (ret == Error.NONE) {
                    break
                }
            }

            return ret
        }

        /**
         * Only "started" and "interrupted" change status; "stopped" is only logged, because close
         * already triggers DISCONNECTED.
         */
        private val serviceStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val status = intent?.getStringExtra("service_status")
                when (status) {
                    "started" -> {
                        trigger(StatusType.CONNECTED, "started")
                    }

                    "stopped" -> {
                        AcceleratorLog.info("status", "service stoped")
                    }

                    "interrupted" -> {
                        trigger(StatusType.DISCONNECTED, "interrupted by other vpn")
                    }

                    else -> {}
                }

            }
        }

        // 监听
        private fun observeStatus(context: Context) {
            // Unregistering first stops repeated open calls from registering the same receiver
            // twice; the platform throws when it was never registered, which is caught here.
            try {
                context.unregisterReceiver(serviceStatusReceiver)
            } catch (e: Exception) {
                AcceleratorLog.debug("observeStatus", "not register")
            }

            val filter = IntentFilter("com.qcloud.qvb.TunService.ACTION_SERVICE_STATUS")
            registerAppReceiver(context, serviceStatusReceiver, filter)

            AcceleratorLog.debug("Receiver", "register")
        }

        /**
         * From API 33 the not-exported flag keeps other apps from delivering these actions; older
         * versions use the plain overload.
         */
        private fun registerAppReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }

        /**
         * Each call starts its own main-thread coroutine, so status and the callback update after
         * trigger returns, not during it.
         */
        private fun trigger(statusType: StatusType, message: String) {
            CoroutineScope(Dispatchers.Main).launch {
                status = statusType
                statusCallback?.onStatus(statusType, message, "")
            }
        }

        // 关闭
        @JvmStatic
        fun close() {
            // DISCONNECTING is sent only from CONNECTED; DISCONNECTED is sent in every case, even
            // without a Context.
            if (status == StatusType.CONNECTED) {
                trigger(StatusType.DISCONNECTING, "disconnecting vpn")
            }

            // Set by open or setApplicationContext; without it no stop request reaches TunService.
            val context = AcceleratorConfig.appContext
            if (context == null) {
                AcceleratorLog.info("close","miss context")
            } else {
                AcceleratorLog.info("close","try send vt_close_service")
                context.startService(TunService::class.getIntent().setAction("vt_close_service"))
            }
            // 即使未执行close,也给回调提供trigger
            trigger(StatusType.DISCONNECTED, "stopped")
        }

        // 关闭/打开加速等服务
        @JvmStatic
        fun enableFeature(enabled: Boolean) {
            // Disabling calls disable(true) on each listener; enabling only sets the flag and
            // calls no listener.
            AcceleratorConfig.enabled = enabled
            if (!enabled) {
                AcceleratorConfig.listeners.forEach {
                    it.disable(true)
                }
            }
        }

        // 获取当前状态
        @JvmStatic
        fun fetchStatus() {
            // Re-sends the stored status through the callback on the main thread, with a fixed
            // message.
            trigger(status, "fetch status by user")
        }

        // 获取直播流数据
        @JvmStatic
        fun stat(): StatInfo {
            return try {
                // A non-empty AcceleratorConfig.pingStat is decoded as the StatInfo JSON in place of
                // TmioProxy.getPingStat(). Any decode failure returns all zeros.
                val pingStat = if (AcceleratorConfig.pingStat.isEmpty()) {
                    TmioProxy.getPingStat()
                } else {
                    AcceleratorConfig.pingStat
                }
                Json.decodeFromString<StatInfo>(pingStat)
            } catch (e: Exception) {
                e.printStackTrace()
                StatInfo(0.0,0.0,0.0,0.0)
            }
        }

        // 获取加速记录
        @JvmStatic
        fun accelRecord(): AccelRecord {
            return try {
                // The decoded record's app, name and icon are replaced by the values open stored,
                // whatever the JSON held.
                val origin = Json.decodeFromString<AccelRecord>(TmioProxy.getAccelRecord())
                origin.copy(app = AcceleratorConfig.userId, name = AcceleratorConfig.appName, icon = AcceleratorConfig.appIcon).also {
                    AcceleratorLog.info("accelRecord","accelRecord result: $it")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Fallback record with zero counts, interval 5 and empty arrays, still tagged with
                // the current app id, name and icon.
                AccelRecord(AcceleratorConfig.userId, AcceleratorConfig.appName, AcceleratorConfig.appIcon, 0, 0f, 5f, 0f, 0f, 0f, 0f, 0, 0, floatArrayOf(), floatArrayOf(), floatArrayOf(), booleanArrayOf(), longArrayOf())
            }
        }

        @JvmStatic
        fun changeMode(mode: Mode) {
            AcceleratorConfig.mode = mode
            // DEFAULT only stores the mode; it does not release networks requested by an earlier
            // double-tunnel call.
            if (mode == Mode.DEFAULT) {
                return
            }

            // 设置Wi-Fi和蜂窝网络的ip
            TmioProxy.setWifiAddr(NetworkUtil.getLocalIpAddress(true))
            // The network requests below run only when appContext is set, which open ensures by
            // setting it before calling changeMode.
            TmioProxy.setCellAddr(NetworkUtil.getLocalIpAddress(false))
            // 进入双通道模式的时候,申请cellular和wifi网络
            AcceleratorConfig.appContext?.let {
                NetworkUtil.requestCellularNetwork(it, CellularNetworkListener())
                NetworkUtil.requestWifiNetwork(it, WifiNetworkListener())
            }
        }

        @JvmStatic
        fun getMode(): Mode {
            return AcceleratorConfig.mode
        }

        // 接受状态变更回调
        @JvmStatic
        fun onStatus(cb: StatusCallback) {
            // Replaces any earlier callback.
            LiveAccelerator.statusCallback = cb
        }

        // 获取最近使用的app 最新的在前
        @JvmStatic
        fun recentApps(count: Int): List<String> {
            // With no Context this returns an empty list; a count above the stored size returns
            // all, and a negative count makes take throw.
            return (AcceleratorConfig.appContext?.let {
                it.getRecentApps()
            })?.take(count) ?: emptyList()
        }

        // 当前是否弱网状态
        @JvmStatic
        val isNetworkFaulted: Boolean
            get() = TmioProxy.isNetworkFaulted()

        // 获取日志文件
        @JvmStatic
        val logFile: String
            get() {
                // Flushes first so the files under the returned directory hold all pending
                // entries.
                AcceleratorLog.flush()
                return AcceleratorLog.logDir
            }

        /**
         * 获取支持的加速app列表
         * @return List<AppInfo> 带上图标和名字,app,app_having_related
         */
        @JvmStatic
        fun supportedApps(): List<AppInfo> {
            AcceleratorLog.debug("supportedApps", "start fetch supportedApps")
            // Starts with the cached Android entries and is returned even when stale if no network
            // fetch succeeds.
            var apps = ArrayList<AppInfo>()

            // 获取本地缓存的whitelist信息. 采取3个小时更新一次
            val ctx = AcceleratorConfig.appContext;
            // The cache is used only while now is within 10800 seconds (3 × 60 × 60) of the stored
            // fetch time; a missing time counts as 0, so the cache is treated as stale.
            if (ctx != null) {
                val whitelist = ctx.getSupportedApps()
                if (whitelist != null) {
                    try {
                        val json = Json {
                            ignoreUnknownKeys = true  // 允许忽略未知字段
                            encodeDefaults = true     // 编码时包括默认值
                        }
                        val wrapper = json.decodeFromString<Wrapper>(whitelist)
                        val whitelist = wrapper.whitelist
                        apps.addAll(whitelist.filter { it.platform.equals("android", ignoreCase = true) })

                        if (System.currentTimeMillis() / 1000 <= (AcceleratorConfig.appContext?.let {
                            it.getSupportedAppsTime(
                            )
                        } ?: 0L) + 3 * 60 * 60) {
                            AcceleratorLog.debug("supportedApps", "return cached list $apps")
                            return apps
                        }
                    } catch (e: Exception) {
                        AcceleratorLog.info("supportedApps", "parsing cache json e:$e")
                    }
                }
            }

            // Up to three fetches, with timeouts of 1000, 2000 and 6000 ms; the loop stops once a
            // fetch yields at least one Android entry.
            val fetchedApps = ArrayList<AppInfo>()
            var timeout = 1000
            for (i in 1 .. 3) {
                try {
                    val url =
                        URL("https://accel-service.example/LiveAccelerator/v2/Whitelist_related.json")
                    val connection = url.openConnection() as HttpsURLConnection
                    val sslSocketFactory = SSLContext.getDefault().socketFactory
                    connection.sslSocketFactory = sslSocketFactory
                    connection.connectTimeout = timeout
                    connection.readTimeout = timeout

                    val responseCode = connection.responseCode
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                        val result = reader.readText()
                        AcceleratorLog.info("supportedApps", result)
                        connection.disconnect()

                        try {
                            val json = Json {
                                ignoreUnknownKeys = true  // 允许忽略未知字段
                                encodeDefaults = true     // 编码时包括默认值
                                namingStrategy = JsonNamingStrategy.SnakeCase
                            }
                            // Decoded with snake_case naming, unlike the cache decode above.
                            val wrapper = json.decodeFromString<Wrapper>(result)
                            val jsonInfo = wrapper.whitelist

                            // 只取Android的
                            fetchedApps.addAll(jsonInfo.filter { it.platform.equals("android", ignoreCase = true) })

                            // 更新配置
                            AcceleratorConfig.appContext?.let {
                                it.setSupportedApps(result)
                            }
                            AcceleratorConfig.appContext?.let {
                                it.setSupportedAppsTime(System.currentTimeMillis() / 1000)
                            }
                            // A successful parse replaces apps even with zero Android entries, yet
                            // the loop still retries, because fetchedApps is empty.
                            apps = fetchedApps
                        } catch (e: Exception) {
                            AcceleratorLog.info("supportedApps", "parsing json e:$e")
                        }
                    } else {
                        AcceleratorLog.warn("supportedApps", "Request failed with response code $responseCode")
                    }
                    connection.disconnect()
                } catch (e: Exception) {
                    AcceleratorLog.info("supportedApps", "exception at attempt $i e:$e")
                }
                timeout *= (i + 1)
                if (fetchedApps.isNotEmpty()) {
                    break
                }
            }

            // Cached entries, fetched entries, or an empty list when there is no cache and every
            // fetch fails.
            return apps
        }

        // 设置日志文件路径
        @JvmStatic
        fun setLogFile(dir: String, maxSize: Int, level: LogLevel = LogLevel.INFO, flushToConsole: Boolean = true) {
            // level defaults to INFO and flushToConsole to true.
            AcceleratorLog.init(dir, maxSize, level, flushToConsole)
        }

        @JvmStatic
        fun setApplicationContext(context: Context?){
            // Stores the application context, so a null argument clears it and close and
            // recentApps lose their Context.
            AcceleratorConfig.appContext = context?.applicationContext
        }
    }
}
