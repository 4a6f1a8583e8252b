package cn.evrorio.analysis.android.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RatingBarAuto {

    @After("execution(* android.widget.RatingBar.OnRatingBarChangeListener.onRatingChanged(android.widget.RatingBar,float,boolean))")
    public void onRatingChangedAuto(JoinPoint joinPoint) {
        try {
            // Three args expected: the bar, the new rating as a float and the fromUser flag, all
            // forwarded unchanged.
            if (!AutoUtils.checkJointPointArgs(joinPoint, 3)) {
                return;
            }
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_RATING_BAR_RATING_CHANGED,
                    joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
