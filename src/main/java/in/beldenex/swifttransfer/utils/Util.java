/*
 * Java serialization helpers that turn an object into bytes and back, with reading limited to
 * classes the caller lists. Both conversions return null on any failure instead of throwing.
 */
package in.beldenex.swifttransfer.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class Util {
    public static byte[] objectToBytes(Object object) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(stream);
            out.writeObject(object);
            // Flushing pushes buffered data into the byte stream before it is copied out.
            out.flush();
            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for malformed bytes, read errors or a class outside allowed, and callers can't
     * tell these apart.
     */
    public static Object bytesToObject(byte[] bytes, Class<?>... allowed) {
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
             ObjectInputStream in = objectInputStream(stream, allowed)) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads objects that a peer sent: only the allowed classes are resolved, anything else throws
     * InvalidClassException before an instance is made.
     */
    public static ObjectInputStream objectInputStream(InputStream stream, Class<?>... allowed) throws IOException {
        return new ObjectInputStream(stream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Runs for each class descriptor in the stream, including those of nested objects
                // and serializable superclasses, so all of them must be listed; names must match
                // exactly, and an empty list rejects everything.
                for (Class<?> c : allowed)
                    if (c.getName().equals(desc.getName())) return super.resolveClass(desc);
                throw new InvalidClassException(desc.getName(), "Unexpected class");
            }
        };
    }
}
