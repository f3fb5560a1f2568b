/*
 * Both checks trim the typed text before working on its digits. IDCardValidate reports the first
 * rule it fails, in the order length, digits, birth date, check character; checkBankCard answers
 * only yes or no.
 */
package factory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks of the numbers a caregiver types: the 18-digit ID card number and the bank card number.
 */
public class StringUtils {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * null when the ID card number is valid, otherwise the reason to show.
     */
    public static String IDCardValidate(String idCard) {
        // Uppercasing lets a lowercase final 'x' match the 'X' check code.
        String id = idCard == null ? "" : idCard.trim().toUpperCase(Locale.US);
        if (id.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        String body = id.substring(0, 17);
        if (!body.matches("\\d{17}")) {
            return "身份证号码除最后一位外，都应为数字";
        }
        // Characters 7 to 14 are read as the birth date yyyyMMdd.
        String birth = body.substring(6, 14);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Non-lenient parsing rejects month 13 or February 30 instead of rolling them over.
            format.setLenient(false);
            Date date = format.parse(birth);
            if (date.after(new Date()) || Integer.parseInt(birth.substring(0, 4)) < 1900) {
                return "身份证生日不在有效范围";
            }
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum of the first 17 digits, taken mod 11, picks the expected last
        // character, and a remainder of 2 expects 'X'.
        if (id.charAt(17) != CHECK_CODES[sum % 11]) {
            return "身份证无效，不是合法的身份证号码";
        }
        return null;
    }

    /**
     * Whether the bank card number passes the Luhn check.
     */
    public static boolean checkBankCard(String cardId) {
        if (cardId == null || !cardId.trim().matches("\\d{2,}")) {
            return false;
        }
        String number = cardId.trim();
        int sum = 0;
        boolean doubled = false;
        // For "18", the 8 is kept and the 1 is doubled to 2, giving a sum of 10, which passes.
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // Taking 9 off a doubled digit adds its two digits, so 8 doubled to 16 gives
                    // 7.
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
