package cn.evrorio.analysis.runtime.auto;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;

public class AutoUtils {

    private static Method method;

    // The data bridge is resolved by reflection on first use and cached.
    public static void autoTrack(String actionName, Object... args) {
        try {
            if (method == null) {
                Class clazz = Class.forName("cn.evrorio.analysis.data.auto.TestinDataRuntimeBridge");
                method = clazz.getMethod("autoTrack", String.class, Object[].class);
                method.setAccessible(true);
            }
            // Static target, so the receiver is null; args goes in as the single Object[]
            // parameter, not spread.
            method.invoke(null, actionName, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False for a null join point, null args, or any count other than length.
     */
    public static boolean checkJointPointArgs(JoinPoint joinPoint, int length) {
        return !(joinPoint == null || joinPoint.getArgs() == null || joinPoint.getArgs().length != length);
    }
}
