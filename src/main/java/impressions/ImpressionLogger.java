/*
 * logImpression does nothing by default, and implementers override it.
 */
package impressions;

/** A feed view that sends its item's impression when the feed shows it. */
public interface ImpressionLogger {
    default void logImpression() {
    }
}
