// Stand-in for the AndPermission runtime-permission library (not served by any registry): only the members this app calls.
package com.yanzhenjie.permission;

import java.util.List;

/** Called with the permissions a request ended with (all of them when granted, the refused ones when denied). */
@FunctionalInterface
public interface Action {

    void onAction(List<String> permissions);
}
