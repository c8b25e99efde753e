/*
 * Shows a searchable list of account providers downloaded as XML and opens the account form with
 * the chosen provider's template. onCreate does one of three things: it starts a QueryTask,
 * reattaches a task kept across a configuration change, or rebinds a kept ProviderList. The task
 * parses account elements off the UI thread, and onPostExecute hands the list to bindProviderList.
 * Typing in the search box filters mList through query into mResultQueryList, and a click maps the
 * filtered row back to mList by title before startNewAccountActivity launches the form and
 * finishes this activity. ProviderAdapter renders rows while ProviderList loads and downscales
 * icons on a small thread pool, posting results back through a Handler.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.CloseableSet;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class to prompt the user to choose a provider from a list.
 *
 */
public final class ProviderListActivity extends SoftphoneListActivity {
	
	/** Intent extra data tag. */
	public static final String				FORCE_EDIT_FIRST			= "ForceEditFirst";
	
	/** Intent extra data tag. */
	public static final String				CREATE_PROVIDERS_ACTIVITY	= "CreateProvidersActivity";	
	private static final Log.Tag			TAG							= new Log.Tag(ProviderListActivity.class);
	/**
	 * Shown by the list when it has no rows; it is attached to the list only after a successful
	 * load.
	 */
	private TextView						emptyView;
	
	// The search input
	private EditText						mSearchInput;
	
	/** The provider data adapter. */
	private ProviderAdapter					mAdapter;
	/** The query task if any. */
	private QueryTask 						mQueryTask;	
	
	/** The fake "loading" footer view. */
	private View							mLoading;	
	/** The list view. */
	private ListView						mListView;
	/** List of providers, which is currently queried. */
	private ProviderList 					mList;
	/** String which currently searched. */
	private String							mSearchedEntry = null;
	/** Result of search */
	private ProviderList 					mResultQueryList;
	/** New Sip account button */
	private LinearLayout newSipAccount;
	/** New GSM account button */
	private LinearLayout newGSMAccount;
    
    /**
     * Hands a still-running QueryTask to the next instance so the download survives a
     * configuration change. Once the task has finished, the parsed list is handed over instead; it
     * is null if loading failed, so the next onCreate starts a fresh query.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mQueryTask != null && mQueryTask.getStatus() != AsyncTask.Status.FINISHED
                ? mQueryTask
                : mList;
    }
        
    /** Called to create the load task */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used only to inflate the loading footer below.
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.provider_list);

        //set layout to empty view
        mListView = getListView();
        emptyView = (TextView) findViewById(R.id.emptyView);
        
        // initialize buttons
        newSipAccount = (LinearLayout) findViewById(R.id.newSipAccount);
        newGSMAccount = (LinearLayout) findViewById(R.id.newGSMAccount);
        // Opens the account form without template data and finishes this activity so Back does not
        // return to the list.
        newSipAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                final Intent intent = new Intent(ProviderListActivity.this,Settings.formActivity);
                intent.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount");
                startActivity(intent);
                finish();				
			}
		});
        newGSMAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The GSM template comes from a bundled asset, and its xml is passed to the form
            	// the same way startNewAccountActivity passes a downloaded provider's xml.
            	final ProviderItem item = readGSMProvider();

                final Intent intent = new Intent(ProviderListActivity.this, Settings.formActivity);
                intent.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount");
                intent.putExtra("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA", item.xml);
                startActivity(intent);
                finish();
            }
        });
        
        
        //set adapter
        mAdapter = new ProviderAdapter(this, R.layout.provider_item);
        
        // Null on a fresh start; otherwise whatever onRetainNonConfigurationInstance returned in
        // the previous instance.
        final Object retained = getLastNonConfigurationInstance();
        //if nothing is retained, create new load task and execute it
        if (retained == null) {
            mQueryTask = new QueryTask(this);
            mQueryTask.execute(new URL("https://provider.example/api/accounts"));
        }
        //if retained is QueryTask, just finish the work
        else if (retained instanceof QueryTask) {
            mQueryTask = (QueryTask) retained;
            // onDestroy detached the task from the old instance; reattaching lets onPostExecute
            // deliver its result to this one.
            mQueryTask.attach(this);
        }
        //if already have provider list, just set it to the adapter
        else if (retained instanceof ProviderList) {
            mList = (ProviderList) retained;
            // mList must be set here as well as in the adapter, because query and onListItemClick
            // both work against mList.
            mAdapter.setData(mList);
        }
        else {
            throw new ClassCastException("Invalid retained type");
        }
        
        //if query still in progress, add the loading footer
        if (mQueryTask != null) {
            // The footer reuses the row layout with its icon hidden, so it looks like a row
            // showing the loading text. It exists only while mQueryTask is set, and onPostExecute
            // removes it.
            mLoading = inflater.inflate(R.layout.provider_item, mListView, false);
            mLoading.findViewById(R.id.icon).setVisibility(View.GONE);
            
            final TextView text = (TextView)mLoading.findViewById(R.id.title);
            text.setText(R.string.loading_account_types);
            processTextSize(text);
            
            // Added as a non-selectable footer, and before setListAdapter, which older ListView
            // versions require for footers.
            mListView.addFooterView(mLoading, null, false);
        }
        
        setListAdapter(mAdapter); 

        // Add a listener to the search box to react to changes in it
        mSearchInput = (EditText) findViewById(R.id.search);
        processTextSize(mSearchInput);
        mSearchInput.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			// Every edit re-filters the full list, and the filtered list is kept so a click
			// position can be resolved against what is displayed. Before the download completes,
			// mList is null and query returns an empty list.
			public void afterTextChanged(Editable s) {
				mSearchedEntry = s.toString();
				mResultQueryList = query(mSearchedEntry);	
				mAdapter.setData(mResultQueryList);
			}
		});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is always detached so it stops referring to this instance. It is cancelled only
        // when the activity is really finishing, because on a configuration change it is handed
        // over through onRetainNonConfigurationInstance.
        if (mQueryTask != null) {
            // Detach the task from this activity
            mQueryTask.detach();
            if (isFinishing()) {
                // Cancel the running task
                mQueryTask.cancel(false);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// With no search typed yet, the displayed positions are the positions in mList.
    	if(mResultQueryList == null) {
    		mResultQueryList = mList;
    	}
    	//Bind item by query
    	ProviderItem resultItem = mResultQueryList.get(position);
    	// The row is matched back to mList by title, and the first equal title wins. For example,
    	// if the search leaves only B at position 0 and mList is [A, B], the loop finds index 1
    	// and starts the form for B.
    	String titleOfQueried = resultItem.title;
    	//Compare query with original
    	for (int i = 0; i < mList.size(); i++) {
    		String titleOfOriginal = mList.get(i).title;
    		
    		// Start the account form for the matching item of the original list.
    		if (titleOfOriginal.equals(titleOfQueried)) {
    			startNewAccountActivity(i);
    			break;
    		}
    	}
    }
    
    /**
     * Downloads and parses the provider XML. It refers to its activity only through mActivity,
     * which attach and detach switch, so a task that survives a configuration change reports to
     * the current instance.
     */
    private final class QueryTask extends AsyncTask<URL, Void, ProviderList> {        
        private ProviderListActivity mActivity;
        
        public QueryTask(ProviderListActivity activity) {
            attach(activity);
        }
        
        public void attach(ProviderListActivity activity) {
            mActivity = activity;
        }
        
        public void detach() {
            mActivity = null;
        }

        @Override
        protected ProviderList doInBackground(URL... params) {
            // Every XML object opened is registered in cs, so the finally block closes it whether
            // parsing returns, fails or is cancelled.
            final CloseableSet cs = new CloseableSet();
            final ProviderList list = new ProviderList();
            try {
                //read provider list
                if (params.length != 1) {
                    // Exactly one URL is expected; anything else yields null, which onPostExecute
                    // reports as a read failure.
                    return null;
                }
                
                final XML providers = cs.add(params[0].asXML());
                if (providers == null) {
                    return null;
                }
                
                // Only direct children named account become items; other elements are skipped.
                final XML[] children = providers.getChildren();
                for (XML account : children) {
                  if (account.getName().equals("account")) {
                    // The item keeps the whole account element as text, which is later passed to
                    // the form as template data.
                    final ProviderItem item = new ProviderItem(account.toString());
                    final XML[] tags = account.getChildren();
                    for (XML tag : tags) 
                    {
                        final String name = tag.getName();
                        
                        if (name.equals("icon")) 
                        {
                        	// The icon starts as a URL and is replaced by a Bitmap once
                        	// ProviderAdapter has loaded it.
                        	item.icon = new URL(tag.getValue());
                        } 
                        else if (name.equals("title")) 
                        {
                        	item.title = tag.getValue();
                        	// An item enters the list only when a title tag is found, so accounts
                        	// without a title are not shown. An icon tag that comes after the
                        	// title still fills in the same, already added object.
                        	list.add(item);
                        }
                        
                        // Scanning stops as soon as both title and icon are known; later tags are
                        // not read.
                        if (item.title != null && item.icon != null) 
                        	break;
                    }
                
                    //if task is cancelled, simply finish
                    if (isCancelled()) 
                        return list;
                  }
                }
                
            } catch (Exception e) {
                // Any exception during download or parsing discards the partial results and
                // reports failure as null.
                e.printStackTrace();
                return null;
            }
            finally {
                // A failure while closing is only logged, so it does not replace the list being
                // returned.
                try {
                    cs.close();
                } catch (final CloseableSet.CloseException e) {
                    Log.warning(TAG, "%s", e);
                }
            }
            
            return list;
        }

        @Override
        protected void onPostExecute(ProviderList result) {
            // Does nothing while no activity is attached or the attached one is finishing.
            if (mActivity != null && !mActivity.isFinishing()) 
            {
                // The loading footer is removed whether or not loading succeeded.
                mActivity.mListView.removeFooterView(mActivity.mLoading);                

                // bindProviderList also enables the search box. The empty view is attached only on
                // success, so the no-providers text cannot appear while loading.
                if (result != null) {
                    mActivity.bindProviderList(result);
                    mActivity.emptyView.setText("");
                    mActivity.mListView.setEmptyView(mActivity.emptyView);                  
                }
                else
                {
                    Toast.makeText(mActivity,
                            mActivity.getResources().getText(R.string.can_not_read_providers), Toast.LENGTH_LONG).show();
                }
                // Set in both branches, after the blank text above, so a successful but empty
                // download shows the no-providers message.
                mActivity.emptyView.setText(R.string.no_providers);
            }
        }
    }
    
    /**
     * Filters the providers list by query and returns the list of matching providers.  
     * @param query query
     * @return list containing resulting providers
     */
    private ProviderList query(String query){
    	// Returns a fresh empty list before any data arrives, and mList itself for an empty query.
    	// Otherwise it builds a new list of providers whose title contains the query
    	// case-insensitively in the default locale. For example, "tel" matches "MyTel Net" but
    	// never a provider without a title.
    	ProviderList categories;
    	
    	if (mList == null) /*Copy empty list to return*/
    	{
    		categories = new ProviderList();
    	} 
    	else if ( TextUtils.isEmpty(query) || mList.size() == 0)
    	{
    		categories = mList;
    	} 
    	else 
    	{
    		query = query.toLowerCase(Locale.getDefault());
    		
    		categories = new ProviderList();
    		
            for (ProviderItem provider : mList) 
            {
            	final String title = provider.title == null
                                     ? null
                                     : provider.title.toLowerCase(Locale.getDefault()); 
                if (title != null && title.contains(query)) 
                {
                	categories.add(provider);
                }
            }
    	}
    	return categories;
    }
    
    /**
     * Binds the specified provider list to the activity.
     * @param list provider list.
     */    
    private void bindProviderList(ProviderList list) {
    	// The search box is enabled only here, after a successful load.
    	mSearchInput.setEnabled(true);
    	
        this.mList = list;
        mAdapter.setData(mList);
    }
    
    /**
     * Start the activity for the item in the list on specified position.  
     * @param position position of clicked item in the list.
     */
    private void startNewAccountActivity(int position)
    {
    	final Intent intent = new Intent(this, Settings.formActivity);
        intent.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount");
        // position must index mList, not the filtered list; onListItemClick converts it before
        // calling.
        intent.putExtra("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA", mList.get(position).xml);
        startActivity(intent);
        finish();
    }
    
    /** helper to process the text size */
    private static void processTextSize(TextView textView) {
        // medium text size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
    }
    
    /**
     * Adapts a ProviderList to rows of the given layout. getCount copes with no data, but getItem
     * and getView read mList directly, so setData precedes any row request.
     */
    private static final class ProviderAdapter extends BaseAdapter {
        private final WindowManager mWindowManager;
        /** The layout inflater. */
        private final LayoutInflater mLayoutInflater;
        /** layout to be used by this adapter */
        private int mLayout;
        /** List of providers, which this adapter manages. */
        private ProviderList mList;
        
        private static final class ViewHolder {
            public ProgressBar loading;
            public ImageView icon;
            public TextView title; 
        }

        /**
         * Caches a row's child views in the row's tag on first bind, so recycled rows skip the
         * findViewById lookups.
         */
        private static ViewHolder getViewHolder(View v) {
            ViewHolder holder = (ViewHolder)v.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                
                holder.loading = (ProgressBar)v.findViewById(R.id.loading);
                holder.icon = (ImageView)v.findViewById(R.id.icon);
                holder.title = (TextView)v.findViewById(R.id.title);
                
                v.setTag(holder);
            }
            return holder;
        }

        /**
         * Creates a new provider adapter.
         * @param context the context
         */
        public ProviderAdapter(Context context, int layout) {
            mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = layout;
        }
        
        /**
         * Returns the data adapted by this adapter.
         * @return the data
         */
        public ProviderList getData()
        {
            return mList;
        }
        
        /**
         * Reads the current display density on every call and restarts the list's icon loader with
         * it, so icons are sized for this screen, then redraws the list.
         */
        public void setData(ProviderList list) {
            final DisplayMetrics metrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            mList = list;
            mList.initIconLoader(metrics.density);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, because every branch of bindView sets the title and
            // the visibility of both the icon and the spinner.
            final ProviderItem item = mList.get(position);
            View view = convertView;
            if (view == null) {
                view = newView(parent, item);
            }

            bindView(view, item);
            return view;
        }

        private View newView(ViewGroup parent, final ProviderItem item) {
            return mLayoutInflater.inflate(mLayout, parent, false);
        }

        private void bindView(View view, final ProviderItem item) {
            final ViewHolder holder = getViewHolder(view); 

            // Tagging the image view with the item lets the load callback check that the row still
            // shows this item after recycling.
            holder.icon.setTag(item);
            
            if (item.icon == null) {
                holder.icon.setVisibility(View.GONE);
                holder.loading.setVisibility(View.GONE);
            } else if (item.icon instanceof Bitmap) {
                holder.icon.setImageBitmap((Bitmap)item.icon);
                holder.icon.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
            } else if (item.icon instanceof URL) {
                holder.icon.setVisibility(View.GONE);
                holder.loading.setVisibility(View.VISIBLE);
                
                // While the icon downloads, a spinner is shown in its place.
                mList.loadIcon((URL)item.icon, new ProviderList.OnIconLoadedListener() {
                    @Override
                    public void run() {
                        // The bitmap is cached on the item, so later binds take the Bitmap branch
                        // without reloading. The view is updated only if the row has not been
                        // rebound to another item in the meantime.
                        item.icon = bitmap;
                        if (holder.icon.getTag() == item) {
                            holder.icon.setImageBitmap(bitmap);
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.loading.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                throw new ClassCastException("Invalid icon type");
            }

            
            holder.title.setText(item.title);
            processTextSize(holder.title);
        }
    }

    /**
     * Besides holding the items, owns the icon download executor and the Handler used to deliver
     * results; initIconLoader must run before loadIcon.
     */
    private static final class ProviderList extends ArrayList<ProviderItem> {
        private static final long serialVersionUID = 5512728157918228351L;
        private ThreadPoolExecutor mThreadPoolExecutor;
        private Handler mHandler;
        private float mDensity;
        
        /**
         * Carries the loaded bitmap to run(), which executes on the thread that created mHandler.
         */
        public abstract static class OnIconLoadedListener implements Runnable
        {
            public Bitmap bitmap;
        }

        public ProviderList() {
        }

        public void initIconLoader(float density) {
            // The queue holds up to 16 pending downloads. With 2 core and at most 4 threads, once
            // all threads are busy and the queue is full, the oldest waiting download is discarded
            // and its listener is not run.
            final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(16);
            final ThreadFactory factory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread t = new Thread(r);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            };
            
            mThreadPoolExecutor = new ThreadPoolExecutor(2, 4, 5, TimeUnit.SECONDS, workQueue, factory, new ThreadPoolExecutor.DiscardOldestPolicy());
            // Lets even the core threads exit after 5 seconds idle, so an idle loader holds no
            // threads.
            mThreadPoolExecutor.allowCoreThreadTimeOut(true);
            // Created on the calling thread; setData runs on the UI thread, so posted listeners
            // run there.
            mHandler = new Handler();
            mDensity = density;
        }

        public void loadIcon(final URL url, final OnIconLoadedListener onIconLoadedListener) {
            mThreadPoolExecutor.execute(new Runnable() {
                public void run() {
                    // When no bitmap is obtained, nothing is posted and the row keeps its spinner.
                    Bitmap source = url.asBitmap();
                    if (source != null)
                    {
                        final int height = source.getHeight();
                        final int width = source.getWidth();
                        // The limits are in dp converted to pixels, and the smaller of the two
                        // scales keeps the aspect ratio. At density 2 the limits are 120x80: a
                        // 240x80 image gives scales 0.5 and 1.0, so 0.5 is used and the result is
                        // 120x40.
                        final float MAX_HEIGHT = 40 * mDensity;
                        final float MAX_WIDTH = 60 * mDensity;
                        
                        if (width > MAX_WIDTH || height > MAX_HEIGHT)
                        {
                            final Matrix matrix = new Matrix();
                            final float widthScale = MAX_WIDTH / width;
                            final float heightScale = MAX_HEIGHT / height;
                            final float scale;
                            if (widthScale < heightScale)
                            {
                                scale = widthScale;
                            }
                            else
                            {
                                scale = heightScale;
                            }
                            matrix.postScale(scale, scale);
                            source = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
                        }
                        
                        // The bitmap field is set before posting, and the Handler then runs the
                        // listener on the UI thread.
                        onIconLoadedListener.bitmap = source;
                        mHandler.post(onIconLoadedListener);
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private static final class ProviderItem {
        /**
         * Raw account XML, passed to the form as incomplete template data.
         */
        public String xml;

        /** Contains Bitmap or URL */
        public Object icon;

        public String title;
        
        ProviderItem(String xml) {
            this.xml = xml;
        }
    }

    @Override
    public String getName() {
        return "ProviderList";
    }


    /**
     * Reads the GSM account template as a provider item.
     */

	private  ProviderItem readGSMProvider()
	{
		// The GSM button handler passes only this item's xml on to the form.
		ProviderItem gsmItem = new ProviderItem(new URL("asset:plists/GSMAccountTemplate.xml").asString());
		gsmItem.title = getResources().getString(R.string.new_gsm_account);
		gsmItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.gsmaccounticon);
	
		return gsmItem;
	}

}
