/*
 * Models one feed: the descriptive fields the server sends, plus local state kept out of
 * serialization (items, last fetch time, event bus, listener). update takes server data, and
 * loaded takes fetched items, swapping the item list under the section's lock before it tells the
 * listener and posts LoadFinished; loadFailed only posts LoadFailed. Getters then answer from that
 * state, several small objects are made on first use, and the sidebar methods fetch metrics and
 * groups from the server each time they are subscribed.
 */
package flipboard.service;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.util.EventBus;
import flipboard.util.Optional;
import io.reactivex.rxjava3.core.Observable;
import rx.LifecycleUtil;

/**
 * A feed the user can open: a topic, a magazine, a profile, a space. The fields come from the
 * content server; the items from its last load.
 */
public class Section {

    /** What happens to a section's load. */
    public static abstract class Event {
        public final Section section;

        Event(Section section) {
            this.section = section;
        }

        public static class LoadFinished extends Event {
            public LoadFinished(Section section) {
                super(section);
            }
        }

        public static class LoadFailed extends Event {
            public final Throwable error;

            public LoadFailed(Section section, Throwable error) {
                super(section);
                this.error = error;
            }
        }
    }

    /** What the app remembers of how the user came to follow the section. */
    public static class Meta {
        public String fromUserId;
        public boolean fromInvite;

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }
    }

    /** How the section's items show. */
    public static class Display {
        boolean videoIcon;

        public boolean getVideoIcon() {
            return videoIcon;
        }
    }

    public interface Listener {
        void onSectionChanged(Section section);
    }

    String remoteid;
    String title;
    String feedType;
    String description;
    String profileOwner;
    boolean localOnly;
    boolean space;
    Display meta;

    /**
     * Gson skips transient fields when it parses or writes, so these hold only local state.
     */
    private transient List<FeedItem> items;
    private transient Long lastFetch;
    private transient EventBus<Event> eventBus;
    private transient Meta metadata;
    private transient Listener listener;

    public Section(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getRemoteId() {
        return remoteid;
    }

    public String getSectionId() {
        return remoteid;
    }

    public String sectionId() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFeedType() {
        // Never null: a missing feedType reads as an empty string.
        return feedType != null ? feedType : "";
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public boolean isSpace() {
        return space;
    }

    public boolean isProfile() {
        return "profile".equals(feedType);
    }

    public String getProfileOwner() {
        return profileOwner;
    }

    /** When the items were last loaded from the server, or null when they never were. */
    public Long getLastFetch() {
        return lastFetch;
    }

    /**
     * Synchronized so two threads calling first at once still share one bus.
     */
    public synchronized EventBus<Event> getEventBus() {
        if (eventBus == null) {
            eventBus = new EventBus<>();
        }
        return eventBus;
    }

    public synchronized Meta getMetadata() {
        if (metadata == null) {
            metadata = new Meta();
        }
        return metadata;
    }

    public synchronized List<FeedItem> getItems() {
        // Returns a copy under the lock, so callers may iterate or change it while loaded swaps
        // the list; before any load it is an empty list.
        return items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        // Scans a copy; with duplicate ids the first in load order wins.
        for (FeedItem item : getItems()) {
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    public Display meta() {
        // A missing meta yields a new default Display each time, not stored, so getVideoIcon reads
        // false.
        return meta != null ? meta : new Display();
    }

    public FeedItem findItem(String id) {
        return findItemById(id);
    }

    /** Adds an item the server didn't send, so that screens can find it by id. */
    public synchronized void add(FeedItem item) {
        // Items added here last only until the next loaded call, which replaces the whole list.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public boolean isFollowed() {
        return FlipboardManager.getInstance().getUser().isFollowing(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Takes the section's fields from what the server sent. */
    void update(Section info) {
        // Null fields in info keep the current values, so a partial reply doesn't erase them.
        if (info.title != null) {
            title = info.title;
        }
        if (info.feedType != null) {
            feedType = info.feedType;
        }
        if (info.description != null) {
            description = info.description;
        }
        if (info.profileOwner != null) {
            profileOwner = info.profileOwner;
        }
        if (info.meta != null) {
            meta = info.meta;
        }
        if (info.sectionMeta != null) {
            sectionMeta = info.sectionMeta;
        }
        if (info.board != null) {
            board = info.board;
        }
        // These primitives are always copied, so info with localOnly false clears a section that
        // had it true.
        localOnly = info.localOnly;
        space = info.space;
        restricted = info.restricted;
    }

    void loaded(List<FeedItem> newItems) {
        synchronized (this) {
            // Copies newItems, so later changes to the caller's list don't reach the section.
            items = new ArrayList<>(newItems);
            lastFetch = System.currentTimeMillis();
        }
        // The listener and bus run after the lock is released, listener first, so their code never
        // runs while holding the section's lock.
        if (listener != null) {
            listener.onSectionChanged(this);
        }
        getEventBus().post(new Event.LoadFinished(this));
    }

    void loadFailed(Throwable error) {
        // Items and lastFetch stay as they were, so getItems still returns the last good load.
        getEventBus().post(new Event.LoadFailed(this, error));
    }

    /** What the section switcher sheet shows of the section, as the server sends it. */
    public static class SectionMeta {
        /** The magazine's id among the user's magazines. */
        public String magazineTarget;
        public boolean dynamicFeed;
        public boolean magazineContributorsCanInviteOthers;
        /** The owner's profile. */
        public FeedSectionLink profileSectionLink;
        /** For a subsection: its parent, and the parent's subsections. */
        public FeedSectionLink parent;
        public List<FeedSectionLink> subsections;
        public Image image;
        /** The section as an item, with its social activity. */
        public FeedItem item;
    }

    SectionMeta sectionMeta;

    public synchronized SectionMeta getSectionMeta() {
        // Stored when made, unlike meta(), so the first empty SectionMeta is the one later callers
        // see and can fill; isFollowable and the other getters below create it this way.
        if (sectionMeta == null) {
            sectionMeta = new SectionMeta();
        }
        return sectionMeta;
    }

    /** A board: a table of contents of sources the user picked. */
    public boolean isToc() {
        return "toc".equals(feedType);
    }

    public boolean isTopic() {
        return "topic".equals(feedType);
    }

    public boolean isMagazine() {
        return "magazine".equals(feedType);
    }

    public boolean isFollowable() {
        // A magazine that isn't local-only, a space or a dynamic feed is followable; a profile or
        // a singleurl feed never is.
        return !isProfile() && !localOnly && !space && !"singleurl".equals(feedType) && !getSectionMeta().dynamicFeed;
    }

    /** Whether the section can be a board's source. */
    public boolean isBoardEligible() {
        // A followable topic is eligible; a followable magazine or board is not.
        return isFollowable() && !isToc() && !isMagazine();
    }

    /** The user's own profile or magazine. */
    public boolean isOwnedByUser() {
        User user = FlipboardManager.getInstance().getUser();
        // A null profileOwner makes the first test false, leaving the magazine check.
        return user.uid.equals(profileOwner) || isMine(user);
    }

    /** A magazine the user is the author of. */
    public boolean isMine(User user) {
        User.Magazine magazine = user.getMagazine(getSectionMeta().magazineTarget);
        // True only when the user has a magazine for this section's magazineTarget and the user
        // wrote it.
        return magazine != null && user.uid.equals(magazine.author.userid);
    }

    /** The owner's name, from the profile link. */
    public String getDisplayName() {
        // getSectionMeta runs first, so the sectionMeta field is not null when read; with no
        // profile link the name is null.
        return getSectionMeta().profileSectionLink != null ? sectionMeta.profileSectionLink.title : null;
    }

    public Image getImage() {
        return getSectionMeta().image;
    }

    public Section getSectionInfo() {
        return this;
    }

    public FeedItem getFeedItem() {
        return getSectionMeta().item;
    }

    public FeedItem getServerItem() {
        return getFeedItem();
    }

    public Observable<List<SidebarGroup>> getSidebarGroupsObservable() {
        // Each subscription makes its own sidebar request and keeps only the groups.
        return FlipboardManager.getInstance().flapClient.getApi().getSidebar(remoteid).map(SidebarResponse::getGroups);
    }

    /** The section's metric of this type, empty when the server has none. */
    public Observable<Optional<Metric>> getMetric(String type) {
        return FlipboardManager.getInstance().flapClient.getApi().getSidebar(remoteid).map(response -> {
            // The first metric whose type equals the one asked wins; asking for a type the reply
            // lacks gives an Optional holding null.
            for (Metric metric : response.getMetrics()) {
                if (type.equals(metric.getType())) {
                    return new Optional<>(metric);
                }
            }
            return new Optional<Metric>(null);
        });
    }

    /** Its owner hides the counts of likes and shares. */
    boolean restricted;

    public boolean isRestricted() {
        return restricted;
    }

    /** Where links in the section's texts are shown: links to the section itself stay plain. */
    public String linkContext() {
        return remoteid;
    }

    /** Whether the item is pinned, now and after each load, until the view is detached. */
    public Observable<Boolean> observePinned(View view, String itemId) {
        // The synthetic LoadFinished from startWithItem gives the current pin state at once; each
        // real LoadFinished after that looks the item up again, failures emit nothing, and an item
        // not in the list reads as not pinned.
        return getEventBus().events()
                .filter(event -> event instanceof Event.LoadFinished)
                .startWithItem(new Event.LoadFinished(this))
                .map(event -> {
                    FeedItem item = findItemById(itemId);
                    return item != null && item.pinned;
                })
                .compose(LifecycleUtil.bindToView(view));
    }

    /** For a board: the board, as the server sent it with the section. */
    TocSection board;

    public String getBoardId() {
        // Null when the section has no board.
        return board != null ? board.getBoardId() : null;
    }

    /** The feed shows as one column of items (SectionFeedView). */
    public boolean isMultiColumn() {
        return false;
    }

    public String getFeedId() {
        return remoteid;
    }

    /** The metrics of the ad the section was shown in, reported when the user follows it. */
    private transient flipboard.model.AdMetricValues metricValues;

    public flipboard.model.AdMetricValues getMetricValues() {
        return metricValues;
    }

    public void setMetricValues(flipboard.model.AdMetricValues metricValues) {
        this.metricValues = metricValues;
    }
}
