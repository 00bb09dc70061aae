// Stand-in for a shortened byte-list helper: hands on to Guava's Bytes.
package c.a.b.b;

import com.google.common.primitives.Bytes;

import java.util.Collection;
import java.util.List;

public class a_2 {

    private a_2() {
    }

    /** The bytes of the collection, in order, as an array. */
    public static byte[] g(Collection<Byte> bytes) {
        return Bytes.toArray(bytes);
    }

    /** A fixed-size list backed by the array. */
    public static List<Byte> c(byte[] bytes) {
        return Bytes.asList(bytes);
    }
}
