/*
 * Builds a fixed list of ApiEntry records, each naming a method by owner class, method name and
 * exact parameter types. The constructor fills the list at once, and getEntries hands out that
 * same list. HookDetector.findHookNativeMethods walks it, resolves each entry with
 * getDeclaredMethod, and reports those whose modifiers mark them native. An entry whose owner
 * class could not be loaded by name keeps a null owner, and that consumer skips it.
 */
package cn.evrorio.analysis.youguo;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.Debug;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @description: registry all sensitive api
 **/
public class SensitiveApiRegistry {

    /**
     * This field is public and mutable, and getEntries returns this same object, so any change
     * made through either one is seen by every holder of this registry. Each new registry builds
     * its own list.
     */
    public List<ApiEntry> entries;

    public SensitiveApiRegistry(){
        // initEntries runs inside the constructor, so the list is full before any caller can reach
        // it through getEntries.
        initEntries();
    }

    /**
     * Fills the list of watched APIs.
     */
    private void initEntries(){
        // Parameter types must match the declared signature exactly, with primitives written as
        // int.class, boolean.class and so on. Otherwise reflective lookup on the entry fails.
        entries = new ArrayList<ApiEntry>();
        entries.add(new ApiEntry(0,android.provider.Settings.System.class,"getString",new Class<?>[]{ContentResolver.class,String.class}));
        // The owner here is an interface, so the lookup finds the interface's own declaration of
        // putString and not any implementing class.
        entries.add(new ApiEntry(1,android.content.SharedPreferences.Editor.class,"putString",new Class<?>[]{String.class,String.class}));
        // The class is loaded by name. If loading fails, owner is null and the entry is still
        // added, so every consumer must check owner before use.
        entries.add(new ApiEntry(2, classForName("android.os.SystemProperties"), "get", new Class<?>[]{String.class,String.class}));

        //Device Identify
        entries.add(new ApiEntry(3,android.telephony.TelephonyManager.class,"getSubscriberId",new Class<?>[]{}));
        // An empty parameter array selects the no-argument overload, and formatParamTypes renders
        // it as "()".
        entries.add(new ApiEntry(4,android.telephony.TelephonyManager.class,"getLine1Number",new Class<?>[]{}));
        entries.add(new ApiEntry(5,android.telephony.TelephonyManager.class,"getDeviceId",new Class<?>[]{}));
        entries.add(new ApiEntry(6,android.telephony.TelephonyManager.class,"getVoiceMailNumber",new Class<?>[]{}));
        entries.add(new ApiEntry(7,android.telephony.TelephonyManager.class,"getSimSerialNumber",new Class<?>[]{}));
        entries.add(new ApiEntry(8,android.telephony.TelephonyManager.class,"getNetworkCountryIso",new Class<?>[]{}));
        entries.add(new ApiEntry(9,android.telephony.TelephonyManager.class,"getNetworkOperatorName",new Class<?>[]{}));
        entries.add(new ApiEntry(10,android.telephony.TelephonyManager.class,"getSimOperatorName",new Class<?>[]{}));
        entries.add(new ApiEntry(11,android.telephony.TelephonyManager.class,"getPhoneType",new Class<?>[]{}));
        entries.add(new ApiEntry(12,android.telephony.TelephonyManager.class,"getNetworkType",new Class<?>[]{}));
        entries.add(new ApiEntry(13,android.telephony.TelephonyManager.class,"getCellLocation",new Class<?>[]{}));
        entries.add(new ApiEntry(14,android.telephony.TelephonyManager.class,"getDeviceSoftwareVersion",new Class<?>[]{}));
        entries.add(new ApiEntry(15,android.net.wifi.WifiInfo.class,"getMacAddress",new Class<?>[]{}));
        entries.add(new ApiEntry(16,android.net.wifi.WifiInfo.class,"getIpAddress",new Class<?>[]{}));
        entries.add(new ApiEntry(17,android.net.wifi.WifiInfo.class,"getSSID",new Class<?>[]{}));
        entries.add(new ApiEntry(18,android.net.wifi.WifiInfo.class,"getBSSID",new Class<?>[]{}));
        entries.add(new ApiEntry(19,android.net.wifi.WifiManager.class,"getConnectionInfo",new Class<?>[]{}));
        entries.add(new ApiEntry(20,android.net.wifi.WifiManager.class,"getDhcpInfo",new Class<?>[]{}));
        entries.add(new ApiEntry(21,android.net.wifi.WifiManager.class,"getScanResults",new Class<?>[]{}));
        entries.add(new ApiEntry(22,java.net.NetworkInterface.class,"getNetworkInterfaces",new Class<?>[]{}));
        entries.add(new ApiEntry(23,android.net.Proxy.class,"getHost",new Class<?>[]{android.content.Context.class}));
        entries.add(new ApiEntry(24,android.net.Proxy.class,"getPort",new Class<?>[]{android.content.Context.class}));
        entries.add(new ApiEntry(25,System.class,"getProperty",new Class<?>[]{String.class}));
        entries.add(new ApiEntry(26,PackageManager.class,"getInstallerPackageName",new Class<?>[]{String.class}));
        entries.add(new ApiEntry(27,PackageManager.class,"getPackageInfo",new Class<?>[]{String.class,int.class}));
        entries.add(new ApiEntry(28,PackageManager.class,"getInstalledPackages",new Class<?>[]{int.class}));
        entries.add(new ApiEntry(29,File.class,"getAbsolutePath",new Class<?>[]{}));
        entries.add(new ApiEntry(30, ActivityManager.class,"getRunningTasks",new Class<?>[]{int.class}));
        entries.add(new ApiEntry(31, android.content.ComponentName.class,"getPackageName",new Class<?>[]{}));
        // The consumer calls this same Modifier.isNative to test every entry, so this entry is
        // judged by the very method it watches.
        entries.add(new ApiEntry(32,java.lang.reflect.Modifier.class,"isNative",new Class<?>[]{int.class}));
        // After this entry, index 34 is skipped, and after entry 53 the indices jump to 60. The
        // index is only a label on the entry; HookDetector neither reads it nor needs it to be
        // dense.
        entries.add(new ApiEntry(33,Debug.class,"isDebuggerConnected",new Class<?>[]{}));
        //时间、地理位置、区域、语言
        entries.add(new ApiEntry(35,TimeZone.class,"getRawOffset",new Class<?>[]{}));
        entries.add(new ApiEntry(36,TimeZone.class,"getDSTSavings",new Class<?>[]{}));
        entries.add(new ApiEntry(37,Locale.class,"getLanguage",new Class<?>[]{}));
        entries.add(new ApiEntry(38,android.content.Intent.class,"getIntent",new Class<?>[]{String.class}));
        entries.add(new ApiEntry(39,android.content.Intent.class,"getExtra",new Class<?>[]{String.class}));
        // From here on, the getXxxExtra entries differ only in their second parameter type, and
        // the primitive class in each one picks a single overload.
        entries.add(new ApiEntry(40,android.content.Intent.class,"getBooleanExtra",new Class<?>[]{String.class,boolean.class}));
        entries.add(new ApiEntry(41,android.content.Intent.class,"getByteExtra",new Class<?>[]{String.class,byte.class}));
        entries.add(new ApiEntry(42,android.content.Intent.class,"getShortExtra",new Class<?>[]{String.class,short.class}));
        entries.add(new ApiEntry(43,android.content.Intent.class,"getCharExtra",new Class<?>[]{String.class,char.class}));
        entries.add(new ApiEntry(44,android.content.Intent.class,"getIntExtra",new Class<?>[]{String.class,int.class}));
        entries.add(new ApiEntry(45,android.content.Intent.class,"getLongExtra",new Class<?>[]{String.class,long.class}));
        entries.add(new ApiEntry(46,android.content.Intent.class,"getFloatExtra",new Class<?>[]{String.class,float.class}));
        entries.add(new ApiEntry(47,android.content.Intent.class,"getDoubleExtra",new Class<?>[]{String.class,double.class}));
        entries.add(new ApiEntry(48,android.content.Intent.class,"getStringExtra",new Class<?>[]{String.class}));
        entries.add(new ApiEntry(49,android.view.Display.class,"getWidth",new Class<?>[]{}));
        entries.add(new ApiEntry(50,android.view.Display.class,"getHeight",new Class<?>[]{}));
        entries.add(new ApiEntry(51,android.bluetooth.BluetoothAdapter.class,"getAddress",new Class<?>[]{}));
        entries.add(new ApiEntry(52,android.provider.Settings.Secure.class,"getString",new Class<?>[]{ContentResolver.class,String.class}));
        entries.add(new ApiEntry(53,ActivityManager.class,"getMemoryInfo",new Class<?>[]{ActivityManager.MemoryInfo.class}));

        //location
        entries.add(new ApiEntry(60,android.location.Location.class,"getLatitude",new Class<?>[]{}));
        entries.add(new ApiEntry(61,android.location.Location.class,"getLongitude",new Class<?>[]{}));

        entries.add(new ApiEntry(62,java.net.InetAddress.class,"isLoopbackAddress",new Class<?>[]{}));
        // This has the same owner and name as entry 2 but a different overload, told apart only by
        // paramTypes.
        entries.add(new ApiEntry(63,classForName("android.os.SystemProperties"), "get", new Class<?>[]{String.class}));
    }

    /**
     * Turns a failed lookup into null instead of an exception, so initEntries never stops midway
     * over one missing class. Only Exception subclasses such as ClassNotFoundException are caught
     * here; an Error raised while loading passes up through the constructor.
     */
    private Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return null;
    }

    /**
     * Returns the live list, not a copy. It is never null after construction, because the
     * constructor always assigns it.
     */
    public List<ApiEntry> getEntries() {
        return entries;
    }

    /**
     * One watched method: class, name and exact parameter types, plus a numeric label.
     */
    public static class ApiEntry{
        /**
         * This is a label only. A match is identified by owner, method name and parameter types,
         * not by this value.
         */
        public int index;
        /**
         * HookDetector calls getDeclaredMethod on this class, and that searches only the methods
         * the class itself declares. An inherited method therefore gives NoSuchMethodException,
         * which the consumer logs before moving on.
         */
        public Class owner;
        public String methodName;
        /**
         * The array is stored as given, not copied, so it is shared with whoever passed it in. An
         * empty array means the method takes no parameters.
         */
        public Class<?>[] paramTypes;

        /**
         * No argument is checked here, so a null owner or null name is accepted as is.
         */
        public ApiEntry(int index,Class owner,String methodName,Class<?>[] paramTypes) {
            this.index = index;
            this.owner = owner;
            this.methodName = methodName;
            this.paramTypes = paramTypes;
        }
    }
}
