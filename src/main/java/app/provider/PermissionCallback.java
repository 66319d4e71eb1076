package app.provider;

/**
 * Activity group: The publishing screens (image/text, voice, card, topic chat posts).
 */
public interface PermissionCallback extends ActivityClassProvider {
}
