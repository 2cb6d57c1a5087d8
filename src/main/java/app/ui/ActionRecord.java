package app.ui;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One recorded action of a snapshot: its name, value and parameters, and whether it counts.
 */
public class ActionRecord {

    /** Writes an action to a data stream and reads it back. */
    public interface ItemValueSerializer {
        void write(DataOutput out, ActionRecord record) throws IOException;

        ActionRecord read(DataInput in) throws IOException;
    }

    public boolean enabled = true;
    public String name;
    public String value;
    public Map<String, String> params = new HashMap<String, String>();
}
