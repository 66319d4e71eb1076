package app.ui;

/**
 * What a PullRefreshView shows while its header is pulled and refreshing; GifRefreshView is the
 * one kind it uses.
 */
public interface RefreshingListener {
}
