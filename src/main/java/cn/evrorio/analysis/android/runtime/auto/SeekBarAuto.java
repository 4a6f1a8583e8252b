package cn.evrorio.analysis.android.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class SeekBarAuto {

    /**
     * Tracks only the end of a drag, not each progress change; the SeekBar is the single forwarded
     * argument.
     */
    @After("execution(* android.widget.SeekBar.OnSeekBarChangeListener.onStopTrackingTouch(android.widget.SeekBar))")
    public void onStopTrackingTouchAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 1)) {
                return;
            }
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_SEEK_BAR_STOP_TRACKING_TOUCH,
                    joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
