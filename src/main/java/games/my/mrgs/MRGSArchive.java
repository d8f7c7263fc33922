/*
 * Wraps either an object to serialize or bytes to deserialize, depending on which factory built
 * it, and leaves the other field null. encodeObject writes the object with ObjectOutputStream into
 * a byte array. decodeObject reads one object back from the held bytes with ObjectInputStream. So
 * each instance is meant for one direction only.
 */
package games.my.mrgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object into bytes with Java serialization, and back.
 */
public class MRGSArchive
{
    private final Object object;
    private final byte[] data;

    private MRGSArchive(Object object, byte[] data)
    {
        this.object = object;
        this.data = data;
    }

    public static MRGSArchive archiveWithObject(Object object)
    {
        return new MRGSArchive(object, null);
    }

    public static MRGSArchive archiveWithData(byte[] data)
    {
        return new MRGSArchive(null, data);
    }

    /**
     * Throws NotSerializableException when the object, or anything it holds, is not Serializable.
     */
    public byte[] encodeObject() throws IOException
    {
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(byteout);
        try {
            os.writeObject(object);
        } finally {
            os.close();
        }
        // The bytes are taken only after close(), which flushes the stream's buffered block data
        // into byteout; reading them earlier could give truncated output.
        return byteout.toByteArray();
    }

    public Object decodeObject() throws IOException, ClassNotFoundException
    {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return is.readObject();
        } finally {
            is.close();
        }
    }
}
