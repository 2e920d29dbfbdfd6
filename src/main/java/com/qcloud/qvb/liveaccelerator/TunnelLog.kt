package com.qcloud.qvb.liveaccelerator

import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog

typealias AcceleratorLog = TunnelLog

object TunnelLog{

    var logInstance: Log.LogInstance? = null
    val TAG = "lacc"
    var logDir: String = ""

    /**
     * The native libraries load on first access to this object, before any Log call reaches them.
     */
    init {
        System.loadLibrary("c++_shared")
        System.loadLibrary("marsxlog")
    }
    /**
     *  Initialize the logger
     * @param dir The directory you want to store your logs.
     * @param maxAge Only the last x days of log files will be held.
     * @param level The min log level you want to record.
     * @param logDebugOpen Whether to also open the default xlog appender.
     */
    fun init(dir: String, maxAge:Int, level: LiveAccelerator.LogLevel, logDebugOpen: Boolean){
        if(logDebugOpen){
            Log.appenderFlush()
            Log.setLogImp(Xlog())
            Log.setConsoleLogOpen(true)
            Log.appenderOpen(level.value, 0, dir + "/xlog", dir + "/log","default",maxAge)
        }
            // The instance log always goes to its own subdirectory, whether or not the default
            // appender was opened.
            logDir = dir + "/liveaccelerator_xlog"
            Log.d("xlog","init lacc dir ${dir}/log; instance log dir:${logDir}")
            logInstance = Log.openLogInstance(level.value, 0, logDir, logDir,TAG, maxAge)
            val logInst = Log.getLogInstance(TAG)
            logInstance?.setConsoleLogOpen(true)
    }

    /**
     * Every write goes through logInstance, so messages sent before init are silently dropped.
     */
    fun info(tag:String, msg:String){
        logInstance?.i(tag,msg)
    }

    fun error(tag:String, msg:String){
        logInstance?.e(tag,msg)
    }

    fun debug(tag:String, msg:String){
        logInstance?.d(tag,msg)
    }

    fun verbose(tag:String, msg:String){
        logInstance?.v(tag,msg)
    }

    fun warn(tag:String, msg:String){
        logInstance?.w(tag,msg)
    }

    fun flush(){
        logInstance?.appenderFlushSync()
    }

}
