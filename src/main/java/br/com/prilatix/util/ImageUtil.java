package br.com.prilatix.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns pictures into the text the uploads carry.
 */
public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Encodes the bitmap as JPEG and returns it in Base64 on one line, without the
     * "data:image/jpeg;base64," prefix (callers add it where the server wants it). Returns null
     * when there is no bitmap or it cannot be encoded.
     */
    public static String convert(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
            return null;
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
