/*
 * Logs the result of requesting a cellular network; the failure message adds the network and error
 * text only when they are present.
 */
package com.qcloud.qvb.liveaccelerator

import android.net.Network

/**
 * 描述：开启移动网络的结果监听
 *
 */
class CellularNetworkListener : NetworkUtil.NetworkListener {

    override fun onSuccess(network: Network?) {
        AcceleratorLog.debug("Network", "开启移动网络成功");
    }

    override fun onFailure(network: Network?, error: String?) {
        var msg = "srt: 开启移动网络失败";
        if (network != null) {
            msg += "，$network"
        }
        // isNullOrEmpty skips both null and empty error text.
        if (!error.isNullOrEmpty()) {
            msg += "，$error"
        }
        AcceleratorLog.debug("Network", msg);
    }
}
