package cn.evrorio.analysis.android.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class CheckBoxAuto {

    /**
     * Fires after any CompoundButton checked-change listener; the button and its new checked state
     * are sent as one args array.
     */
    @After("execution(* android.widget.CompoundButton.OnCheckedChangeListener.onCheckedChanged(android.widget.CompoundButton,boolean))")
    public void onCheckedChangedAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 2)) {
                return;
            }
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_CHECKBOX_CHECKED_CHANGED,
                    joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
