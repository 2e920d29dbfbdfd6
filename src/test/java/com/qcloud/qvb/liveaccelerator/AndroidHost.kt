package com.qcloud.qvb.liveaccelerator

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part around the SDK under Robolectric: the main looper runs, the activity and the service
 * the SDK starts are built when it starts them, and VPN consent is given or refused.
 */
class AndroidHost(private val grantVpn: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    private var activity: VPNPermissionActivity? = null
    private var controller: ServiceController<TunService>? = null

    val service: TunService? get() = controller?.get()

    /** Runs [block] off the main thread, as an app would, while Android does its part. */
    fun <T> run(block: suspend () -> T): T {
        // The block runs on Dispatchers.IO while this thread keeps idling the main looper, which
        // the SDK's main-thread work needs to run.
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            pump()
            Thread.sleep(5)
        }
        pump()
        // The call has already completed, so await only returns its value or rethrows its
        // exception.
        return runBlocking { call.await() }
    }

    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val started = shadowOf(app).nextStartedActivity
        // Only the consent activity is built; any other started activity is taken off the queue
        // and ignored.
        if (started?.component?.className == VPNPermissionActivity::class.java.name) {
            activity = Robolectric.buildActivity(VPNPermissionActivity::class.java, started).create().get()
            looper.idle()
        }
        activity?.let {
            val consent = shadowOf(it).nextStartedActivityForResult
            if (consent != null) {
                // Answers the system consent request with OK or CANCELED, according to grantVpn.
                shadowOf(it).receiveResult(consent.intent, if (grantVpn) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                looper.idle()
            }
        }
        // At most one started service is delivered per pump.
        shadowOf(app).nextStartedService?.let { deliver(it) }
        looper.idle()
    }

    private fun deliver(intent: Intent) {
        val running = controller
        val service = if (running == null) {
            Robolectric.buildService(TunService::class.java, intent).create().also { controller = it }
        } else {
            // A running service receives the new intent on the same instance.
            running.withIntent(intent)
        }
        service.startCommand(0, 1)
        // A service that stopped itself, on close or on a failed establish, is destroyed here so
        // [service] reads null.
        if (shadowOf(service.get()).isStoppedBySelf) {
            service.destroy()
            controller = null
        }
    }

    /** Android revokes the VPN, as when another VPN takes over. */
    fun revoke() {
        val service = controller ?: return
        service.get().onRevoke()
        service.destroy()
        controller = null
        pump()
    }

    fun shutdown() {
        controller?.destroy()
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
    }
}
