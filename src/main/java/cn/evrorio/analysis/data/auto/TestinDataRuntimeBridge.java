package cn.evrorio.analysis.data.auto;

import android.content.res.Resources;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.data.statics.TrackType;

import org.json.JSONObject;

/**
 * 自动埋点的入口, 由切面经 AutoUtils 反射调用; 每次回调记一条 CLICK 或 PAGE 事件.
 */
public class TestinDataRuntimeBridge {

    public static void autoTrack(String method, Object[] args) {
        try {
            JSONObject props = new JSONObject();
            switch (method) {
                case "onDialogClick":
                    props.put("testin_view", args[0].getClass().getName());
                    props.put("testin_value", args[1]);
                    break;
                case "onCheckBoxCheckedChanged":
                    putView(props, (CompoundButton) args[0]);
                    props.put("testin_value", args[1]);
                    break;
                case "onRadioGroupCheckedChanged":
                    putView(props, (RadioGroup) args[0]);
                    props.put("testin_value", entryName((View) args[0], (Integer) args[1]));
                    break;
                case "onRatingBarRatingChanged":
                    putView(props, (RatingBar) args[0]);
                    props.put("testin_value", args[1]);
                    break;
                case "onSeekBarStopTrackingTouch":
                    putView(props, (SeekBar) args[0]);
                    props.put("testin_value", ((SeekBar) args[0]).getProgress());
                    break;
                case "onFragmentResume":
                    trackPage(args[0]);
                    return;
                case "onFragmentHiddenChanged":
                    if (!(Boolean) args[1]) {
                        trackPage(args[0]);
                    }
                    return;
                case "onFragmentUserVisibleHint":
                    if ((Boolean) args[1]) {
                        trackPage(args[0]);
                    }
                    return;
                default:
                    return;
            }
            TestinAgent.track("testin_click", TrackType.CLICK, props);
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    private static void trackPage(Object fragment) throws Exception {
        JSONObject props = new JSONObject();
        props.put("testin_page", fragment.getClass().getName());
        TestinAgent.track("testin_page", TrackType.PAGE, props);
    }

    private static void putView(JSONObject props, View view) throws Exception {
        props.put("testin_view", view.getClass().getName());
        props.put("testin_vid", entryName(view, view.getId()));
    }

    private static Object entryName(View view, int id) {
        if (id == View.NO_ID) {
            return id;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return id;
        }
    }
}
