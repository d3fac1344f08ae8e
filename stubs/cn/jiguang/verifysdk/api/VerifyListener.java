// Stand-in for the JVerification one-tap phone-number login SDK (cn.jiguang, not served by any registry): only the members this app calls; no carrier service is reached.
package cn.jiguang.verifysdk.api;

/** Receives the outcome of a login request. */
@FunctionalInterface
public interface VerifyListener {

    void onResult(int code, String content, String operator);
}
