package unnamed;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The Parse class "Comment", registered in MyApplication. A comment being written is shown as a
 * pending row while it saves: state 1 means still sending, any other value that it failed.
 */
@ParseClassName("Comment")
public class PendingComment extends ParseObject {
    public int state = 1;

    public PendingComment() {
    }

    public PendingComment(String className) {
        super(className);
    }

    public void markFailed() {
        state = 2;
    }
}
