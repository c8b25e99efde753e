/*
 * Security screen that lists hostnames with certificate exceptions and lets the user delete them.
 * createMainView reads the exceptions once: with none it shows only the clear-exceptions footer,
 * otherwise it shows a list above a hidden footer. A long press opens a confirmation dialog. Its
 * delete button removes that hostname's exceptions, saves, drops the row from values and refreshes
 * the adapter. swapViews then hides the list and shows the footer once values is empty. The lists,
 * adapter and parent layouts are shared fields set while the views are built.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CertificateExceptions;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;

import java.util.ArrayList;

public class ExceptionSettingsActivity extends SettingsBaseActivity implements
		View.OnClickListener{
	/**
	 * Hostnames backing the adapter. Rows are removed in place, so later positions shift down
	 * after each delete.
	 */
	private ArrayList<String> values;
	private ArrayAdapter<String> adapter;
	/**
	 * Set in createMainView. Entries are nulled on delete, but the array length never changes.
	 */
	private CertificateExceptions[] exceptions;
	private View mTextViewNoRules = null;
	private LinearLayout mListViewRules = null;
	private LinearLayout exceptionListParentView;
	private ListView exceptionsListView;
	/**
	 * Footer container created in both createMainView branches, so swapViews can always reveal it.
	 */
	private LinearLayout clearExceptionParentView;
	public String getName() {
		return "Security";		
	}

	protected View createMainView() {
		LinearLayout listParentView = new LinearLayout(this);
		listParentView.setOrientation(LinearLayout.VERTICAL);
		exceptions = Instance.Certificates.getExceptions();

		// With no exceptions the list is never built, so values and exceptionListParentView stay
		// null. Deletion cannot happen in that case because no rows exist.
		if (exceptions.length == 0) {
			listParentView.addView(createClearExceptionsView(true));
		}

		else {
			listParentView.addView(createExceptionsList(exceptions));
			listParentView.addView(createClearExceptionsView(false));
		}
		return listParentView;
	}

	private View createExceptionsList(CertificateExceptions[] exceptions) {
		exceptionListParentView = new LinearLayout(this);
		exceptionListParentView.setOrientation(LinearLayout.VERTICAL);
		exceptionListParentView.setGravity(android.view.Gravity.CENTER);
		exceptionsListView = new ListView(this);
		exceptionsListView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Hostnames are copied in array order, so row i starts out matching exceptions[i].
		values = new ArrayList<String>(exceptions.length);
		for (int i = 0; i < exceptions.length; i++) {
			values.add(i, exceptions[i].hostname);
		}
		// First parameter - Context
		// Second parameter - Layout for the row
		// Third parameter - ID of the TextView to which the data is written
		// Forth - the Array of data
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, values){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row gets fixed colours, black text on white, whatever the theme.
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setTextColor(Color.BLACK);
				view.setBackgroundColor(Color.WHITE);
				return view;
			}
		};

		// Assign adapter to ListView
		exceptionsListView.setAdapter(adapter);
		exceptionsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				displayDeleteAlert(position);
				// Returning false leaves the long press unconsumed, so Android may also deliver a
				// normal item click.
				return false;
			}
			});
		exceptionListParentView.addView(exceptionsListView);

		return exceptionListParentView;

	}


	private void displayDeleteAlert(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
		builder.setTitle("Delete Exception");
		builder.setMessage("Do you want to delete exception?");
		builder.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The list position follows the shrinking values list, not the original array
				Instance.Certificates.removeAllExceptions(values.get(position));
				// The removal is saved before the on-screen list changes.
				Instance.Certificates.saveExceptions();
				exceptions[position] = null;
				values.remove(position);
				// The adapter wraps this same values list, so notifying after the removal redraws
				// the rows without it.
				adapter.notifyDataSetChanged();
				swapViews();
			}

		});

		builder.setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void swapViews(){
		// Only the removal of the last row swaps the views; otherwise the list stays visible.
		if(values.size() == 0){
			exceptionListParentView.setVisibility(View.GONE);
			clearExceptionParentView.setVisibility(View.VISIBLE);
			clearExceptionParentView.invalidate();
		}
	}
	
	private View createClearExceptionsView(boolean show) {
		clearExceptionParentView = new LinearLayout(this);
		clearExceptionParentView.setOrientation(LinearLayout.VERTICAL);
		clearExceptionParentView.setGravity(android.view.Gravity.CENTER);
		mTextViewNoRules = mControlFactory.createTextFooter(getString(R.string.clear_exceptions));
		clearExceptionParentView.addView(mTextViewNoRules);		
		mListViewRules = new LinearLayout(this);
		mListViewRules.setOrientation(LinearLayout.VERTICAL);
		// Vertical padding is one fortieth of SCREEN_HEIGHT, for example 40 px top and bottom on a
		// 1600 px screen.
		mListViewRules.setPadding(0, SCREEN_HEIGHT/40, 0, SCREEN_HEIGHT/40);
		clearExceptionParentView.addView(mListViewRules);
		// The caller passes true only when there are no exceptions, so otherwise the footer starts
		// hidden below the list.
		if(show)
			clearExceptionParentView.setVisibility(View.VISIBLE);
		else
			clearExceptionParentView.setVisibility(View.GONE);
		return clearExceptionParentView;
	}

	public void onClick(View v) {
	}
}
