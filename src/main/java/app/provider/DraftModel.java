package app.provider;

/**
 * Activity group: The draft lists; closed when a draft is opened or a new one is listed.
 */
public interface DraftModel extends ActivityClassProvider {
}
