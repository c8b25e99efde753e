/*
 * Loads call history records off the UI thread and hands them to a HistoryListActivity's adapter.
 * The single Integer parameter picks the job. TYPE_CHANGE loads every record for changeData.
 * TYPE_UPDATE loads only the changed records, sorts them newest first and passes them to
 * updateData. The adapter's loading state is switched on before the work and off after it, and
 * both callbacks do nothing when the activity is gone, destroyed or finishing.
 */
package cz.dorvezo.module.history.data;

import android.os.AsyncTask;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.ui.HistoryListActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

public class HistoryListQueryTask extends AsyncTask<Integer, Void, HistoryListQueryTask.TaskResult> implements Comparator<Call.History.Record>
{
    public static final int TYPE_CHANGE = 1;
    public static final int TYPE_UPDATE = 2;
    
    /**
     * Weak, so a pending task does not keep a closed activity reachable; each UI callback fetches
     * the activity again and checks it before use.
     */
    private final WeakReference<HistoryListActivity> mActivityReference;
    
    public HistoryListQueryTask(HistoryListActivity activity)
    {
        mActivityReference = new WeakReference<HistoryListActivity>(activity);
    }

    /**
     * Orders newest first: with x dated 100 and y dated 200, the result is Long.compare(200, 100)
     * = 1, so x sorts after y. A null on either side compares as equal.
     */
    @Override
    public int compare(Call.History.Record x, Call.History.Record y)
    {
        if (x == null || y == null)
        {
            return 0;
        }
        
        return Long.compare(y.date, x.date);
    }

    @Override
    protected TaskResult doInBackground(Integer... params)
    {
        if (params.length != 1)
        {
            return null;
        }
        
        final TaskResult result = new TaskResult(params[0]);
        
        switch (result.type)
        {
            case TYPE_CHANGE:
                
                // The query runs inside AndroidUtil.rendezvous and writes into the shared result,
                // which is why result is final; result.records is read only after the call
                // returns.
                AndroidUtil.rendezvous(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        result.records = Call.History.getAllRecords();
                    }
                });
                
                break;
                
            case TYPE_UPDATE:
                
                AndroidUtil.rendezvous(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        result.records = Call.History.getChangedRecords();
                    }
                });
                
                // Only changed records are sorted; a full reload keeps the order getAllRecords
                // returns. The sort needs result.records to be non-null.
                Arrays.sort(result.records, this);
                
                break;
                
            default:
                return null;
        }
        
        return result;
    }
    
    @Override
    protected void onPreExecute()
    {
        HistoryListActivity activity = mActivityReference.get();
        
        if (activity == null || activity.mDestroyed || activity.isFinishing())
        {
            return;
        }
        
        activity.mAdapter.setLoading(activity, true);
    }
    
    @Override
    protected void onPostExecute(TaskResult result)
    {
        HistoryListActivity activity = mActivityReference.get();
        
        if (activity == null || activity.mDestroyed || activity.isFinishing())
        {
            return;
        }
        
        activity.mAdapter.setLoading(activity, false);
        
        switch (result.type)
        {
            case TYPE_CHANGE:
                
                activity.mAdapter.changeData(result.records);
                
                // A list state saved earlier is applied once, after the next full reload, so the
                // scroll position survives; clearing it stops later reloads from jumping back.
                if (activity.mListState != null)
                {
                    activity.mListView.onRestoreInstanceState(activity.mListState);
                    activity.mListState = null;
                }
                
                break;
                
            case TYPE_UPDATE:
                
                activity.mAdapter.updateData(result.records);
                break;
        }
    }
    
    /**
     * Carries the job type back to onPostExecute, together with the records filled on the
     * background thread.
     */
    public static final class TaskResult
    {
        public final int type;
        public Call.History.Record[] records;
        
        public TaskResult(int type)
        {
            this.type = type;
        }
    }
}
