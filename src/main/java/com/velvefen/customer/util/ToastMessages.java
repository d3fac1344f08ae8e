/*
 * Shared Chinese text for the toast about a change of the app's state.
 */
package com.velvefen.customer.util;

public class ToastMessages {
    public static final String STATUS_HINT = "应用状态已改变，请留意";
}
