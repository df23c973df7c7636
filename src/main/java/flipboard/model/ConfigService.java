/*
 * Holds a service's id, icon and domain, as parsed from the server's configuration.
 */
package flipboard.model;

/** What the app knows of a service items come from, as the content server sends it. */
public class ConfigService {
    public String id;
    public String icon32URL;
    /** The host the service's items link to. */
    public String domain;

    public String getIcon() {
        return icon32URL;
    }
}
