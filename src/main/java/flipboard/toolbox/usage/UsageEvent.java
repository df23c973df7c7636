/*
 * Builds one usage event, made of an action, a category and an ordered map of data, and posts it
 * to the content server. Events come only from create, are filled by chained set calls that return
 * the same event, and are sent with submit. Keys are stored as enum names, and enum values become
 * their names too.
 */
package flipboard.toolbox.usage;

import java.util.LinkedHashMap;
import java.util.Map;

import flipboard.service.FlipboardManager;

/** One usage event: an action in a category with its data, submitted to the content server. */
public class UsageEvent {

    public enum EventAction {
        enter, exit, display_error, tap_fast_section_switcher, unsubscribe, edit,
        subscribe, viewed
    }

    public enum EventCategory {
        alert, general, section, user_comm
    }

    public enum CommonEventData {
        display_style, method, nav_from, num_items, success, target_id, type,
        author_id, item_ids, position, section_id
    }

    public enum EventDataType {
        branch_deep_link, edit_sources, gps_prompt_location_services, gps_prompt_soft, gps_prompt_system,
        gps_reprompt, local_add_to_home_selector, local_category_selector
    }

    public enum MethodEventData {
        fetch_topics, overflow_menu
    }

    public enum PlaybackStartMethodData {
        auto_next_countdown, auto_next_manual, manual_next, manual_previous
    }

    public final EventAction action;
    public final EventCategory category;
    public final Map<String, Object> data = new LinkedHashMap<>();

    private UsageEvent(EventAction action, EventCategory category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    public static UsageEvent create(EventAction action, EventCategory category, String navFrom) {
        return create(action, category).set(CommonEventData.nav_from, navFrom);
    }

    public UsageEvent set(CommonEventData key, Object value) {
        // Example: set(method, MethodEventData.overflow_menu) stores "method" mapped to
        // "overflow_menu". Setting a key again replaces its value but keeps its first position.
        data.put(key.name(), value instanceof Enum ? ((Enum<?>) value).name() : value);
        return this;
    }

    public void submit() {
        submit(false);
    }

    /** Sends the event to the content server; a failed send is dropped. */
    public void submit(boolean immediately) {
        // The copy keeps the action and category out of data itself. They are written last, so
        // they replace any same-named entries in the sent body. The answer and any error are
        // ignored.
        Map<String, Object> body = new LinkedHashMap<>(data);
        body.put("event_action", action.name());
        body.put("event_category", category.name());
        FlipboardManager.getInstance().flapClient.getApi().submitUsage(body)
                .subscribe(response -> { }, error -> { });
    }
}
