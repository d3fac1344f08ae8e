// Stand-in for the JVerification one-tap phone-number login SDK (cn.jiguang, not served by any registry): only the members this app calls; no carrier service is reached.
package cn.jiguang.verifysdk.api;

/** Options of a login request. */
public class LoginSettings {

    /**
     * These fields are never read, so unlike the SDK, the timeout and page events have no effect.
     */
    private boolean autoFinish;
    private int timeout;
    private AuthPageEventListener authPageEventListener;

    public void setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthPageEventListener(AuthPageEventListener listener) {
        this.authPageEventListener = listener;
    }
}
