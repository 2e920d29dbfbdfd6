/*
 * Logs the result of requesting a Wi-Fi network; the failure message adds the network and error
 * text only when they are present.
 */
package com.qcloud.qvb.liveaccelerator

import android.net.Network

/**
 * 开启wifi的结果监听
 */
class WifiNetworkListener : NetworkUtil.NetworkListener {

    override fun onSuccess(network: Network?) {
        AcceleratorLog.debug("Network", "开启wifi成功");
    }

    override fun onFailure(network: Network?, error: String?) {
        var msg = "srt: 开启wifi失败";
        if (network != null) {
            msg += "，$network"
        }
        if (!error.isNullOrEmpty()) {
            msg += "，$error"
        }
        AcceleratorLog.debug("Network", msg);
    }
}
