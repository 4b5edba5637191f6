package in.beldenex.swifttransfer.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Util {
    public static byte[] objectToBytes(Object object) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(stream);
            out.writeObject(object);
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

    public static Object bytesToObject(byte[] bytes) {
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
             ObjectInputStream in = new ObjectInputStream(stream)) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
