/*
 * Builds call-history records for numbers that may belong to quick-dial entries. The callee's
 * canonical number is looked up in quick dial, and on a match the record takes the quick-dial name
 * and label and stores the item id under KEY_QUICKDIAL_ID.
 */
package cz.dorvezo.data.call;

import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.util.QuickDialUtil;

public class QuickdialCallEntry {
	public static final String KEY_QUICKDIAL_ID = "KEY_QUICKDIAL_ID";
	
	/**
	 * Starts from the default record for the item's callee, then overwrites title, callee and
	 * label with the item's values.
	 */
	public static cz.dorvezo.libsoftphone.data.Call.History.Record createFromQuickDialItem(QuickDialItem item){
		cz.dorvezo.libsoftphone.data.Call.History.Record entry = cz.dorvezo.libsoftphone.data.Call.History.Record.createFromCallee(item.getCallee());
		entry.attributes.put(KEY_QUICKDIAL_ID, String.valueOf(item.getId()));
		entry.title =  item.getName();
		entry.callee =  item.getCallee();
		entry.label =  item.getLabel();
		return entry;
	}

	public static cz.dorvezo.libsoftphone.data.Call.History.Record createFromCallee(Callee callee){
		// On a match a fresh record is filled, and only contactId is taken from a default record
		// built for the callee; otherwise the default record is returned as is.
		QuickDialItem quickItem = QuickDialUtil.queryByNumber(callee.canonical());
		cz.dorvezo.libsoftphone.data.Call.History.Record record;
		if(quickItem != null){
			record = new cz.dorvezo.libsoftphone.data.Call.History.Record();
			record.label = quickItem.getLabel();
			record.title = quickItem.getName();
			record.callee =  callee;
			record.contactId = cz.dorvezo.libsoftphone.data.Call.History.Record.createFromCallee(callee).contactId;
			record.attributes.put(KEY_QUICKDIAL_ID, String.valueOf(quickItem.getId()));
		}else{
			record = cz.dorvezo.libsoftphone.data.Call.History.Record.createFromCallee(callee);
		}
		return record;
		
	}
	/**
	 * Mutates and returns the given entry; with no quick-dial match it comes back untouched.
	 */
	public static cz.dorvezo.libsoftphone.data.Call.History.Record createFromCallee(Callee callee,cz.dorvezo.libsoftphone.data.Call.History.Record entry){
		QuickDialItem quickItem = QuickDialUtil.queryByNumber(callee.canonical());
		if(quickItem != null){
			entry.label = quickItem.getLabel();
			entry.title = quickItem.getName();
			entry.callee =  callee;
			entry.contactId = cz.dorvezo.libsoftphone.data.Call.History.Record.createFromCallee(callee).contactId;
			entry.attributes.put(KEY_QUICKDIAL_ID, String.valueOf(quickItem.getId()));
		}
		return entry;
	}

	public static cz.dorvezo.libsoftphone.data.Call.History.Record createFromNumber(String number){
		return createFromCallee(new Callee(number));
	}
}
