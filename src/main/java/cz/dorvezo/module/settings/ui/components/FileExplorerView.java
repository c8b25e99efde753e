/*
 * A compound vertical LinearLayout that lets the user browse the app's internal files directory
 * and, when it is readable, external storage, and then pick a file. init inflates the layout,
 * moves its children into this view and binds a FileAdapter to the list. It starts by showing the
 * root directories. Tapping a directory replaces the adapter data with an "up" row followed by
 * that directory's children. Tapping a non-directory passes it to the registered listener. The row
 * text colour is a static value shared by every instance and is applied when each row holder is
 * created.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerView extends LinearLayout {

    // Marker entry that leads back to the list of root directories
    private static final File ROOT_FILE = new File("");
    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Root directories, filled once in init and handed to the adapter as the same list object
     * whenever the root level is shown.
     */
    private List<File> mRootDir = new ArrayList<File>();

    private OnFileSelectedListener mListener;
    private TextView mTitleView;

    /**
     * Static, so calling setTextColor on one instance changes the colour for all instances; it
     * only affects row holders created after the call.
     */
    private static int sTextColor;
	
	public interface OnFileSelectedListener {
		public void onFileSelected(File file);
	}
    
    public FileExplorerView(Context context) {
        super(context);
        init(context);
    }
    
    public FileExplorerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public FileExplorerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
        
    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        mListener = listener;
    }
    
    /**
     * mTitleView is looked up in init, which every constructor runs, so both setTitle overloads
     * work right after construction.
     */
    public void setTitle(String title) {
    	mTitleView.setText(title);
    }
    
    public void setTitle(int resId) {
    	mTitleView.setText(resId);
    }
    
    public void setTextColor(int textColor) {
    	sTextColor = textColor;
    }
    
    private void createLayout(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // Inflates with no parent into a temporary group only to take its children; the loop below
        // moves them into this view.
        ViewGroup vg = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.file_explorer_view, null);
        
        // Always takes index 0, because each removal shifts the rest down. A child must be
        // detached from its old parent before addView accepts it.
        while (vg.getChildCount() > 0) {
            View child = vg.getChildAt(0);
            vg.removeView(child);
            addView(child);
        }
    }
    
    private void init(Context context) {
        
        createLayout(context);
 
        mTitleView = (TextView) this.findViewById(R.id.title);
        
        final ListView listView = (ListView) this.findViewById(R.id.list);
        final FileAdapter adapter = new FileAdapter(context);
        listView.setAdapter(adapter);
        
        // Internal storage is always listed first; external storage is added second only when Util
        // reports it readable.
        mRootDir.add(context.getFilesDir());
        if (Util.isExternalStorageReadable()) {
        	mRootDir.add(Environment.getExternalStorageDirectory());
        }

        // true marks the root level, so no row is rendered as the "..." up entry.
        adapter.changeData(mRootDir, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, 
            int position, long id) {
                File file = (File) adapter.getItem(position);
                // Identity comparison with the marker instance, not equals, so a real file with an
                // empty path is never mistaken for it.
                if (file == ROOT_FILE) {
                    adapter.changeData(mRootDir, true);
                } else if (file.isDirectory()) {
                    List<File> items = new ArrayList<File>();
                    // A root directory gets the marker as its up row, which leads back to the root
                    // list; any other directory gets its parent. For example, opening external
                    // storage shows the marker first, while opening a subfolder of it shows the
                    // storage directory first.
                    if (isFileAtRootDir(file)) {
                        items.add(ROOT_FILE);
                    } else {
                        items.add(file.getParentFile());
                    }
                    // listFiles returns null when the directory cannot be read; the listing then
                    // holds only the up row.
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            items.add(f);
                        }
                    }
                    // false makes getView draw row 0 as "..." instead of as the file it holds.
                    adapter.changeData(items, false);
                } else {
                    // Anything that is not a directory reaches the listener, and only if one has
                    // been set.
                    if (mListener != null) {
                        mListener.onFileSelected(file);
                    }
                }
            }
        });
    }
    
    /**
     * Matches by exact path string, so another spelling of the same directory is not treated as a
     * root.
     */
    private boolean isFileAtRootDir(File file) {
    	for (File f : mRootDir) {
    		if (f.getPath().equals(file.getPath())) {
    			return true;
    		}
    	}
    
        return false;
    }

    private static class FileAdapter extends BaseAdapter {
        private Context mContext;
        private List<File> mData = new ArrayList<File>();
        private boolean isRootDir;

        public FileAdapter(Context context) {
            mContext = context;
        }

        /**
         * Keeps the given list itself rather than a copy, then asks the list to redraw.
         */
        public void changeData(List<File> data, boolean isRootDir) {
            mData = data;
            this.isRootDir = isRootDir;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return isRootDir ? 1 : 2;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
        		convertView = LayoutInflater.from(mContext).inflate(R.layout.file_explorer_item, null);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
                        
            if (holder == null) {
                holder = new ViewHolder(convertView);
            }

            // Outside the root level, row 0 is the up entry, and it is always shown as "..." with
            // no icon, whatever file it holds.
            if (isRootDir || position != 0) {
                holder.populateView((File) getItem(position));
            } else {
                holder.populateView(null);
            }

            return convertView;
        }
        
        static class ViewHolder {

            final ImageView icon;
            final TextView name;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                name = (TextView) view.findViewById(R.id.name);
                name.setTextColor(sTextColor);
            }        

            public void populateView(final File file) {
            	if (file == null) {
            		name.setText("...");
            		icon.setVisibility(View.GONE);
            	} else {
	                String fileName = file.getName();
	                int iconResId;
	                if (file.isDirectory()) {
	                	// Unreadable and empty directories both get the empty-folder icon;
	                	// listFiles runs for each bound row, so every redraw touches the file
	                	// system.
	                	if (file.listFiles() == null || file.listFiles().length == 0) {
	                		iconResId = R.drawable.folder_empty;
	                	} else {
	                		iconResId = R.drawable.folder_full;
	                	}
	                } else {
	                	// Case-insensitive suffix check, so "Backup.ZIP" also gets the zip icon.
	                	if(fileName.toLowerCase().endsWith(ZIP_EXTENSION)) {
	                		iconResId = R.drawable.zip;
	                	} else {
		                	iconResId = R.drawable.file;
	                	}
	                }	                
	                name.setText(file.getName());
	                icon.setImageResource(iconResId);
	                // Made visible again because a reused row view may have hidden the icon while
	                // it showed "...".
	                icon.setVisibility(View.VISIBLE);
            	}
            }
        }
    }
}
