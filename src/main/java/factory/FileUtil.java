package factory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import hg.eht.com.serve.App;

/**
 * Text helpers (money, phone numbers, full-width text, masked ID numbers), saving pictures, and
 * the province and city codes of the picker's data file (assets/province_data.json).
 */
public class FileUtil {

    /** The data file shared with the province/city/district picker. */
    private static final String PROVINCE_DATA = "province_data.json";

    private static Map<String, String> provinceCodes;
    private static Map<String, String> cityCodes;

    /**
     * An amount in fen ("123450" or "123450.0") as yuan with two decimals ("1234.50").
     */
    public static String formatPrice(String fen) {
        try {
            return new BigDecimal(fen.trim()).movePointLeft(2)
                    .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            return "0.00";
        }
    }

    /**
     * Eleven digits starting 13, 15, 17 or 18.
     */
    public static boolean isMobileNO(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        }
        return mobiles.matches("[1][3578]\\d{9}");
    }

    /**
     * Half-width characters to full-width, so that mixed text lines up.
     */
    public static String ToSBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] < 127) {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * The ID number with all but its first and last four characters hidden.
     */
    public static String showCard(String idCard) {
        if (idCard == null || idCard.length() <= 8) {
            return idCard;
        }
        StringBuilder masked = new StringBuilder(idCard.substring(0, 4));
        for (int i = 4; i < idCard.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(idCard.substring(idCard.length() - 4)).toString();
    }

    /**
     * Saves the picture as JPEG under EServe_head on the external storage; returns its path.
     */
    public static String saveFile(Context context, String fileName, Bitmap bitmap) {
        return saveFile(context, Environment.getExternalStorageDirectory() + "/EServe_head", fileName, bitmap);
    }

    /**
     * Saves the picture as JPEG in the folder; returns its path.
     */
    public static String saveFile(Context context, String dir, String fileName, Bitmap bitmap) {
        File file = new File(dir, fileName);
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /** Province name to its 6-digit code ("上海市" to "310000"); "" when unknown. */
    public static String MatchingProvince(String name) {
        return lookup(provinceCodes(), name);
    }

    /** City name to its 6-digit code ("上海市" to "310100"); "" when unknown. */
    public static String MatchingCity(String name) {
        return lookup(cityCodes(), name);
    }

    /** Province code to its name; "" when unknown. */
    public static String MatchingProvince1(String code) {
        return nameOf(provinceCodes(), code);
    }

    /** City code to its name; "" when unknown. */
    public static String MatchingCity1(String code) {
        return nameOf(cityCodes(), code);
    }

    private static String lookup(Map<String, String> codes, String name) {
        String code = name == null ? null : codes.get(name);
        return code == null ? "" : code;
    }

    private static String nameOf(Map<String, String> codes, String code) {
        for (Map.Entry<String, String> entry : codes.entrySet()) {
            if (entry.getValue().equals(code)) {
                return entry.getKey();
            }
        }
        return "";
    }

    private static Map<String, String> provinceCodes() {
        loadCodes();
        return provinceCodes == null ? new HashMap<String, String>() : provinceCodes;
    }

    private static Map<String, String> cityCodes() {
        loadCodes();
        return cityCodes == null ? new HashMap<String, String>() : cityCodes;
    }

    /**
     * Reads both tables from the data file once; a failed read is tried again on the next call.
     */
    private static synchronized void loadCodes() {
        if (provinceCodes != null) {
            return;
        }
        try {
            Map<String, String> provinces = new HashMap<String, String>();
            Map<String, String> cities = new HashMap<String, String>();
            JSONArray provinceArray = readProvinceData(App.appContext);
            for (int i = 0; i < provinceArray.length(); i++) {
                JSONObject province = provinceArray.getJSONObject(i);
                provinces.put(province.getString("name"), province.getString("code"));
                JSONArray cityArray = province.getJSONArray("cities");
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject city = cityArray.getJSONObject(j);
                    cities.put(city.getString("name"), city.getString("code"));
                }
            }
            cityCodes = cities;
            provinceCodes = provinces;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The provinces of the data file: [{name, code, cities: [{name, code, districts: [{name,
     * code}]}]}].
     */
    public static JSONArray readProvinceData(Context context) throws Exception {
        return new JSONObject(NetUtil.readString(context.getAssets().open(PROVINCE_DATA))).getJSONArray("provinces");
    }
}
