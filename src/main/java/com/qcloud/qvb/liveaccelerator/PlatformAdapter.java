/*
 * Abstract class with no members, so it adds no behaviour.
 */
package com.qcloud.qvb.liveaccelerator;

public abstract class PlatformAdapter {
}
