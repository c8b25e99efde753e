/*
 * Builds the flat row list of the history screen from an array of records. Consecutive matching
 * records collapse into a HistoryGroup, shown as one header row followed by its member rows when
 * the group is expanded; a run of one stays a single row. fill measures the runs in one pass and
 * emits rows in a second pass, and it can carry expanded states over from an earlier build. join
 * merges an incoming row into an existing one and keeps group contents and visible rows in step.
 */
package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone.data.Call;

import java.util.ArrayList;

public class HistoryList extends ArrayList<HistoryListItem>
{
    private static final long serialVersionUID = 6316872371343794367L;
    
    public HistoryList()
    {
    }
    
    public HistoryList(Call.History.Record[] records)
    {
        fill(records, null);
    }

    /**
     * Merge and expand list
     * @param records history records
     * @param expanding expanded state of the groups
     */
    public void fill(Call.History.Record[] records, Boolean[] expanding)
    {
        // Rows are appended after whatever the list already holds; nothing is cleared here.
        if (records == null)
        {
            return;
        }
        
        // Count rows
        Call.History.Record prevRecord = null;
        
        // counts[i] is the length of the i-th run of matching records. A null entry is skipped
        // without ending a run, because prevRecord keeps the last non-null record. Example: A, A,
        // B, C, C, C, where equal letters match, gives counts 2, 1, 3, 0, 0, 0 and count 3.
        int[] counts = new int[records.length];
        int count = 0;
        
        for (Call.History.Record record: records)
        {
            if (record == null)
            {
                continue;
            }
            
            // The first record is compared with null and must not match it, since count is still 0
            // at that point.
            if (record.matches(prevRecord))
            {
                ++counts[count - 1];
            }
            else
            {
                counts[count++] = 1;
            }
            
            prevRecord = record;
        }
        
        ensureCapacity(count);
        
        // Expand rows
        HistoryGroup group = null;
        
        int countIndex = 0;
        int groupIndex = 0;
        
        // Expanded states are aligned from the end: groupIndex starts at expanding.length minus
        // the number of runs longer than one. With 5 entries and 2 groups, the groups read
        // expanding[3] and expanding[4]. With 1 entry and 2 groups, it starts at -1, so the first
        // group stays collapsed and the second reads expanding[0].
        if (expanding != null)
        {
            groupIndex = expanding.length;
            
            for (int index = 0; index < counts.length && counts[index] > 0; index++)
            {
                if (counts[index] > 1)
                {
                    groupIndex--;
                }
            }
        }
        
        for (Call.History.Record record: records)
        {
            if (record == null)
            {
                continue;
            }
            
            HistoryListItem current = new HistoryListItem(record);
            
            // A run of one becomes a row with group left null, so both isGroup and isChild are
            // false for it.
            if (counts[countIndex] == 1)
            {
                countIndex++;
                add(current);
                continue;
            }
            
            if (group == null)
            {
                group = new HistoryGroup(counts[countIndex]);
                
                if (expanding != null)
                {
                    if (groupIndex >= 0 && groupIndex < expanding.length)
                    {
                        group.expanded = expanding[groupIndex];
                    }
                    
                    groupIndex++;
                }
            }
            
            group.add(current);
                
            // Once the group holds its whole run, its header row is appended, followed by the
            // members when the group is expanded. The members carry both record and group, so
            // isChild is true for them.
            if (group.size() == counts[countIndex])
            {
                countIndex++;
                add(new HistoryListItem(group));
                
                if (group.expanded)
                {
                    addAll(group);
                }
                
                group = null;
            }
        }
    }
    
    /**
     * Join the given item to the item at index if possible
     * @param index position of the current item
     * @param next item to join
     * @return true if the items were joined
     */
    public boolean join(int index, HistoryListItem next)
    {
        // index must be a valid position, since get throws otherwise; a null row on either side
        // means nothing is joined.
        HistoryListItem current = get(index);
        
        if (current == null || next == null)
        {
            return false;
        }
        
        Call.History.Record lastRecord = current.isGroup() ? current.group.get(0).record: current.record;
        Call.History.Record nextRecord = next.isGroup() ? next.group.get(0).record: next.record;
        
        if (lastRecord.matches(nextRecord))
        {
            if (current.isGroup())
            {
                // Join group to group
                if (next.isGroup())
                {
                    // Next's items are prepended to current.group, which re-points their group
                    // field and folds in their flags. When the group is expanded, the same items
                    // are first inserted as rows right after the header, so the visible children
                    // keep the group's order; next's own header row is never inserted.
                    if (current.group.expanded)
                    {
                        addAll(index + 1, next.group);
                    }
                    
                    current.group.addAll(0, next.group);
                }
                
                // Join single to grouped
                else
                {
                    if (current.group.expanded)
                    {
                        add(index + 1, next);
                    }
                    
                    current.group.add(0, next);
                }
            }
            
            else
            {
                // Current becomes the last member of next's group, or of a new group holding next,
                // and the row at index is replaced by a header for it. As in the branches above,
                // next's records come first, and no member rows are inserted here.
                HistoryGroup group;
                
                // Join group to single
                if (next.isGroup())
                {
                    group = next.group;
                }
                
                // Join single to single
                else
                {
                    group = new HistoryGroup(2);
                    group.add(next);
                }

                group.add(current);
                set(index, new HistoryListItem(group));
            }
            
            return true;
        }
        
        return false;
    }
}
