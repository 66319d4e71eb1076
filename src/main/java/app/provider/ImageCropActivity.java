package app.provider;

/**
 * Activity group: Screens cropping a picked image; closed when the crop is confirmed.
 */
public interface ImageCropActivity extends ActivityClassProvider {
}
