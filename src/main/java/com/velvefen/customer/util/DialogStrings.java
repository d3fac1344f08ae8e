/*
 * Shared Chinese text for the no-network alert and its title.
 */
package com.velvefen.customer.util;

public class DialogStrings {
    public static final String NETWORK_UNAVAILABLE = "网络不可用，请检查网络设置";
    public static final String ALERT_TITLE = "提示";
}
