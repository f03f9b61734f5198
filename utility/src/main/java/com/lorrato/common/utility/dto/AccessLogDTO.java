/*
 * A setter-only record of one request: client and device details, the current user, the call's
 * business categories and outcome, plus audit fields. Nothing in the class reads the fields back,
 * so they are reached only by whatever serializes the object.
 */
package com.lorrato.common.utility.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 埋点访问日志，以 JSON 发送到 topic log、tag buriedPoint
 */
public class AccessLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应用ID */
    private Long appId;
    private String appKey;
    /** 平台：application-name 请求头，App 为 x-platform */
    private String platform;
    /**
     * In BuriedPointTest this comes from the x-os-ver header, as appKey, deviceFinger and brand
     * come from x-app-key, x-device-id and x-brand.
     */
    private String platformVersion;
    private String versionCode;
    private String deviceFinger;
    private String imei;
    private String channel;
    private String network;
    private String screen;
    private String brand;
    private String model;
    private String ip;
    /**
     * The path alone, /login in the test, with no scheme or host.
     */
    private String url;
    private String userAgent;
    private String referer;
    /** 当前用户 */
    private Long userId;
    /**
     * orgId and telephone come with userId from the cached token user and are null when the
     * request carries no token.
     */
    private Long orgId;
    private String telephone;
    /** 一级业务分类 */
    private Integer businessType;
    /** 二级业务类别 */
    private Double businessSubtype;
    /**
     * demo-service in the test, the spring.application.name value.
     */
    private String serviceName;
    private String description;
    /** 访问结果：1 成功，0 失败 */
    private Short accessResult;
    /**
     * The thrown exception's message when accessResult is 0; null on success.
     */
    private String errorMessage;
    /**
     * In the test creater and updater both hold the current user's id.
     */
    private Long creater;
    private Long updater;
    /**
     * For a new record the test expects equal ctime and mtime, version 1 and deleted 0.
     */
    private Date ctime;
    private Date mtime;
    private Integer version;
    private Integer deleted;

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setDeviceFinger(String deviceFinger) {
        this.deviceFinger = deviceFinger;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setBusinessType(Integer businessType) {
        this.businessType = businessType;
    }

    public void setBusinessSubtype(Double businessSubtype) {
        this.businessSubtype = businessSubtype;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAccessResult(Short accessResult) {
        this.accessResult = accessResult;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public void setUpdater(Long updater) {
        this.updater = updater;
    }

    public void setCtime(Date ctime) {
        this.ctime = ctime;
    }

    public void setMtime(Date mtime) {
        this.mtime = mtime;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
