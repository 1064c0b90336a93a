/*
 * A four-box dialog for entering a one-time code, which moves the cursor between boxes as digits
 * are typed or deleted. onCreate inflates the layout, binds the four EditTexts and registers the
 * dialog itself as the text watcher of each box. afterTextChanged then moves focus forward when a
 * box holds one character and backward when a box is cleared. The digit fields are package-visible
 * so the caller can read them, but they stay null until onCreate runs on the first show().
 * matchesOtp compares the expected code with the input the caller builds from the boxes.
 */
package com.company.pes.meterOnline.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.company.pes.meterOnline.R;

public class OtpDialog extends Dialog implements TextWatcher {

    EditText digitOne;
    EditText digitTwo;
    EditText digitThree;
    EditText digitFour;

    public OtpDialog(Context context) {
        super(context);

    }
    /**
     * Exact string comparison, so length and leading zeros matter: "0427" against "427" is false.
     * A null expected code throws NullPointerException, because equals is called on it.
     */
    boolean matchesOtp(String otpGenerated, String otpInput){
        return otpGenerated.equals(otpInput);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_login_dialog);

        digitOne = (EditText) findViewById(R.id.editTextone);
        digitTwo = (EditText) findViewById(R.id.editTexttwo);
        digitThree = (EditText) findViewById(R.id.editTextthree);
        digitFour = (EditText) findViewById(R.id.editTextfour);

        // One watcher serves all four boxes, and afterTextChanged is not told which box changed,
        // so it checks the lengths of all four.
        digitOne.addTextChangedListener(OtpDialog.this);
        digitTwo.addTextChangedListener(OtpDialog.this);
        digitThree.addTextChangedListener(OtpDialog.this);
        digitFour.addTextChangedListener(OtpDialog.this);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    // Moves the focus forward when a digit is typed and back when one is deleted
    @Override
    public void afterTextChanged(Editable s) {
        // The checks run in order and the last focus request wins. Typing into box one while the
        // others are empty focuses box two, and then stops because box two is still empty. A
        // change that leaves a box with more than one character, such as a paste, matches neither
        // branch and moves nothing.
        if(s.length() == 1) {
            if(digitOne.length() == 1)
                digitTwo.requestFocus();
            if(digitTwo.length() == 1)
                digitThree.requestFocus();
            if(digitThree.length() == 1)
                digitFour.requestFocus();
        }
        else if(s.length() == 0){
            // Clearing box three while box four is empty focuses box three, then box two, and
            // stops once box two is non-empty. This pulls the cursor back to the last filled box.
            if(digitFour.length() == 0)
                digitThree.requestFocus();
            if(digitThree.length() == 0)
                digitTwo.requestFocus();
            if(digitTwo.length() == 0)
                digitOne.requestFocus();
        }
    }

}
