/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here: where to go back to after an ad's
 * landing page.
 */
package com.vivo.mobilead.model;

public class BackUrlInfo {

    public final String backUrl;
    public final String btnName;

    public BackUrlInfo(String backUrl, String btnName) {
        this.backUrl = backUrl;
        this.btnName = btnName;
    }
}
