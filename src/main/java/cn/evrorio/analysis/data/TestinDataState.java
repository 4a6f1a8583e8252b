package cn.evrorio.analysis.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 数据 SDK 的静态开关
 */
public class TestinDataState {
    // 允许扫描 Wi-Fi 列表
    public static volatile boolean wifiScanAllowed = false;
    // 子 SDK 渠道, 以 testin_schan 上报
    public static final Set<String> sdkChannels = new LinkedHashSet<String>();
}
