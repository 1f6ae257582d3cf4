/*
 * Collects a target mobile, a price from the spinner and a count from the seek bar for Rightel
 * credit. When the number passes validation, it opens SelectPaymentActivity with these extras and
 * the fixed operator code "rightel". No confirmation dialog is shown. The spinner items use the
 * app's custom_spinner_item layout.
 */
package com.lorsalin.hezarsharj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class PurchaseRightelActivity extends BaseActivity {

    Spinner spinner;
    EditText phoneET;
    /**
     * Always seek bar progress plus one, so the lowest count sent is 1.
     */
    int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_rightel);

        overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));

        spinner = (Spinner)findViewById(R.id.priceSpn);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.credit_prices, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        phoneET = (EditText)findViewById(R.id.mobileET);
        phoneET.setText(GetRealMobile());

        final TextView countTv = (TextView)findViewById(R.id.countTV);
        SeekBar sb = (SeekBar)findViewById(R.id.countSB);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives count 1, progress 2 gives 3; the label is rewritten on each
                // change.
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
     * An invalid number only sets an error on the field and starts nothing.
     */
    public void goToPayment(View v) {

        if (!isValidPhoneNumber(phoneET.getText().toString())) {

            phoneET.setError(getString(R.string.invalid_mobile_no));
        } else {

            // Spinner text times 10, so "5000" becomes 50000; non-numeric text would throw
            // NumberFormatException.
            int amount = Integer.parseInt(spinner.getSelectedItem().toString()) * 10;

            Intent intent = new Intent(this, SelectPaymentActivity.class);
            intent.putExtra(EXTRA_TARGET_MOBILE, phoneET.getText().toString());
            intent.putExtra(EXTRA_AMOUNT, amount);
            intent.putExtra(EXTRA_COUNT, count);
            // The operator code is fixed for this screen.
            intent.putExtra(EXTRA_OPERATOR, "rightel");
            startActivity(intent);
        }
    }
}
