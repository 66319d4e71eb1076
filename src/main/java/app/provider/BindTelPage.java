package app.provider;

/**
 * Activity group: The change-phone flow; closed when it completes.
 */
public interface BindTelPage extends ActivityClassProvider {
}
