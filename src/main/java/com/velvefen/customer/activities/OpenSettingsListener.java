/*
 * Dialog click listener that opens app settings through its activity field, which must be set
 * first.
 */
package com.velvefen.customer.activities;

import android.content.DialogInterface;

class OpenSettingsListener implements DialogInterface.OnClickListener {

    MainX5Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.openAppSettings();

    }

}
