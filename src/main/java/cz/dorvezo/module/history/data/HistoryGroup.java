/*
 * A list of history items that keeps two summary flags over its members: missed stays true only
 * while every record was Missed, and recording turns true once any record has a non-empty
 * recording name. Every add path ends in the index-based overrides, which fold each new record
 * into the flags and point the item's group field at this list. remove recomputes both flags from
 * scratch, because an AND/OR fold cannot take a value back out.
 */
package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone.data.Call;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryGroup extends ArrayList<HistoryListItem>
{
    private static final long serialVersionUID = 8701888554703993584L;

    public boolean expanded;
    
    /**
     * Starts true as the identity of the AND fold, so an empty group reports missed; records
     * Missed, Missed, Accepted end at false.
     */
    public boolean missed = true;
    public boolean recording;
    
    public HistoryGroup(int count)
    {
        super(count);
    }
        
    @Override
    public boolean add(HistoryListItem object)
    {
        add(size(), object);
        return true;
    }

    @Override
    public void add(int location, HistoryListItem object)
    {
        super.add(location, object);
        
        update(object.record);
        object.group = this;
    }

    @Override
    public boolean addAll(Collection<? extends HistoryListItem> collection)
    {
        return addAll(size(), collection);
    }

    @Override
    public boolean addAll(int location, Collection<? extends HistoryListItem> collection)
    {
        boolean result = super.addAll(location, collection);
        
        for (HistoryListItem object: collection)
        {
            update(object.record);
            object.group = this;
        }
        
        return result;
    }
    
    @Override
    public boolean remove(Object object)
    {
        boolean removed = super.remove(object);
        if (removed)
        {
            update();
        }
        return removed;
    }
    
    /**
     * Also needed after a member's record is replaced in place, as HistoryListItem.update does,
     * since the old record's part is baked into the flags.
     */
    public void update()
    {
        missed = true;
        recording = false;
        
        for (HistoryListItem item: this)
        {
            update(item.record);
        }
    }
    
    private void update(Call.History.Record record)
    {
        missed &= (record.result == Call.History.Result.Missed);
        recording |= (record.recording != null && record.recording.length() > 0);
    }
}
