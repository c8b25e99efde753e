/*
 * A row of the history list whose kind follows from which fields are set: a header has only group,
 * a child has both record and group, and a single row has only record. HistoryGroup sets group
 * when an item is added to it, which turns a record row into a child.
 */
package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone.data.Call;

public class HistoryListItem
{
    public Call.History.Record record;
    public HistoryGroup group;
    
    public HistoryListItem(Call.History.Record record)
    {
        this.record = record;
    }
    
    public HistoryListItem(HistoryGroup group)
    {
        this.group = group;
    }

    public boolean isGroup()
    {
        return group != null && record == null;
    }

    public boolean isChild()
    {
        return group != null && record != null;
    }
    
    /**
     * A child's record feeds its group's missed and recording flags, so replacing the record
     * recomputes them through group.update().
     */
    public void update(Call.History.Record record)
    {
        this.record = record;
        
        if (group != null)
        {
            group.update();
        }
    }
}
