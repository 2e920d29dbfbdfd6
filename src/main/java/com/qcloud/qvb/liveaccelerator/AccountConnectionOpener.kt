/*
 * Creates an unconnected URLConnection to a fixed account endpoint; the caller sends the request.
 */
package com.qcloud.qvb.liveaccelerator

import java.net.URL
import java.net.URLConnection

class AccountConnectionOpener {
    fun open(): URLConnection {
        val url = URL("https://charge-gateway.example/vip_charge/business/get/account")
        return url.openConnection()
    }
}
