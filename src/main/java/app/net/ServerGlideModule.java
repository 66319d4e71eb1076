package app.net;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;

import java.io.InputStream;

/**
 * Points Glide's image and file loads at the server HttpRequest.mapHost names, as every request
 * of the app is: the CDN hosts in the code are placeholders. Declared in the manifest as a
 * "GlideModule" meta-data entry.
 */
public final class ServerGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                return new MappedUrlLoader();
            }

            @Override
            public void teardown() {
            }
        });
    }

    static final class MappedUrlLoader implements ModelLoader<GlideUrl, InputStream> {
        final HttpGlideUrlLoader http = new HttpGlideUrlLoader();

        @Override
        public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
            return http.buildLoadData(new GlideUrl(HttpRequest.mapHost(url.toStringUrl()), url::getHeaders), width, height, options);
        }

        @Override
        public boolean handles(GlideUrl url) {
            return true;
        }
    }
}
