/*
 * Integer codes for the tracked event kinds: click, page, start and end.
 */
package cn.evrorio.analysis.data.data.statics;

public interface TrackType {
    int CLICK = 1;
    int PAGE = 2;
    int START = 3;
    int END = 4;
}
