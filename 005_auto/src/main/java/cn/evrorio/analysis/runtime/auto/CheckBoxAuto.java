package cn.evrorio.analysis.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class CheckBoxAuto {
    @After("execution(* android.widget.CompoundButton.OnCheckedChangeListener.onCheckedChanged(android.widget.CompoundButton,boolean))")
    public void onCheckedChangedAuto(JoinPoint joinPoint) {
        try {
            // Skips malformed join points; the button and its new checked state are forwarded
            // together as one array.
            if (!AutoUtils.checkJointPointArgs(joinPoint, 2)) {
                return;
            }
            AutoUtils.autoTrack("onCheckBoxCheckedChanged", joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
