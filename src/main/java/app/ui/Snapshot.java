/*
 * Records a named, timestamped list of ActionRecord items under a serial id, with equals and
 * hashCode over all four fields. Serializer writes a snapshot as int id, long timestamp, UTF name,
 * short item count and then each item through the ActionRecord.ItemValueSerializer it was built
 * with; read consumes the same fields in the same order. A null name is written as an empty
 * string, and any empty name reads back as null.
 */
package app.ui;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Snapshot {
    /**
     * Post-incremented in the public constructor, so the first snapshot gets 1.
     */
    private static int idCounter = 1;
    public int serialId;
    public long timestamp;
    public String name;
    public List<ActionRecord> items;

    // Creates an empty instance for the serializer to fill.
    Snapshot(byte b) {
        this();
    }

    private Snapshot() {
    }

    public Snapshot(String name) {
        this.serialId = idCounter++;
        // The time source is initialized before now is first read.
        TimeProvider.ensureInitialized();
        this.timestamp = TimeProvider.now();
        this.name = name;
        this.items = new ArrayList();
    }

    @Override
    public final int hashCode() {
        // The cast keeps only the low 32 bits of the timestamp; equal snapshots still hash alike
        // because every input here is also compared by equals.
        int hashCode = (this.serialId ^ 17) ^ ((int) this.timestamp);
        if (this.name != null) {
            hashCode ^= this.name.hashCode();
        }
        return this.items != null ? hashCode ^ this.items.hashCode() : hashCode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Snapshot)) {
            return false;
        }
        Snapshot snapshot = (Snapshot) obj;
        // Items match when both lists are the same reference, including both null, or by
        // List.equals, which compares each ActionRecord in order.
        return this.serialId == snapshot.serialId && this.timestamp == snapshot.timestamp && TextUtils.equals(this.name, snapshot.name) && (this.items == snapshot.items || (this.items != null && this.items.equals(snapshot.items)));
    }

    public static final class Serializer implements StreamSerializer {
        private final ActionRecord.ItemValueSerializer itemSerializer;
        public Serializer(ActionRecord.ItemValueSerializer itemValueSerializer) {
            this.itemSerializer = itemValueSerializer;
        }
        @Override
        public final void write(OutputStream outputStream, Object obj) throws IOException {
            Snapshot snapshot = (Snapshot) obj;
            // Any null input writes nothing and returns silently.
            if (outputStream == null || snapshot == null || this.itemSerializer == null) {
                return;
            }
            DataOutputStream dataOut = new DataOutputStream(outputStream) {
                // Leaves the underlying stream open.
                @Override
                public final void close() {
                }
            };
            dataOut.writeInt(snapshot.serialId);
            dataOut.writeLong(snapshot.timestamp);
            // writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes.
            dataOut.writeUTF(snapshot.name == null ? "" : snapshot.name);
            // The count is stored in 16 bits and read back signed, so it round-trips for up to
            // 32767 items.
            dataOut.writeShort(snapshot.items.size());
            for (ActionRecord d : snapshot.items) {
                this.itemSerializer.write(dataOut, d);
            }
            // The wrapper is never closed, so flush pushes the written bytes through to the
            // underlying stream.
            dataOut.flush();
        }
        @Override
        public final Object read(InputStream inputStream) throws IOException {
            if (inputStream == null || this.itemSerializer == null) {
                return null;
            }
            DataInputStream dataIn = new DataInputStream(inputStream) {
                // Leaves the underlying stream open.
                @Override
                public final void close() {
                }
            };
            // The byte constructor skips the counter and clock, so reading consumes no new serial
            // ids; the stored id is set below.
            Snapshot snapshot = new Snapshot((byte) 0);
            snapshot.serialId = dataIn.readInt();
            snapshot.timestamp = dataIn.readLong();
            String readUTF = dataIn.readUTF();
            if (readUTF.equals("")) {
                readUTF = null;
            }
            snapshot.name = readUTF;
            snapshot.items = new ArrayList();
            short readShort = dataIn.readShort();
            for (int i = 0; i < readShort; i++) {
                snapshot.items.add(this.itemSerializer.read(dataIn));
            }
            return snapshot;
        }
    }
}
