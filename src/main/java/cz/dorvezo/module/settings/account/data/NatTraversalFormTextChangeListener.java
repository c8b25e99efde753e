/*
 * Links the STUNUsername form field to the natTraversal spinner. getSourceKeys and
 * getDestinationKey name those two keys, and modify receives the edited source element plus
 * candidate destination elements. It renames spinner option 2 to match whether a username is
 * present, then restores the previous selection. When the username is empty, modify also disables
 * option 3 and moves the selection off it.
 */
package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.module.settings.ui.components.FormSpinnerArrayAdapter;
import cz.dorvezo.softphone.settings.FormTextChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adjusts the natTraversal spinner depending on whether STUNUsername has text:
 * with text the third option is titled "STUN Only", without text it is titled "STUN"
 * and the fourth option is disabled.
 */
public class NatTraversalFormTextChangeListener implements FormTextChangedListener {

    private List<String> mSourceList      = new ArrayList<String>();
    private List<String> mDestinationList;

    public NatTraversalFormTextChangeListener() {
        mSourceList.add("STUNUsername");

        mDestinationList = new ArrayList<String>();
        mDestinationList.add("natTraversal");
    }

    @Override
    public List<String> getDestinationKey() {
        return mDestinationList;
    }

    @Override
    public List<String> getSourceKeys() {
        return mSourceList;
    }
    @Override
    public void modify(FormElementGuiBase source, List<FormElementGuiBase> destinationList) {
        // With no destination elements there is nothing to adjust.
        if (destinationList == null) {
            return;
        }
        FormSpinner nattraversal = null;

        for (FormElementGuiBase destination : destinationList) {
            if (destination.getKey().equals("natTraversal")) {
                // The natTraversal element is assumed to be a FormSpinner; any other type makes
                // this cast throw.
                nattraversal = (FormSpinner) destination;
                break;
            }
        }

        if (nattraversal == null) {
            return;
        }
        
        String stunusername = source.getValue();
        // The position is read before renaming so it can be reapplied afterwards.
        int selected = nattraversal.getSelectedItemPosition();

        if (stunusername.length() > 0) {
            nattraversal.renameTitle(2, "STUN Only");
            nattraversal.setSelection(selected, true);
        } else {
            nattraversal.renameTitle(2, "STUN");
            FormSpinnerArrayAdapter aa = nattraversal.getFormAdapter();

            // Option 3 is about to be disabled, so a selection on it falls back to option 2 (for
            // example, selected 3 becomes 2).
            if (selected == 3) {
                selected = 2;
            }
            aa.setEnabled(3, false);
            nattraversal.setSelection(selected, true);
        }
    }

}
