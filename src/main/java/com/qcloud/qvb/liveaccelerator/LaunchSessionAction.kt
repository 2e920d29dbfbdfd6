/*
 * Turns an activity-result launch into a suspending call: launch registers the contract with the
 * activity's result registry under a new key, starts it with the stored input, and resumes with
 * whatever result the registered callback delivers.
 */
package com.qcloud.qvb.liveaccelerator

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class LaunchSessionAction(
    private val activity: ComponentActivity, private val contract: ActivityResultContract<Any?, Any>, private val input: Any?
    ) {
        suspend fun launch(): Any? {
            // Each call takes the next counter value as its registry key, so successive launches
            // register under distinct keys.
            val key = SessionLauncher.launchCounter.getAndIncrement().toString()
            return LifecycleHost().launchWithLifecycle { provideLifecycle, cancel ->
                // suspends until the registered callback delivers the result, or the caller is cancelled
                suspendCancellableCoroutine { continuation ->
                    val launcher = activity.activityResultRegistry.register(key, provideLifecycle, contract, ActivityResultCallback { result ->
                        continuation.resume(result)
                    })
                    cancel()
                    launcher.launch(input)
                }
            }
        }
    }
