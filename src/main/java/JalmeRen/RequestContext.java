package JalmeRen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * What one request of a table script runs in: its inputs, the named objects it shares ("query",
 * "connection", "statestore", "PAGEPROVIDER" ...), its properties, the record being parsed and
 * the record being written. Each pushed record goes to the sink the context was made with.
 */
public class RequestContext {
    private final ResultRecord inputs;
    private final Map<String, Object> objects;
    private final RecordListener sink;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    /**
     * Properties set since the last commit; getProperty never reads them. Keys are in lower case,
     * so property names are case-insensitive.
     */
    private final Hashtable<String, String> pending = new Hashtable<String, String>();
    /**
     * The record being parsed, replaced per parsed record by setCurrentRecord; resultRecord is the
     * one written and pushed.
     */
    private ResultRecord currentRecord = new ResultRecord();
    private ResultRecord resultRecord = new ResultRecord();
    private final Output output = new Output();

    /** The columns of what a request writes, and the connection it writes through. */
    public static class Output {
        private final List<String> columns = new ArrayList<String>();

        /** Sets the output columns from a comma-separated list. */
        public void setColumns(String list) {
            columns.clear();
            for (String c : StringUtils.splitList(list, true, ",")) {
                columns.add(c);
            }
        }

        public List<String> getColumns() {
            return columns;
        }
    }

    public RequestContext(ResultRecord inputs, Map<String, Object> objects, RecordListener sink) {
        this.inputs = inputs;
        this.objects = objects;
        this.sink = sink;
    }

    public ResultRecord getInputs() {
        return inputs;
    }

    public String getInput(String name) {
        return inputs.getValue(name);
    }

    public String getInputAt(String name, int index) {
        return inputs.getValueAt(name, index);
    }

    public int getInputCount(String name) {
        return inputs.getCount(name);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }

    public Object getAttribute(String name) {
        return getObject(name);
    }

    public Map<String, Object> getObjects() {
        return objects;
    }

    public Object getConnection() {
        return getObject("connection");
    }

    /** A committed property, else the input of that name. */
    public String getProperty(String name) {
        // Lower case to match setProperty's keys; the input fallback uses the name as given, since
        // the record's own lookup ignores case.
        String value = properties.get(name.toLowerCase());
        return value != null ? value : getInput(name);
    }

    /** Sets a property; it is seen once the context commits. */
    public void setProperty(String name, String value) {
        // Hashtable takes no null value, so a null value throws NullPointerException here.
        pending.put(name.toLowerCase(), value);
    }

    public void commit() {
        properties.putAll(pending);
        pending.clear();
    }

    public ResultRecord getCurrentRecord() {
        return currentRecord;
    }

    public void setCurrentRecord(ResultRecord record) {
        currentRecord = record;
    }

    public ResultRecord getResultRecord() {
        return resultRecord;
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(String name, String value) {
        resultRecord.set(name, value);
    }

    /**
     * Hands a copy of the result record to the sink. The result record keeps its values, so the
     * next record pushed from it need only set what differs.
     */
    public void pushRecord() throws ApiException {
        ResultRecord record = new ResultRecord();
        // The sink gets a copy, so later setOutput calls on this context's result record do not
        // change a record already pushed.
        StringUtils.copyRecord(resultRecord, record, false);
        if (sink != null) {
            sink.processResult(record);
        }
    }

    public void setResult(String name, String value) {
        setOutput(name, value);
    }

    public void pushResult() throws ApiException {
        pushRecord();
    }

    /**
     * Runs the operation in a context whose inputs are the record (over this context's inputs).
     * Each record it pushes goes through the listener, then on to this context's sink.
     */
    public void execute(OperationHandler operation, ResultRecord record, RecordListener listener) throws ApiException {
        // The child shares this context's objects map but has its own properties, current record
        // and result record. The listener sees each record first; if it throws, the sink never
        // gets that record.
        RequestContext child = new RequestContext(record, objects, r -> {
            listener.processResult(r);
            if (sink != null) {
                sink.processResult(r);
            }
        });
        // What the operation pushes comes from the child's result record, not this context's.
        operation.open(child);
    }
}
