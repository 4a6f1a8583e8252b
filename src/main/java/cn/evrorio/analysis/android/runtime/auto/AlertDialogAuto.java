package cn.evrorio.analysis.android.runtime.auto;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AlertDialogAuto {
    /**
     * Runs after every DialogInterface click listener, whether it returns or throws, forwarding
     * the dialog and button index unchanged.
     */
    @After("execution(* android.content.DialogInterface.OnClickListener.onClick(android.content.DialogInterface, int))")
    public void onClickAuto(JoinPoint joinPoint) {
        try {
            if (!AutoUtils.checkJointPointArgs(joinPoint, 2)) {
                return;
            }

            AutoUtils.autoTrack(AutoUtils.METHOD_ON_DIALOG_CLICK, joinPoint.getArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
