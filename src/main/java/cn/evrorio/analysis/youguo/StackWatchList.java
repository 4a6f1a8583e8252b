/*
 * Holds a fixed list of (class name, method name) pairs, filled once in the constructor, for
 * matching against stack frames. getPairs() returns the live mutable list, so any change a caller
 * makes is seen by every later reader.
 */
package cn.evrorio.analysis.youguo;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack frames (class, method) that only appear when a hook framework calls into the app.
 */
class StackWatchList {
    private final List<Pair<String, String>> pairs = new ArrayList<>();

    StackWatchList() {
        pairs.add(new Pair<>("de.robv.android.xposed.XposedBridge", "main"));
        pairs.add(new Pair<>("de.robv.android.xposed.XposedBridge", "handleHookedMethod"));
        pairs.add(new Pair<>("com.saurik.substrate.MS$2", "invoked"));
    }

    List<Pair<String, String>> getPairs() {
        return pairs;
    }
}
