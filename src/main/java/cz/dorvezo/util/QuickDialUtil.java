/*
 * Persists quick-dial entries for the app. The list is written as one XML file in the app's
 * private files directory, and each entry's photo as a separate PNG file named after its id. load
 * rebuilds QuickDialItem objects from that file and attaches the photos. save rewrites the whole
 * file and then rebuilds a static map from canonical number to item, which queryByNumber reads and
 * reset clears. The list helpers match entries by id, and getFirstFreeSlot picks the id for items
 * arriving through an activity result.
 */
package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickDialUtil
{
    /**
     * Cache from canonical number to item. Null means it is not built yet, so the next
     * queryByNumber loads it from the XML file.
     */
    private static Map<String, QuickDialItem> sContactMatchMap = null;
    
    /**
     * Photo files are this prefix plus the id, so id 4 gives "QuickDial.4"; the list file is
     * "QuickDial.xml".
     */
    private static final String FILEPHOTO = "QuickDial.";
    private static final String FILEXML = FILEPHOTO + "xml";
    
    private static final String ID = "id";
    private static final String ITEMS = "items";
    private static final String ITEM = "item";
    private static final String NAME = "name";
    private static final String LABEL = "label";
    private static final String NUMBER = "number";
    
    private static String getPhotoFile(int id)
    {
        return FILEPHOTO + id;
    }

    /**
     * Returns null when the entry has no photo file, when decoding fails, or when memory runs out
     * while decoding.
     */
    public static Bitmap loadPhoto(Context context, int id)
    {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(getPhotoFile(id));
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            // Closes the stream here because the close in the try block was skipped.
            if (fis != null) {
                try { fis.close(); } catch (IOException ex) {}
            }
        }
        return bitmap;
    }
    
    @SuppressLint("WorldWriteableFiles")
    public static void savePhoto(Context context, Bitmap bitmap, int id)
    {
        try
        {
            FileOutputStream fos = context.openFileOutput(getPhotoFile(id), Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The result of delete is ignored, so removing an id that has no photo does nothing.
     */
    public static void removePhoto(Context context, int id)
    {
        File photofile = new File(context.getFilesDir(), getPhotoFile(id));
        photofile.delete();
    }
    
    private static String getFilePath(Context context)
    {
        return context.getFilesDir().getAbsolutePath()+"/"+FILEXML;
    }

    /**
     * Rewrites the whole file from the given list, in list order. Each item's id goes in an
     * attribute, and its name, label and canonical number go in child elements. Any exception is
     * only printed, and in that case the contact map is not rebuilt.
     */
    public static void save(Context context, List<QuickDialItem> listItems)
    {
        try
        {
            XML items = new XML(ITEMS);
            
            for(int i=0; i<listItems.size(); ++i)
            {
                QuickDialItem item = listItems.get(i);
                XML xmlitem = items.createChild(ITEM);
            
                xmlitem.setAttribute(ID, String.valueOf(item.getId()));
                item.getName().getBytes();
                xmlitem.replaceChild(NAME, item.getName());
                xmlitem.replaceChild(LABEL, item.getLabel());
                xmlitem.replaceChild(NUMBER, item.getCallee().canonical());
            
                items.setChild(xmlitem);
            }
            items.save(getFilePath(context));
            items.close();
            // Rebuilds the number cache by reading back the file just written, so queries see the
            // saved list.
            loadContactMap();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the file is missing or unreadable. An exception while parsing an
     * item, such as a missing or non-numeric id, ends the loop and returns the items read before
     * it.
     */
    public static List<QuickDialItem> load(Context context)
    {
        List<QuickDialItem> listItems = new ArrayList<QuickDialItem>();
        try
        {
            String path = getFilePath(context);
            XML items = XML.load(path);

            if (items != null)
            {
                XML[] children = items.getChildren();
            
                for(XML child : children)
                {
                    String strId = child.getAttribute(ID);
                
                    QuickDialItem item = new QuickDialItem(Integer.parseInt(strId));
                    // Each field is read from a child element first, and from an attribute of the
                    // same name when no such element exists, so both layouts load.
                    String strValue = child.getChildValue(LABEL);
                
                    if (strValue == null)
                        strValue = child.getAttribute(LABEL);
                    item.setLabel(strValue);
                
                    strValue = child.getChildValue(NAME);
                    if (strValue == null)
                        strValue = child.getAttribute(NAME);
                    item.setName(strValue);
                
                    strValue = child.getChildValue(NUMBER);
                    if (strValue == null)
                        strValue = child.getAttribute(NUMBER);
                    Callee callee = new Callee(strValue);
                
                    item.setCallee(callee);
                    Bitmap bitmap = loadPhoto(context, item.getId());
                    item.setBitmapAvatar(bitmap);
                
                    listItems.add(item);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return listItems;
    }
    
    /**
     * Replaces the first non-null item with the same id in place, keeping its position; otherwise
     * appends the new item.
     */
    public static void addOrReplaceInList(List<QuickDialItem> listItems, QuickDialItem itemAdded)
    {
        int indexReplaced = -1; // if not found add
        for(int i=0; i<listItems.size(); ++i)
        {
            QuickDialItem item = listItems.get(i);
            if (item != null && item.getId() == itemAdded.getId()) {
                indexReplaced = i; // replace
                break;
            }
        }
        
        if (indexReplaced == -1)
            listItems.add(itemAdded);
        else
            listItems.set(indexReplaced, itemAdded);
    }
    
    public static void removeId(List<QuickDialItem> listItems, int id)
    {
        for(int i=0; i<listItems.size(); ++i)
        {
            QuickDialItem item = listItems.get(i);
            // Removes only the first match; null entries are skipped.
            if (item != null && item.getId() == id) {
                listItems.remove(i);
                break;
            }
        }
    }
    
    /**
     * Returns the smallest id, counting up from 0, that the sorted ids do not fill. For ids 2, 0,
     * 1, 5, the sorted list is 0, 1, 2, 5, the scan stops at 5, and the result is 3. An empty list
     * gives 0.
     */
    public static int getFirstFreeSlot(List<QuickDialItem> listItems)
    {
        List<Integer> listIds = new ArrayList<Integer>();
        for(QuickDialItem item : listItems)
        {
            if (item != null)
                listIds.add(item.getId());
        }
        
        int idReturn = 0;
        if (!listIds.isEmpty()) {
            Collections.sort(listIds);
            for(int i : listIds)
            {
                if (idReturn != i)
                    break;
                idReturn++;
            }
        }
        return idReturn;
    }

    /**
     * Handles a result carrying a QuickDialItem. A valid item is copied under the first free id,
     * appended to the stored list and saved, which also refreshes the number cache.
     */
    public static void saveInOnActivityResult(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            QuickDialItem item = QuickDialItem.getFromIntent(data);
            if (item != null && item.isValid())
            {
                List<QuickDialItem> array = QuickDialUtil.load( SoftphoneApplication.sInstance );
                int newid = QuickDialUtil.getFirstFreeSlot(array);
                QuickDialItem item2 = item.copy(newid);
                array.add(item2);
                QuickDialUtil.save(SoftphoneApplication.sInstance, array);
            }
        }
    }

    /**
     * Reads the list through the application instance. When two items share a canonical number,
     * the later one in the list wins.
     */
    private static void loadContactMap()
    {
        List<QuickDialItem> array = QuickDialUtil.load( SoftphoneApplication.sInstance );
        sContactMatchMap = new HashMap<String, QuickDialItem>();
        for(int i=0; i<array.size(); ++i)
        {
            QuickDialItem item = array.get(i);
            sContactMatchMap.put(item.getCallee().canonical(), item);
        }
    }
    
    /**
     * Tries the number as given, then each alternative from NumberRewriting.getABMatchingNumbers
     * in order, returning the first hit or null.
     */
    public static QuickDialItem queryByNumber(String number)
    {
        if (sContactMatchMap == null)
            loadContactMap();
        
        QuickDialItem ret = sContactMatchMap.get( number );
        if (ret == null)
        {
            for (String num : Instance.NumberRewriting.getABMatchingNumbers(number))
            {
                ret =sContactMatchMap.get(num);
                if (ret != null) return ret;
            }
            return null;
        }
        else
            return ret;
    }
    
    public static QuickDialItem queryByCallee(Callee callee)
    {
        return queryByNumber(callee.canonical());
    }
    
    /**
     * Reads the file on every call instead of using the cache.
     */
    public static QuickDialItem queryById(int searchId)
    {
        List<QuickDialItem> array = QuickDialUtil.load( SoftphoneApplication.sInstance );
        for(int i=0; i<array.size(); ++i)
        {
            QuickDialItem item = array.get(i);
            if (item.getId()==searchId)
                return item;
        }
        return null;
    }
    
    /**
     * Only OK acts: it deletes the photo file and has the activity clear the entry. Cancel has no
     * listener.
     */
    public static void showDialogDelete(final QuickDialActivity activity, final int itemId) {
        AlertDialog alert = Util.createAlertDialog(activity,
            R.string.delete,
            R.string.delete_quickdial,
            R.string.cancel,
            null,
            R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    QuickDialUtil.removePhoto(activity, itemId);
                    activity.clearEntry(itemId);
                }
            });
        alert.show();
        // Called after show, once the dialog's buttons have been created.
        TextUtil.updateTextSizeButton(alert);
    }

    /**
     * Deletes every listed photo and then the list file, and clears the cache so the next query
     * reloads from storage.
     */
    public static void reset() {
        List<QuickDialItem> array = QuickDialUtil.load( SoftphoneApplication.sInstance );
        for(int id=0; id<array.size(); ++id) {
            QuickDialItem item = array.get(id);
            QuickDialUtil.removePhoto(SoftphoneApplication.sInstance, item.getId());
        }
        SoftphoneApplication.sInstance.deleteFile(QuickDialUtil.FILEXML);
        sContactMatchMap = null;
    }
}
