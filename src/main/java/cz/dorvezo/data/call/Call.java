/*
 * Builds a list item for one call-history record: the constructor fetches the record by call id,
 * reads the account name from its attributes and may resolve the callee area into a country title
 * and flag. A Group sets the group field on its members, which isChild and the CallItem methods
 * read.
 */
package cz.dorvezo.data.call;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;

public class Call implements CallItem {
	public final String accountId;

	public final String callId;

	public final String account;

	public final Drawable countryFlag;

	public final String countryTitle;

	public Group group;

	public cz.dorvezo.libsoftphone.data.Call.History.Record entry;

	public Call(final String accountId, String callId) {
		this(accountId, callId, Instance.Registration.findAccount(accountId));
	}

	/**
	 * Throws RuntimeException when history holds no record for callId, so a Call must only be
	 * built for an id already in history.
	 */
	public Call(final String accountId, String callId, XML account) {
		this.accountId = accountId;
		this.callId = callId;

		entry = Instance.Calls.getHistoryRecord(callId);
		if (entry == null) {
			throw new RuntimeException("CallEntry == null");
		}
		String tempAccount = entry.attributes.get("accountName");
		if (tempAccount == null) {
			this.account = "";
		} else {
			this.account = tempAccount;
		}

		

		// Country info is only resolved while the globe feature is enabled
		final Callee.Area area = entry.callee.getArea();
		if (SoftphoneApplication.sAppContext.globe.get() && area != null && area.alpha3 != null) {
			// alpha3 may hold "title|asset path": "ABC|img/x.png" gives title "ABC" and a flag
			// loaded from "asset:img/x.png". Without '|' the whole value is the title, and the
			// flag comes from the bundled flag set keyed by it.
			final int separatorPos = area.alpha3.indexOf('|');
			if (separatorPos != -1) {
				countryTitle = area.alpha3.substring(0, separatorPos);
				countryFlag = new URL("asset:" + area.alpha3.substring(separatorPos + 1)).asDrawable();
			} else {
				countryTitle = area.alpha3;
				countryFlag = Assets.Images.Flags.get(area.alpha3).asDrawable();
			}
		} else {
			countryTitle = null;
			countryFlag = null;
		}
	}

	public boolean isChild() {
		return group != null;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public Group group() {
		return group;
	}

	@Override
	public Call call() {
		return this;
	}

	@Override
	public String toString() {
		return entry.title;
	}
}
