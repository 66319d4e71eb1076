package app.provider;

/**
 * Activity group: Screens picking images; closed when the pick is confirmed.
 */
public interface ImagePickerActivity extends ActivityClassProvider {
}
