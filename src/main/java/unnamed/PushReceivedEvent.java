package unnamed;

/**
 * Posted by MyPushBroadcastReceiver for every push that arrives.
 */
public class PushReceivedEvent {
}
