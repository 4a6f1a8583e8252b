package cn.evrorio.analysis.android.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RadioGroupAuto {

    /**
     * Runs after the listener; the group and the newly checked id (an int) are forwarded together
     * as one args array.
     */
    @After("execution(* android.widget.RadioGroup.OnCheckedChangeListener.onCheckedChanged(android.widget.RadioGroup,int))")
    public void onCheckedChangedAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 2)) {
                return;
            }
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_RADIO_GROUP_CHECKED_CHANGED,
                    joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
