package cn.evrorio.analysis.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RatingBarAuto {
    @After("execution(* android.widget.RatingBar.OnRatingBarChangeListener.onRatingChanged(android.widget.RatingBar,float,boolean))")
    public void onRatingChangedAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 3)) {
                return;
            }
            // Forwards the bar, the boxed float rating and the boxed fromUser flag, in that order.
            AutoUtils.autoTrack("onRatingBarRatingChanged", joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
