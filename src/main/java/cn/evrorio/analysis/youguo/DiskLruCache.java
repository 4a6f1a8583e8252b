/*
 * Size-bounded file cache in which each key maps to valueCount files, and the least recently used
 * entries are deleted when the total exceeds maxSize. open replays the journal to rebuild
 * lruEntries and size, then rewrites a compact journal and trims. edit hands out one Editor per
 * key; its streams write .tmp files, which completeEdit renames over the clean files on commit or
 * deletes on abort, appending CLEAN or REMOVE to the journal. get returns a Snapshot of committed
 * files, logs READ and moves the key to the most-recent end.
 */
package cn.evrorio.analysis.youguo;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 磁盘缓存: 每个 key 对应 valueCount 个文件 "key.i", 写入时先写 "key.i.tmp", commit 后改名.
 * 日志文件 journal 记录每次操作(DIRTY 开始编辑, CLEAN 提交及各文件长度, REMOVE 删除, READ 读取),
 * open 时读回日志恢复条目与使用顺序, 再重写为只含现存条目的日志. 总大小超过 maxSize 时删除最久未用的条目.
 */
public final class DiskLruCache {
    /**
     * The header's first line; together with VERSION, appVersion and valueCount it must match
     * exactly, or open discards the cache.
     */
    private static final String MAGIC = "cn.evrorio.analysis.youguo.DiskLruCache";
    private static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    private final File directory;
    private final File journalFile;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    /**
     * Sum of committed file lengths, kept in step by readJournal, completeEdit and trimToSize, and
     * compared with maxSize.
     */
    private long size;
    /**
     * Append-mode journal writer; it is null until rebuildJournal runs, so it is valid only once
     * open returns.
     */
    private Writer journalWriter;
    // 按访问顺序排列, 第一个是最久未用的
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.journalFile = new File(directory, "journal");
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * 打开 directory 下的缓存, 不存在则创建. 日志损坏或版本不同时清空目录重新开始.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize <= 0 or valueCount <= 0");
        }
        directory.mkdirs();
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
            } catch (IOException e) {
                cache.lruEntries.clear();
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
        // The journal is always rewritten, which folds the repeated DIRTY, READ and REMOVE lines
        // into one line per live entry.
        cache.rebuildJournal();
        cache.trimToSize();
        return cache;
    }

    private void readJournal() throws IOException {
        LineReader reader = new LineReader(new FileInputStream(journalFile), CharsetHolder.charset);
        try {
            // The header is five lines: magic, version, appVersion, valueCount and a blank line.
            if (!MAGIC.equals(reader.readLine()) || !VERSION.equals(reader.readLine())
                    || !Integer.toString(appVersion).equals(reader.readLine())
                    || !Integer.toString(valueCount).equals(reader.readLine())
                    || !"".equals(reader.readLine())) {
                throw new IOException("unexpected journal header");
            }
            while (true) {
                try {
                    readJournalLine(reader.readLine());
                } catch (EOFException end) {
                    break;
                }
            }
        } finally {
            reader.close();
        }
        // 未提交的编辑作废, 其余条目计入总大小
        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            // An entry whose last line was DIRTY, or that never got a CLEAN line, loses its .tmp
            // files. If it was never readable its clean files go too and it is dropped. A readable
            // entry with an unfinished edit keeps its earlier committed files.
            if (entry.dirty || !entry.readable) {
                for (int j = 0; j < valueCount; j++) {
                    entry.getDirtyFile(j).delete();
                    if (!entry.readable) entry.getCleanFile(j).delete();
                }
                entry.dirty = false;
                if (!entry.readable) {
                    i.remove();
                    continue;
                }
            }
            for (long length : entry.lengths) {
                size += length;
            }
        }
    }

    private void readJournalLine(String line) throws IOException {
        // Example: CLEAN abc 12 40 with valueCount 2 splits into four parts and sets lengths 12
        // and 40.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String key = parts[1];
        if (REMOVE.equals(parts[0])) {
            lruEntries.remove(key);
            return;
        }
        Entry entry = lruEntries.get(key);
        // Any line other than REMOVE creates the entry if it is absent, so a READ for an unknown
        // key leaves an unreadable entry that readJournal later drops.
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        }
        // A CLEAN line with the wrong number of lengths fails this test and falls through to the
        // error branch.
        if (CLEAN.equals(parts[0]) && parts.length == 2 + valueCount) {
            entry.readable = true;
            entry.dirty = false;
            for (int i = 0; i < valueCount; i++) {
                entry.lengths[i] = Long.parseLong(parts[2 + i]);
            }
        } else if (DIRTY.equals(parts[0]) && parts.length == 2) {
            entry.dirty = true;
        } else if (!READ.equals(parts[0]) || parts.length != 2) {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /**
     * 写一份只含现存条目的新日志, 替换旧日志
     */
    private void rebuildJournal() throws IOException {
        // The old journal stays in place until the finished temp copy replaces it by rename.
        if (journalWriter != null) {
            journalWriter.close();
        }
        File tmp = new File(directory, "journal.tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), CharsetHolder.charset));
        try {
            writer.write(MAGIC + "\n" + VERSION + "\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                // Entries still being edited are written as DIRTY, so a reload discards their
                // unfinished edit.
                writer.write(entry.currentEditor != null ? DIRTY + " " + entry.key + "\n" : entry.cleanLine());
            }
        } finally {
            writer.close();
        }
        if (!tmp.renameTo(journalFile)) {
            throw new IOException("cannot replace journal");
        }
        // Append mode makes later operations add lines after the rebuilt content.
        journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), CharsetHolder.charset));
    }

    /**
     * 取已提交的条目, 没有则返回 null. 取到的条目成为最近使用的.
     */
    public synchronized Snapshot get(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        // A key still in its first edit is not readable, so get does not see it.
        if (entry == null || !entry.readable) {
            return null;
        }
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = entry.getCleanFile(i);
            // A missing clean file returns null without logging READ.
            if (!files[i].exists()) {
                return null;
            }
        }
        // READ is appended but not flushed here; it reaches disk on the next flush, including the
        // one that edit performs.
        journalWriter.append(READ + " " + key + "\n");
        // Lengths are cloned, so a later commit on the same key does not change this snapshot's
        // lengths.
        return new Snapshot(files, entry.lengths.clone());
    }

    /**
     * 开始编辑条目; 该条目正在被编辑时返回 null
     */
    public synchronized Editor edit(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        // A new key is added at once as unreadable, so rebuildJournal and trimToSize see it.
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            // Only one Editor per key at a time; the caller must commit or abort before edit
            // succeeds again.
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        journalWriter.write(DIRTY + " " + key + "\n");
        // The DIRTY line is flushed immediately, so a crash during the edit leaves a trace that
        // readJournal cleans up.
        journalWriter.flush();
        return editor;
    }

    public synchronized void flush() throws IOException {
        trimToSize();
        journalWriter.flush();
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // An Editor that has already completed no longer matches currentEditor, so a second commit
        // or abort throws.
        if (entry.currentEditor != editor) {
            throw new IllegalStateException();
        }
        // 新条目必须写全每个文件才能提交
        for (int i = 0; i < valueCount && success && !entry.readable; i++) {
            if (!entry.getDirtyFile(i).exists()) {
                success = false;
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success && dirty.exists()) {
                File clean = entry.getCleanFile(i);
                clean.delete();
                dirty.renameTo(clean);
                // size moves by the difference: replacing a 100-byte file with a 30-byte one
                // subtracts 70.
                size += clean.length() - entry.lengths[i];
                entry.lengths[i] = clean.length();
            } else {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        // A failed edit on an already readable entry still writes CLEAN with its old lengths; a
        // failed first edit removes the key.
        if (entry.readable || success) {
            entry.readable = true;
            journalWriter.write(entry.cleanLine());
        } else {
            lruEntries.remove(entry.key);
            journalWriter.write(REMOVE + " " + entry.key + "\n");
        }
        // Every commit or abort trims, so the total can exceed maxSize only while skipped entries
        // are being edited.
        trimToSize();
    }

    /**
     * 从最久未用的条目删起, 直到总大小不超过 maxSize; 正在编辑的条目跳过
     */
    private void trimToSize() throws IOException {
        // Iterates a copy of the keys because entries are removed inside the loop. The size check
        // runs before each key, so with maxSize 100, size 150 and oldest entries of 30 and 40, two
        // removals leave 80 and it stops.
        for (String key : new ArrayList<>(lruEntries.keySet())) {
            if (size <= maxSize) {
                return;
            }
            Entry entry = lruEntries.get(key);
            // Entries being edited are skipped, so size can stay above maxSize until those edits
            // complete.
            if (entry.currentEditor != null) {
                continue;
            }
            for (int i = 0; i < valueCount; i++) {
                entry.getCleanFile(i).delete();
                // Subtracts the recorded lengths, not the file sizes on disk.
                size -= entry.lengths[i];
            }
            lruEntries.remove(key);
            journalWriter.write(REMOVE + " " + key + "\n");
        }
    }

    /**
     * 某个条目已提交的各文件
     */
    public final class Snapshot {
        private final File[] files;
        private final long[] lengths;

        private Snapshot(File[] files, long[] lengths) {
            this.files = files;
            this.lengths = lengths;
        }

        public InputStream getInputStream(int index) throws IOException {
            // Each call opens a new stream that the caller must close.
            return new FileInputStream(files[index]);
        }

        public String getFilePath(int index) {
            return files[index].getAbsolutePath();
        }

        public long getLength(int index) {
            return lengths[index];
        }
    }

    /**
     * 一次编辑: 写入各文件后 commit 提交, 或 abort 放弃
     */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Writes go to the .tmp file, which get cannot see until commit renames it.
            return new FileOutputStream(entry.getDirtyFile(index));
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String key;
        /**
         * Recorded lengths of the committed files, sized by the enclosing cache's valueCount.
         */
        private final long[] lengths = new long[valueCount];
        /**
         * readable becomes true after the first successful commit or a CLEAN line and stays true.
         */
        private boolean readable;
        /**
         * dirty is set and cleared only while the journal is replayed.
         */
        private boolean dirty;
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
        }

        /**
         * Example: key abc with lengths 12 and 40 gives "CLEAN abc 12 40" followed by a newline.
         */
        private String cleanLine() {
            StringBuilder line = new StringBuilder(CLEAN).append(' ').append(key);
            for (long length : lengths) {
                line.append(' ').append(length);
            }
            return line.append('\n').toString();
        }

        private File getCleanFile(int i) {
            return new File(directory, key + "." + i);
        }

        private File getDirtyFile(int i) {
            return new File(directory, key + "." + i + ".tmp");
        }
    }
}
