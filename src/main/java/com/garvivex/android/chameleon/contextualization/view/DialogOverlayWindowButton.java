/*
 * A ContextOverlayWindowButton that also carries a DialogOverlayWindowView.WindowButton value.
 * Callers set it with setButtonType and read it back with getDialogButtonType.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvivex.android.view.DialogOverlayWindowView;

public class DialogOverlayWindowButton extends ContextOverlayWindowButton {

    /**
     * Stays null until setButtonType is called, and getDialogButtonType returns it unchanged.
     */
    private DialogOverlayWindowView.WindowButton button_type;
    public void setButtonType(DialogOverlayWindowView.WindowButton value){
        this.button_type = value;
    }

    public DialogOverlayWindowView.WindowButton getDialogButtonType(){
        return this.button_type;
    }

    public DialogOverlayWindowButton(Context context) {
        super(context);
        initLayout();
    }

    public DialogOverlayWindowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DialogOverlayWindowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout(){
    }
}
