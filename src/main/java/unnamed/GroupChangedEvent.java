/*
 * Event posted on the EventBus when group selection returns; groupId stays null.
 */
package unnamed;

public class GroupChangedEvent {
    String groupId = null;
}
