package com.example.androidstarter.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks: the digits typed are filled into the '#' slots of a mask such as "(##) #####-####";
 * the other mask characters are put in between. Digits beyond the last slot are dropped.
 */
public class MaskEditUtil {

    public static TextWatcher mask(final EditText editText, final String mask) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updating) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i == digits.length()) {
                        break;
                    }
                    if (m == '#') {
                        masked.append(digits.charAt(i++));
                    } else {
                        masked.append(m);
                    }
                }
                updating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                updating = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
