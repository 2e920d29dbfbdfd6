/*
 * Tests the SDK's open and close lifecycle under Robolectric. Each test gets a fresh
 * AccelServices, closed in tearDown, and a status callback that records every StatusType.
 * AndroidHost plays Android's part. Opens go through host.run, so the consent screen and the
 * service start are pumped on the main looper while open waits. The tests cover granted and
 * refused consent, sign-in failures, revocation, app lists, the consent screen's result registry
 * and the log location.
 */
package com.qcloud.qvb.liveaccelerator

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.activity.result.ActivityResult
import com.qcloud.qvb.liveaccelerator.LiveAccelerator.Error
import com.qcloud.qvb.liveaccelerator.LiveAccelerator.StatusType
import com.qcloud.qvb.liveaccelerator.stubs.AccelServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenCloseTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * It is nullable so a test can close the services early and set this to null, in which case
     * tearDown does nothing.
     */
    private var services: AccelServices? = AccelServices()
    private val statuses = mutableListOf<StatusType>()

    @Before
    fun setUp() {
        // Registered again before every test, so statuses only ever holds this test's events.
        LiveAccelerator.onStatus(object : LiveAccelerator.StatusCallback {
            override fun onStatus(status: StatusType, statusMsg: String, stateInfo: String) {
                statuses.add(status)
            }
        })
    }

    @After
    fun tearDown() {
        services?.close()
    }

    /**
     * open runs off the main thread while the host keeps idling the main looper. That is what lets
     * it wait for the consent result.
     */
    private fun open(host: AndroidHost, appIds: String = "1400188888,1400188889", account: String = "anchor-42") =
        host.run { LiveAccelerator.open(host.app, appIds, LiveAccelerator.Mode.DEFAULT, account) }

    @Test
    fun openWithConsentConnectsAndCloseDisconnects() {
        val host = AndroidHost()
        assertEquals(Error.NONE, open(host))
        // This pump delivers the queued service start, which yields CONNECTING and then CONNECTED.
        host.pump()
        assertEquals(listOf(StatusType.CONNECTING, StatusType.CONNECTED), statuses)
        assertTrue(host.service != null)
        assertEquals(LiveAccelerator.Mode.DEFAULT, LiveAccelerator.getMode())

        statuses.clear()
        LiveAccelerator.close()
        // Pumping delivers the close intent. The service stops itself, and the host destroys it
        // and drops its controller.
        host.pump()
        assertEquals(listOf(StatusType.DISCONNECTING, StatusType.DISCONNECTED), statuses)
        assertNull(host.service)
    }

    @Test
    fun refusedConsentGivesPermissionFail() {
        val host = AndroidHost(grantVpn = false)
        // The host answers the consent request with RESULT_CANCELED.
        assertEquals(Error.PERMISSION_FAIL, open(host))
        assertNull(host.service)
    }

    @Test
    fun signInRefusalsAndUnreachableService() {
        val host = AndroidHost()
        // An empty account is refused. Once the services are closed the open times out instead.
        // Neither case emits any status.
        assertEquals(Error.AUTH_FAIL, open(host, account = ""))
        services!!.close()
        services = null
        assertEquals(Error.AUTH_TIMEOUT, open(host))
        assertEquals(emptyList<StatusType>(), statuses)
    }

    @Test
    fun closingTheConsentScreenWhileItWaitsReleasesItsRequest() {
        // setup() creates, starts and resumes the screen, and idling lets it issue its consent
        // request.
        val screen = Robolectric.buildActivity(VPNPermissionActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val consent = shadowOf(screen.get()).nextStartedActivityForResult
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // a late answer finds no waiting callback and is kept for the next screen
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Saving the registry's state exposes its registered keys and its pending results.
        val state = Bundle().also { screen.get().activityResultRegistry.onSaveInstanceState(it) }
        val key = state.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")!!.single()
        assertNotNull(state.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT")!!.getParcelable<ActivityResult>(key))
    }

    @Test
    fun revokedVpnDisconnects() {
        val host = AndroidHost()
        assertEquals(Error.NONE, open(host))
        statuses.clear()
        // Revoking calls onRevoke, destroys the service and pumps, so only DISCONNECTED should
        // follow.
        host.revoke()
        assertEquals(listOf(StatusType.DISCONNECTED), statuses)
    }

    @Test
    fun recentAndSupportedAppsOverTwoOpens() {
        val host = AndroidHost()
        assertEquals(Error.NONE, open(host, "1400188888,1400188889"))
        assertEquals(Error.NONE, open(host, "1400277777"))
        assertEquals(Error.NONE, open(host, "1400188888"))
        // Recent apps list the latest first, with no duplicates. The list fetched by the three
        // opens is requested only once.
        assertEquals(listOf("1400188888", "1400277777"), LiveAccelerator.recentApps(5))
        assertEquals(listOf("1400188888"), LiveAccelerator.recentApps(1))
        assertEquals(listOf("Demo Live", "Game Cast"), LiveAccelerator.supportedApps().map { it.name })
        assertEquals(1, services!!.hits("accel-service.example/LiveAccelerator/v2/Whitelist_related.json"))
        assertEquals("Demo Live", LiveAccelerator.accelRecord().name)
        host.shutdown()
    }

    @Test
    fun logLandsUnderLogFile() {
        // 7 is passed as setLogFile's second argument. The test then checks that logFile lies
        // under the given folder and that a file there holds the marker.
        LiveAccelerator.setLogFile(folder.root.path, 7)
        TunnelLog.info("test", "marker-7731")
        val dir = File(LiveAccelerator.logFile)
        assertTrue(dir.startsWith(folder.root))
        assertTrue(dir.walk().filter { it.isFile }.any { it.readText().contains("marker-7731") })
    }
}
