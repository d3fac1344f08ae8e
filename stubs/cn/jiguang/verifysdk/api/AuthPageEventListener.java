// Stand-in for the JVerification one-tap phone-number login SDK (cn.jiguang, not served by any registry): only the members this app calls; no carrier service is reached.
package cn.jiguang.verifysdk.api;

/** Told of events on the authorization page. */
public abstract class AuthPageEventListener {

    public abstract void onEvent(int cmd, String msg);
}
