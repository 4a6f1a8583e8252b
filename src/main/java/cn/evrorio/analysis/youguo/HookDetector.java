/*
 * Checks the running app for signs of hook frameworks through five independent probes: installed
 * packages, registry methods that report native, watched frames on the current stack, hook jars
 * mapped into the process, and a loadable substrate class. hasHookFramework runs every probe,
 * records each non-empty finding under its own key in one shared JSON result, logs it, and returns
 * true if any probe found something. The result object lives as long as the detector, so keys from
 * earlier calls remain.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import cn.evrorio.analysis.data.common.utils.FileUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects hook frameworks such as Xposed and Substrate.
 **/
public class HookDetector {
    private JSONObject result;
    private Context context;
    private String[] hookPackages = new  String[] {"de.robv.android.xposed.installer","com.saurik.substrate"};
    /**
     * Matched as substrings of mapped file paths, whereas hookPackages must equal an installed
     * package name exactly.
     */
    private String[] hookJars = new  String[] {"XposedBridge.jar","com.saurik.substrate"};
    public HookDetector(Context context){
        this.context = context;
        result = new JSONObject();
    }

    public boolean hasHookFramework(){
        // Every probe runs before the results are combined, so each finding gets its key in the
        // logged result even when an earlier probe already hit.
        boolean hasPackages = putIfNotEmpty("packages", findHookPackages());
        boolean hasNativeMethods = putIfNotEmpty("methods", findHookNativeMethods());
        boolean hasStackHooks = putIfNotEmpty("stacks", findHookStackFrames());
        boolean hasHookLibraries = putIfNotEmpty("jars", findHookLibraries());
        boolean hasSubstrate = isSubstrateLoaded();
        // Recorded only when true, so the key is absent rather than false when the class cannot be
        // loaded.
        if(hasSubstrate) putValue("hasCydiaClass",hasSubstrate);
        LogUtils.e(result.toString());
        return hasPackages || hasNativeMethods || hasSubstrate || hasStackHooks || hasHookLibraries;
    }

    /**
     * Finds installed hook framework packages.
     * @return
     */
    private JSONArray findHookPackages(){
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        // A null list returns null, which putIfNotEmpty counts as no finding.
        if(null == packageList)
            return null;
        JSONArray array = new JSONArray();
        for(ApplicationInfo info : packageList){
            for (String hookPkg : hookPackages){
                // Each installed package is compared with every hook name, and the hook name is
                // what gets recorded.
                if (info.packageName.equals(hookPkg)){
                    array.put(hookPkg);
                }
            }
        }
        return array;
    }

    /**
     * Lists the methods of SensitiveApiRegistry that have become native.
     * @return
     */
    private JSONArray findHookNativeMethods(){
        JSONArray array = new JSONArray();
        SensitiveApiRegistry registry = new SensitiveApiRegistry();
        for(SensitiveApiRegistry.ApiEntry entry : registry.getEntries()) {
            try {
                // Entries without an owner are skipped, and a method the owner does not declare is
                // logged and skipped too.
                if (entry.owner == null) {
                    continue;
                }
                Method method = entry.owner.getDeclaredMethod(entry.methodName, entry.paramTypes);
                if (Modifier.isNative(method.getModifiers())) {
                    // Recorded as owner, method and parameter types: owner a.B, method m and
                    // parameters int and String give a.B.m(int,java.lang.String).
                    array.put(entry.owner.getName() + "." + entry.methodName + formatParamTypes(entry.paramTypes));
                }
            } catch (NoSuchMethodException e) {
                LogUtils.e(e);
            }
        }
        return array;
    }

    /**
     * Collects the current stack frames that match a pair of StackWatchList.
     * @return
     */
    private JSONArray findHookStackFrames(){
        Set<String> matchedFrames = new HashSet<>();
        try{
            // thrown only to obtain the current stack trace
            throw new Exception("test");
        }
        catch (Exception ex){
            StackWatchList watchList = new StackWatchList();
            StackTraceElement[] elements = ex.getStackTrace();
            for(StackTraceElement element : elements){
                // Both class and method name must match a watched pair exactly; the set keeps a
                // frame once even if it appears several times, as in recursion.
                for(Pair<String,String> pair : watchList.getPairs()){
                    String clazz = element.getClassName();
                    String method = element.getMethodName();
                    if(clazz.equals(pair.first) && method.equals(pair.second)) {
                        matchedFrames.add(clazz+"."+method);
                    }
                }
            }
            return toJsonArray(matchedFrames);
        }
    }


    /**
     * Checks whether 'SubstrateClassLoader' can be loaded.
     * @return
     */
    private boolean isSubstrateLoaded(){
        Class<?> clazz = null;
        try {
            // Any failure, including the class being absent, leaves clazz null and yields false.
            clazz = ClassLoader.getSystemClassLoader().loadClass("com.saurik.substrate.SubstrateClassLoader");
        } catch (Throwable ignored) { }
        return clazz != null;

    }

    /**
     * Finds loaded .so and .jar files of this process whose path contains a hook jar name.
     * @return
     */
    public JSONArray findHookLibraries(){
        BufferedReader reader = null;
        try {
            Set<String> loadedLibraries = new HashSet<>();

            // Each line of the process's own memory map ends in the mapped file's path after its
            // last space, so a line ending in /system/framework/XposedBridge.jar yields that path.
            String fileName = "/proc/"+ android.os.Process.myPid()+"/maps";
            reader = new BufferedReader(new FileReader(fileName));

            String line;
            while ( (line = reader.readLine()) != null ){
                // Only .so and .jar mappings are kept, each path once however many regions map it.
                if(line.endsWith(".so") || line.endsWith(".jar")){
                    loadedLibraries.add(line.substring(line.lastIndexOf(" ")+1));
                }
            }

            Set<String> suspiciousLibraries = new HashSet<>();
            for (String library : loadedLibraries){
                for (String hookJar : hookJars){
                    if (library.contains(hookJar)){
                        suspiciousLibraries.add(library);
                    }
                }
            }
            return toJsonArray(suspiciousLibraries);
        } catch (Exception e) {
            LogUtils.e(e);
        }
        finally {
            FileUtils.close(reader);
        }
        return null;
    }

    private String formatParamTypes(Class[] paramTypes) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        // Null or empty types give "()"; types are joined with a comma and no space.
        if (paramTypes != null && paramTypes.length > 0) {
            for (int i = 0; i < paramTypes.length; i++) {
                builder.append(paramTypes[i].getName());
                if (i != paramTypes.length - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(")");
        return builder.toString();
    }

    private boolean putIfNotEmpty(String key, JSONArray jsonArray) {
        boolean notEmpty = jsonArray != null && jsonArray.length() > 0;
        if (notEmpty) {
            putValue(key, jsonArray);
        }
        return notEmpty;
    }

    private void putValue(String key, Object value) {
        try {
            result.put(key, value);
        } catch (JSONException e) {
            // A put failure is printed and ignored, so it does not stop the remaining probes.
            e.printStackTrace();
        }
    }

    private JSONArray toJsonArray(Set<String> values) {
        // Null for an empty set gives callers a single form for nothing found, which putIfNotEmpty
        // treats as empty.
        if (values == null || values.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (Object value : values) {
            jsonArray.put(value);
        }
        return jsonArray;
    }
}
