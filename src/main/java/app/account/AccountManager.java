package app.account;

import java.util.HashMap;

/**
 * Hands objects from one screen to the next: the caller puts the value under a key before
 * starting the screen, and the screen takes it out once when it opens. A key holds one value at a
 * time.
 */
public final class AccountManager {
    /** Extras of RequestWithSimpleTextActivity (a HashMap). */
    public static final String REQUEST_EXTRAS = "request_extras";
    /** The Conversation ChatActivity opens. */
    public static final String currentKey = "conversation";
    /** The draft a post screen opens with (JSONObject, or TopicChat for a topic chat). */
    public static final String DRAFT_KEY = "draft";
    /** Report reasons for ReportActivity, a list of (id, name) pairs. */
    public static final String REPORT_REASONS = "report_reasons";
    /** The Topic TopicDetailActivity shows. */
    public static final String TOPIC = "topic";
    /** The TopicChat TopicChatDetailActivity shows. */
    public static final String TOPIC_CHAT_KEY = "topic_chat";
    /** Image positions of a chat for ChatImageCarouselActivity (a Map). */
    public static final String CONTENT_MAP_KEY = "chat_images";
    /** The User being registered, kept across the registration steps. */
    public static final String accountKey = "register_user";
    /** The author of the card PostCardDetailActivity shows. */
    public static final String KEY_USER = "card_user";
    /** The User ThirdPersonMineActivity shows. */
    public static final String KEY_CURRENT = "profile_user";
    /** A pager that BigImagesCarouselActivity keeps on its page, or null. */
    public static final String PAGER_KEY = "pager";
    /** The picked photos a photo detail screen pages through. */
    public static final String KEY_PHOTOS = "photos";
    /** The post just published, for the lists that show it. */
    public static final String KEY_POST = "published_post";

    private static final HashMap<String, Object> values = new HashMap<>();

    public static synchronized void put(Object value, String key) {
        values.put(key, value);
    }

    /**
     * Takes the value out; null when nothing was put.
     */
    public static synchronized Object get(String key) {
        return values.remove(key);
    }

    /**
     * The registration steps keep their User here across the steps (saveUser / loadUser, which
     * leaves it in place) until LoginResultListener clears it.
     */
    public static synchronized void saveUser(Object user, String key) {
        values.put(key, user);
    }

    public static synchronized Object loadUser(String key) {
        return values.get(key);
    }

    public static synchronized void clear(String key) {
        values.remove(key);
    }
}
