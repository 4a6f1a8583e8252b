/*
 * Collects device identifiers and environment details for the analytics data layer, each through
 * its own static method that returns null, 0 or an empty result rather than throwing when a
 * permission, API level or hardware feature is missing. Most methods check a permission via
 * DeviceUtils.checkPermissions before reading, and catch Throwable so a failing platform call only
 * gets logged through LogUtils. Identifiers that platforms report as placeholders are mapped to
 * null, so callers can test one value for absence. The dual-SIM subscriber lookup chains methods:
 * getSecondSubscriberId resolves a subscription id for slot 1, with the method chosen by API
 * level, then passes it to getSubscriberId.
 */
package cn.evrorio.analysis.data.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import cn.evrorio.analysis.data.TestinDataState;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.MD5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Class: DataDeviceUtils
 */
public class DataDeviceUtils {

    /**
     * Placeholder MAC compared against in getBlueMac; a Bluetooth address equal to it is reported
     * as null instead of as a real address.
     */
    private static final String MAC_DEFAULT = "02:00:00:00:00:00";

    /**
     * 功能：获得手机的IMEI
     */
    public static String getIMEI(Context context) {
        // Stays null when READ_PHONE_STATE is not granted, so the emptiness check below also
        // covers the no-permission case.
        String imei = null;

        try {
            if (DeviceUtils.checkPermissions(context,
                    Manifest.permission.READ_PHONE_STATE)) {
                imei = DeviceUtils.getTelephonyManager(context).getDeviceId();
            }
            // The pattern "0+" matches strings made only of zeros, such as "000000000000000", so
            // such an ID is returned as null like a missing one.
            if(TextUtils.isEmpty(imei) || imei.matches("0+")) {
                imei = null;
                LogUtils.d("There is no access to obtain imei or imei is zeros");
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return imei;
    }

    /**
     * 功能：获得设备序列号
     * @param context : 调用API的上下文
     * @return 设备序列号的字符串, 如果因为不支持或其它原因失败，返回null
     */
    public static String getDeviceSerial(Context context) {
        String serial = null;
        // From API 26 the serial needs READ_PHONE_STATE and Build.getSerial(); older levels read
        // the static Build.SERIAL with no permission check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(DeviceUtils.checkPermissions(
                    context, Manifest.permission.READ_PHONE_STATE)){
                try {
                    serial = Build.getSerial();
                } catch (SecurityException e) {
                    // Android 10 起普通应用即使有该权限也不能读取序列号
                    LogUtils.e(e);
                }
            }
        }else{
            serial = Build.SERIAL;
        }

        // "unknown" is the value returned when no serial is available, so it is folded into null;
        // the constant-first equals also handles a null serial.
        if("unknown".equals(serial)){
            serial = null;
        }

        return serial;
    }

    /**
     * 功能：获得设备的AndroidId
     */
    public static String getAndroidId(Context context) {
        // Android IDs in this list are rejected and returned as null, the same as an unreadable
        // ID.
        String[] idBlacklist = {
                "9774d56d682e549c",
                "0123456789abcdef"
        };
        String androidId = Settings.Secure
                .getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

        // Compares each entry with equals on the list side, so a null androidId simply matches
        // nothing and is returned unchanged.
        for (String blackId : idBlacklist) {
            if (blackId.equals(androidId)) {
                androidId = null;
                break;
            }
        }

        return androidId;
    }

    /**
     * 功能：获得蓝牙Mac ID
     * 需要权限：BLUETOOTH
     */
    public static String getBlueMac(Context context) {
        String blueMac = null;
        try {
            // From API 23 the method returns null without reading anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                /* 6.0 及以上获取不到蓝牙 MAC */
                return null;
            } else {
                // With BLUETOOTH granted the adapter address is used; without it, on API 18 to 22,
                // the secure setting "bluetooth_address" is read instead, and below API 18 the
                // result stays null.
                if (DeviceUtils.checkPermissions(context, Manifest.permission.BLUETOOTH)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        blueMac = adapter.getAddress();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blueMac = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
                }

                if (MAC_DEFAULT.equals(blueMac)) {
                    blueMac = null;
                }
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return blueMac;
    }

    /**
     * 功能：获得设备已安装的所有应用名称，不包含系统应用
     * 需要权限：无
     */
    public static JSONArray getInstalledApps(Context context) {
        // Flags 0 requests basic PackageInfo only; the label is then loaded per package, so cost
        // grows with the number of installed packages.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        JSONArray installedApps = new JSONArray();
        for(int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            //过滤系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Only packages without FLAG_SYSTEM are added, and the JSON array holds display
                // labels, not package names, so two apps with the same label appear twice.
                installedApps.put(packageInfo.applicationInfo
                        .loadLabel(context.getPackageManager())
                        .toString());
            }
        }
        return installedApps;
    }

    /**
     * 功能：获得设备正在运行的所有应用名称，不包含系统应用
     * 需要权限：无
     */
    public static JSONArray getRunningApp(Context context) {
        JSONArray runningApps = new JSONArray();
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // Every installed application is fetched once and matched against each running process in
        // the nested loop below, so the work is processes times applications.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String processName =process.processName;
            for (ApplicationInfo appInfo : apps) {
                // A process is matched to an application by processName; if several applications
                // declare the same process name, each non-system one is added.
                if(processName.equals(appInfo.processName)) {
                    //过滤系统应用
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        runningApps.put(appInfo.loadLabel(context.getPackageManager()).toString());
                    }
                }
            }
        }
        return runningApps;
    }

    /**
     * 功能：获得当前应用的所有进程名
     * 需要权限：无
     */
    public static JSONArray getRunningProcess(Context context) {
        JSONArray runningProcess = new JSONArray();
        context.getApplicationContext().getPackageManager();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only processes running under this app's own uid are kept, which lists the caller's own
        // process names.
        int myUid = android.os.Process.myUid();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if(process.uid == myUid) {
                runningProcess.put(process.processName);
            }
        }
        return runningProcess;
    }

    /**
     * 功能：获得设备开机时间戳
     * 需要权限：无
     */
    public static long getSysStartTime() {
        // Parses the kernel boot time from the "btime" line of /proc/stat; 0 means the file is
        // missing, the line was not found or reading failed.
        File file = new File("/proc/stat");
        if (!file.exists())
        {
            return 0;
        }

        BufferedReader bufferedReader = null;
        try
        {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line;

            while ((line = bufferedReader.readLine()) != null)
            {
                if (line.startsWith("btime")) {
                    // All non-digit characters are removed before parsing, so "btime 12345" yields
                    // 12345, the boot time in seconds since the epoch as the kernel reports it.
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The reader is closed in finally so the early return from inside the loop does not
            // leak the file handle.
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * 功能：设备是否具有 GPS 硬件
     * 需要权限：无
     */
    public static boolean hasGps(Context context) {
        try{
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // No location service or no provider list is treated as having no GPS.
            if(locationManager == null) return false;

            List<String> providers = locationManager.getAllProviders();
            if(providers == null) return false;

            // GPS is detected by name among all providers, enabled or not, so a device with GPS
            // switched off still reports true.
            return providers.contains(LocationManager.GPS_PROVIDER);
        }catch (Throwable e){
            LogUtils.e(e);
        }
        return true;
    }

    /**
     * 功能：获得所有已安装输入法
     * 需要权限：无
     */
    public static JSONArray getInputMethods(Context context) {
        try{
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Labels are loaded with the package manager, so the array holds user-visible input
            // method names in the order the list returns them.
            List<InputMethodInfo> inputMethodInfos = inputMethodManager.getInputMethodList();
            JSONArray inputMethods = new JSONArray();
            PackageManager pm = context.getPackageManager();

            for (InputMethodInfo inputMethodInfo : inputMethodInfos) {
                inputMethods.put(inputMethodInfo.loadLabel(pm).toString());
            }

            return inputMethods;
        }catch (Throwable e){
            LogUtils.e(e);
        }

        // Null, unlike an empty array, signals that the input method list could not be read.
        return null;
    }

    /**
     * 与手机配对的设备
     * 需要权限：BLUETOOTH
     */
    public static JSONArray getBondedBluetooth(Context context) {
        try{
            // Returns null both when the permission is missing and when no adapter or bonded set
            // exists, so callers cannot tell these cases apart; an empty array means Bluetooth was
            // readable but nothing is paired.
            if(!DeviceUtils.checkPermissions(context, Manifest.permission.BLUETOOTH)) {
                return null;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null) {
                return null;
            }

            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if(bondedDevices == null) {
                return null;
            }

            JSONArray bondedDevicesName = new JSONArray();
            for(BluetoothDevice device : bondedDevices) {
                // device.getName() can be null, so the array may contain null entries.
                bondedDevicesName.put(device.getName());
            }

            return  bondedDevicesName;
        }catch (Throwable e){
            LogUtils.e(e);
        }

        return null;
    }

    /**
     * 功能：获得设备所有传感器名称
     * 需要权限：无
     */
    public static List<String> getSensors(Context context) {
        try{
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if(sensorManager == null) {
                return null;
            }
            // TYPE_ALL asks for every sensor type; an empty list is reported as null rather than
            // as an empty list.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if(sensors == null || sensors.size() == 0) {
                return null;
            }

            List<String> sensorsName = new ArrayList<String>();
            for(Sensor sensor : sensors) {
                sensorsName.add(sensor.getName());
            }

            return sensorsName;
        }catch (Throwable e){
            LogUtils.e(e);
        }

        return  null;
    }

    /**
     * 获取系统字体列表
     */
    public static String[] getSysFonts(Context context) {
        try{
            File fontsDir = new File("/system/fonts/");
            // File.list() returns null when the directory cannot be read, so null covers both that
            // case and an exception.
            return fontsDir.list();
        }catch (Throwable e){
            LogUtils.e(e);
        }

        return null;
    }

    /***
     * 获取签名信息
     */
    public static String getSignMd5Str(Context context) {
        PackageInfo packageInfo;
        String signMd5Str = null;

        try {
            // GET_SIGNATURES fills packageInfo.signatures for this app's own package; only the
            // first signature is hashed, so with several signers the rest are ignored.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];

            signMd5Str = MD5Utils.md5(sign.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return signMd5Str;
    }

    /**
     * 获取 Wi-Fi 列表
     * @return Wi-Fi 列表
     */
    public static List<ScanResult> getWifis(Context context){
        try {
            // The global TestinDataState.wifiScanAllowed switch is checked first, so scan results
            // are never read while it is off, whatever permissions are held.
            if(!TestinDataState.wifiScanAllowed){
                return null;
            }

            // Scan results need ACCESS_WIFI_STATE plus at least one of fine or coarse location;
            // either location permission is enough.
            if(!DeviceUtils.checkPermissions(context, Manifest.permission.ACCESS_WIFI_STATE)
                    || !(DeviceUtils.checkPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || DeviceUtils.checkPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION))){
                return null;
            }

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Returns the cached results of the last scan; this method does not start a new one.
            return wifiManager.getScanResults();
        }catch(Throwable e){
            LogUtils.e(e);
        }
        return null;
    }
    /**
     * 获取 Wi-Fi 名列表
     * @return Wi-Fi 名列表
     */
    public static Set<String> getWifiNames(Context context){
        // Null and empty results from getWifis are both returned as null.
        List<ScanResult> wifis = getWifis(context);
        if(wifis == null || wifis.size() == 0){
            return null;
        }else{
            // A set collapses duplicate SSIDs, so several access points broadcasting the same
            // network name, or several hidden networks with empty names, give one entry.
            Set<String> wifiNames = new HashSet<>();
            for (ScanResult wifi : wifis) {
                wifiNames.add(wifi.SSID);
            }
            return wifiNames;
        }
    }

    /**
     * 获取双卡的第二张卡 IMSI 串号
     * @return 双卡中的第二张卡的 IMSI 串号
     */
    public static String getSecondSubscriberId(Context context) {
        // The permission is checked here and again inside getSubscriberId; this early return also
        // skips the subscription lookup.
        if(!DeviceUtils.checkPermissions(context, Manifest.permission.READ_PHONE_STATE)){
            return null;
        }

        //低于 5.0 不获取
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        //5.0 通过 siminfo 表查询 subId，更高版本通过 SubscriptionManager 获取
        int subId = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ?
                getSubId(context, 1) : getSubIdApi21(context, 1);

        // -1 is the sentinel both subscription lookups return on failure; any other value is
        // passed on as the subscription id for the IMSI query.
        return subId == -1 ? null : getSubscriberId(context, subId);
    }
    /**
     * 获取指定卡的 IMSI 串号
     * @return 指定卡的 IMSI 串号
     */
    public static String getSubscriberId(Context context, int subId) {
        // Below API 21 neither branch runs and subscriberId stays null, so the method returns null
        // on old platforms even with permission.
        try {
            if (!DeviceUtils.checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                return null;
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String subscriberId = null;
            // The hidden per-subscription getSubscriberId is looked up by reflection, with an int
            // parameter above API 21 and a long on API 21, so the argument type must follow the
            // same split.
            Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                //调用hide方法：getSubscriberId(int subId)
                Method getSubscriberId = telephonyManagerClass.getMethod("getSubscriberId", int.class);
                subscriberId = (String) getSubscriberId.invoke(tm, subId);
            }else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
                //调用hide方法：getSubscriberId(long subid)
                Method getSubscriberId = telephonyManagerClass.getMethod("getSubscriberId", long.class);
                subscriberId = (String) getSubscriberId.invoke(tm, (long) subId);
            }
            return subscriberId;
        } catch (Throwable e) {
            LogUtils.e(e);
            return null;
        }
    }

    /**
     * 获取sub_id
     * @param slotId sim_id
     */
    private static int getSubId(Context context, int slotId){
        // Slot 1 from getSecondSubscriberId asks for the second SIM slot, counting from zero.
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        try {
            //调用hide方法：getSubId(int slotId)
            Class<? extends SubscriptionManager> managerClass = subscriptionManager.getClass();
            String name = managerClass.getName();
            // The class is re-resolved from the runtime class name so the reflective lookup
            // targets the actual manager class returned by from().
            Method method = Class.forName(name).getMethod("getSubId", int.class);
            Object result = method.invoke(subscriptionManager, slotId);
            if (result == null){
                return  -1;
            }

            // The hidden getSubId returns an array of subscription ids for the slot; only the
            // first is used, and an empty array throws and ends in -1.
            return ((int[])result)[0];
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return  -1;
    }

    /**
     * Used only on API 21, where the subscription id is read from the "_id" column of the siminfo
     * provider table, matching the given slot in the "sim_id" column.
     */
    private static int getSubIdApi21(Context context, int slotId){
        Uri uri = Uri.parse("content://telephony/siminfo");
        Cursor cursor = null;
        int subId = -1;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(uri, null,
                    "sim_id = ?", new String[]{String.valueOf(slotId)}, null);

            // No cursor or no matching row returns -1; only the first matching row is read.
            if (null == cursor || !cursor.moveToFirst()) {
                return subId;
            }
            subId = cursor.getInt(cursor.getColumnIndex("_id"));
        } catch (Throwable e) {
            LogUtils.e(e);
        } finally {
            // The cursor is closed in finally on every path, including the early return for an
            // empty result.
            if (null != cursor) {
                cursor.close();
            }
        }
        return subId;
    }
}
