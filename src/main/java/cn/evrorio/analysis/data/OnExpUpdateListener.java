package cn.evrorio.analysis.data;

/**
 * 配置更新结果回调
 */
public interface OnExpUpdateListener {
    void onUpdate(boolean updated);
}
