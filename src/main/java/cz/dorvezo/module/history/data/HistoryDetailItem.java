/*
 * One row of the history detail list: action text, optional label, record, callee, intent to
 * launch and icon resource. toString returns action, which ArrayAdapter shows as the row text, so
 * an unset action gives null.
 */
package cz.dorvezo.module.history.data;

import android.content.Intent;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;

/**
 * History detail ui item
 */
public class HistoryDetailItem
{
    public String action;
    public String label;
    public Call.History.Record record;
    public Callee callee;
    public Intent intent;
    public int icon;
    
    public HistoryDetailItem()
    {
    }
    
    public HistoryDetailItem(int icon)
    {
        this.icon = icon;
    }
    
    @Override
    public String toString()
    {
        return action;
    }
}
