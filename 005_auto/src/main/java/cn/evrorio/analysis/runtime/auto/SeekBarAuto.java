package cn.evrorio.analysis.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class SeekBarAuto {
    /**
     * Only the end of a drag is advised, so one event fires per gesture rather than per progress
     * change.
     */
    @After("execution(* android.widget.SeekBar.OnSeekBarChangeListener.onStopTrackingTouch(android.widget.SeekBar))")
    public void onStopTrackingTouchAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 1)) {
                return;
            }
            AutoUtils.autoTrack("onSeekBarStopTrackingTouch", joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
