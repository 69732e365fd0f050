/*
 * Mutable holder for the running game's identifiers: game, region, package, channel, appsflyerId,
 * device and version strings. Each field stays null until its setter runs.
 * CustomerServiceApi.loadQuestions reads the game id from the GameInfo that ApiUrls returns and
 * sends it as the "gameId" parameter.
 */
package com.draviza.sdk.api.model;

public class GameInfo {
    private String gameId;
    private String gameRegion;
    private String packageId;
    private String gameChannel;
    private String appsflyerId;
    private String deviceId;
    private String versionId;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameRegion() {
        return gameRegion;
    }

    public void setGameRegion(String gameRegion) {
        this.gameRegion = gameRegion;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getGameChannel() {
        return gameChannel;
    }

    public void setGameChannel(String gameChannel) {
        this.gameChannel = gameChannel;
    }

    public String getAppsflyerId() {
        return appsflyerId;
    }

    public void setAppsflyerId(String appsflyerId) {
        this.appsflyerId = appsflyerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
