/*
 * Collects a target mobile number, a price from the spinner, a count from the seek bar and an
 * operator code, then opens SelectPaymentActivity with them as extras. The operator code is the
 * tag of the clicked radio button. The count row is shown only while the card radio button is
 * checked. The codes e_irancel, ae_irancel and w_irancel first ask for confirmation, showing the
 * number and amount; other codes go straight to payment.
 */
package com.lorsalin.hezarsharj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class PurchaseIrancelActivity extends BaseActivity {

    Spinner spinner;
    EditText phoneET;
    String operator;
    /**
     * Always the seek bar progress plus one, so the lowest count is 1.
     */
    int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_irancel);

        overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));

        spinner = (Spinner)findViewById(R.id.priceSpn);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.credit_prices, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        phoneET = (EditText)findViewById(R.id.mobileET);
        phoneET.setText(GetRealMobile());

        final TextView countTv = (TextView)findViewById(R.id.countTV);
        SeekBar sb = (SeekBar)findViewById(R.id.countSB);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives count 1, and progress 4 gives count 5; the label is rewritten
                // on every change.
                count = progress + 1;
                countTv.setText(getString(R.string.count) + " : " + count);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb.setProgress(0);
        // setProgress(0) on a bar already at 0 does not call the listener, so the label is written
        // here.
        countTv.setText(getString(R.string.count) + " : " + count);

        RadioButton rb = (RadioButton)findViewById(R.id.cardRB);
        // Runs the radio handler once at startup, so operator gets the card button's tag and the
        // count row gets its first visibility.
        rbClicked(rb);
    }

    public void rbClicked(View v) {

        // Each radio button needs a String tag, because this tag is the operator code sent to
        // payment.
        operator = (String)v.getTag();

        RadioButton rB = (RadioButton)findViewById(R.id.cardRB);
        boolean ch = rB.isChecked();

        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutCount);
        // The count row is visible only for the card option and is hidden for every other choice.
        layout.setVisibility(ch?View.VISIBLE:View.GONE);
    }

    public void goToPayment(View v) {

        if (!isValidPhoneNumber(phoneET.getText().toString())) {

            phoneET.setError(getString(R.string.invalid_mobile_no));
        } else {
            // Parsed spinner text times 10, so "1000" becomes 10000; it is final so the dialog
            // listener can capture it.
            final int amount = Integer.parseInt(spinner.getSelectedItem().toString()) * 10;
            // These three codes need a confirmation; the No button has a null listener, so it only
            // closes the dialog.
            if (operator.equals("e_irancel") || operator.equals("ae_irancel") || operator.equals("w_irancel")) {

                new AlertDialog.Builder(this)
                        .setMessage(String.format(getString(R.string.are_you_sure_to_sharj_no)
                                , phoneET.getText().toString(), amount))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // operator here is the activity field, read when Yes is pressed
                                // rather than when the dialog opened.
                                goToPayment(amount, operator);
                            }
                        })
                        .setNegativeButton(R.string.no, null).show();
            } else {

                goToPayment(amount, operator);
            }
        }
    }

    /**
     * The phone text and count are read when the intent is built, not when the amount was
     * computed.
     */
    public void goToPayment(int amount, String operator) {

        Intent intent = new Intent(this, SelectPaymentActivity.class);
        intent.putExtra(EXTRA_TARGET_MOBILE, phoneET.getText().toString());
        intent.putExtra(EXTRA_AMOUNT, amount);
        intent.putExtra(EXTRA_COUNT, count);
        intent.putExtra(EXTRA_OPERATOR, operator);
        startActivity(intent);
    }
}
