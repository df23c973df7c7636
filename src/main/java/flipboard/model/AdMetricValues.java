package flipboard.model;

/** The tracking URLs an ad's events are reported to. */
public class AdMetricValues {
    /** Hit when the user follows the section the ad links to. */
    public String follow;
}
