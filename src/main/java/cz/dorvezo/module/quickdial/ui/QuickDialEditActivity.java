/*
 * Edits one quick-dial entry (name, phone-type label, number and an optional square photo) and
 * keeps a live preview beside the fields. onCreate reads the QuickDialItem from the launching
 * intent and fills the fields. A photo can come from the gallery, the camera or a picked contact;
 * gallery and camera images pass through CropImageActivity before being scaled and shown. The
 * photo being edited lives in the static sPhoto, which the result handlers, state saving, preview
 * and save path all read and replace. Saving, from the menu or the back key, validates name and
 * number, stores or removes the photo by item id, writes the fields into the item and returns it
 * with RESULT_OK; deleting returns RESULT_REMOVED.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.Log;
import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.File;

public class QuickDialEditActivity extends SoftphoneActivity implements View.OnClickListener {

    private static final Log.Tag TAG = new Log.Tag(QuickDialEditActivity.class);
    
    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    protected static final int DIALOG_SELECT_LABEL = 1;
    protected static final int DIALOG_CUSTOM_LABEL = 2;
	protected static final int DIALOG_DELETE = 3;
    
    /**
     * Request codes that onActivityResult switches on to tell gallery, contact, camera and crop
     * results apart.
     */
    protected static final int REQUEST_PHOTO = 1;
    protected static final int REQUEST_CONTACT = 2;
    protected static final int REQUEST_CAMERA = 3;
    protected static final int REQUEST_CROP_PHOTO = 4;
    
    /**
     * RESULT_FIRST_USER is the first code Android leaves free for app results, so this cannot
     * collide with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_REMOVED = Activity.RESULT_FIRST_USER;
    
    /**
     * Columns of the contact-phone query in the REQUEST_CONTACT case; the index constants below
     * are positions in this array, so reordering it means changing them too.
     */
    private static final String[] PROJECTION = new String[] {
	    "_id", 
	    "display_name", 
	    "data2",
	    "data3", 
	    "data1", 
	    "is_super_primary",
	};
    
    private static final int NAME_COLUMN_INDEX = 1;
    private static final int TYPE_COLUMN_INDEX = 2;
    private static final int LABEL_COLUMN_INDEX = 3;
    private static final int NUMBER_COLUMN_INDEX = 4;
    
    /**
     * Sorts the contact's rows by data1, the column NUMBER_COLUMN_INDEX reads as the number.
     */
    private static final String ORDER = "data1 ASC";

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String PHOTO_STATE_KEY = "photo";
    private static final String LABEL_STATE_KEY = "label";

    private static final String IMAGE_FILE_NAME_DEFAULT = "camera";
    
    /**
     * Set by the contact pick callback only when the chosen row has a non-empty number; read to
     * decide whether to warn that the contact has no number.
     */
    private boolean isContactSelected = false;
	/**
	 * Together with mImageuri, records where the image handed to the crop screen came from:
	 * gallery results set the URI and clear the file, camera results do the reverse.
	 */
	private File mImageCaptureFile;
	private Uri mImageuri;
	/**
	 * selectPhotoCamera hands this path to the camera and the REQUEST_CAMERA branch checks the
	 * same path, so both sides must build it identically; each capture overwrites the last.
	 */
	private File getImageCaptureFile() {
		return new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME_DEFAULT);
	}
   /**
    * Kept so onPause can cancel the back-key confirmation.
    */
   protected Toast toast;

    /**
     * Holds the photo being edited for every instance; null means no photo. After cropping it is
     * read directly instead of from the result intent, and onDestroy recycles it.
     */
    public static Bitmap sPhoto;
    
    private ImageView mPhotoView;
    private EditText mNameTextField;
    private Button mLabelButton;
    private EditText mLabelTextField;
    private EditText mNumberTextField;
    
    private TextView mNameTextView;
    private TextView mLabelTextView;
    private ImageView mRemoveIcon;
    
    private QuickDialItem mItem;
    
	/**
	 * Shown while the gallery or camera starts; onResume dismisses it when the user comes back.
	 */
	private ProgressDialog myProgressDialog = null;
	/**
	 * Armed by a first back press with invalid input; any edit to name or number disarms it, so
	 * the confirmation starts over.
	 */
	private boolean isBackKeyPressed = false;
    
    protected void scalePhotoIfNeeded() {
        if (sPhoto == null) 
        	return;
        
        int width, height;
 
        width = sPhoto.getWidth();
        height = sPhoto.getHeight();
        
        int size[] = ThemeManager.getSilhouetteSize();
        if (size == null)
        {
        	int side = getResources().getDimensionPixelSize(R.dimen.photo);
            size = new int[]{side, side};
        }
           
        // Only shrinks: a 50x80 photo inside a 100x100 target skips this block and is just cropped
        // to 50x50 below.
        if (width > size[0] || height > size[1]) {
            float w = size[0];
            float h = size[1];
            
            // Scale so that the smaller side fits; the rest is cropped below
            float scale = w / width;
            // Example with a 400x300 photo and 100x100 target: w/width is 0.25 and h/height about
            // 0.333 is larger, so the bitmap becomes 133x100 after the +0.5 rounding.
            if (scale < h / height)
                scale = h / height;
            
            sPhoto = Bitmap.createScaledBitmap(sPhoto, 
                    (int) (width * scale + 0.5), 
                    (int) (height * scale + 0.5), 
                    true);
        }
        
        width = sPhoto.getWidth();
        height = sPhoto.getHeight();
        
        // Trims the longer side evenly; the 133x100 bitmap keeps a 100x100 square starting at x =
        // (133-100)/2 = 16.
        if (width > height)
            sPhoto = Bitmap.createBitmap(sPhoto, 
                    (width - height) / 2, 0, height, height);
        else if (width < height)
            sPhoto = Bitmap.createBitmap(sPhoto, 
                    0, (height - width) / 2, width, width);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Any non-OK result, a cancelled crop included, leaves the current photo and fields as
		// they are.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case REQUEST_PHOTO: {
				if (data == null) {
					return;
				}

				// The gallery image is not shown yet; it is forwarded to the crop screen and
				// applied only when REQUEST_CROP_PHOTO comes back.
				try {
					mImageCaptureFile = null;
					mImageuri = data.getData();
					Intent intent = new Intent(QuickDialEditActivity.this, CropImageActivity.class);
					intent.putExtra("INTENT_EXTRA_URI", mImageuri);
					startActivityForResult(intent, REQUEST_CROP_PHOTO);
				} catch (Exception e) {
					Log.error(TAG, "%s", e);        	
					Toast.makeText(QuickDialEditActivity.this, R.string.getting_photo_failed, Toast.LENGTH_LONG).show();
				}
				return;
			}
				
			case REQUEST_CONTACT: {
				final Uri uri = data.getData();
	            // Matches the contact-phone lookup selection against the last segment of the
	            // picked contact URI to get that contact's phone rows.
	            final String[] parameters = { uri.getLastPathSegment() };
	        
	            final String selection = Contact.Phone.Lookup.getSelection();
	
	            final ContentResolver resolver = getContentResolver();
	            final Cursor cursor = resolver.query(Contact.Phone.CONTENT_URI, 
	            		PROJECTION,
	                    selection,
	                    parameters, ORDER);
	            // With no cursor the switch is left and nothing is changed.
	            if (cursor == null)
	            	break;
	            
				final AlertDialog popup = Contact.Phone.getDefault(this, cursor,
						new Contact.Phone.OnPickListener() {
							// Fills photo, name, both label controls and number from the chosen
							// row; the cursor must still be open here, which is why it is closed
							// in the dismiss listener rather than right after getDefault.
							public void onPick(int position) {
			            		sPhoto = Contact.Utils.getPhoto(resolver, Contact.Utils.getContactUri(uri));
			                    scalePhotoIfNeeded();
			                    setPhotoView();

								cursor.moveToPosition(position);
		                    	int type = cursor.getInt(TYPE_COLUMN_INDEX);
		                    	String label = cursor.getString(LABEL_COLUMN_INDEX);
		                    	mNameTextField.setText(cursor.getString(NAME_COLUMN_INDEX));
		
		                    	CharSequence selectedLabel = Contact.Utils.getPhoneLabel(QuickDialEditActivity.this, type, label);
		                    	mLabelButton.setText(selectedLabel);
		                    	mLabelTextField.setText(selectedLabel);
		                    	
		                    	if(! TextUtils.isEmpty(cursor.getString(NUMBER_COLUMN_INDEX)))
		                    		isContactSelected = true;
		                    	
		                    	mNumberTextField.setText(cursor.getString(NUMBER_COLUMN_INDEX));
		                    	// The errors are cleared after the setText calls because the field
		                    	// watchers may have just flagged them while the text changed.
		                    	mNameTextField.setError(null);
		                    	mNumberTextField.setError(null);
							}
						});
				
				// Without a dialog the cursor is closed at once, and the warning appears unless
				// the pick flag is already true.
				if (popup == null) {
					cursor.close();
					if (isContactSelected == false)
					{
						// If contact has no phone number
						Toast.makeText(QuickDialEditActivity.this, R.string.import_contact_no_number, Toast.LENGTH_LONG).show();
					}
				}
				else {
					popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    	public void onDismiss(DialogInterface dialog) {
							cursor.close();
						}
				    });
				}
					
			    return;		
			}
				
			case REQUEST_CAMERA: {
				try {
					// The camera writes to the fixed file given in selectPhotoCamera, so the
					// result intent is not read; if that file is absent nothing happens.
					mImageCaptureFile = getImageCaptureFile();
					if( mImageCaptureFile.exists()) 
					{
						mImageuri = null;
						Intent intent = new Intent();
				        intent.setClass(this, CropImageActivity.class);
						intent.putExtra("INTENT_EXTRA_URI", Uri.fromFile(getImageCaptureFile()));
						startActivityForResult(intent, REQUEST_CROP_PHOTO);
					}
				}  catch (Exception e) {
					Log.error(TAG, "%s", e);        	
					Toast.makeText(QuickDialEditActivity.this, R.string.reading_camera_output_failed, Toast.LENGTH_LONG).show();
				}
				return;
			}
				
			case REQUEST_CROP_PHOTO: {
				try {
	        		// Works on whatever sPhoto holds when the crop screen returns; scaling errors
	        		// are reported with a toast.
	        		scalePhotoIfNeeded();
	        		setPhotoView();
				} catch (Exception e) {
					Log.error(TAG, "%s", e);        	
					Toast.makeText(QuickDialEditActivity.this, R.string.getting_crop_failed, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(PHOTO_STATE_KEY, sPhoto);
		// Saves whichever label control the setting makes active, so the value matches what
		// saveQuickDial would store.
		outState.putString(LABEL_STATE_KEY, 
			    (Settings.quickDialDescriptionEditText ? mLabelTextField : mLabelButton).getText().toString());
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
        sPhoto = (Bitmap) savedInstanceState.getParcelable(PHOTO_STATE_KEY);
        setPhotoView();

        // One saved string restores both label controls, keeping them in step.
        mLabelButton.setText(savedInstanceState.getString(LABEL_STATE_KEY));
    	mLabelTextField.setText(savedInstanceState.getString(LABEL_STATE_KEY));
        
	}
	
	//On finish from activity, making sure keyboard close
	private void cleanOnFinish() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNameTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mLabelTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mNumberTextField.getWindowToken(), 0);
	}
	
	@Override
	public void finish() {
		// Hides the keyboard before the window closes, on every path that finishes this screen.
		cleanOnFinish();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// During a configuration change the static bitmap is kept for the recreated instance;
		// otherwise it is recycled and cleared so the next editor starts empty.
		if(sPhoto != null && !isChangingConfigurations()) {
			sPhoto.recycle();
			sPhoto = null;
			System.gc();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mItem = QuickDialItem.getFromIntent(intent);
        // Without an item in the intent there is nothing to edit, so the screen finishes before
        // any layout is set.
        if (mItem == null) {
        	finish();
            return;
        }
        
        setContentView(R.layout.quick_dial_edit);
        
        // An item without a label is treated as new and, if a caption is configured, gets the
        // alternative caption.
        if (Settings.quickdialNewCaption != 0 && TextUtils.isEmpty(mItem.getLabel()))
        	setTextViewString(R.id.quick_dial_caption, Settings.quickdialNewCaption);
        
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mNameTextField = (EditText) findViewById(R.id.name_edit);
        mLabelButton = (Button) findViewById(R.id.label_button);
        mLabelTextField = (EditText) findViewById(R.id.label_edit);
        mNumberTextField = (EditText) findViewById(R.id.number_edit);
        
        mNameTextView = (TextView) findViewById(R.id.name);
        mLabelTextView = (TextView) findViewById(R.id.label);
        mRemoveIcon = (ImageView) findViewById(R.id.remove_icon);
        
        mRemoveIcon.setImageDrawable(Assets.Images.generalCharX.asDrawable());
        
        Bitmap qdbutton = ThemeManager.getQuickDialButton();
        // Preview text sizes follow the theme button height, or 60 without one: 60*100/65 = 92,
        // then 92*27/3/100 = 8 px for the name and 8*5/6 = 6 px for the label, all integer
        // division.
        int buttonHeight = qdbutton == null ? 60 : qdbutton.getHeight();
        int buttonWithoutShadow = buttonHeight * 100 / 65;
        
        int nameSize = buttonWithoutShadow * 27 / 3 / 100;
        mNameTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
    	mLabelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
    	mLabelTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
    	mNumberTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        mLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize * 5 / 6);
        
        mRemoveIcon.setOnClickListener(this);
        mPhotoView.setOnClickListener(this);
        mLabelButton.setOnClickListener(this);

        processButton(R.id.contacts, Assets.Images.quickDialContacts.asDrawable());
        processButton(R.id.camera, Assets.Images.quickDialCamera.asDrawable());
        processButton(R.id.delete, Assets.Images.quickDialDelete.asDrawable());
        
        // Building screen
        int h = Util.getCurrentScreenHeight();     
        int w = Util.getCurrentScreenWidth();
        
        // Setting Photo Panel Layout
        View photoLayout = findViewById(R.id.photo_view);
        // On an 800 px tall screen the photo panel gets 104 px top padding and 320 px height;
        // LinearLayout.LayoutParams are applied only when the parent is a LinearLayout.
        photoLayout.setPadding(0, h * 13 / 100, 0, 0);
        if (photoLayout.getParent() instanceof android.widget.LinearLayout)
        {
        	LinearLayout.LayoutParams param;
        	param = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.FILL_PARENT, 
            		h * 40 / 100
            );
        	photoLayout.setLayoutParams(param);    	
        }
    	
    	// Setting Editor Panel Layout 
        View numberLayout = findViewById(R.id.number_view);
        if (numberLayout.getParent() instanceof android.widget.LinearLayout)
        {
	    	LinearLayout.LayoutParams param;
	    	param = new LinearLayout.LayoutParams(
	        		w * 85 / 100,
	        		LinearLayout.LayoutParams.WRAP_CONTENT
	        );
	    	// The number panel is 85% of the screen wide with 4% of its height as margin above and
	    	// below.
	    	param.setMargins(0, h * 4 / 100, 0 , h * 4 / 100);
	    	numberLayout.setLayoutParams(param);
        }
    	
    	// Set TextfieldLayout
    	
    	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        		w * 85 / 100,
        		LinearLayout.LayoutParams.WRAP_CONTENT
        );
    	// Both fields share one params object, 85% of screen width.
    	mNameTextField.setLayoutParams(param);
    	mLabelTextField.setLayoutParams(param);    	
    	
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
    	// Replaces free text entry with the account's dialer key listener when only numbers may be
    	// dialed.
    	if (Settings.dialingNumberOnly)
    		mNumberTextField.setKeyListener(Settings.accountManagement.getDialerKeyListener());
    	// Filled before its watcher is attached, so the initial value raises no error.
    	mNumberTextField.setText(mItem.getCallee().isEmpty() ? "" : mItem.getCallee().canonical());
    	

        // Number Textfield listener
    	mNumberTextField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
    		public void beforeTextChanged(CharSequence s, int start,
    				int count, int after) { }
            // Each change refreshes the photo view, since an empty number switches the placeholder
            // between the add-photo and silhouette images.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	setPhotoView();
            	if (s.length() == 0) 
            		mNumberTextField.setError(getString(R.string.invalid_number));
            	else 
            		mNumberTextField.setError(null);
        	    isBackKeyPressed = false;
            }
        });

    	// Setting widgets
		
		int iconSize[] = ThemeManager.getSilhouetteSize();
		// The photo view takes the theme silhouette size only when exactly two values are given.
		if( iconSize != null && iconSize.length == 2 )
		{
			mPhotoView.getLayoutParams().width = iconSize[0];
			mPhotoView.getLayoutParams().height = iconSize[1];
		}
	    	    	
    	// Loaded after the number is filled so setPhotoView can pick the right placeholder when no
    	// photo is stored.
    	sPhoto = QuickDialUtil.loadPhoto(this, mItem.getId());
        setPhotoView();
        
     // Name Textfield listener
    	mNameTextField.addTextChangedListener(new TextWatcher() {
    		public void afterTextChanged(Editable s) {}
    		public void beforeTextChanged(CharSequence s, int start,
    				int count, int after) { }
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (s.length() != 0) {
    				mNameTextView.setText(s);
    				
    				// Result intentionally discarded
    				s.toString().getBytes();
    				
    				// Keeps the name preview to two lines.
    				TextUtil.limitTextViewLines(mNameTextView, 2);
    				mNameTextField.setError(null);
    			} 
    			else
    			{
    				mNameTextView.setText(R.string.empty);
    				mNameTextField.setError(getString(R.string.invalid_name));
    			}
    		    isBackKeyPressed = false;
    		}
    	});

    	
    	//Label listener
    	mLabelTextField.addTextChangedListener(new TextWatcher() {
    		public void afterTextChanged(Editable s) {}
    		public void beforeTextChanged(CharSequence s, int start,
    				int count, int after) { }
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The label preview is hidden while the label is empty.
				mLabelTextView.setText(s.length() != 0 ? s : "");
    			mLabelTextView.setVisibility(s.length() != 0 ? View.VISIBLE : View.GONE);
    		}
    	});

        // These setText calls come after the watchers are attached, so they also fill the
        // previews; an empty name is skipped, leaving no error showing at start.
        if (!TextUtils.isEmpty(mItem.getName())) {
    		mNameTextField.setText(mItem.getName());
        }
        
        if (!TextUtils.isEmpty(mItem.getLabel())) {
        	mLabelButton.setText(mItem.getLabel());
        	mLabelTextField.setText(mItem.getLabel());    		
        } else {
    		// Unlabelled items get the configured default description, or empty text.
    		CharSequence defaultLabel = Settings.defaultQuickdialDescription;
            if (TextUtils.isEmpty(defaultLabel))
            	defaultLabel = "";
    		
    		mLabelButton.setText(defaultLabel);
    		mLabelTextField.setText(defaultLabel);
    	}
    }
	
   /**
    * Wires an ImageButton to this activity's onClick with a themed image and fixed 5 px padding.
    */
   private void processButton(int id, Drawable imageDrawable)
	{
		ImageButton button = (ImageButton)findViewById(id);
		button.setOnClickListener(this);
		button.setImageDrawable(imageDrawable);

    	int padding = 5;
        button.setPadding(padding, padding, padding, padding);
	}

   	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SELECT_LABEL: {
				final String[] labels = getResources().getStringArray(android.R.array.phoneTypes);
	        	Dialog d = new AlertDialog.Builder(this)
		        	.setCustomTitle(Util.createDialogTitle(this, getString(R.string.select_label)))
				    .setItems(labels, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
			        		// The last phoneTypes entry opens the custom-label dialog. Only the
			        		// button text changes here, so the choice is saved only when the
			        		// button is the active label control.
			        		if (which == labels.length - 1) {
			        			showDialog(DIALOG_CUSTOM_LABEL);
			        		} else {
			        			mLabelButton.setText(labels[which]);
			        		}
			        	}
				    }).create();
	        	
	        	return d;
			}
		
			case DIALOG_CUSTOM_LABEL: {
				final EditText labelView = new EditText(this);
				labelView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				
	        	Dialog d = Util.createAlertDialog(this,
	        			R.string.custom_label,
	        			labelView,
	        			R.string.cancel,
	        			null,
	        			R.string.ok,
	        			new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        					// Like the list choice, sets only the button, not the label text
	        					// field.
	        					mLabelButton.setText(labelView.getText());
	        				}			        				
	        			});
	        	return d;
			}
		 case DIALOG_DELETE:{
			 	Dialog d = Util.createAlertDialog(this,
	        			R.string.delete,
	        			R.string.delete_quickdial,
	        			R.string.cancel,
	        			null,
	        			R.string.delete,
	        			new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        					// Confirmed delete goes straight to clearEntry.
	        					clearEntry();				        					
	        				}
	        			});
	        	return d;
				
			}
		
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.quick_dial_edit, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	private void clearEntry() {
	    // Removes the stored photo for this item id and finishes with RESULT_REMOVED and no result
	    // intent, so no updated item is returned.
	    QuickDialUtil.removePhoto(this, mItem.getId());
	
	    setResult(RESULT_REMOVED);
	    finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if (item.getItemId() == R.id.menu_save) {
			// With invalid input saveQuickDial has already flagged the fields and the screen stays
			// open.
			if (saveQuickDial())
				exit();
		} 
		else if (item.getItemId() == R.id.menu_cancel) {
            finish();
		} 
		else return super.onOptionsItemSelected(item);
		return true;
	}
	
	protected void exit() {
		Intent intent = new Intent();
		// Returns the item as updated by saveQuickDial.
		mItem.putToIntent(intent);
		setResult(RESULT_OK, intent);
        finish();
	}
	
	protected void selectPhotoGallery() {
		// The dialog stays until onResume; only a missing picker is caught and reported.
		myProgressDialog = ProgressDialog.show(this,	null, 
				getString(R.string.loading), true, true);
		try
		{
			Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PHOTO);
		}
		catch (ActivityNotFoundException e)
		{
			hideProgressDialog();
			Toast.makeText(this, R.string.photo_picker, Toast.LENGTH_LONG).show();
		}
	}

	
	public void onClick(View v) {
		if (v.getId() == R.id.photo) {
			selectPhotoGallery();
		}
		else  if(v.getId() == R.id.label_button) { 
        	showDialog(DIALOG_SELECT_LABEL);
		}
		else  if(v.getId() == R.id.remove_icon) { 
	        // Clears the photo in memory only; the stored photo is removed when saving with a null
	        // sPhoto.
	        sPhoto = null;
	        setPhotoView();
		}
		else  if(v.getId() == R.id.contacts) {
			startActivityForResult(new Intent(this, ContactListActivity.class).setAction(Intent.ACTION_PICK), REQUEST_CONTACT);
		}
		else  if(v.getId() == R.id.camera) {
			selectPhotoCamera();
		}
		else  if(v.getId() == R.id.delete) {
			showDialog(DIALOG_DELETE);
		}
		
	}
	
	protected void selectPhotoCamera() {
		// Unlike the gallery path, any exception while starting the camera is caught.
		myProgressDialog = ProgressDialog.show(this,	null, 
				getString(R.string.loading), true, true);
		try
		{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra("output", Uri.fromFile(getImageCaptureFile()));
			startActivityForResult(intent, REQUEST_CAMERA);
		}
		catch (Exception e)
		{
			hideProgressDialog();
			Toast.makeText(this, R.string.cannot_start_camera, Toast.LENGTH_LONG).show();
		}
	}
	
	protected boolean saveQuickDial() {
	    if (!isInputValid()) {
	        highLightError();
	        
	        return false;
	    }
	    
	    // The photo is written or removed immediately by item id; the text fields only update
	    // mItem, which exit returns.
	    if( sPhoto != null ) 
	    	QuickDialUtil.savePhoto(this, sPhoto, mItem.getId());
	    else 
	    	QuickDialUtil.removePhoto(this, mItem.getId());

	    mItem.setName(mNameTextField.getText().toString());
	    
	    // Result intentionally discarded
	    mNameTextField.getText().toString().getBytes(); 
	    
    	// Reads the label from whichever control the setting makes active.
    	mItem.setLabel((Settings.quickDialDescriptionEditText ? mLabelTextField : mLabelButton).getText().toString());
	    mItem.setCallee(new Callee(mNumberTextField.getText().toString()));
	    
	    return true;
	}
	
	/**
	 * Valid means non-empty name and number; the label may be empty.
	 */
	private boolean isInputValid() {
	    return mNameTextField.getText().length() != 0 && 
	    	mNumberTextField.getText().length() != 0;
	}
	
	private void highLightError() {
	    if (mNameTextField.getText().length() == 0)
	    	mNameTextField.setError(getString(R.string.invalid_name));
	    if (mNumberTextField.getText().length() == 0) 
	    	mNumberTextField.setError(getString(R.string.invalid_number));
	}
	
	@Override
    public void onBackPressed() {
		// Valid input saves and returns the item. Otherwise the first press only warns, and the
		// second leaves through the default back handling with no result set here.
		if (saveQuickDial())
			exit();
		else
		{
			if(isBackKeyPressed == true)
			{
			       super.onBackPressed();
			}
			else
			{
			   toast = Toast.makeText(this, R.string.back_key_exit_confirm, Toast.LENGTH_LONG);
			   toast.show();

			   isBackKeyPressed = true;    	        	
			}    
		} 
    }

	public void setPhotoView() {
		
		Drawable drawable;
		LinearLayout.LayoutParams param;
		
		// A recycled bitmap counts as no photo. The photo is sized to 90% of the theme button,
		// e.g. 100x80 gives 90x72, or wraps content without a button image.
		if (sPhoto != null && !sPhoto.isRecycled() ) {
			drawable = new RoundedBitmapDrawable(sPhoto, 5.0F);
			Bitmap bitmap = ThemeManager.getQuickDialButton();
			int h = bitmap == null ? LinearLayout.LayoutParams.WRAP_CONTENT : bitmap.getHeight() - bitmap.getHeight() / 10;
			int w = bitmap == null ? LinearLayout.LayoutParams.WRAP_CONTENT : bitmap.getWidth() - bitmap.getWidth() / 10;
			param = new LinearLayout.LayoutParams(w, h);
			mPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			mRemoveIcon.setVisibility(View.VISIBLE);
		}
		else {
			mRemoveIcon.setVisibility(View.INVISIBLE);
			drawable = TextUtils.isEmpty(mNumberTextField.getText()) ? ThemeManager.getAddPhoto() 
					: ThemeManager.getSilhouettePhoto();
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		if (mPhotoView.getParent() instanceof android.widget.LinearLayout)
			mPhotoView.setLayoutParams(param);
		
		Util.setBackgroundDrawable(mPhotoView, drawable);
	}
	
	private void hideProgressDialog()
	{
		// Nulling after dismiss makes repeated calls harmless.
		if (myProgressDialog != null)
		{
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		hideProgressDialog();
		super.onResume();
		}
	
	@Override
	protected void onPause() {
		// Cancels the back-key confirmation so it does not linger after leaving.
		if (toast != null) {
			toast.cancel();
		}
		super.onPause();
	}
    
	@Override
	public String getName() {
		return "Quick Dial - Edit";
	}
}
