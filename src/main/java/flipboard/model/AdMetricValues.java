/*
 * Holds one URL per metric event, each null when the server sent none; an item reaches them
 * through Ad or FeedItem.getMetricValues.
 */
package flipboard.model;

/** The URLs that an ad's or a sponsored video's metrics go to, each for one event. */
public class AdMetricValues {
    public String loops;
    public String playback_duration;
    public String viewed;
    public String tap_to_expand;
    public String collapse;
    public String impression;
    /** Hit when the user follows the section the ad links to. */
    public String follow;

    public String getLoops() {
        return loops;
    }

    public String getPlayback_duration() {
        return playback_duration;
    }

    public String getViewed() {
        return viewed;
    }

    public String getTap_to_expand() {
        return tap_to_expand;
    }

    /**
     * Read by Ad.getImpressionValue for the impression hit.
     */
    public String getImpression() {
        return impression;
    }
}
