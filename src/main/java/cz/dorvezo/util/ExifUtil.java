/*
 * Reorients a decoded bitmap to match the EXIF orientation tag of its source image file. A content
 * URI is first turned into a file path through a MediaStore query, the orientation is read from
 * that path, and a Matrix for the matching rotation or flip is applied to create a new bitmap.
 * When the tag cannot be read, the orientation is normal or unknown, or memory runs out, the input
 * bitmap is returned unchanged.
 */
package cz.dorvezo.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class ExifUtil {

    public static Bitmap rotateBitmap(ContentResolver contentResolver,Uri imageUri,Bitmap bitmap){
        return rotateBitmap(convertMediaUriToPath(contentResolver, imageUri),bitmap);
    }
    public static Bitmap rotateBitmap(String imagePath, Bitmap bitmap) {
        int orientation;

        // Any exception while reading EXIF returns the input bitmap as it is.
        try {
            orientation = getExifOrientation(imagePath);
            if (orientation == ExifInterface.ORIENTATION_NORMAL) return bitmap;
        } catch ( Exception e) { return bitmap; }

        Matrix m = new Matrix();
        switch ( orientation )
        {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: { m.setScale(-1, 1); break; }
            case ExifInterface.ORIENTATION_ROTATE_180: { m.setRotate(180); break; }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: { m.setRotate(180); m.postScale(-1, 1);; break; }
            case ExifInterface.ORIENTATION_TRANSPOSE: { m.setRotate(90); m.postScale(-1, 1); break; }
            case ExifInterface.ORIENTATION_ROTATE_90: { m.setRotate(90); break; }
            case ExifInterface.ORIENTATION_TRANSVERSE: { m.setRotate(-90); m.postScale(-1, 1); break; }
            case ExifInterface.ORIENTATION_ROTATE_270: { m.setRotate(-90); break; }
            default: { return bitmap; }
        }

        try
        {
            // The source is recycled only after the new bitmap exists, so when a transform was
            // applied, callers must use the returned bitmap instead of the one they passed in.
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m,true);
            bitmap.recycle();
            return oriented;
        } catch ( OutOfMemoryError e) { return bitmap; }
    }

    public static int getExifOrientation(String imagePath) throws IOException
    {
        ExifInterface exif = new ExifInterface(imagePath);

        // A missing orientation tag defaults to normal, which makes rotateBitmap return the bitmap
        // untouched.
        int orientation_id = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        return orientation_id;
    }
    
    /**
     * It converts media uri to file path.
     * Falls back to the uri's path when the query fails
     * or yields no path.
     * 
     * @param contentResolver Content resolver instance.
     * @param contentUri Media content uri.
     * @return Converted file path.
     */
	public static String convertMediaUriToPath(ContentResolver contentResolver, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result;
        // An IllegalArgumentException from the query leaves cursor null, which selects the getPath
        // fallback below.
        Cursor cursor = null; try{
        	cursor = contentResolver.query(contentUri, proj, null, null, null);
        } catch (java.lang.IllegalArgumentException e) {}
        
        if(cursor != null) {
	        // getColumnIndexOrThrow throws when the DATA column is absent, and that exception is
	        // not caught here.
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        // An empty cursor or a null DATA value leaves result null, which then falls back to
	        // the URI's own path.
	        result = cursor.moveToFirst() ? cursor.getString(column_index) : null;
	        cursor.close();
	        if(result == null) {
	            result = contentUri.getPath();
	        }
        } else {
        	result = contentUri.getPath();
        }
        
        return result;
    }

}
