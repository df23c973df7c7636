package flipboard.model;

import java.util.List;

/** An ad that comes in a feed from the content server. */
public class Ad {
    public boolean deeplink_clicks;
    public String click_url;
    public List<String> click_tracking_urls;
    public List<String> impression_tracking_urls;
    public AdMetricValues metric_values;

    public AdMetricValues getMetricValues() {
        return metric_values;
    }
}
