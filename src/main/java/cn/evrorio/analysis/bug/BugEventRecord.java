package cn.evrorio.analysis.bug;

/**
 * One row of the bug_event table as BugEventStore reads it: the row id, the event type, the
 * report's JSON text and the path of the image uploaded with it.
 */
public class BugEventRecord {

    public int id;
    public int type;
    public String data;
    public String filePath;

    public BugEventRecord(int id, int type, String data, String filePath) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.filePath = filePath;
    }
}
