/*
 * Resolves strings that may name a string resource. Text that starts with one of
 * LOCALIZED_FREFIXES is looked up by name; other text is returned as is, and null or empty text
 * gives "". init must run once with a Context before translate, which uses the single shared
 * instance. The lookup tries the running package's R$string class by reflection first, then this
 * library's R.string, and falls back to the bare identifier.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import cz.dorvezo.gui.softphone.R;

import java.lang.reflect.Field;

public class Translator {	
	/**
	 * Prefixes for the translation mechanism. 
	 */
	public static final String[] LOCALIZED_FREFIXES = new String[] {
	"resource:",  "resources:", "localized:" 
};
	
	private static Translator translator = null;
	private Resources mResources;	
	private Class<?> mTargetSpecificStrings;
	private Translator(Context context){
		try
		{
			// Loaded by name, so strings defined in the app's own package are found first; if the
			// class is missing, only the library's R.string is searched.
			mTargetSpecificStrings = Class.forName(context.getPackageName() + ".R$string");
		} 
		catch (Exception e)
		{
			mTargetSpecificStrings = null;
		}
		mResources = context.getResources();
	}
	
	/**
	 * Will extract valid resource identifier in the form 'resource:identifier|description'. Description is optional.
	 * @param original String that should be localized
	 * @return Resource identifier
	 */
	private String extractLocalizableResource(String original){
		// Example: "localized:call_end|End call" yields "call_end", and text with no listed prefix
		// yields null.
		for(int i = 0; i<LOCALIZED_FREFIXES.length; i++){
			if(original.length() >= LOCALIZED_FREFIXES[i].length() && original.startsWith(LOCALIZED_FREFIXES[i])){
				String identifier = original.substring(LOCALIZED_FREFIXES[i].length());
				final int pos = identifier.indexOf('|');
				if ( pos!=-1 )
				{
					identifier = identifier.substring(0, pos);
				}
				return identifier;
			}
		}
		
		return null;
	}
	
	private String translatePrivate(String original){
		if(TextUtils.isEmpty( original )){
			return "";
		}
		String resourceIdentifier = extractLocalizableResource(original);
		if(resourceIdentifier != null){						
			Field field = null;
			try
			{
				if( mTargetSpecificStrings != null )
				{
					field = mTargetSpecificStrings.getField(resourceIdentifier);
				}
			} catch(Exception e)
			{

			}
			try
			{
				if( field == null )
				{
					field = R.string.class.getField(resourceIdentifier);
				}
				// The R fields are static, so the argument passed to get is ignored.
				Integer id = (Integer)field.get(resourceIdentifier);
				return mResources.getString(id.intValue());
			}
			catch(Exception e ){
				// do nothing - no resource with this name found
			}
			// When no resource has that name, the identifier is returned without its prefix and
			// description.
			return resourceIdentifier;
		}
		return original;
	}
	
	public static void init(Context context){
		// Only the first call creates the instance; later calls keep the first context's
		// resources.
		if(translator == null){
			translator = new Translator(context);
		}
	}
	
	public static String translate(String original){
		return translator.translatePrivate( original );
	}
}
