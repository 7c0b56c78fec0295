/*
 * Copies an object graph by writing it to an in-memory byte stream and reading it back, so every
 * object it reaches must be Serializable.
 */
package kd.occ.ocpos.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copies by Java serialization, for Serializable objects (the copies need no no-argument
 * constructor).
 */
public class CloneUtil {

    /** An independent copy of the object and everything it refers to; null for null. */
    public static Object deepClone(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before its bytes are taken, which flushes its internal
            // buffer. Reading any earlier could see a truncated stream.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A member that is not Serializable raises NotSerializableException, which is an
            // IOException, and ends here with the root object's class in the message.
            throw new IllegalStateException("deep clone failed: " + obj.getClass().getName(), e);
        }
    }
}
