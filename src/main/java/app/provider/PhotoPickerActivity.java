package app.provider;

/**
 * Activity group: Screens picking photos for a post; closed when the pick is confirmed.
 */
public interface PhotoPickerActivity extends ActivityClassProvider {
}
