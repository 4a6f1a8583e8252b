package cn.evrorio.analysis.android.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class FragmentAuto {

    /**
     * These pointcuts match support-library fragments only, not android.app.Fragment.
     */
    @After("execution(* android.support.v4.app.Fragment.onResume())")
    public void onResumeV4Auto(JoinPoint joinPoint) {
        try {
            // onResume takes no arguments, so only the join point is checked and the fragment
            // instance is the sole payload.
            if (joinPoint == null) {
                return;
            }
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_FRAGMENT_RESUME,
                    joinPoint.getTarget());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @After("execution(* android.support.v4.app.Fragment.onHiddenChanged(boolean))")
    public void onHiddenChangedV4Auto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 1)) {
                return;
            }
            // The fragment and the boolean hidden flag go as two separate varargs, not as the raw
            // args array.
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_FRAGMENT_HIDDEN_CHANGED,
                    joinPoint.getTarget(),
                    joinPoint.getArgs()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @After("execution(* android.support.v4.app.Fragment.setUserVisibleHint(boolean))")
    public void setUserVisibleHintAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 1)) {
                return;
            }
            AutoUtils.autoTrack(
                    AutoUtils.METHOD_ON_FRAGMENT_USER_VISIBLE_HINT,
                    joinPoint.getTarget(),
                    joinPoint.getArgs()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
