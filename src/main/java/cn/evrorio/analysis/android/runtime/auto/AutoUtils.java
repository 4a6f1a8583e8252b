package cn.evrorio.analysis.android.runtime.auto;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;

public class AutoUtils {
    private static final String METHOD_AUTO_TRACK = "autoTrack";
    public static final String METHOD_ON_FRAGMENT_RESUME = "onFragmentResume";
    public static final String METHOD_ON_FRAGMENT_HIDDEN_CHANGED = "onFragmentHiddenChanged";
    public static final String METHOD_ON_FRAGMENT_USER_VISIBLE_HINT = "onFragmentUserVisibleHint";
    public static final String METHOD_ON_DIALOG_CLICK = "onDialogClick";
    public static final String METHOD_ON_RATING_BAR_RATING_CHANGED = "onRatingBarRatingChanged";
    public static final String METHOD_ON_SEEK_BAR_STOP_TRACKING_TOUCH = "onSeekBarStopTrackingTouch";
    public static final String METHOD_ON_RADIO_GROUP_CHECKED_CHANGED = "onRadioGroupCheckedChanged";
    public static final String METHOD_ON_CHECKBOX_CHECKED_CHANGED = "onCheckBoxCheckedChanged";

    private static Method method;

    public static void autoTrack(String methodName, Object... argv) {
        try {
            // The runtime bridge is looked up by reflection once and cached
            if (method == null) {
                method = Class.forName("cn.evrorio.analysis.data.auto.TestinDataRuntimeBridge")
                        .getMethod(METHOD_AUTO_TRACK, String.class, Object[].class);
                method.setAccessible(true);
            }
            // Static call, so the receiver is null; argv travels as one Object[] to match the
            // cached lookup signature.
            method.invoke(null, methodName, argv);
        } catch (Exception e) {
            // A missing bridge class or a throwing bridge call is printed and swallowed, so
            // tracking errors do not reach the host callback.
            e.printStackTrace();
        }
    }

    public static boolean checkJointPointArgs(JoinPoint joinPoint, int length) {
        // Null join point, null args or a count other than length all reject, so callers may index
        // getArgs() up to length-1.
        return joinPoint != null && joinPoint.getArgs() != null && joinPoint.getArgs().length == length;
    }
}
