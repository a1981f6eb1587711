package unnamed;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The Parse class "Post". Registered in MyApplication, so new posts are made with
 * ParseObject.create("Post") and queried posts come back as this class.
 */
@ParseClassName("Post")
public class PostObject extends ParseObject {
}
