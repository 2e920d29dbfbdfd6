/*
 * Shared JSON parser that skips fields its target classes do not declare.
 */
package com.qcloud.qvb.liveaccelerator

import kotlinx.serialization.json.Json

internal val SUPPORTED_APPS_INNER_JSON = Json {
    ignoreUnknownKeys = true
}
