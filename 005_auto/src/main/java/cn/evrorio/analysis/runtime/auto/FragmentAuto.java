package cn.evrorio.analysis.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class FragmentAuto {
    @After("execution(* android.support.v4.app.Fragment.onResume())")
    public void onResumeV4Auto(JoinPoint joinPoint) {
        try {
            if (joinPoint == null) {
                return;
            }
            // onResume has no arguments, so only the fragment instance is sent and no count check
            // is needed.
            AutoUtils.autoTrack("onFragmentResume", joinPoint.getTarget());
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
            // The length check above guarantees index 0 exists; the boolean arrives boxed.
            AutoUtils.autoTrack("onFragmentHiddenChanged", joinPoint.getTarget(),
                    joinPoint.getArgs()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the support-library Fragment is matched; this sends the same fragment-and-flag shape as
     * onHiddenChanged.
     */
    @After("execution(* android.support.v4.app.Fragment.setUserVisibleHint(boolean))")
    public void setUserVisibleHintAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 1)) {
                return;
            }
            AutoUtils.autoTrack("onFragmentUserVisibleHint", joinPoint.getTarget(),
                    joinPoint.getArgs()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
