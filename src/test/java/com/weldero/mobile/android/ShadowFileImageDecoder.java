package com.weldero.mobile.android;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * The host's part: Robolectric's ImageDecoder shadow has no native nCreate(FileDescriptor, long, boolean, Source) of
 * SDK 34+, so ImageView.setImageURI(file://...) (launcher tiles, sorter rows) got a null decoder. This decodes the
 * file's bytes as the shadow decodes any stream. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
    }
}
