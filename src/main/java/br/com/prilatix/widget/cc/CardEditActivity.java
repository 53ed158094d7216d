/*
 * Card entry screen. onCreate binds the views, shows the amount as currency and wires the buttons.
 * Confirm runs validateFields, which checks every field, not stopping at the first failure. It
 * marks each bad field and schedules a reset of all marks three seconds later. Only when all
 * fields pass are the values normalised, put into the result Intent and the screen closed. Up,
 * Back and Cancel all leave through backScreen.
 */
package br.com.prilatix.widget.cc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.util.Constants;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Credit card entry for a payment of the amount in the "valueCredit" extra. Confirming with valid
 * fields returns RESULT_CODE_BACK_LIST (3001) with the extras "card_number" (digits only),
 * "name", "cvv", "expiryMonth" (MM) and "expiryYear" (yyyy); leaving returns
 * RESULT_CODE_BACK_NOTHING (3000).
 */
public class CardEditActivity extends AppCompatActivity {

    private TextView tvValueCredit;
    private EditText etCardNumber;
    private EditText etName;
    private EditText etExpiryMonth;
    private EditText etExpiryYear;
    private EditText etCvv;
    private TextView tvErrorCardNumber;
    private TextView tvErrorName;
    private TextView tvErrorExpiry;
    private TextView tvErrorCvv;
    private Button btConfirm;
    private TextView tvCancel;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets that library's font handling apply to
        // the views this screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCompat's own flag: the window gets no action bar whatever the theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_card_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is the Toolbar set just above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tvValueCredit = (TextView) findViewById(R.id.tvValueCredit);
        etCardNumber = (EditText) findViewById(R.id.etCardNumber);
        etName = (EditText) findViewById(R.id.etName);
        etExpiryMonth = (EditText) findViewById(R.id.etExpiryMonth);
        etExpiryYear = (EditText) findViewById(R.id.etExpiryYear);
        etCvv = (EditText) findViewById(R.id.etCvv);
        tvErrorCardNumber = (TextView) findViewById(R.id.tvErrorCardNumber);
        tvErrorName = (TextView) findViewById(R.id.tvErrorName);
        tvErrorExpiry = (TextView) findViewById(R.id.tvErrorExpiry);
        tvErrorCvv = (TextView) findViewById(R.id.tvErrorCvv);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        tvCancel = (TextView) findViewById(R.id.tvCancel);

        // With the pt-BR currency format, "1500.5" shows as "R$ 1.500,50" (the library may use a
        // non-breaking space). A value that is not a number is shown as given. A missing extra
        // leaves the layout's own text.
        String valueCredit = getIntent().getStringExtra("valueCredit");
        if (valueCredit != null) {
            try {
                tvValueCredit.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(Double.parseDouble(valueCredit)));
            } catch (NumberFormatException e) {
                tvValueCredit.setText(valueCredit);
            }
        }

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields()) {
                    String month = etExpiryMonth.getText().toString().trim();
                    String year = etExpiryYear.getText().toString().trim();
                    Intent intent = new Intent();
                    intent.putExtra("card_number", digits(etCardNumber.getText().toString()));
                    intent.putExtra("name", etName.getText().toString().trim());
                    intent.putExtra("cvv", etCvv.getText().toString().trim());
                    // A one-digit month gets a leading zero, so "3" becomes "03". Validation has
                    // already limited the month to one or two digits.
                    intent.putExtra("expiryMonth", month.length() == 1 ? "0" + month : month);
                    // A two-digit year gets the prefix "20", the same rule validateFields uses, so
                    // the returned year always has four digits.
                    intent.putExtra("expiryYear", year.length() == 2 ? "20" + year : year);
                    setResult(Constants.RESULT_CODE_BACK_LIST, intent);
                    finish();
                    // The transition is overridden right after finish so the closing uses these
                    // animations.
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    private void backScreen() {
        // No data Intent is set, so the caller gets only the result code.
        setResult(Constants.RESULT_CODE_BACK_NOTHING);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * Luhn check of a card number of 13 to 19 digits.
     */
    private static boolean isValidCardNumber(String number) {
        // The length is checked first, so short or overlong numbers fail before the sum. The
        // caller has already stripped everything except digits.
        if (number.length() < 13 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        boolean doubleDigit = false;
        // Going from the rightmost digit, every second digit is doubled, and 9 is taken off a
        // doubled value above 9. For "4111111111111111", the eight undoubled ones give 8. The
        // seven doubled ones give 14, and the leading 4 doubled gives 8, so the sum is 30. That is
        // a multiple of 10, so the number passes.
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubleDigit) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }

    private void showError(EditText field, TextView tvError, String message) {
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message);
        // The red background is put back to normal only by the delayed reset in validateFields.
        field.setBackgroundResource(R.drawable.shape_edit_text_error);
    }

    private boolean validateFields() {
        boolean result = true;
        String rawNumber = etCardNumber.getText().toString().trim();
        String number = digits(rawNumber);
        String name = etName.getText().toString().trim();
        String month = etExpiryMonth.getText().toString().trim();
        String year = etExpiryYear.getText().toString().trim();
        String cvv = etCvv.getText().toString().trim();

        if (rawNumber.isEmpty()) {
            result = false;
            showError(etCardNumber, tvErrorCardNumber, "Número do cartão é obrigatório.");
        } else if (!rawNumber.matches("[0-9 ]+") || !isValidCardNumber(number)) {
            result = false;
            showError(etCardNumber, tvErrorCardNumber, "Número do cartão inválido.");
        }

        if (name.isEmpty()) {
            result = false;
            showError(etName, tvErrorName, "Nome impresso no cartão é obrigatório.");
        }

        if (month.isEmpty() || year.isEmpty()) {
            result = false;
            // When both parts are empty, only the month field is marked.
            showError(month.isEmpty() ? etExpiryMonth : etExpiryYear, tvErrorExpiry, "Validade é obrigatória.");
        } else {
            // Text that does not fit the pattern becomes 0, and 0 then fails the range checks
            // below. A month of "13" parses but fails m > 12. A year of three digits becomes 0 and
            // fails y < thisYear.
            int m = month.matches("[0-9]{1,2}") ? Integer.parseInt(month) : 0;
            int y = year.matches("[0-9]{2}|[0-9]{4}") ? Integer.parseInt(year.length() == 2 ? "20" + year : year) : 0;
            Calendar now = Calendar.getInstance();
            int thisYear = now.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to compare with the 1 to 12 the user
            // types.
            int thisMonth = now.get(Calendar.MONTH) + 1;
            // The current month of the current year is accepted, and only earlier months of this
            // year are rejected.
            if (m < 1 || m > 12 || y < thisYear || (y == thisYear && m < thisMonth)) {
                result = false;
                showError(etExpiryMonth, tvErrorExpiry, "Validade inválida.");
                // showError marks only the month field, so the year field is turned red here as
                // well.
                etExpiryYear.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        if (cvv.isEmpty()) {
            result = false;
            showError(etCvv, tvErrorCvv, "CVV é obrigatório.");
        } else if (!cvv.matches("[0-9]{3,4}")) {
            result = false;
            showError(etCvv, tvErrorCvv, "CVV inválido.");
        }

        // The Handler is created on the UI thread, so the reset runs there. The reset clears every
        // field and message three seconds after any press of Confirm, whether or not it failed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (EditText field : new EditText[]{etCardNumber, etName, etExpiryMonth, etExpiryYear, etCvv}) {
                    field.setBackgroundResource(R.drawable.shape_edit_text);
                }
                for (TextView tvError : new TextView[]{tvErrorCardNumber, tvErrorName, tvErrorExpiry, tvErrorCvv}) {
                    // INVISIBLE keeps each error row's space, so the form does not shift when the
                    // messages hide.
                    tvError.setVisibility(View.INVISIBLE);
                    tvError.setText("");
                }
            }
        }, 3000);

        return result;
    }
}
