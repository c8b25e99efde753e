/*
 * Row holder for a group: label, calls and photo view references, plus the identifiers inherited
 * from ViewCall.
 */
package cz.dorvezo.module.dial.ui;

import android.widget.ImageView;
import android.widget.TextView;

public class GroupViewHolder extends ViewCall {
    public TextView label;
    public TextView calls;
    public ImageView photo;
}
