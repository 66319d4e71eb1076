/*
 * Serves a POST endpoint from a disk cache first and falls back to the network. A cache hit hands
 * the cached stream to onCacheHit and ends the task. A miss sends a POST whose response, errors
 * and completion go to the supplied callbacks.
 */
package app.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.cache.DiskCache;
import app.callbacks.SwitchCallback;
import app.model.BooleanProvider;
import app.model.Callback;
import app.net.FailureCallback;
import app.net.HttpRequest;
import app.net.SharedStoreHolder;
import app.net.SuccessCallback;

public final class CachedPostTask implements Runnable {
    public final String cacheKey;
    public final Callback onCacheHit;
    public final BooleanProvider condition;
    public final String url;
    public final Map params;
    public final SuccessCallback resultCallback;
    public final FailureCallback errorCallback;
    public final Runnable onFinish;

    public CachedPostTask(Callback onCacheHit, BooleanProvider condition, FailureCallback errorCallback,
                   SuccessCallback resultCallback, Runnable onFinish, String cacheKey, String url, HashMap params) {
        this.cacheKey = cacheKey;
        this.onCacheHit = onCacheHit;
        this.condition = condition;
        this.url = url;
        this.params = params;
        this.resultCallback = resultCallback;
        this.errorCallback = errorCallback;
        this.onFinish = onFinish;
    }

    @Override
    public final void run() {
        String key = cacheKey;
        Callback hit = onCacheHit;
        BooleanProvider cond = condition;
        String url = this.url;
        Map params = this.params;
        SuccessCallback success = resultCallback;
        FailureCallback failure = errorCallback;
        Runnable finish = onFinish;

        DiskCache.CacheEntry cached;
        try {
            // An IOException from the cache lookup escapes as a RuntimeException, so no request is
            // made.
            cached = SharedStoreHolder.instance.get(key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Only the first value of the entry is read, and it must be a FileInputStream.
        FileInputStream stream = cached != null ? (FileInputStream) cached.values[0] : null;
        if (stream != null) {
            hit.accept(stream);
            return;
        }
        // A null condition means always fetch; a condition returning false skips the request, and
        // then none of the callbacks run, not even onFinish.
        if (cond == null || cond.get()) {
            HttpRequest request = new HttpRequest(url);

            if (params != null) {
                // When the request has no headers yet, the params map itself becomes the header
                // map; otherwise params are merged into the existing headers.
                if (request.headers == null) {
                    request.headers = params;
                }
                request.headers.putAll(params);
            }
            request.useSsl = false;
            request.method = "POST";
            // The response stream goes to a SwitchCallback built with the cache key and the
            // success callback, not to the success callback directly.
            request.streamCallback = new SwitchCallback(key, success, 12);
            request.responseType = 2;
            request.exceptionCallback = failure;
            request.onFinally = finish;
            request.execute();
        }
    }
}
