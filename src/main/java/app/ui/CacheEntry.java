/*
 * Binary serialization for a cache entry made of a timestamp, a compression flag and a byte
 * payload. The nested serializer writes the fields in a fixed order: timestamp as 8 bytes, flag as
 * 1 byte, payload length as a 4-byte int, then the payload. read consumes them in that same order,
 * so the two methods must change together. Neither method closes the caller's stream.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CacheEntry {
    long timestamp;
    byte[] data;
    boolean compressed;

    public static final class CacheEntrySerializer implements StreamSerializer {
        @Override
        public final void write(OutputStream outputStream, Object obj) throws IOException {
            CacheEntry cacheEntry = (CacheEntry) obj;
            if (outputStream != null && cacheEntry != null) {
                // Closing is a no-op so the caller's stream stays open
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream) {
                    @Override
                    public final void close() {
                    }
                };
                dataOutputStream.writeLong(cacheEntry.timestamp);
                dataOutputStream.writeBoolean(cacheEntry.compressed);
                // The length prefix lets read allocate an exact buffer; a 3-byte payload gives a
                // record of 8 + 1 + 4 + 3 = 16 bytes.
                dataOutputStream.writeInt(cacheEntry.data.length);
                dataOutputStream.write(cacheEntry.data);
                dataOutputStream.flush();
            }
        }

        @Override
        public final Object read(InputStream inputStream) throws IOException {
            if (inputStream == null) {
                // A null stream yields null rather than an empty entry.
                return null;
            }
            // Closing is a no-op so the caller's stream stays open
            DataInputStream dataInputStream = new DataInputStream(inputStream) {
                @Override
                public final void close() {
                }
            };
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.timestamp = dataInputStream.readLong();
            cacheEntry.compressed = dataInputStream.readBoolean();
            int readInt = dataInputStream.readInt();
            cacheEntry.data = new byte[readInt];
            // readFully blocks until the whole payload has arrived and throws EOFException if the
            // stream ends first.
            dataInputStream.readFully(cacheEntry.data);
            return cacheEntry;
        }
    }
}
