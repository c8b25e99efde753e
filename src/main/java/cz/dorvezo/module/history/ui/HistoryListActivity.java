/*
 * Activity that lists the call history and manages clearing it and limiting how many entries are
 * shown. The adapter class comes from Settings and is built by reflection, then filled by a
 * HistoryListQueryTask. A stored history version lets a resume skip the query when nothing has
 * changed. When Settings.historyListLimit is non-negative, onCreate deletes records beyond the
 * limit and every resume rebuilds the adapter. The choice between a regular list and a set number
 * of entries is kept in the default SharedPreferences, and leaving the screen clears the
 * missed-call counter and the badge on the history tab.
 */
package cz.dorvezo.module.history.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.data.HistoryListItem;
import cz.dorvezo.module.history.data.HistoryListQueryTask;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneListActivity;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public final class HistoryListActivity extends SoftphoneListActivity implements SettingsObserver
{
	/**
	 * Token for the first load of a freshly built adapter; updateDataSet passes 2 for later
	 * reloads.
	 */
	public static final int QUERY_TOKEN  = 1;		
	private static final int DELETE_DIALOG  = 1000;	
	private static final int DELETE_MISSED_DIALOG  = 1001;	
	private static final int OPTIONS_DIALOG  = 1002;	
	private static final int OPTIONS_DEFINE_AMOUNT_DIALOG  = 1003;
	/**
	 * Preference keys: the option holds index 0 (define amount) or 1 (regular), and the count
	 * holds the chosen number of rows.
	 */
	public static final String PRE_OPTIONS_HISTORY = "options";
	public static final String PRE_COUNT_ROW_HISTORY = "countrow";
		
	public ListView mListView;
	public HistoryListAdapter mAdapter;
	public Parcelable mListState;
	
	/**
	 * History version at the time of the last query; compared in updateDataSet to decide whether
	 * to query again.
	 */
	private long mHistoryVersion;
	public boolean mDestroyed;
	
	static final private String LIST_STATE_KEY = "list";
	static final private String ADAPTER_STATE_KEY = "adapter";
	
	static final private int OPTIONS_MENU_DEFINE_AMOUNT = 0;
	static final private int OPTIONS_MENU_REGULAR = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		SoftphoneApplication.addSettingsObserver(this);
		SoftphoneApplication.sInstance.mNotificationManager.cancel(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
		

		setContentView(R.layout.history_list);
		mListView = getListView();		
		mListView.setOnCreateContextMenuListener(this);
				
		// do not refresh if limit feature is on
		if(Settings.historyListLimit < 0)
		{
			refreshAdapter();
		}
		else 
		{
			// let's clean records out of limit
			Call.History.Record[] records = Call.History.getAllRecords();
			
			// Deletes every record from index limit onward: with a limit of 50 and 60 records,
			// indexes 50 to 59 are removed.
			for(int i = Settings.historyListLimit; i < records.length; i++)
			{
				Call.History.deleteRecord(records[i].id,false);
			}
		}
	}
	
	private void refreshAdapter()
	{
		try
		{
			// The configured adapter class needs a public constructor taking (HistoryListActivity,
			// int). Any reflection failure is rethrown unchecked, so the activity fails at once
			// instead of running with no adapter.
			Constructor<? extends HistoryListAdapter> c = Settings.historyListAdapter.getConstructor(HistoryListActivity.class, Integer.TYPE);
			mAdapter = c.newInstance(this, R.layout.history_item);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		
		setListAdapter(mAdapter);
						
		// The version is read before the query starts, so a change made afterwards gives a higher
		// version and the next updateDataSet queries again.
		mHistoryVersion = Call.History.getVersion();
		new HistoryListQueryTask(this).execute(QUERY_TOKEN);
	}
	
	private void updateDataSet()
	{
		long historyVersion = Call.History.getVersion();
		
		// Only a strictly newer version triggers a new query; otherwise the existing rows are just
		// redrawn.
		if(mHistoryVersion < historyVersion)
		{
			mHistoryVersion = historyVersion;
			new HistoryListQueryTask(this).execute(2);
		}
		else mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);	   
	    outState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
	    outState.putSerializable(ADAPTER_STATE_KEY, mAdapter.onSaveInstanceState());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    	    
	    Serializable adapterState = savedInstanceState.getSerializable(ADAPTER_STATE_KEY);
        // The adapter may not exist yet at restore time, and only a Boolean[] state is accepted.
        if (adapterState instanceof Boolean[] && mAdapter != null)
            mAdapter.onRestoreInstanceState((Boolean[])adapterState);

        mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode,	Intent data)
	{
		// The switch is on the result code. Result 1 means the detail screen deleted the call; the
		// record ids in that row are removed from the adapter and then deleted from history. Any
		// other result goes to QuickDialUtil only when removeNativeContacts is set.
		switch (resultCode)
		{
			default:
				if (Settings.removeNativeContacts)
					QuickDialUtil.saveInOnActivityResult(resultCode, data);
				break;
			case 1:
				// the detail screen deleted the call; request code is the list position
				long[] recordsIds = mAdapter.removeItem(requestCode);   
				for(long rid : recordsIds)
				{
					Call.History.deleteRecord(rid, false);   
				}
				break;
		}			
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// refresh history when list limitation
		if(Settings.historyListLimit >= 0)
		{
			// In limit mode the adapter is rebuilt and queried on every resume, not only when the
			// history version changed.
			refreshAdapter();
		}
		else updateDataSet();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		SoftphoneApplication.removeSettingsObserver(this);
		
		mDestroyed = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{						
		getMenuInflater().inflate(R.menu.history_list, menu);
		 

        // The options entry appears only when the row-limit feature is enabled in Settings.
        if (!Settings.historyListLimitRowOnScreen) {
            menu.findItem(R.id.menu_options_history).setVisible(false);
        }

		return super.onCreateOptionsMenu(menu);
	}
	
	private void deleteAllCalls()
	{
		// clear all data from ui
		mAdapter.changeData(null);
		Call.History.deleteAllRecords();
	}
	
	private boolean deleteMissedCalls()
	{
		// The list is rebuilt whether or not anything was deleted.
		boolean result = Call.History.deleteMissedRecords();
		// refresh adapter here
		refreshAdapter();
		return result;   
	}
	/**
	 * Shared with the dialog listeners, which read and write through it; it is reassigned before
	 * each use.
	 */
	SharedPreferences sharedPreferences;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
		case DELETE_DIALOG:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.delete_all)
			.setMessage(R.string.delete_all_calls)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					deleteAllCalls();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{      				  				  
				}
			})
			.create();
			break;
		case DELETE_MISSED_DIALOG:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.delete_missed)
			.setMessage(R.string.delete_missed_calls)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					deleteMissedCalls();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{      				  				  
				}
			})
			.create();
			break; 
		case OPTIONS_DIALOG:
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored option index doubles as the checked item, because the item order matches
			// the constants 0 and 1.
			int option = sharedPreferences.getInt(PRE_OPTIONS_HISTORY, OPTIONS_MENU_REGULAR);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.menu_options_history);
	    	CharSequence[] items =
	    	{
	    		getString(R.string.define_amount_of_entries),
	    		getString(R.string.regular)
	    	};
	    	builder.setSingleChoiceItems(items, option, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	// Define amount saves the choice and opens the count dialog, which refreshes
	            	// the list when confirmed or cancelled; Regular saves and refreshes
	            	// immediately.
	            	if (which == OPTIONS_MENU_DEFINE_AMOUNT)
	            	{
	            		// save the value
	            		sharedPreferences.edit().putInt(PRE_OPTIONS_HISTORY, which).commit();
	            		showDialog(OPTIONS_DEFINE_AMOUNT_DIALOG);
	            		dialog.dismiss();
	            		
					} else if (which == OPTIONS_MENU_REGULAR)
					{
						// save the value
						sharedPreferences.edit().putInt(PRE_OPTIONS_HISTORY, which).commit();
						refreshAdapter();
						dialog.dismiss();
					}
	            }
	        });
	        result = builder.create();    		
			break;
		case OPTIONS_DEFINE_AMOUNT_DIALOG:
			final AlertDialog.Builder mainBuilder = new AlertDialog.Builder(this);
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The count field is prefilled with the stored count, or 0 if none is stored.
			final int countRow = sharedPreferences.getInt(PRE_COUNT_ROW_HISTORY, 0);
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_define_amount_history, null);
			final EditText countEntry = (EditText) view.findViewById(R.id.count_entry);
			countEntry.setText(String.valueOf(countRow));

			mainBuilder.setView(view)
			        .setTitle(getString(R.string.define_amount_of_entries))
			        .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						
						public void onCancel(DialogInterface dialog) 
						{							
							refreshAdapter();
						}
					})
			        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{		
							int countRow;
							try
							{
								// Unparseable input keeps the stored count: typing "abc" when 20
								// is stored saves 20 again. A negative number is saved as typed,
								// and getDefineAmounOfEntries turns it into -1.
								countRow = Integer.parseInt(countEntry.getText().toString());
							}
							catch (NumberFormatException e)
							{
								countRow = sharedPreferences.getInt(PRE_COUNT_ROW_HISTORY, 0);
							}
							// save the value
							sharedPreferences.edit().putInt(PRE_COUNT_ROW_HISTORY, countRow).commit();
							// hide keyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(countEntry.getWindowToken(), 0);							
							refreshAdapter();
						}
					});
			result = mainBuilder.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		if (item.getItemId() == R.id.menu_clear_history)
		{
			showDialog(DELETE_DIALOG);
		}
		else if (item.getItemId() == R.id.menu_clear_history_missed)
		{		
			showDialog(DELETE_MISSED_DIALOG);
        }
		else if (item.getItemId() == R.id.menu_options_history)
		{
				showDialog(OPTIONS_DIALOG);
        }
		else result = super.onOptionsItemSelected(item);
				
		return result;
	}

	@Override
	protected void onListItemClick(ListView ls, View view, int pos, long id)
	{    
		// Group rows only expand or collapse. Other rows open the detail screen with the row id,
		// and the position is used as the request code so onActivityResult knows which row to
		// remove.
		final HistoryListItem item = (HistoryListItem)mAdapter.getItem(pos);
		if(item.isGroup())
		{
			mAdapter.toggleGroup(pos);
		}
		else 
		{
			final Intent i = (new Intent(this, Settings.historyDetailActivity)).putExtra("id", id);
	
			startActivityForResult(i, pos);
		}
	}
	
	@Override
	protected boolean onBackLongPressed()
	{
		maybeExitApp();
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			// Tracking the back key lets a long press be reported, which onBackLongPressed
			// handles.
			event.startTracking();
			break;
		}
		case KeyEvent.KEYCODE_CALL:
		{
			// The call key dials the selected row's callee only when the list has focus and a row
			// view is selected.
			View cv = mListView.getSelectedView();
			int position = mListView.getSelectedItemPosition();
			if(mListView.hasFocus() && cv != null)
			{
				Call.History.Record qce = QuickdialCallEntry.createFromCallee(mAdapter.getCallee(position));   				
				SoftphoneApplication.sInstance.dial(this, qce, DialActionSet.dialActionSetForSingleTap());
				break;
			}
			// no focused item: fall through to default handling
		}
		default: result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}    
	
	@Override
	protected void onPause()
	{
		super.onPause();	
		// Leaving the screen counts missed calls as seen: the counter is zeroed and the badge
		// refreshed.
		SoftphoneApplication.sAppContext.missedCount.set(0);
		updateMissedCalls();
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so back never finishes this activity. It only switches to the home
		// tab when the parent is the configured main tab activity.
		if(getParent().getClass().equals(Settings.getMainTabActivity()))
			((MainTabActivity)getParent()).setTabHome();   
	}

    /**
     * Static so it can be called without this activity. It does nothing when no main tab activity
     * is running. Otherwise it shows the missed count on the history tab badge, or hides the badge
     * with INVISIBLE when the count is zero or less.
     */
    public static void updateMissedCalls()
    {
    	MainTabActivity mainTabActivity = (MainTabActivity)SoftphoneApplication.sInstance.mRunningActivities.getLast(Settings.getMainTabActivity());
    	if(mainTabActivity != null)
    	{
        	View historyTab = mainTabActivity.getTabView(MainTabActivity.sTabIndexHistory);
    		BadgeView countMissedCalls = (BadgeView)historyTab.findViewById(R.id.count);    	
    		Integer i = SoftphoneApplication.sAppContext.missedCount.get();
    		if(i > 0)
    		{
    			countMissedCalls.setText(i.toString());
    			countMissedCalls.setVisibility(View.VISIBLE);
    		}    	
    		else countMissedCalls.setVisibility(View.INVISIBLE);
    	}
	}

	@Override
	public void onSettingsChanged()
	{
		// Redraws the visible rows so they pick up new settings, without running a new query.
		getListView().invalidateViews();
	}
	
	@Override
	public String getName() 
	{
		return "History";
	}

    /**
     * Returns the stored count only in define-amount mode with a non-negative count, and -1
     * otherwise. Option 0 with count 25 gives 25; option 1 gives -1; option 0 with count -3 gives
     * -1.
     */
    public int getDefineAmounOfEntries()
    {
    	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	int option = sharedPreferences.getInt(PRE_OPTIONS_HISTORY, OPTIONS_MENU_REGULAR);
    	int countRow = sharedPreferences.getInt(PRE_COUNT_ROW_HISTORY, 0);
    	if (option != OPTIONS_MENU_DEFINE_AMOUNT || countRow < 0)
    	{
    		countRow = -1;
    	}
    	  
		return countRow;
    }
}
