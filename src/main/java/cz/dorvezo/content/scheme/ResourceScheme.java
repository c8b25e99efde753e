/*
 * Resolves resource URLs to Android resource IDs and reads them through the context's Resources.
 * The path is either a numeric ID or a "type:name" pair found by reflection on the generated R
 * class. open and getXML read raw resource data, while getColor, getDrawable and getString use the
 * typed Resources lookups. Every lookup failure returns null.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Handle the resource: scheme. With resource scheme you specify resources
 * directly as in the following example:
 * 
 * resource:drawable:sip_tab_basic
 */
public class ResourceScheme implements IScheme
    {
    private static final Log.Tag TAG = new Log.Tag(ResourceScheme.class);

    /**
     * Integer.decode accepts decimal and "0x"-prefixed hex IDs. Any other path goes through
     * reflection, and -1 is returned when that fails.
     */
    private int _getID(URL url)
        {
        try
            {
            return Integer.decode(url.path).intValue();
            }
        catch (NumberFormatException err)
            {
            try
                {
                // this is reflection hell...
                int pos = url.path.lastIndexOf(':');
                // A path without ":" is rewritten in the URL object to "string:" plus the name, so
                // a bare name is treated as a string resource.
                if (pos == -1)
                    {
                    url.path = "string:" + url.path;
                    pos = url.path.lastIndexOf(':');
                    }
                // For "drawable:sip_tab_basic" the class is "cz.dorvezo.softphone.R$drawable" and
                // the field is "sip_tab_basic". Earlier colons in a longer path become "$" to name
                // deeper nested classes.
                String cls = ("cz.dorvezo.softphone.R$" + url.path.substring(0, pos)).replace(":", "$");
                Class<?> R = Class.forName(cls);
                String var = url.path.substring(pos + 1);
                Field f = R.getField(var);
                // The field is static, so it is read with a null instance.
                return ((Integer) f.get(null)).intValue();
                }
            catch (Throwable err2)
                {
                Log.warning(TAG, "Failed to find resource <%s>: %s", url, err2.getMessage());
                return -1;
                }
            }
        }

    @Override
    public InputStream open(URL url)
        {
        try
            {
            // An ID of -1 fails here like any other bad ID, and the catch turns that into null.
            return AndroidUtil.getContext().getResources().openRawResource(_getID(url));
            }
        catch (Exception err)
            {
            }
        return null;
        }

    @Override
    public Bitmap getBitmap(URL url)
        {
        // open it as bitmap
        return ConversionUtil.toBitmap(open(url));
        }

    @Override
    public Integer getColor(URL url)
        {
        Integer color = null;
        try
            {
            color = AndroidUtil.getContext().getResources().getColor(_getID(url));
            }
        catch (Exception err)
            {
            }
        return color;
        }

    @Override
    public Drawable getDrawable(URL url)
        {
        Drawable drawable = null;
        try
            {
            drawable = AndroidUtil.getContext().getResources().getDrawable(_getID(url));
            }
        catch (Exception err)
            {
            }
        return drawable;
        }

    @Override
    public String getString(URL url)
        {
        String string = null;
        try
            {
            string = AndroidUtil.getContext().getResources().getString(_getID(url));
            }
        catch (Exception err)
            { /* Nothing to do. */ }

        return string;
        }

    @Override
    public XML getXML(URL url)
        {
        return ConversionUtil.toXML(open(url));
        }
    }
