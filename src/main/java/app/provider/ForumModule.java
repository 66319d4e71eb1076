package app.provider;

/**
 * Activity group: The change-password flow; closed when it completes.
 */
public interface ForumModule extends ActivityClassProvider {
}
