package unnamed;

/**
 * Posted by MessagingActivity when it stops. position is the inbox row the room was opened
 * from, or -1; InboxFragment then clears that row's unread badge.
 */
public class ChatRoomClosedEvent {
    public int position;

    public ChatRoomClosedEvent(int position) {
        this.position = position;
    }
}
