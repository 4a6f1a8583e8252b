/*
 * Writes a Bitmap as a PNG file after creating missing parent folders; any exception is logged and
 * returns false.
 */
package cn.evrorio.analysis.data.common.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    /**
     * 以 PNG 写入文件, 失败时只记录
     */
    public static boolean save2File(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            LogUtils.e(e);
            return false;
        } finally {
            FileUtils.close(out);
        }
    }
}
