/*
 * File helpers: a close that logs instead of throwing, recursive delete, the SDK base directory
 * and unique file names.
 */
package cn.evrorio.analysis.data.common.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.UUID;

public class FileUtils {

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }

    /**
     * 删除文件或目录(含其内容); path 为空时不做任何事
     */
    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        // Children go first because File.delete fails on a non-empty directory; the return value
        // reflects only the top-level delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * SDK 文件的根目录: 应用私有目录下的 testin
     */
    public static String getBaseDir(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "testin");
        // The mkdirs result is ignored, so the path is returned even if creation failed.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getRandomName(String prefix, String suffix) {
        // Example: prefix img_ and suffix .png give img_, the current millis, an underscore, the
        // first 8 hex characters of a random UUID, then .png.
        return prefix + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + suffix;
    }
}
