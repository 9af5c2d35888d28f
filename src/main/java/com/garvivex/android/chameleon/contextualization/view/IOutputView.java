package com.garvivex.android.chameleon.contextualization.view;

/**
 * Interface for our test views
 */
public interface IOutputView {
    /**
     * Appends text to the output.
     */
    public void addText(String text);
    /**
     * Empties the output; used by the ControlsView clear buttons.
     */
    public void clear();
}
