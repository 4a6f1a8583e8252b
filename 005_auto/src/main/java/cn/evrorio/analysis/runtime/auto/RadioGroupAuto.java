package cn.evrorio.analysis.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RadioGroupAuto {
    @After("execution(* android.widget.RadioGroup.OnCheckedChangeListener.onCheckedChanged(android.widget.RadioGroup,int))")
    public void onCheckedChangedAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 2)) {
                return;
            }
            // Forwards the group and the checked id, with the id boxed as an Integer inside the
            // args array.
            AutoUtils.autoTrack("onRadioGroupCheckedChanged", joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
