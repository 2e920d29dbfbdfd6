package com.qcloud.qvb.liveaccelerator

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What LifecycleHost runs with its owner and the callback that starts it. */
typealias RegisterResultLauncher = suspend (LifecycleOwner, () -> Unit) -> Any?

/**
 * Launches [intent] for a result on the main dispatcher and returns that result; SessionLauncher.java
 * is its compiled form.
 */
suspend fun ComponentActivity.launchSession(contract: ActivityResultContracts.StartActivityForResult, intent: Intent): Any? =
    withContext(Dispatchers.Main, StartActivityResultSuspend(this, contract, intent))

/**
 * A suspend function object, so it can be passed as the block for withContext.
 */
class StartActivityResultSuspend(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContracts.StartActivityForResult,
    private val intent: Intent
) : suspend (CoroutineScope) -> Any? {
    // The cast is unchecked and erased, so nothing checks it at runtime; [intent] is what the
    // contract receives as input.
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? =
        LaunchSessionAction(activity, contract as ActivityResultContract<Any?, Any>, intent).launch()
}
