/*
 * Holds one quick dial button: an id fixed at construction, a name, a label, a callee and an
 * optional avatar bitmap. The setters replace null with empty defaults, and isValid requires a
 * non-empty name and a non-empty callee. Items travel between screens through putToIntent and
 * getFromIntent, which use matching string keys. When no avatar is set, getBitmapAvatar loads one
 * from storage by the item's id.
 */
package cz.dorvezo.module.quickdial.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.QuickDialUtil;

import java.io.Serializable;

/**
 * A data class that represents a single Quick Dial Button.
 * 
 */

public class QuickDialItem implements Serializable {
    private static final long serialVersionUID = -7302135747773978540L;

    public static final int ID_NO_ENTRY = -2;

    // serialization for intent
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_LABEL = "label";
    private static final String EXTRA_BITMAP = "bitmap";
    private static final String EXTRA_NUMBER = "number";

    private String mName = "";
    private String mLabel = "";
    private Callee mCallee = new Callee();
    private Bitmap mBitmapAvatar = null;
    /**
     * Final, so copy(int) is the only way to get the same data under another id.
     */
    private final int mId;

    public QuickDialItem(int id) {
        mId = id;
    }

    public QuickDialItem copy(int id) {
        QuickDialItem tempItem = new QuickDialItem(id);
        tempItem.mLabel = this.mLabel;
        tempItem.mName = this.mName;
        // The callee object is shared by reference between the two items, while the avatar goes
        // through Bitmap.createBitmap.
        tempItem.mCallee = this.mCallee;
        tempItem.mBitmapAvatar = this.mBitmapAvatar == null ? null : Bitmap
                .createBitmap(this.mBitmapAvatar);
        return tempItem;
    }

    public QuickDialItem copy() {
        return copy(mId);
    }

    public boolean isValid() {
        // Label and avatar play no part in validity.
        return !TextUtils.isEmpty(mName) && !mCallee.isEmpty();
    }

    public void putToIntent(Intent intent) {
        intent.putExtra(EXTRA_NAME, mName);
        intent.putExtra(EXTRA_ID, mId);
        intent.putExtra(EXTRA_LABEL, mLabel);
        intent.putExtra(EXTRA_BITMAP, mBitmapAvatar);
        // The callee is written as its canonical string and rebuilt with new Callee(String) in
        // getFromIntent.
        intent.putExtra(EXTRA_NUMBER, mCallee.canonical());
    }

    public static QuickDialItem getFromIntent(Intent intent) {
        // A missing id extra becomes 0; the string fields below bypass the setters, so missing
        // extras leave them null rather than "".
        QuickDialItem quickDialItem = new QuickDialItem(intent.getIntExtra(EXTRA_ID, 0));
        quickDialItem.mName = intent.getStringExtra(EXTRA_NAME);
        quickDialItem.mLabel = intent.getStringExtra(EXTRA_LABEL);
        quickDialItem.mCallee = new Callee(intent.getStringExtra(EXTRA_NUMBER));
        quickDialItem.mBitmapAvatar = intent.getParcelableExtra(EXTRA_BITMAP);

        return quickDialItem;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name == null ? "" : name;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label == null ? "" : label;
    }

    public Callee getCallee() {
        return mCallee;
    }

    public void setCallee(Callee callee) {
        mCallee = callee == null ? new Callee() : callee;
    }

    public Bitmap getBitmapAvatar() {
        if (mBitmapAvatar == null) {
            // If loadPhoto yields null the field stays null, so every later call tries the load
            // again.
            setBitmapAvatar(QuickDialUtil.loadPhoto(SoftphoneApplication.sInstance, getId()));
        }
        return mBitmapAvatar;
    }

    public void setBitmapAvatar(Bitmap bitmapAvatar) {
        this.mBitmapAvatar = bitmapAvatar;
    }

    @Override
    public String toString() {
        return "QuickDialItem [mId=" + mId + ", mName=" + mName + ", mLabel=" + mLabel + ", mCallee="
                + mCallee + ", mBitmapAvatar=" + mBitmapAvatar + "]";
    }
}
