package com.zalverix.app.util;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

public class InputUtil
{
    /**
     * Ensures the given input is not empty. If it is empty, sets the error
     * message on the EditText and invalidates the validation status. Will only
     * set the validation status if it is currently valid
     *
     * @param editText - EditText to set the error onto
     * @param error - Error message to set
     * @param isValid - Current status of input validation
     * @return - true if valid
     */
    public static boolean validateInput(EditText editText,
                                        String error,
                                        boolean isValid)
    {
        String text = editText.getText().toString();

        if(TextUtils.isEmpty(text))
        {
            editText.setError(error);

            return false;
        }

        // This clears any error left from an earlier failed check once the field has text.
        editText.setError(null);

        // Returning the incoming status lets calls chain. Once one field fails, the result stays
        // false even if later fields are filled.
        return isValid;
    }

    public static SpannableString underlineString(String s)
    {
        SpannableString str = new SpannableString(s);

        // The span covers the whole string. An empty string yields an empty span.
        str.setSpan(new UnderlineSpan(), 0, str.length(), 0);

        return str;
    }
}
