/*
 * Collects text watchers for input fields and turns their state into a single consistency flag
 * that enables or disables registered views. Each addTextField variant builds a
 * SecovidTextWatcher, links it back to this observer and attaches it to its EditText.
 * consistencyChanged checks each watched field by its view id, covering the re-entered PIN,
 * activation number, serial number and user name, then updates the views and pushes the result to
 * watchers marked for combined consistency. The recheck methods rerun checkConsistency on chosen
 * subsets of watchers.
 */
package com.selrira.secovid.consistency;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selrira.secovid.R;
import com.selrira.secovid.SecOVIDsoftToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Observable which observes consistency of a number of text fields
 * <p>
 * This class provides some default implementation for text input combinations commonly used
 * It provides an "isConsistent" method to check if all fields are of valid input.
 *
 */

public class SecovidConsistencyObserver implements ConsistencyObserver {

    /**
     * Starts false, so views stay disabled until consistencyChanged has run at least once with all
     * checks passing.
     */
    private boolean consistent = false;
    private List<SecovidTextWatcher> textWatchers = new ArrayList<>();
    private List<View> viewsToDisable = new ArrayList<>();
    private SecOVIDsoftToken mToken;

    public SecovidConsistencyObserver() {
    }


    public SecovidConsistencyObserver(SecOVIDsoftToken mToken) {
        this.mToken = mToken;
    }

    public boolean isConsistent() {
        return consistent;
    }

    public SecOVIDsoftToken getToken() {
        return mToken;
    }


    /**
     * Starts from true, and any failing check sets it false, so the result is the AND of every
     * check. Fields with other ids add no check here. Example: a re-entered PIN "1234" against
     * "1235" in additionalField gives false and disables all registered views.
     */
    public final void consistencyChanged() {
        consistent = true;
        for (SecovidTextWatcher w : textWatchers) {

            // Check pin (new pin and re-entered pin)
            if (w.getEditText().getId() == R.id.input_new_pin_reenter) {
                if (!w.additionalField().getText().toString().equals(w.getEditText().getText().toString())) {
                    consistent = false;

                }

                if (!w.isConsistent()) {
                    consistent = false;
                }
            }

            // check activation number
            else if (w.getEditText().getId() == R.id.input_activation_number) {
                Editable et = w.getEditText().getText();
                String str = et.toString();
                try {
                    // Dashes are stripped only before verifyActivationCode; the regex and the
                    // UTF-8 byte-length limit see the text with dashes. Any exception, such as
                    // from the regex or the token, counts as inconsistent.
                    if (!Pattern.matches(w.getRegex(), str) || str.getBytes("UTF-8").length > w.getMaxLength() || !mToken.verifyActivationCode(et.toString().replace("-", ""))) {
                        consistent = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    consistent = false;
                }
                if (!w.isConsistent()) {
                    consistent = false;
                }
            }

            // check serial number
            else if (w.getEditText().getId() == R.id.input_serial_number) {

                String str = w.getEditText().getText().toString();

                // An empty serial number skips the regex and length checks; the result of the
                // other fields stands.
                if (!str.equals("")) {
                    try {
                        // The serial number limit counts characters, whereas the activation number
                        // limit counts UTF-8 bytes.
                        if (!Pattern.matches(w.getRegex(), str) || str.length() > w.getMaxLength()) {
                            consistent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        consistent = false;
                    }
                    if (!w.isConsistent()) {
                        consistent = false;
                    }
                }
            }

            // check user name
            else if (w.getEditText().getId() == R.id.input_username) {
                String str = w.getEditText().getText().toString();
                try {
                    // The text is trimmed first, so a name of only spaces counts as empty.
                    if (TextUtils.isEmpty(str.trim()) && str != null) {
                        consistent = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    consistent = false;
                }

                if (!w.isConsistent()) {
                    consistent = false;
                }
            }

        }
        if (consistent) {
            for (View b : viewsToDisable) {
                b.setEnabled(true);
            }
        } else {
            for (View b : viewsToDisable) {
                b.setEnabled(false);
            }
        }

        // Watchers flagged for combined consistency take the overall result, replacing their own
        // per-field state.
        for (SecovidTextWatcher w : textWatchers) {
            if (w.isCombinedConsistency()) {
                w.setConsistent(consistent);
            }
        }
    }


    public final void addViewToDisable(final View button) {
        // The same view is registered at most once.
        if (!viewsToDisable.contains(button)) {
            viewsToDisable.add(button);
        }
    }

    @Override
    public final void addTextField(final EditText et, final String regex, final int size, final boolean req, final boolean combinedConsistency) {

        // Watchers are checked in registration order, which does not change the result because
        // every check only ANDs into the flag.
        SecovidTextWatcher etw = new SecovidTextWatcher(et, regex, size, req, combinedConsistency);
        etw.setConsistencyObserver(this);
        textWatchers.add(etw);
        et.addTextChangedListener(etw);


    }


    public void addTextField(EditText et, final boolean req, final boolean combinedConsistency) {


        SecovidTextWatcher etw = new SecovidTextWatcher(et, req, combinedConsistency);
        etw.setConsistencyObserver(this);
        textWatchers.add(etw);

        et.addTextChangedListener(etw);
    }

    public final void addTextFieldWithCompare(final EditText et, final EditText compareText, final boolean req, final String regex, final int size, final boolean combinedConsistency) {
        SecovidTextWatcher etw = new SecovidTextWatcher(et, compareText, req, regex, size, combinedConsistency);
        etw.setConsistencyObserver(this);
        textWatchers.add(etw);
        et.addTextChangedListener(etw);
    }

    /**
     * Re-checks the consistency of all fields except the activation number and the new pin.
     */
    public void recheckPinConsistency() {
        // The activation number and new PIN fields are skipped; every other watched field,
        // including the re-entered PIN, is checked again against its current text.
        for (SecovidTextWatcher w : textWatchers) {
            if (w.getEditText().getId() != R.id.input_activation_number && w.getEditText().getId() != R.id.input_new_pin) {
                w.checkConsistency(w.getEditText().getEditableText());
            }
        }
    }

    /**
     * Re-checks the consistency of all fields except the user name.
     */
    public void checkUserName() {
        for (SecovidTextWatcher w : textWatchers) {
            if (w.getEditText().getId() != R.id.input_username) {
                w.checkConsistency(w.getEditText().getEditableText());
            }
        }
    }

    /**
     * Re-checks the consistency of the serial number field.
     */
    public void checkSerialNumber() {
        for (SecovidTextWatcher w : textWatchers) {
            if (w.getEditText().getId() == R.id.input_serial_number) {
                w.checkConsistency(w.getEditText().getEditableText());
            }
        }
    }


}
