package cz.dorvezo.softphone.settings;

import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;

import java.util.List;

/**
 * Listener for changes in dynamic forms.
 */
public interface FormTextChangedListener
{
    /**
     * Modify the destination if any of the source keys change.
     * 
     * @param source source element
     * @param elements all elements
     */
    void modify(FormElementGuiBase source, List<FormElementGuiBase> elements);

    /**
     * @return keys of the source elements whose value changes trigger the modify method
     */
    List<String> getSourceKeys();

    /**
     * @return keys of the destination elements
     */
    List<String> getDestinationKey();
}
