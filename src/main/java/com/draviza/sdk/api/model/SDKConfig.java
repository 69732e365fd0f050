/*
 * Serializable settings holder: a window-enable flag and four URL strings, with plain getters and
 * setters. A new instance has windowEnable false and every URL null until set. Serializing it
 * writes all five fields together.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

public class SDKConfig implements Serializable {
    private boolean windowEnable;
    private String bhmtUrl;
    private String fbAppFansUrl;
    private String fbWebFansUrl;
    private String gameManualUrl;

    public boolean isWindowEnable() {
        return windowEnable;
    }

    public void setWindowEnable(boolean windowEnable) {
        this.windowEnable = windowEnable;
    }

    public String getBhmtUrl() {
        return bhmtUrl;
    }

    public void setBhmtUrl(String bhmtUrl) {
        this.bhmtUrl = bhmtUrl;
    }

    public String getFbAppFansUrl() {
        return fbAppFansUrl;
    }

    public void setFbAppFansUrl(String fbAppFansUrl) {
        this.fbAppFansUrl = fbAppFansUrl;
    }

    public String getFbWebFansUrl() {
        return fbWebFansUrl;
    }

    public void setFbWebFansUrl(String fbWebFansUrl) {
        this.fbWebFansUrl = fbWebFansUrl;
    }

    public String getGameManualUrl() {
        return gameManualUrl;
    }

    public void setGameManualUrl(String gameManualUrl) {
        this.gameManualUrl = gameManualUrl;
    }
}
