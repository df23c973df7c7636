// Stand-in for the content server that the app's API client talks to. It runs on this machine
// (loopback, on the port of the app's content_server_url setting) and answers from the data
// file stubs/server/content.json, which it loads at start and edits in memory.
package flipboard.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentServer {
    public static final String DATA_FILE = "stubs/server/content.json";

    private final HttpServer server;
    private final JsonObject data;
    /** What the app sent: usage events, follows, tracking hits, in order. */
    public final List<JsonObject> usage = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> follows = new CopyOnWriteArrayList<>();
    public final List<String> hits = new CopyOnWriteArrayList<>();
    /** How long each answer waits, as a slow network would. */
    public volatile long delayMs;

    /** Serves on the port of baseUrl, where the data's ${base} stands for baseUrl. */
    public ContentServer(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        String base = baseUrl.replaceAll("/+$", "");
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8).replace("${base}", base);
        data = JsonParser.parseString(text).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        server.createContext("/", this::handle);
    }

    public static ContentServer start(String baseUrl) throws IOException {
        ContentServer contentServer = new ContentServer(baseUrl);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
    }

    public JsonObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/media/")) {
            serveFile(exchange, Paths.get("stubs/server/media", path.substring("/media/".length())).normalize());
            return;
        }
        JsonElement answer;
        synchronized (data) {
            switch (path) {
                case "/v1/user": answer = user(query.get("uid")); break;
                case "/v1/feed": answer = feed(query.get("sectionid"), query.get("limit")); break;
                case "/v1/follow": answer = follow(query); break;
                case "/v1/checkUsernameAvailability": answer = checkUsername(query.get("username")); break;
                case "/v1/boards": answer = boards(query.get("sectionid")); break;
                case "/v1/boards/add": answer = editBoard(query, true); break;
                case "/v1/boards/remove": answer = editBoard(query, false); break;
                case "/v1/contentGuide": answer = contentGuide(query.get("sectionid")); break;
                case "/v1/magazine/contributors": answer = contributors(query.get("sectionid")); break;
                case "/v1/sidebar": answer = sidebar(query.get("sectionid")); break;
                case "/v1/social/like": answer = like(query); break;
                case "/v1/social/flip": answer = flip(query); break;
                case "/v1/nearby": answer = nearby(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))); break;
                case "/v1/social/flagItem": answer = flagItem(query); break;
                case "/v1/user/mute": answer = mute(query); break;
                case "/v1/social/commentary": answer = commentaryOf(query.get("oid")); break;
                case "/v1/usage":
                    usage.add(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
                    answer = ok();
                    break;
                default:
                    if (path.startsWith("/track/")) {
                        hits.add(exchange.getRequestURI().toString());
                        answer = ok();
                    } else {
                        answer = null;
                    }
            }
        }
        byte[] body = (answer != null ? answer.toString() : "{\"success\":false,\"errormessage\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        boolean refused = answer instanceof JsonObject && ((JsonObject) answer).has("errormessage");
        exchange.sendResponseHeaders(answer == null ? 404 : refused ? 409 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange, java.nio.file.Path file) throws IOException {
        hits.add(exchange.getRequestURI().toString());
        boolean found = file.startsWith(Paths.get("stubs/server/media")) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        return ok;
    }

    public JsonObject findUser(String uid) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject findSection(String remoteid) {
        for (JsonElement section : data.getAsJsonArray("sections")) {
            if (section.getAsJsonObject().get("remoteid").getAsString().equals(remoteid)) {
                return section.getAsJsonObject();
            }
        }
        return null;
    }

    /** The section's fields, without its items. */
    private JsonObject sectionInfo(JsonObject section) {
        JsonObject info = section.deepCopy();
        info.remove("items");
        return info;
    }

    private JsonElement user(String uid) {
        JsonObject user = findUser(uid);
        if (user == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("uid", uid);
        answer.add("name", user.get("name"));
        answer.add("username", user.get("username"));
        answer.add("readOnly", user.get("readOnly"));
        answer.add("services", data.get("services"));
        answer.add("config", data.get("config"));
        JsonArray sections = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("sections")) {
            JsonObject section = findSection(id.getAsString());
            if (section != null) {
                sections.add(sectionInfo(section));
            }
        }
        answer.add("sections", sections);
        answer.add("image", user.get("image"));
        answer.add("magazines", magazines(uid));
        return answer;
    }

    private JsonElement feed(String sectionId, String limit) {
        JsonObject section = findSection(sectionId);
        if (section == null) {
            return null;
        }
        JsonArray items = section.has("items") ? section.getAsJsonArray("items") : new JsonArray();
        int max = limit != null && !limit.isEmpty() ? Integer.parseInt(limit) : 0;
        JsonArray page = new JsonArray();
        for (JsonElement item : items) {
            if (max > 0 && page.size() == max) {
                break;
            }
            page.add(expand(item.getAsJsonObject()));
        }
        JsonObject answer = new JsonObject();
        answer.add("section", sectionInfo(section));
        answer.add("items", page);
        return answer;
    }

    private JsonElement follow(Map<String, String> query) {
        JsonObject user = findUser(query.get("uid"));
        if (user == null || findSection(query.get("sectionid")) == null) {
            return null;
        }
        JsonArray sections = user.getAsJsonArray("sections");
        JsonElement id = new Gson().toJsonTree(query.get("sectionid"));
        sections.remove(id);
        if (Boolean.parseBoolean(query.get("follow"))) {
            sections.add(id);
        }
        follows.add(query);
        return ok();
    }

    /** The first item with this id in any section's feed. */
    public JsonObject findItem(String id) {
        for (JsonElement section : data.getAsJsonArray("sections")) {
            JsonObject sectionObject = section.getAsJsonObject();
            if (sectionObject.has("items")) {
                for (JsonElement item : sectionObject.getAsJsonArray("items")) {
                    if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return item.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject commentary(JsonObject item) {
        if (!item.has("commentary")) {
            item.add("commentary", new JsonObject());
        }
        JsonObject commentary = item.getAsJsonObject("commentary");
        if (!commentary.has("likes")) {
            commentary.add("likes", new JsonArray());
        }
        return commentary;
    }

    private static JsonObject commentaryAnswer(JsonObject item) {
        JsonObject answer = ok();
        answer.add("commentary", commentary(item).deepCopy());
        return answer;
    }

    /** The user likes the item, or no longer does: the item's likes hold the user's id once or not at all. */
    private JsonElement like(Map<String, String> query) {
        JsonObject user = findUser(query.get("uid"));
        JsonObject item = findItem(query.get("oid"));
        if (user == null || item == null) {
            return null;
        }
        JsonArray likes = commentary(item).getAsJsonArray("likes");
        JsonElement uid = user.get("uid");
        likes.remove(uid);
        if (Boolean.parseBoolean(query.get("like"))) {
            likes.add(uid);
        }
        return commentaryAnswer(item);
    }

    /** A copy of the item goes to the end of the magazine's feed (made when it has none), and the item counts one share more. */
    private JsonElement flip(Map<String, String> query) {
        JsonObject item = findItem(query.get("oid"));
        JsonObject magazine = findSection(query.get("target"));
        if (findUser(query.get("uid")) == null || item == null || magazine == null || !"magazine".equals(magazine.get("feedType").getAsString())) {
            return null;
        }
        JsonObject commentary = commentary(item);
        commentary.addProperty("shares", commentary.has("shares") ? commentary.get("shares").getAsInt() + 1 : 1);
        if (!magazine.has("items")) {
            magazine.add("items", new JsonArray());
        }
        magazine.getAsJsonArray("items").add(item.deepCopy());
        return commentaryAnswer(item);
    }

    /** How far from the given point a place counts as near it. */
    static final double NEARBY_KM = 50;

    /**
     * The topics of the data's places (sections with a latitude and longitude) near the point,
     * nearest first. When none is near: the default places ("default": true), nearest first,
     * with defaultLocations true.
     */
    private JsonElement nearby(double lat, double lon) {
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement section : data.getAsJsonArray("sections")) {
            if (section.getAsJsonObject().has("latitude")) {
                places.add(section.getAsJsonObject());
            }
        }
        places.sort(Comparator.comparingDouble(place -> distanceKm(lat, lon, place)));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : places) {
            if (distanceKm(lat, lon, place) < NEARBY_KM) {
                found.add(place);
            }
        }
        boolean defaults = found.isEmpty();
        if (defaults) {
            for (JsonObject place : places) {
                if (place.has("default") && place.get("default").getAsBoolean()) {
                    found.add(place);
                }
            }
        }
        JsonArray results = new JsonArray();
        for (JsonObject place : found) {
            JsonObject topic = new JsonObject();
            topic.add("remoteid", place.get("remoteid"));
            topic.add("title", place.get("title"));
            results.add(topic);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("defaultLocations", defaults);
        return answer;
    }

    /** The great-circle distance from the point to the place. */
    static double distanceKm(double lat, double lon, JsonObject place) {
        double placeLat = place.get("latitude").getAsDouble();
        double dLat = Math.toRadians(placeLat - lat);
        double dLon = Math.toRadians(place.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(placeLat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** Runs the server alone: java ... flipboard.stubs.ContentServer baseUrl */
    public static void main(String[] args) throws IOException {
        start(args[0]);
    }

    /** The user names asked about, in order. */
    public final List<String> usernameChecks = new CopyOnWriteArrayList<>();

    /** Echoes the name asked, available unless a user has it. */
    private JsonElement checkUsername(String username) {
        if (username == null) {
            return null;
        }
        usernameChecks.add(username);
        boolean taken = false;
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonElement name = user.getAsJsonObject().get("username");
            taken |= name != null && name.getAsString().equals(username);
        }
        JsonObject answer = ok();
        answer.addProperty("username", username);
        answer.addProperty("available", !taken);
        return answer;
    }

    /** A JSON object of these keys and values. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        }
        return o;
    }

    private static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private List<JsonObject> sections(String feedType) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement section : data.getAsJsonArray("sections")) {
            if (section.getAsJsonObject().get("feedType").getAsString().equals(feedType)) {
                found.add(section.getAsJsonObject());
            }
        }
        return found;
    }

    /** The magazines the user contributes to, with their owner: the first contributor. */
    private JsonArray magazines(String uid) {
        JsonArray magazines = new JsonArray();
        for (JsonObject magazine : sections("magazine")) {
            JsonArray contributors = list(magazine, "contributors");
            if (contributors.contains(new JsonPrimitive(uid))) {
                magazines.add(obj("remoteid", magazine.get("remoteid"), "author", obj("userid", contributors.get(0))));
            }
        }
        return magazines;
    }

    /** How the app sees a section in a list; one not in the data has only its id, as title. */
    private JsonObject link(String remoteid) {
        JsonObject section = findSection(remoteid);
        if (section == null) {
            return obj("title", remoteid);
        }
        return obj("remoteid", remoteid, "title", section.get("title"), "feedType", section.get("feedType"),
                "description", section.get("description"), "image", section.get("image"));
    }

    /** The section's groups under key, with their section ids under listKey made into links. */
    private JsonArray groups(JsonObject section, String key, String listKey) {
        JsonArray groups = new JsonArray();
        for (JsonElement g : list(section, key)) {
            JsonObject group = g.getAsJsonObject().deepCopy();
            JsonArray links = new JsonArray();
            for (JsonElement id : group.getAsJsonArray(listKey)) {
                links.add(link(id.getAsString()));
            }
            group.add(listKey, links);
            groups.add(group);
        }
        return groups;
    }

    private JsonElement boards(String sectionId) {
        JsonObject section = findSection(sectionId);
        if (section == null) {
            return null;
        }
        JsonArray results = new JsonArray();
        if (section.has("board")) {
            JsonObject board = section.getAsJsonObject("board").deepCopy();
            board.addProperty("remoteid", sectionId);
            results.add(board);
        }
        return obj("results", results);
    }

    /** Adds or removes a source of the board; refused when the app's version of the board is not the current one. */
    private JsonElement editBoard(Map<String, String> query, boolean add) {
        JsonObject section = findSection(query.get("sectionid"));
        String remoteid = query.get("remoteid");
        if (section == null || !section.has("board") || add && findSection(remoteid) == null) {
            return null;
        }
        JsonObject board = section.getAsJsonObject("board");
        int version = board.get("version").getAsInt();
        if (version != Integer.parseInt(query.get("version"))) {
            return obj("success", false, "errormessage", "the board has changed");
        }
        JsonArray subsections = board.getAsJsonArray("subsections");
        for (int i = subsections.size() - 1; i >= 0; i--) {
            if (subsections.get(i).getAsJsonObject().get("remoteid").getAsString().equals(remoteid)) {
                subsections.remove(i);
            }
        }
        if (add) {
            JsonObject source = link(remoteid);
            subsections.add(obj("remoteid", remoteid, "feedType", source.get("feedType"), "title", source.get("title"), "service", "flipboard"));
        }
        board.addProperty("version", version + 1);
        return boards(query.get("sectionid"));
    }

    private JsonElement contentGuide(String sectionId) {
        JsonObject section = findSection(sectionId);
        return section == null ? null : obj("groups", groups(section, "contentGuide", "sections"));
    }

    private JsonElement contributors(String sectionId) {
        JsonObject section = findSection(sectionId);
        if (section == null) {
            return null;
        }
        JsonArray contributors = new JsonArray();
        JsonArray uids = list(section, "contributors");
        for (JsonElement uid : uids) {
            JsonObject user = findUser(uid.getAsString());
            JsonArray profiles = new JsonArray();
            profiles.add(link("flipboard/user/" + uid.getAsString()));
            contributors.add(obj("authorDisplayName", user.get("name"), "authorUsername", user.get("username"), "authorImage", user.get("image"),
                    "service", "flipboard", "type", uid.equals(uids.get(0)) ? "owner" : "contributor", "sectionLinks", profiles));
        }
        return obj("contributors", contributors);
    }

    /** The section's follower count, when someone follows it. */
    private JsonArray metrics(String sectionId) {
        int followers = 0;
        for (JsonElement user : data.getAsJsonArray("users")) {
            followers += list(user.getAsJsonObject(), "sections").contains(new JsonPrimitive(sectionId)) ? 1 : 0;
        }
        JsonArray metrics = new JsonArray();
        if (followers > 0) {
            metrics.add(obj("type", "follower", "value", String.valueOf(followers), "displayName", followers == 1 ? "follower" : "followers"));
        }
        return metrics;
    }

    private JsonElement sidebar(String sectionId) {
        JsonObject section = findSection(sectionId);
        return section == null ? null : obj("groups", groups(section, "sidebar", "items"), "metrics", metrics(sectionId));
    }

    /** The items flagged, in order: the item's activity (oid), section, url and reason (type). */
    public final List<Map<String, String>> flags = new CopyOnWriteArrayList<>();

    /** Flags an item shown in a section of the data. */
    private JsonElement flagItem(Map<String, String> query) {
        if (findSection(query.get("section")) == null) {
            return null;
        }
        flags.add(query);
        return ok();
    }

    /** Adds the comma-separated domains to the user's muted sources, or takes them off. */
    private JsonElement mute(Map<String, String> query) {
        JsonObject user = findUser(query.get("uid"));
        if (user == null) {
            return null;
        }
        JsonArray muted = list(user, "mutedSources");
        for (String domain : query.get("domains").split(",")) {
            muted.remove(new JsonPrimitive(domain));
            if (Boolean.parseBoolean(query.get("mute"))) {
                muted.add(domain);
            }
        }
        user.add("mutedSources", muted);
        return ok();
    }

    /**
     * A module, a magazine carousel or a package as the app shows it: the sections it names
     * (sectionIds) become section-link items, with their owner, and the feed items it names (itemIds) copies.
     */
    private JsonObject expand(JsonObject item) {
        if (!item.has("sectionIds") && !item.has("itemIds")) {
            return item;
        }
        JsonArray items = new JsonArray();
        for (JsonElement id : list(item, "sectionIds")) {
            JsonObject link = link(id.getAsString());
            link.add("tileImage", link.get("image"));
            link.add("socialId", link.get("remoteid"));
            JsonArray links = new JsonArray();
            links.add(link);
            JsonArray owners = list(findSection(id.getAsString()), "contributors");
            items.add(obj("id", link.get("remoteid"), "type", "sectionLink", "title", link.get("title"), "subtitle", link.get("description"),
                    "image", link.get("image"), "authorDisplayName", owners.size() > 0 ? findUser(owners.get(0).getAsString()).get("name") : null,
                    "section", link, "sectionLinks", links));
        }
        for (JsonElement id : list(item, "itemIds")) {
            items.add(findItem(id.getAsString()).deepCopy());
        }
        JsonObject expanded = item.deepCopy();
        expanded.add("items", items);
        return expanded;
    }

    private JsonElement commentaryOf(String itemId) {
        JsonObject item = findItem(itemId);
        return item == null ? null : commentaryAnswer(item);
    }
}
