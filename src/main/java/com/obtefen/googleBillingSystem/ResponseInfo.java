/*
 * A plug-in check's outcome: 0 with "OK", or a negative plug-in code with the reason.
 */
package com.obtefen.googleBillingSystem;

public class ResponseInfo {
    public final String debugMsg;
    public final int responseCode;

    public ResponseInfo(String debugMsg, int responseCode) {
        this.debugMsg = debugMsg;
        this.responseCode = responseCode;
    }
}
