/*
 * Color filter that turns each pixel into a tinted gray. The red, green and blue inputs are summed
 * and multiplied by each tint channel divided by 3×255, and alpha is scaled by the tint's alpha.
 */
package cz.dorvezo.util;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;

public class TintColorFilter extends ColorMatrixColorFilter
{
  public  TintColorFilter (int color)
     {
       super( getMatrix (color ));
     }

     public  static  float[] getMatrix (int color)
     {
         android.util.Log.i("TintColorFilter", "Color: " + color + " Color.red: "+Color.red(color) + " alpha:"+Color.alpha(color));
         float r = Color.red(color)/(255 * 3f);
         android.util.Log.i("TintColorFilter", "Color r: "+ r);
         float g = Color.green(color)/(255 * 3f);
         float b = Color.blue(color)/(255 * 3f);
         // Example: tint 0x80FF0000 gives r = 1/3 and g = b = 0, so a white pixel becomes pure red
         // at about half its alpha (128/255). Each call also logs the color.
         return new float[] {
             r, r, r, 0, 0,
             g, g, g, 0, 0,
             b, b, b, 0, 0,
             0, 0, 0, Color.alpha(color)/255f, 0
         };
     }
}
