/*
 * US-ASCII charset shared by DiskLruCache's journal reads and writes.
 */
package cn.evrorio.analysis.youguo;

import java.nio.charset.Charset;

/**
 * DiskLruCache 日志文件的字符集
 */
class CharsetHolder {
    static final Charset charset = Charset.forName("US-ASCII");
}
