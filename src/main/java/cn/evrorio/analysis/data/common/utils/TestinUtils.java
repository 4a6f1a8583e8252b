/*
 * Converts between collections and comma-joined strings. Each to-string method skips null elements
 * and joins the rest with commas using each element's toString. It returns null rather than an
 * empty string when the input is null, empty or holds only nulls. string2Set splits such a string
 * back into a set of strings.
 */
package cn.evrorio.analysis.data.common.utils;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestinUtils {

    public static String list2String(List data){
        if(data == null || data.size() == 0){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Object item;
        for(int i=0; i<data.size(); i++){
            item = data.get(i);
            if(item == null){
                continue;
            }
            // A comma goes before every kept item except the first, so [a, null, b] gives "a,b".
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(item);
        }
        if(sb.length() == 0){
            return null;
        }
        return sb.toString();
    }

    public static String set2String(Set data){
        if(data == null || data.size() == 0){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for(Object item : data){
            if(item == null){
                continue;
            }
            // Every item gets a leading comma and replaceFirst below strips the first one, so {a,
            // b} becomes ",a,b" and then "a,b".
            sb.append(",").append(item);
        }
        if(sb.length() == 0){
            return null;
        }
        return sb.toString().replaceFirst(",", "");
    }

    public static String Array2String(Object[] data){
        if(data == null || data.length == 0){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Object item;
        for(int i=0; i<data.length; i++){
            item = data[i];
            if(item == null){
                continue;
            }
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(item);
        }
        if(sb.length() == 0){
            return null;
        }
        return sb.toString();
    }

    public static Set string2Set(String data){
        if(TextUtils.isEmpty(data)){
            return null;
        }
        // split drops trailing empty pieces but keeps inner ones, so "a,,b" yields {"a", "", "b"},
        // and duplicates collapse in the set.
        String[] parts = data.split(",");
        Set set = new HashSet();
        for(String item : parts){
            set.add(item);
        }

        return set;
    }
}
