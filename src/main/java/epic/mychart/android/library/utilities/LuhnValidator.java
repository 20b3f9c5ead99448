package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.ValidationUtil;

import epic.mychart.android.library.general.AuthenticateResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LuhnValidator
{

    //region Public methods
    /**
     * Checks a number against the Luhn Algorithm. This algorithm is meant to validate numeric identification numbers to determine
     * whether or not they are valid based on checksums.
     *
     * @param input A numeric identification number.
     * @return True if the identification number is valid, false otherwise.
     */
    public static boolean isValidLuhn(String input)
    {
        // All non-digits are removed first, so separators are ignored. An input with no digits
        // gives sum 0 and therefore counts as valid.
        String num = input.replaceAll("\\D", "");

        int sum = 0;
        boolean alternate = false;
        for (int i = num.length() - 1; i >= 0; i--)
        {
            int n = Integer.parseInt(num.substring(i, i + 1));
            // Every second digit from the right is doubled. A doubled value above 9 has its digits
            // summed; for example 7 gives 14, then 4 plus 1 is 5.
            if (alternate)
            {
                n *= 2;
                if (n > 9)
                {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }

        return (sum % 10 == 0);
    }

    /**
     * Checks if email is valid
     */
    public static boolean isValidEmail(String email)
    {
        if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.NEW_EMAIL_VALIDATE_API))
        {
            return ValidationUtil.isValidEmail(email);
        }
        // This pattern is used only when the server does not offer the newer email validation
        // feature.
        final String pExpression = "[A-Z0-9a-z!#$\\%&'*+-/=?^_`\\{|\\}~.]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";

        Pattern pattern = Pattern.compile(pExpression);
        Matcher m = pattern.matcher(email);
        return m.matches();
    }
    //endregion
}
