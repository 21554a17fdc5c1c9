package com.selrira.secovid.consistency;

import android.view.View;
import android.widget.EditText;

import com.selrira.secovid.SecOVIDsoftToken;

/**
 * Interface which observes consistency of a number of text fields.
 * <p>
 * This Interface provides methods for each kind of text input and text input combinations and provides an "isConsistent" method to check if all fields
 * are valid.
 */
public interface ConsistencyObserver {
    /**
     * Check if all fields has been filled with valid input
     *
     * @return True if everything is fine
     */
    boolean isConsistent();

    /**
     * Add an EditText to be observed.
     * <p>
     * All views added by this method are watched for changed user input.
     *
     * @param et  The EditText to watch
     * @param req True, if content of this field is mandatory
     */
    void addTextField(final EditText et, final boolean req, final boolean combinedConsistency);


    /**
     * Add an EditText to be observed with same value as another.
     * <p>
     * All views added by this method are watched for changed user input.
     *
     * @param et          The EditText to watch
     * @param compareText The EditText whose content is compared with
     * @param req         True, if content of this field is mandatory
     * @param regex       The regex to match valid input in this field
     * @param size        The max. size of the String in this field
     */
    void addTextFieldWithCompare(final EditText et, final EditText compareText, final boolean req, final String regex, final int size, final boolean combinedConsistency);

    /**
     * Add an EditText to be observed.
     * <p>
     * All views added by this method are watched for changed user input.
     *
     * @param et          The EditText to watch
     * @param regex       The regex to match valid input in this field
     * @param size      The max. size of the String in this field
     * @param req         True, if content of this field is mandatory
     */
    void addTextField(final EditText et, final String regex, final int size, final boolean req, final boolean combinedConsistency);

    /**
     * Notify the Observer that a Text Input View changed its content,
     * so that all views listed as views to disable are updated.
     */
    void consistencyChanged();

    /**
     * Add a View to be disabled if an input is not consistent.
     *
     * @param button The view to add
     */
    void addViewToDisable(final View button);

    /**
     * Get the reference to a {@link SecOVIDsoftToken}.
     *
     * @return A reference to the Token instance
     */
    public SecOVIDsoftToken getToken();
}
