package unnamed;

/**
 * Hidden keys. The literals passed in are blanked, and getKey hands them back unchanged.
 */
public class Keys {

    public static String getKey(String key) {
        return key;
    }
}
