/*
 * Builds an explicit Intent for a class using the stored application context.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.Intent
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.getIntent(): Intent {
    return Intent(AcceleratorConfig.appContext, this.java)
}
