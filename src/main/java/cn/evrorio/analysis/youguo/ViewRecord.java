/*
 * Holds a view with its content string, an offset pair and a GIF flag decided once at
 * construction. The view is held weakly so the record does not keep it alive, and the md5 of the
 * content is computed on first request and cached.
 */
package cn.evrorio.analysis.youguo;

import android.view.View;

import cn.evrorio.analysis.data.common.utils.MD5Utils;
import cn.evrorio.analysis.youguo.utils.DeviceInfoUtils;

import java.lang.ref.WeakReference;

public class ViewRecord {
    private WeakReference<View> viewRef;
    private String content;
    private String contentMd5;
    private int offsetX, offsetY;
    private boolean gif;

    public ViewRecord(View view, String content) {
        this(view, content, 0, 0);
    }

    public ViewRecord(View view,String content,int offsetX,int offsetY) {
        this.viewRef = new WeakReference<>(view);
        this.content = content;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.gif = DeviceInfoUtils.isGifUrl(content);
    }

    public View getView() {
        // Null once the view has been garbage-collected.
        return viewRef != null ? viewRef.get() : null;
    }

    public String getContent() {
        return content;
    }

    public String getContentMd5() {
        if (contentMd5 == null) contentMd5 = MD5Utils.md5(content);
        return contentMd5;
    }

    public boolean isGif() {
        return gif;
    }
}
