/*
 * Carries the seven values that AdvAuthApiImpl.setSaResponseToken sends as SARespID_ name/value
 * pairs, one pair per field in declaration order. The accessors do no checks.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

/**
 *  SAID
 *  - SARespID_Result
 *  - SARespID_DeviceID
 *  - SARespID_DeviceHash
 *  - SARespID_UserRefID
 *  - SARespID_RiskScore
 *  - SARespID_TargetURL
 *  - SARespID_RealmOid
 */

public class SaTokenResponse {
    /**
     * setSaResponseToken reads this value's bytes directly, so it must not be null there; the same
     * holds for deviceId, deviceHash and userRefId.
     */
    private String result;
    private String deviceId;
    private String deviceHash;
    private String userRefId;
    /**
     * Kept as a short and sent as its decimal text; no range is enforced.
     */
    private short riskScore;
    private String targetUrl;
    private String realmOid;

    /**
     * Stores the arguments as given, nulls included.
     */
    public SaTokenResponse(String result, String deviceId, String deviceHash, String userRefId, short riskScore, String targetUrl, String realmOid) {
        this.result = result;
        this.deviceId = deviceId;
        this.deviceHash = deviceHash;
        this.userRefId = userRefId;
        this.riskScore = riskScore;
        this.targetUrl = targetUrl;
        this.realmOid = realmOid;
    }

    /**
     * Defaults to result DENY and risk score 100, with empty strings elsewhere, so a response sent
     * without filling it carries those values.
     */
    public SaTokenResponse() {
        result = "DENY";
        deviceId = "";
        deviceHash = "";
        userRefId = "";
        riskScore = 100;
        targetUrl = "";
        realmOid = "";
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    public String getUserRefId() {
        return userRefId;
    }

    public void setUserRefId(String userRefId) {
        this.userRefId = userRefId;
    }

    public short getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(short riskScore) {
        this.riskScore = riskScore;
    }


    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getRealmOid() {
        return realmOid;
    }

    public void setRealmOid(String realmOid) {
        this.realmOid = realmOid;
    }
}
