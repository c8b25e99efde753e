/*
 * Maps an account type to the Action a gesture should trigger. It is built from the current app
 * settings for single tap, double tap or long press, with key "gsm" for GSM and "" for every other
 * type.
 */
package cz.dorvezo.data.call;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.HashMap;

public final class DialActionSet extends HashMap<String,Action> {

	private static final long serialVersionUID = 1L;
	
	public static DialActionSet dialActionSetForSingleTap(){
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(SoftphoneApplication.sAppContext.dialActionOnTap.get()));
		das.put("gsm",Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
		return das;
	}
	
	public static DialActionSet dialActionSetForDoubleTap(){
		DialActionSet das = new DialActionSet();
		das.put("",Action.fromString(SoftphoneApplication.sAppContext.dialActionOnDoubleTap.get()));
		das.put("gsm",Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get()));
		return das;
	}
	
	public static DialActionSet dialActionSetForLongPress(){
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(SoftphoneApplication.sAppContext.dialActionOnLongPress.get()));
		das.put("gsm",Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get()));
		return das;
	}
	
	/**
	 * Any type other than "gsm" uses key "", so "sip" and "" alike get the non-GSM action. A
	 * missing key falls back to ShowGsmOptions or ShowOptions, and a null accountType throws.
	 */
	public Action dialActionForAccountType(String accountType){
		String key = "";
		if(accountType.equals("gsm"))
			key = accountType;
		return containsKey(key)?get(key):key.equals("gsm")?Action.ShowGsmOptions:Action.ShowOptions;
	}
	
	/**
	 * 
	 * @return marks whether double tap is off in all situations
	 */
	public static boolean doubleTapIsOff(){
		// Reads the settings directly rather than a built set, so the result reflects their
		// current values.
		Action sipDoubleTap = Action.fromString(SoftphoneApplication.sAppContext.dialActionOnDoubleTap.get());
		Action gsmDoubleTap = Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get());
		
		return sipDoubleTap == Action.Off &&
				gsmDoubleTap == Action.Off;
	}
	
}
