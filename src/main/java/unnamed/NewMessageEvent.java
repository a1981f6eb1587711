package unnamed;

/**
 * Posted by MyPushBroadcastReceiver when a chat push arrives for the room that is open;
 * MessagingActivity then loads the new messages at once.
 */
public class NewMessageEvent {
}
