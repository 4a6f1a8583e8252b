package cn.evrorio.analysis.data;

import android.content.Context;

/**
 * 宿主应用的 SDK 配置
 */
public class TestinDataConfig {
    private Context context;
    private boolean openShake;
    private boolean collectCrash;
    private boolean collectLogCat;
    private boolean collectUserSteps;
    private boolean collectANR;
    private boolean collectNDKCrash;
    private boolean screenshot;
    private Integer shakeSpeed;
    private Boolean multiProcess;
    private String serverUrl;

    public TestinDataConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public boolean isOpenShake() {
        return openShake;
    }

    public TestinDataConfig setOpenShake(boolean openShake) {
        this.openShake = openShake;
        return this;
    }

    public boolean isCollectCrash() {
        return collectCrash;
    }

    public TestinDataConfig setCollectCrash(boolean collectCrash) {
        this.collectCrash = collectCrash;
        return this;
    }

    public boolean isCollectLogCat() {
        return collectLogCat;
    }

    public TestinDataConfig setCollectLogCat(boolean collectLogCat) {
        this.collectLogCat = collectLogCat;
        return this;
    }

    public boolean isCollectUserSteps() {
        return collectUserSteps;
    }

    public TestinDataConfig setCollectUserSteps(boolean collectUserSteps) {
        this.collectUserSteps = collectUserSteps;
        return this;
    }

    public boolean isCollectANR() {
        return collectANR;
    }

    public TestinDataConfig setCollectANR(boolean collectANR) {
        this.collectANR = collectANR;
        return this;
    }

    public boolean isCollectNDKCrash() {
        return collectNDKCrash;
    }

    public TestinDataConfig setCollectNDKCrash(boolean collectNDKCrash) {
        this.collectNDKCrash = collectNDKCrash;
        return this;
    }

    public boolean isScreenshot() {
        return screenshot;
    }

    public TestinDataConfig setScreenshot(boolean screenshot) {
        this.screenshot = screenshot;
        return this;
    }

    /**
     * null 时使用默认值
     */
    public Integer getShakeSpeed() {
        return shakeSpeed;
    }

    public TestinDataConfig setShakeSpeed(Integer shakeSpeed) {
        this.shakeSpeed = shakeSpeed;
        return this;
    }

    /**
     * null 时使用默认值
     */
    public Boolean getMultiProcess() {
        return multiProcess;
    }

    public TestinDataConfig setMultiProcess(Boolean multiProcess) {
        this.multiProcess = multiProcess;
        return this;
    }

    /**
     * 数据服务器地址, 如 https://data.example
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public TestinDataConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }
}
