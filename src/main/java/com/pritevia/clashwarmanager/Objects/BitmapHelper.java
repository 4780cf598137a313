/*
 * Loads a badge image bundled in the app's assets and decodes it into a Bitmap. The assets live
 * under images/badges/ and end in .png.
 */
package com.pritevia.clashwarmanager.Objects;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapHelper {

    private static String contentImagesPath = "images/";
    private static String badgesPath =  "badges/";
    private static String fileTypePng =  ".png";

    public static Bitmap getBadgeBitmapFromAsset(Context context, String imageName) {
        AssetManager assetManager = context.getAssets();

        // Pass the name without its extension: imageName gold resolves to images/badges/gold.png.
        String path = contentImagesPath + badgesPath + imageName + fileTypePng;

        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        // Returns null when the asset can't be opened (the IOException is swallowed) or when
        // BitmapFactory can't decode the stream.
        return bitmap;
    }
}
