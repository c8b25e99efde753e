package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.InputStream;

/**
 * Used to transparently handle scheme's for the URL class.
 */
public interface IScheme
    {

    /**
     * @param url The URL object of this scheme.
     * @return Stream of raw bytes
     */
    InputStream open(URL url);

    /**
     * @param url The URL object of this scheme.
     * @return Bitmap or null
     */
    Bitmap getBitmap(URL url);

    /**
     * @param url The URL object of this scheme.
     * @return Color or null
     */
    Integer getColor(URL url);

    /**
     * @param url The URL object of this scheme.
     * @return Drawable or null
     */
    Drawable getDrawable(URL url);

    /**
     * @param url The URL object of this scheme.
     * @return String or null
     */
    String getString(URL url);

    /**
     * @param url The URL object of this scheme.
     * @return XML document or null
     */
    XML getXML(URL url);
    }
