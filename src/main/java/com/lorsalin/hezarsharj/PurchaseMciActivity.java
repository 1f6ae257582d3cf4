/*
 * Collects a target number, a price and a count for MCI credit, then opens SelectPaymentActivity
 * with them as extras. The direct radio button decides three things together: the operator code
 * (e_mci if checked, mci otherwise), which price list fills the spinner, and whether the count row
 * is visible. Direct purchases ask for confirmation first; the other kind goes straight to
 * payment. onCreate loads credit_prices, and the direct price list appears only after rbClicked
 * runs.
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

public class PurchaseMciActivity extends BaseActivity {

    Spinner spinner;
    EditText phoneET;
    /**
     * Always seek bar progress plus one; it keeps its last value even while the count row is
     * hidden.
     */
    int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_mci);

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
                // Progress 0 gives count 1; the label follows every change.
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
        // Progress is already 0, so the listener has not run: the label shows the starting count.
        countTv.setText(getString(R.string.count) + " : " + count);
    }

    /**
     * Any radio button's click handler; it checks directRB's state itself, so it does not matter
     * which view was clicked.
     */
    public void rbClicked(View v) {

        RadioButton rb = (RadioButton)findViewById(R.id.directRB);
        boolean ch = rb.isChecked();
        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutCount);
        // The reverse of the card rule elsewhere: the count row is hidden for direct and shown
        // otherwise.
        layout.setVisibility(ch?View.GONE:View.VISIBLE);

        // This lookup returns the same view the spinner field holds, so goToPayment reads from the
        // list set here.
        Spinner spinner = (Spinner)findViewById(R.id.priceSpn);
        ArrayAdapter<CharSequence> adapter;
        // Direct uses its own price list, and every other choice uses the shared credit_prices
        // list.
        if (ch) {
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.mci_direct_credit_prices, android.R.layout.simple_spinner_item);
        } else {

            adapter = ArrayAdapter.createFromResource(this,
                    R.array.credit_prices, android.R.layout.simple_spinner_item);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void goToPayment(View v) {

        if (!isValidPhoneNumber(phoneET.getText().toString())) {

            phoneET.setError(getString(R.string.invalid_mobile_no));
        } else {

            final RadioButton rb = (RadioButton) findViewById(R.id.directRB);
            final String operator;
            // The same checked state also chooses the confirmation branch below.
            if (rb.isChecked()) {
                operator = "e_mci";
            } else {
                operator = "mci";
            }
            // "2000" in the spinner gives 20000; final so the dialog listener can capture it.
            final int amount = Integer.parseInt(spinner.getSelectedItem().toString()) * 10;
            if (rb.isChecked()) {
                // The confirmation shows the number and amount; No has a null listener and only
                // closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(String.format(getString(R.string.are_you_sure_to_sharj_no)
                                , phoneET.getText().toString(), amount))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                goToPayment(amount, operator);
                            }
                        })
                        .setNegativeButton(R.string.no, null).show();
            } else {

                goToPayment(amount, operator);
            }
        }
    }

    public void goToPayment(int amount, String operator) {

        Intent intent = new Intent(this, SelectPaymentActivity.class);
        intent.putExtra(EXTRA_TARGET_MOBILE, phoneET.getText().toString());
        intent.putExtra(EXTRA_AMOUNT, amount);
        // count is sent for direct purchases too, with whatever value the hidden seek bar last
        // gave.
        intent.putExtra(EXTRA_COUNT, count);
        intent.putExtra(EXTRA_OPERATOR, operator);
        startActivity(intent);
    }
}
