/*
 * Validates one EditText as the user types and reports the result to a ConsistencyObserver.
 * Android calls beforeTextChanged and then afterTextChanged on each edit. The first keeps the
 * previous text. The second regroups activation codes into dash-separated blocks of five, runs
 * checkConsistency and notifies the observer. checkConsistency picks its rules by the field's view
 * id: a username must be non-empty, an activation code needs the regex and the token's checksum, a
 * serial number needs the regex and a character limit, and any other field needs the regex, a
 * UTF-8 byte limit and, if paired, a match with the other field. The result lives in isConsistent
 * and shows as an ok or exclamation icon on the right, beside a left icon chosen from the hint.
 * setConsistencyObserver must run before the first edit, since afterTextChanged and the activation
 * check use the observer and its token.
 */
package com.selrira.secovid.consistency;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selrira.secovid.R;
import com.selrira.secovid.SecOVIDsoftToken;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class SecovidTextWatcher implements TextWatcher {

    /**
     * Pattern the whole text must match. The first two constructors turn null into ".*", while the
     * third leaves it null, which only the maxLength == 0 branches handle.
     */
    private String regex;
    /**
     * Field being validated; its view id selects which rules checkConsistency applies.
     */
    private EditText editText;
    /**
     * Field whose text must equal this one; only compared when this watcher is the main field,
     * that is isAdditionalField is false.
     */
    private EditText compareEditText;
    /**
     * Upper length limit, where 0 means no limit; it counts characters for the serial number and
     * UTF-8 bytes for the other fields.
     */
    private int maxLength;
    /**
     * Last result of the checks; most branches flip it only on a real change, so the observer is
     * notified once per transition there.
     */
    private boolean isConsistent;
    private boolean isAdditionalField;
    /**
     * Only stored and returned by isCombinedConsistency; no check in this class reads it.
     */
    private boolean combinedConsistency;
    private boolean showHints;
    private ConsistencyObserver consistencyObserver;
    /**
     * Text before the current user edit, set in beforeTextChanged; afterTextChanged compares
     * lengths with it to tell typing from deleting.
     */
    private String mText;
    /**
     * False only while afterTextChanged writes the regrouped activation code back with setText, so
     * the nested callback just resets it and mText keeps the user's own previous text.
     */
    private boolean addCharacter = true;
    /**
     * Left icon picked in setLeftDrawable; stays null when no hint or id matches, so no left icon
     * is drawn.
     */
    private Drawable leftDrawable;
    private Drawable okDrawable;
    private Drawable exclamationDrawable;
    /**
     * Token from the observer that verifies the activation code checksum; null until
     * setConsistencyObserver is called.
     */
    private SecOVIDsoftToken mToken;

    /**
     * Returns 0 when built with the third constructor, meaning no limit.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * The SecovidTextWatcher checks if a regex respectively if another field has the same char sequence
     *
     * @param editText           the edittext object
     * @param compareEditText    the edittext object to compare the text with
     * @param isAdditionalField  boolean to distinguish if it is the main field or the reenter field
     * @param regex              the regex to be checked
     * @param maxLength          the maximum length of the input field
     * @param showHints          the constraint if hints should be shown
     */
    public SecovidTextWatcher(EditText editText, EditText compareEditText, boolean isAdditionalField, String regex,
                              int maxLength, boolean showHints) {

        this.editText = editText;
        this.compareEditText = compareEditText;
        this.isAdditionalField = isAdditionalField;
        this.combinedConsistency = false;
        this.showHints = showHints;

        // ".*" matches any text, so with a null argument the regex never rejects input.
        if (regex != null) {
            this.regex = regex;
        } else {
            this.regex = ".*";
        }
        this.maxLength = maxLength;
        // Both status icons are loaded once and reused by every check; only which one sits on the
        // right changes.
        exclamationDrawable = editText.getResources().getDrawable(R.drawable.exclamation);
        okDrawable = editText.getResources().getDrawable(R.drawable.greenhook);
        setLeftDrawable();
    }

    /**
     * The SecovidTextWatcher checks if a specific regex has been applied to a input field
     *
     * @param editText            the edittext object
     * @param regex               the regex to be checked
     * @param maxLength           the maximum length of the input field
     * @param showHints           the constraint if hints should be shown
     * @param combinedConsistency the constraint if combined consistency should be used
     */
    public SecovidTextWatcher(EditText editText, String regex, int maxLength, boolean showHints,
                              boolean combinedConsistency) {

        this.editText = editText;
        this.combinedConsistency = combinedConsistency;
        this.isAdditionalField = false;
        this.showHints = showHints;
        if (regex != null) {
            this.regex = regex;
        } else {
            this.regex = ".*";
        }
        this.maxLength = maxLength;
        exclamationDrawable = editText.getResources().getDrawable(R.drawable.exclamation);
        okDrawable = editText.getResources().getDrawable(R.drawable.greenhook);
        setLeftDrawable();
    }

    /**
     * Leaves regex null and maxLength 0, so ordinary fields fall to the blank-text check and
     * activation codes are accepted without a checksum.
     */
    public SecovidTextWatcher(EditText editText, boolean showHints,
                              boolean combinedConsistency) {

        this.editText = editText;
        this.combinedConsistency = combinedConsistency;
        this.isAdditionalField = false;
        this.showHints = showHints;
        exclamationDrawable = editText.getResources().getDrawable(R.drawable.exclamation);
        okDrawable = editText.getResources().getDrawable(R.drawable.greenhook);
        setLeftDrawable();
    }

    public String getRegex() {
        return this.regex;
    }

    public boolean isCombinedConsistency() {
        return combinedConsistency;
    }

    /**
     * Compares the hint with known string resources, except for the new-PIN field, which is
     * matched by id; the first match wins and all PIN variants share one icon.
     */
    public void setLeftDrawable() {

        if (editText.getHint().equals(editText.getResources().getString(R.string.activation_activation_code))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.activation);
        } else if (editText.getId() == R.id.input_new_pin) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.pin1);
        } else if (editText.getHint().equals(editText.getResources().getString(R.string.reenter_pin))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.pin1);
        } else if (editText.getHint().equals(editText.getResources().getString(R.string.change_pin_new_pin))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.pin1);
        } else if (editText.getHint().equals(editText.getResources().getString(R.string.activation_pin_new_reenter))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.pin1);
        } else if (editText.getHint().equals(editText.getResources().getString(R.string.change_pin_current_pin))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.pin1);
        } else if (editText.getHint().equals(editText.getResources().getString(R.string.activation_serial_number))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.serial_number);
        } else if (editText.getHint().equals(editText.getResources().getString(R.string.username))) {
            leftDrawable = editText.getResources().getDrawable(R.drawable.user);
        }
    }

    /**
     * Getter-Method for the Edit-Text
     *
     * @return the edit-text field
     */
    public final EditText getEditText() {
        return editText;
    }

    /**
     * Getter-Method for the Consistency Flag
     *
     * @return true if input field is consistent, otherwise false
     */
    public final boolean isConsistent() {
        return isConsistent;
    }

    /**
     * Getter-Method for the isAdditionalField flag
     *
     * @return true if the input field is the additional field to be compared with
     */
    public final boolean isAdditionalField() {
        return isAdditionalField;
    }

    /**
     * Getter-Method for the additional field
     *
     * @return the additional field to be compared with
     */
    public EditText additionalField() {
        return compareEditText;
    }

    /**
     * Setter-Method for the ConsistencyObserver
     *
     * @param consistencyObserver the consistencyObserver to notify
     */
    public final void setConsistencyObserver(ConsistencyObserver consistencyObserver) {

        // Must be called before any text is entered, since afterTextChanged notifies this observer
        // and the activation check uses the token it supplies.
        this.consistencyObserver = consistencyObserver;
        mToken = this.consistencyObserver.getToken();
    }

    /**
     * Lets the observer overwrite the flag; the next checkConsistency may change it again.
     */
    public final void setConsistent(boolean consistent) {
        isConsistent = consistent;
    }

    @Override
    public final void afterTextChanged(Editable s) {

        //checks the user inputs after each entered character
        if (editText.getId() == R.id.input_activation_number && addCharacter) {
            // Works on the dash-free text so the dashes can be placed again after each edit.
            String text = s.toString().replace("-", "");
            int currentCursorPosition = editText.getSelectionStart();
            boolean charAdded = false;
            // A longer text than the snapshot means the user typed or pasted; anything else is
            // handled as a deletion.
            if (s.length() > mText.length()) {
                charAdded = true;
            } else {
                //delete char
                if (currentCursorPosition == 5 || currentCursorPosition == 11 || currentCursorPosition == 17) {
                    // position / 6 dashes stand before the cursor, so the digit in front of the
                    // removed dash is at position - dashesBefore - 1 of the dash-free text
                    int dashesBefore = currentCursorPosition / 6;
                    // For example, backspacing the dash in "ABCDE-F" leaves the cursor at 5,
                    // dashesBefore is 0, so index 4 ('E') is dropped and the text becomes "ABCDF".
                    text = text.substring(0, currentCursorPosition - dashesBefore - 1) + text.substring(currentCursorPosition - dashesBefore);
                }
            }
            // Each inserted dash lengthens the string, so indexes 5, 11 and 17 fall after full
            // blocks of five: twenty characters become "ABCDE-FGHIJ-KLMNO-PQRST", 23 in all, and
            // text of five or fewer characters gets no dash.
            for (int i = 0; i < text.length(); i++) {
                if (i == 5 || i == 11 || i == 17) {
                    text = text.substring(0, i) + "-" + text.substring(i);
                }
            }
            // Cleared before setText because setText fires this watcher again; the nested call
            // takes the !addCharacter branch, resets the flag and checks the formatted text.
            addCharacter = false;
            editText.setText(text);
            // restore cursor position
            if (charAdded) {
                // Equal lengths mean regrouping added no dash; a cursor at 6, 12 or 18 would sit
                // before the new character, so typing X at 5 in "ABCDE-FGH" gives cursor 6 in
                // "ABCDE-XFGH" and the cursor moves to 7.
                if (s.length() == text.length()) {
                    if (currentCursorPosition == 6 || currentCursorPosition == 12 || currentCursorPosition == 18) {
                        editText.setSelection(currentCursorPosition + 1);
                    } else {
                        editText.setSelection(currentCursorPosition);
                    }
                } else {
                    // Regrouping lengthened the text, as when typing F after "ABCDE" gives
                    // "ABCDE-F", so the cursor moves from 6 to 7, past the new dash.
                    editText.setSelection(currentCursorPosition + 1);
                }
            } else {
                if (s.length() == text.length()) {
                    // Deleting F from "ABCDE-FGH" leaves the cursor at 6 with no change in length,
                    // and it moves to 5, in front of the dash.
                    if (currentCursorPosition == 6 || currentCursorPosition == 12 || currentCursorPosition == 18) {
                        editText.setSelection(currentCursorPosition - 1);
                    } else {
                        editText.setSelection(currentCursorPosition);
                    }
                } else {
                    // Regrouping shortened the text; in the "ABCDE-F" example the cursor goes from
                    // 5 to 4, right after 'D', and it is never set below 0.
                    if (currentCursorPosition - 1 >= 0) {
                        editText.setSelection(currentCursorPosition - 1);
                    } else {
                        if (currentCursorPosition <= 0) {
                            editText.setSelection(0);
                        } else {
                            editText.setSelection(currentCursorPosition - 2);
                        }
                    }
                }
            }
        } else if (editText.getId() == R.id.input_activation_number && !addCharacter) {
            // Second pass, reached through the setText above; re-enables regrouping for the user's
            // next edit.
            addCharacter = true;
        } else if (editText.getId() == R.id.input_serial_number) {
            ((SecovidConsistencyObserver) consistencyObserver).checkSerialNumber();
        }
        // Runs for every field and on both passes, and the observer is notified afterwards even
        // when no flag changed.
        checkConsistency(s);
        consistencyObserver.consistencyChanged();
        // After each edit of either PIN field, the observer is asked to recheck the PINs.
        if (editText.getId() == R.id.input_new_pin || editText.getId() == R.id.input_new_pin_reenter) {
            ((SecovidConsistencyObserver) consistencyObserver).recheckPinConsistency();
        }
    }

    /**
     * Checks if the current user input is consistent, with respect to the regular expression
     *
     * @param s the current text from the input field
     */
    public final void checkConsistency(Editable s) {
        // Empty fields other than the username skip all checks and only lose the right icon; their
        // flag keeps its last value.
        if (editText.getId() == R.id.input_username || editText.getText().toString().length() > 0) {
            boolean comparesWithOtherField = false;
            // Only the main field of a pair compares itself with the other field; the re-enter
            // field uses its own rules alone.
            if (compareEditText != null && !this.isAdditionalField) {
                comparesWithOtherField = true;
            }

            String text = s.toString();

            // A username is consistent once it is non-empty, and here the observer is notified on
            // every call, not only on a change.
            if (this.editText.getId() == R.id.input_username) {
                if (!TextUtils.isEmpty(this.editText.getText().toString())) {
                    isConsistent = true;
                    if (showHints) {
                        this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                okDrawable, null);
                    }
                    consistencyObserver.consistencyChanged();
                } else {
                    if (showHints) {
                        this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                exclamationDrawable, null);
                    }
                    isConsistent = false;
                    consistencyObserver.consistencyChanged();
                }
            } else if (this.editText.getId() == R.id.input_activation_number) {

                // Rebuilds the dashed form from the current text the same way afterTextChanged
                // does, so the regex sees blocks of five.
                String activationCode = text.replace("-", "");
                for (int i = 0; i < activationCode.length(); i++) {
                    if (i == 5 || i == 11 || i == 17) {
                        activationCode = activationCode.substring(0, i) + "-" + activationCode.substring(i);
                    }
                }
                checkActivationCodeConsistency(s, activationCode);
            } else if (this.editText.getId() == R.id.input_serial_number) {
                if (maxLength > 0) {
                    // For the serial number the limit counts characters, not bytes.
                    if (Pattern.matches(regex, text) && text.length() <= maxLength) {
                        if (showHints) {
                            this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, okDrawable,
                                    null);
                        }
                        if (!isConsistent) {
                            isConsistent = true;
                        }
                    } else {
                        if (text.length() > maxLength) {
                            // Trims the last character of the field when the text is over the
                            // limit.
                            s.delete(text.length() - 1, text.length());
                        }
                        // The warning icon shows only at exactly 10 characters; at other lengths
                        // the right icon is removed, even with hints off.
                        if (showHints && text.length() == 10) {
                            this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                    exclamationDrawable, null);
                        } else {
                            this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                    null, null);
                        }
                        if (isConsistent) {
                            isConsistent = false;
                        }
                    }
                } else {
                    // With no limit every serial number counts as consistent, whatever the regex.
                    if (showHints) {
                        this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable,
                                null, okDrawable, null);
                    }
                    if (!isConsistent) {
                        isConsistent = true;
                    }
                }
            } else {
                // getBytes with a charset name throws the checked UnsupportedEncodingException,
                // hence the try.
                try {
                    if (maxLength > 0) {

                        // The limit counts UTF-8 bytes, so a maxLength of 4 allows "ää" (two bytes
                        // each) but not "äää".
                        if (Pattern.matches(regex, text) && text.getBytes("UTF-8").length <= maxLength) {
                            if (showHints) {
                                this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, okDrawable,
                                        null);
                            }
                            if (!isConsistent) {
                                isConsistent = true;
                                consistencyObserver.consistencyChanged();
                            }
                        } else {
                            if (text.getBytes("UTF-8").length > maxLength) {
                                // Removes one char from the end, so text several bytes over the
                                // limit shrinks by one character per pass.
                                s.delete(text.length() - 1, text.length());
                            }
                            if (showHints) {
                                this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                        exclamationDrawable, null);
                            }
                            if (isConsistent) {
                                isConsistent = false;
                                consistencyObserver.consistencyChanged();
                            }
                        }
                    } else {
                        // Without a limit only the regex decides; regex is null only after the
                        // third constructor.
                        if (regex != null) {
                            if (!Pattern.matches(regex, text)) {
                                if (showHints) {
                                    this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                            exclamationDrawable, null);
                                }
                                if (isConsistent) {
                                    isConsistent = false;
                                    consistencyObserver.consistencyChanged();
                                }
                            } else {
                                if (showHints) {
                                    this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                            okDrawable, null);
                                }
                                if (!isConsistent) {
                                    isConsistent = true;
                                    consistencyObserver.consistencyChanged();
                                }
                            }
                        } else if (text != null && TextUtils.isEmpty(text.trim())) {
                            if (showHints) {
                                if (!isConsistent) {
                                    this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                            exclamationDrawable, null);
                                }
                            }
                            if (isConsistent) {
                                isConsistent = false;
                                consistencyObserver.consistencyChanged();
                            }
                        } else {
                            if (showHints) {
                                this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                        okDrawable, null);
                            }
                            if (!isConsistent) {
                                isConsistent = true;
                                consistencyObserver.consistencyChanged();
                            }
                        }

                    }

                    // A mismatch with the other field overrides the result above, but only when
                    // hints are shown; the flag is set without notifying the observer, which
                    // afterTextChanged does right after.
                    if (showHints) {
                        if (comparesWithOtherField) {
                            if (!compareEditText.getText().toString().equals(this.editText.getText().toString())) {
                                isConsistent = false;
                                this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                        exclamationDrawable, null);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Empty field: clear the right icon and leave isConsistent as it was.
            this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                    null, null);
        }
    }

    /**
     * Checks the consistency of the activation number
     *
     * @param s              Editable object
     * @param activationCode Text of the activation code
     */

    public void checkActivationCodeConsistency(Editable s, String activationCode) {

        // check if regex and checksum match
        try {
            // All three must hold and && stops at the first failure, so the token checksum runs
            // only after the regex and byte limit pass; the regex sees the dashed code, the token
            // the dash-free one.
            if (maxLength > 0) {
                if (Pattern.matches(regex, activationCode) && activationCode.getBytes("UTF-8").length <= maxLength
                        && mToken.verifyActivationCode(s.toString().replace("-", ""))) {
                    if (showHints) {
                        this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, okDrawable,
                                null);
                    }
                    if (!isConsistent) {
                        isConsistent = true;
                    }
                } else {
                    // Over the limit: drop the last character of the field.
                    if (activationCode.getBytes("UTF-8").length > maxLength) {
                        s.delete(s.length() - 1, s.length());
                    }
                    // 23 is the full dashed length, four blocks of five plus three dashes; a
                    // shorter code shows no warning, just no right icon.
                    if (showHints && activationCode.length() == 23) {
                        this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                exclamationDrawable, null);
                    } else {
                        this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
                    }
                    if (isConsistent) {
                        isConsistent = false;
                    }
                }
            } else if (regex == null) {
                if (showHints) {
                    this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, okDrawable,
                            null);
                }
                if (!isConsistent) {
                    isConsistent = true;
                }
            }
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The first call always takes the text, so mText is set before the first afterTextChanged;
        // later calls skip the setText pass so the user's previous text survives.
        if (mText == null) {
            mText = s.toString();
        } else {
            if (addCharacter) {
                mText = s.toString();
            }
        }
    }

    /**
     * Left empty, as all the work happens after the change.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
