/*
 * A TextFieldSkin for PasswordField whose maskText either replaces every character with a bullet
 * or returns the text unchanged, depending on covertFlag. The constructor sets existing text again
 * so that its first display passes through this skin's masking.
 */
package com.lorrivel.sjwsa.ui;

import javafx.scene.control.PasswordField;
import javafx.scene.control.skin.TextFieldSkin;

/**
 * A password field skin that shows the password while the covert flag is off (the "eye").
 */
public class PasswordFieldSkin extends TextFieldSkin {

    private static final char BULLET = '\u25CF';

    private boolean covertFlag = true;

    public PasswordFieldSkin(PasswordField aPasswordField) {
        super(aPasswordField);
        String text = aPasswordField.getText();
        // Clearing the text first forces a change; setting the same text alone would not redraw it
        // through maskText.
        if (text != null && !text.isEmpty()) {
            aPasswordField.setText("");
            aPasswordField.setText(text);
        }
    }

    /**
     * The skin masks the text as it is set next, so the field's text is set again after this.
     */
    public void setCovertFlag(boolean aCovertFlag) {
        covertFlag = aCovertFlag;
    }

    @Override
    protected String maskText(String aText) {
        // Gives one bullet per character, so "abc" shows as three bullets; with the flag off the
        // text shows as typed.
        return covertFlag ? String.valueOf(BULLET).repeat(aText.length()) : aText;
    }
}
