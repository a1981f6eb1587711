package unnamed;

/**
 * Posted to make the feed lists scroll back to their first row.
 */
public class ScrollToTopEvent {
}
