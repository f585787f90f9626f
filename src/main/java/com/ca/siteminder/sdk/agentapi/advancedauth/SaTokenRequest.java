/*
 * Holds the ten text fields of an SA request token. AdvAuthApiImpl creates it with the no-argument
 * constructor and then fills it through the setters, one field per reply attribute whose name
 * starts with SAReqID_. The getters and setters do no validation, so any value, null included, is
 * stored as given.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

/**
 *  SAID
 *  - SAReqID_TenantID
 *  - SAReqID_DomainName
 *  - SAReqID_UserDN
 *  - SAReqID_UserDirName
 *  - SAReqID_UserRefID
 *  - SAReqID_FlowURL
 *  - SAReqID_DeviceHash
 *  - SAReqID_StateVar
 *  - SAReqID_TargetURL
 *  - SAReqID_RealmOid
 */

public class SaTokenRequest {
    /**
     * fillSaTokenRequest sets each field from the reply attribute with the matching name, for
     * example tenantId from SAReqID_TenantID.
     */
    private String tenantId;
    private String domainName;
    private String userDn;
    private String userDirName;
    private String userRefId;
    private String flowUrl;
    private String deviceHash;
    private String stateVar;
    private String targetUrl;
    private String realmOid;

    /**
     * Every field starts as an empty string, so a field whose attribute never arrives in the reply
     * reads as empty, not null.
     */
    public SaTokenRequest() {
        tenantId = "";
        domainName = "";
        userDn = "";
        userDirName = "";
        userRefId = "";
        flowUrl = "";
        deviceHash = "";
        stateVar = "";
        targetUrl = "";
        realmOid = "";
    }

    /**
     * Stores each argument as given, nulls included, in field order; unlike the no-argument
     * constructor it sets no defaults.
     */
    public SaTokenRequest(String tenantId, String domainName, String userDn, String userDirName, String userRefId, String flowUrl, String deviceHash, String stateVar, String targetUrl, String realmOid) {
        this.tenantId = tenantId;
        this.domainName = domainName;
        this.userDn = userDn;
        this.userDirName = userDirName;
        this.userRefId = userRefId;
        this.flowUrl = flowUrl;
        this.deviceHash = deviceHash;
        this.stateVar = stateVar;
        this.targetUrl = targetUrl;
        this.realmOid = realmOid;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getUserDirName() {
        return userDirName;
    }

    public void setUserDirName(String userDirName) {
        this.userDirName = userDirName;
    }

    public String getUserRefId() {
        return userRefId;
    }

    public void setUserRefId(String userRefId) {
        this.userRefId = userRefId;
    }

    public String getFlowUrl() {
        return flowUrl;
    }

    public void setFlowUrl(String flowUrl) {
        this.flowUrl = flowUrl;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    public String getStateVar() {
        return stateVar;
    }

    public void setStateVar(String stateVar) {
        this.stateVar = stateVar;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setRealmOid(String realmOid) {
        this.realmOid = realmOid;
    }

    public String getRealmOid() {
        return realmOid;
    }
}
