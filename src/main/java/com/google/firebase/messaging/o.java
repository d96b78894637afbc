package com.google.firebase.messaging;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;

/**
 * App code the shrinker merged under this name, picked by kind. Kind 13: the chat screen's image
 * loader, which loads a picture from its URL into the view.
 */
public final class o implements ImageLoader {
    public final int kind;

    public o(int kind) {
        this.kind = kind;
    }

    @Override
    public final void loadImage(ImageView imageView, String url, Object payload) {
        Picasso.get().load(url).into(imageView);
    }
}
