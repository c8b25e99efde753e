/*
 * Supplies CallStates objects: one chosen from a call's state and the current list, and one for
 * groups.
 */
package cz.dorvezo.module.dial.ui;

import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.libsoftphone.data.Call;

import java.util.List;

public interface IWhitelabelCallActivity {

    public CallStates getCallStateFunctions(Call.State state, List<?> currentList);
    public CallStates getGroupStateFunctions();
}
