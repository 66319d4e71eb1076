/*
 * Concrete option type binding ImageOptions to itself, with a static slot for a shared instance.
 */
package app.imageoptions;

public final class DefaultOptions extends ImageOptions<DefaultOptions> {
    public static DefaultOptions DEFAULT;
}
