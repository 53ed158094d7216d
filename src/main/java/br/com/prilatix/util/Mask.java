package br.com.prilatix.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks such as "###.###.###-##" (CPF) or "(##)####-#####" (phone): each '#' takes one
 * digit, any other character is written by the mask itself.
 */
public class Mask {

    private Mask() {
    }

    /**
     * Returns only the digits of the text ("123.456.789-01" gives "12345678901"); never null.
     */
    public static String unmask(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /**
     * A watcher that rewrites the field's text as the mask applied to its digits, while the user
     * types and when the text is set by code. Digits beyond the mask are dropped. While typing,
     * the mask characters that follow the last digit are written at once ("(11" becomes "(11)");
     * erasing a mask character also erases the digit before it.
     * The caller adds it with addTextChangedListener.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            private boolean isUpdating;
            private String previous = "";
            private String digits = "";
            private boolean grew;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isUpdating) {
                    previous = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating) {
                    return;
                }
                grew = count > before;
                digits = unmask(s.toString());
                boolean onlyMaskCharErased = before == 1 && count == 0 && start < previous.length()
                        && !Character.isDigit(previous.charAt(start));
                if (onlyMaskCharErased) {
                    String head = unmask(previous.substring(0, start));
                    if (!head.isEmpty()) {
                        digits = head.substring(0, head.length() - 1) + unmask(previous.substring(start + 1));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String masked = format(mask, digits, grew);
                if (!masked.equals(s.toString())) {
                    isUpdating = true;
                    editText.setText(masked);
                    editText.setSelection(editText.getText().length());
                    isUpdating = false;
                }
            }
        };
    }

    private static String format(String mask, String digits, boolean withTrailingMaskChars) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (char m : mask.toCharArray()) {
            if (m == '#') {
                if (i >= digits.length()) {
                    break;
                }
                out.append(digits.charAt(i++));
            } else if (i < digits.length() || (withTrailingMaskChars && i > 0)) {
                out.append(m);
            } else {
                break;
            }
        }
        return out.toString();
    }
}
