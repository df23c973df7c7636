/*
 * Holds the signed-in user's profile and two section collections: known maps each remote id to one
 * Section object, and sections lists the followed ones in order. Within this class only
 * getSectionById creates Sections, so every lookup, load and follow for an id here shares one
 * instance. load refreshes the profile, services, config and followed list from the server on the
 * main thread. followSection changes the local list at once and then tells the server. The
 * magazines from the load decide canEdit, and readOnly hides the follow button.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.Image;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/** The signed-in user and the sections they follow. */
public class User {
    public final String uid;
    public String name;
    /** The sections the user follows, in their order. */
    public final List<Section> sections = new ArrayList<>();
    /** Every section the app knows of, followed or not, by remote id. */
    private final Map<String, Section> known = new HashMap<>();

    public User(String uid) {
        this.uid = uid;
    }

    public boolean isGuest() {
        return "0".equals(uid);
    }

    public List<Section> getSections() {
        return sections;
    }

    /** Fetches the user's name and followed sections from the content server. */
    public Observable<User> load() {
        // The map runs after observeOn, so every field is written on the main thread, and
        // subscribers get this same User back. Nothing is fetched until the returned Observable is
        // subscribed.
        return FlipboardManager.getInstance().flapClient.getApi().getUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> {
                    name = response.getName();
                    username = response.getUsername();
                    image = response.getImage();
                    magazines = response.getMagazines();
                    readOnly = response.getReadOnly();
                    FlipboardManager.getInstance().setServices(response.getServices());
                    config = response.getConfig();
                    // The followed list is rebuilt on each load, so sections the server no longer
                    // lists drop out; a null list from the server leaves it empty.
                    sections.clear();
                    if (response.getSections() != null) {
                        for (Section info : response.getSections()) {
                            // Going through known keeps one Section per id, so a section seen
                            // before the load is updated in place.
                            Section section = getSectionById(info.getRemoteId());
                            section.update(info);
                            sections.add(section);
                        }
                    }
                    return this;
                });
    }

    /** The followed or known section with this id, or null. */
    public synchronized Section findSectionById(String remoteId) {
        return known.get(remoteId);
    }

    /** The section with this id; one the app has not seen yet is created, not followed. */
    public synchronized Section getSectionById(String remoteId) {
        // Example: the first call for "abc" creates and stores a Section, and a second call
        // returns that same object. Synchronized so two threads can't each create one for the same
        // id.
        Section section = known.get(remoteId);
        if (section == null) {
            section = new Section(remoteId);
            known.put(remoteId, section);
        }
        return section;
    }

    public boolean isFollowing(Section section) {
        return sections.contains(section);
    }

    /**
     * Follows the section on the server and adds it to the user's sections. The section's
     * metadata says who invited the user to it.
     */
    public void followSection(Section section, boolean follow, boolean showToast, String navFrom, Object usageEvent, Object callback) {
        // Following twice adds no duplicate, and unfollowing a section not in the list does
        // nothing. The list changes before the server call is made.
        if (follow && !sections.contains(section)) {
            sections.add(section);
        } else if (!follow) {
            sections.remove(section);
        }
        Section.Meta meta = section.getMetadata();
        // The answer and any error are both ignored, and the local list keeps its change either
        // way.
        FlipboardManager.getInstance().flapClient.getApi()
                .follow(uid, section.getRemoteId(), follow, navFrom, meta.fromUserId, meta.fromInvite)
                .subscribe(response -> { }, error -> { });
    }

    /** The user's name on Flipboard, from the content server. */
    public String username;

    /** The user's name on the service ("flipboard" is the only one known), or null. */
    public String getUsernameForService(String service) {
        return "flipboard".equals(service) ? username : null;
    }

    /** A magazine the user owns or contributes to. */
    public static class Magazine {
        public String remoteid;
        public Author author;
    }

    public static class Author {
        public String userid;
    }

    private Image image;
    private List<Magazine> magazines = new ArrayList<>();

    public String getUserId() {
        return uid;
    }

    public boolean isLoggedInSomething() {
        return !isGuest();
    }

    /** The user's account on the service: the user, on flipboard. */
    public User getAccount(String service) {
        return "flipboard".equals(service) ? this : null;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public Magazine getMagazine(String remoteId) {
        // A linear scan over the magazines from the last load, where the first matching remoteid
        // wins. Before any load the list is empty, so the result is null.
        for (Magazine magazine : magazines) {
            if (magazine.remoteid.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    /** The user may flip into the magazine: they own it or contribute to it. */
    public boolean canEdit(String magazineId) {
        return getMagazine(magazineId) != null;
    }

    /** The section with this id; one the app has not seen yet is made from what the caller knows of it. */
    public synchronized Section getSectionById(String remoteId, String feedType, String title, String service, String imageUrl, boolean localOnly) {
        // Only a section with no title yet takes the caller's data. Example: a first call titled
        // "Tech" sets it, and a later call with "Technology" still returns "Tech". A null title
        // leaves the section open to the next caller.
        Section section = getSectionById(remoteId);
        if (section.title == null) {
            section.title = title;
            section.feedType = feedType;
            section.localOnly = localOnly;
            // With a null imageUrl, the meta's image stays as it was.
            if (imageUrl != null) {
                section.getSectionMeta().image = new Image(null, imageUrl);
            }
        }
        return section;
    }

    /** Set by the server for users who may look but not act, such as liking. */
    private boolean readOnly;

    public boolean isReadOnly() {
        return readOnly;
    }

    /** Sent with the user; null before the load. */
    public AppConfig config;
    /** The section a link names. */
    public Section getSectionForLink(flipboard.model.FeedSectionLink link) {
        // Links always make non-local sections here, and a link without an image passes a null
        // URL.
        return getSectionById(link.remoteid, link.feedType, link.title, null, link.image != null ? link.image.getBestUrl() : null, false);
    }

    /** Users who may not act don't follow either. */
    public boolean shouldHideFollowButton() {
        return readOnly;
    }
}
