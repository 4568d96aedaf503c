// Stand-in for Sceneform's ModelRenderable (Sceneform, a renderer, is not served). build() reads the
// model file it is given: a readable, non-empty file completes with a renderable, anything else fails.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable {
    /**
     * This is a fixed 1x1x1 box, whereas Sceneform sizes the collision shape from the model's
     * bounds.
     */
    private final Box collisionShape = new Box(new Vector3(1f, 1f, 1f));

    public static Builder builder() {
        return new Builder();
    }

    public Object getCollisionShape() {
        return collisionShape;
    }

    public static class Builder {
        private Uri source;

        public Builder setSource(Context context, Uri source) {
            this.source = source;
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            // The flag is ignored in this stub, whereas Sceneform uses it to load the source as
            // glTF.
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            return CompletableFuture.supplyAsync(() -> {
                String path = source == null ? null : source.getPath();
                File file = path == null ? null : new File(path);
                if (file == null || !file.canRead()) {
                    throw new RuntimeException(new FileNotFoundException("Model not found: " + source));
                }
                if (file.length() == 0) {
                    throw new RuntimeException(new IOException("Empty model file: " + source));
                }
                return new ModelRenderable();
            });
        }
    }
}
