package cn.evrorio.analysis.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AlertDialogAuto {

    /**
     * Runs after every DialogInterface click listener returns; exceptions are printed and
     * swallowed so tracking never reaches the app's listener.
     */
    @After("execution(* android.content.DialogInterface.OnClickListener.onClick(android.content.DialogInterface, int))")
    public void onClickAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 2)) {
                return;
            }
            AutoUtils.autoTrack("onDialogClick", joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
