/*
 * Holds one ad's data in plain fields with getters and setters, with no checks on what is stored:
 * the ad seat id, the target and seat URLs, the content and request ids, and the image size.
 */
package cn.evrorio.analysis.youguo.bean;

public class AdInfo {
    private String adSeatId;
    private String targetUrl;
    private String adSeatUrl;
    private String contentId;
    private String reqId;
    /**
     * The image dimensions are primitive ints, so an unset width or height reads as 0 rather than
     * null.
     */
    private int imgWidth;
    private int imgHeight;

    public String getAdSeatId() {
        return adSeatId;
    }

    public void setAdSeatId(String adSeatId) {
        this.adSeatId = adSeatId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getAdSeatUrl() {
        return adSeatUrl;
    }

    public void setAdSeatUrl(String adSeatUrl) {
        this.adSeatUrl = adSeatUrl;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    /**
     * 图片实际宽度
     */
    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    /**
     * 图片实际高度
     */
    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }
}
