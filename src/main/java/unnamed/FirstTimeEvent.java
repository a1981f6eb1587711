package unnamed;

/**
 * Received by SettingsFragment, which clears its "firstTimeSetting" flag on the first one.
 */
public class FirstTimeEvent {
}
