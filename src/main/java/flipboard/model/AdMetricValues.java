package flipboard.model;

/** The URLs that an ad's or a sponsored video's metrics go to. */
public class AdMetricValues {
    public String loops;
    public String playback_duration;

    public String getLoops() {
        return loops;
    }

    public String getPlayback_duration() {
        return playback_duration;
    }
}
