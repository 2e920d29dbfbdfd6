// Stand-in for Tencent Mars xlog's Xlog, which no registry serves: the log implementation that
// Log.setLogImp takes. The writing itself is done by Log's appenders.
package com.tencent.mars.xlog;

/**
 * Empty, unlike Mars's native-backed Xlog.
 */
public class Xlog {
}
