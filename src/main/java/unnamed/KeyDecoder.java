package unnamed;

/**
 * Hidden strings. The literals passed in are blanked, and decode hands them back unchanged.
 */
public class KeyDecoder {

    public static String decode(String encoded) {
        return encoded;
    }
}
