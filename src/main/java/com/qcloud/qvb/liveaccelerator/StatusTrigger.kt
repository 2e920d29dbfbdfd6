/*
 * Sets the shared accelerator status, then reports it with the app id and message to the status
 * callback if one is set.
 */
package com.qcloud.qvb.liveaccelerator

class StatusTrigger(private val statusType: LiveAccelerator.StatusType, private val msg: String){
    fun trigger() {
        LiveAccelerator.Companion.status = this.statusType
        LiveAccelerator.Companion.statusCallback?.onStatus(this.statusType, AcceleratorConfig.appId, this.msg)
    }
}
