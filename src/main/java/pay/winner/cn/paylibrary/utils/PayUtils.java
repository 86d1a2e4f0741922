/*
 * Static helpers for display sizes and dp/px conversion, string checks, AES encryption to hex, MD5
 * signing, and device and package queries. The signing path runs urlDecode, splits the text into
 * key=value pairs, drops empty values, sorts them, appends a key pair and hashes with md5. Card
 * numbers go through validateCardNumber, which strips spaces and checks length before calling
 * encryptMessage. Many methods report failure by returning an empty string instead of throwing.
 * isEmpty also counts the text "null" as empty.
 */
package pay.winner.cn.paylibrary.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PayUtils {


    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Raw pixel width of the default display from WindowManager, not adjusted for density.
        return wm.getDefaultDisplay().getWidth();

    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }



    public static boolean isEmpty(String str) {
        // The literal text "null" in any case (e.g. "NULL") counts as empty, so every caller here
        // treats it like a missing value.
        return str == null || "".equals(str) || "null".equalsIgnoreCase(str);
    }

    /**
     * 判断手机号码是否正确
     */
    public static boolean isPhoneNumber(String phonenumber) {
        if (isEmpty(phonenumber)) {
            return false;
        }
        // Only the leading '1' and the length of 11 are checked; the other characters are not
        // tested for being digits.
        if (phonenumber.startsWith("1") && phonenumber.length() == 11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取当前应用的版本名称
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays empty when the package lookup throws.
        return version;
    }

    /**
     * 根据手机的分辨率从px(像素)的单位转成dp
     *
     * @param pxValue 需要被转换的像素值
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive input: 25px at density 2.0
        // gives 12.5 + 0.5 = 13dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 10dp at density 1.5 gives 15.0 + 0.5, cast to
        // 15px.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * aes加密相关
     */
    public static String encryptMessage(String message){
        if (isEmpty(message)) {
            return "";
        }
        try {
            // The 32 hex characters below become a 16-byte key, so this is AES-128.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] raw = hexToBytes("3c9f1a7e5b2d4086a1e7c3f95d0b8e24");
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Bytes come from the platform default charset. Padding always adds at least one byte
            // and rounds up to a whole 16-byte block, so a 16-character card number gives 32
            // bytes, or 64 hex characters.
            return bytesToHex(cipher.doFinal(message.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so an empty result means either empty input or failed
        // encryption.
        return "";
    }

    /**
     * Same cipher setup as encryptMessage but with its own key, so the two outputs are not
     * interchangeable.
     */
    public static String encryptToken(String token){
        if (isEmpty(token)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] raw = hexToBytes("8e51d2b7a09c4f3e6d1a2b5c7f408e93");
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return bytesToHex(cipher.doFinal(token.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static byte[] hexToBytes(String hex){
        int m = 0, n = 0;
        int byteLen = hex.length() / 2; // 每两个字符描述一个字节
        byte[] ret = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            m = i * 2 + 1;
            n = m + 1;
            // Reads the characters at positions 2i and 2i+1 as one hex number. With an odd length
            // the last character is ignored, and a non-hex character throws NumberFormatException.
            int intVal = Integer.valueOf(hex.substring(i * 2, m) + hex.substring(m, n), 16);
            // The cast keeps the low 8 bits, so "ff" (255) becomes byte -1.
            ret[i] = (byte) intVal;
        }
        return ret;
    }

    public static String bytesToHex(byte b[]) {
        StringBuffer buf = new StringBuffer();
        String tempStr = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns a negative byte into 0-255 before formatting, so -1 becomes
            // "ff" instead of "ffffffff".
            tempStr = Integer.toHexString(b[i] & 0xFF);
            if (tempStr.length() == 1){
                // Pads single digits so each byte takes exactly two characters; e.g. 10 gives
                // "0a". The output is lowercase.
                tempStr = '0' + tempStr;
            }
            buf.append(tempStr);
        }
        return buf.toString();
    }

    public static String urlDecode(String data) {
        try {
            data = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            // A malformed escape such as "%zz" throws IllegalArgumentException and yields an empty
            // string; '+' decodes to a space.
            data = "";
        }

        return data;
    }

    public static boolean isStrongPassword(String pwd){
        // Counts each digit anywhere in the string, not only in runs: "1a1b1c1" has four 1s and is
        // rejected. A null password throws NullPointerException inside countChar.
        if(countChar(pwd, "0") > 3){
            return false;
        } else if(countChar(pwd, "1") > 3){
            return false;
        } else if(countChar(pwd, "2") > 3){
            return false;
        } else if(countChar(pwd, "3") > 3){
            return false;
        } else if(countChar(pwd, "4") > 3){
            return false;
        } else if(countChar(pwd, "5") > 3){
            return false;
        } else if(countChar(pwd, "6") > 3){
            return false;
        } else if(countChar(pwd, "7") > 3){
            return false;
        } else if(countChar(pwd, "8") > 3){
            return false;
        } else if(countChar(pwd, "9") > 3){
            return false;
        }

        /* 要求密码不是连续或顺序的数字 */
        if(pwd.contains("0123")){
            return false;
        } else if(pwd.contains("1234")){
            return false;
        } else if(pwd.contains("2345")){
            return false;
        } else if(pwd.contains("3456")){
            return false;
        } else if(pwd.contains("4567")){
            return false;
        } else if(pwd.contains("5678")){
            return false;
        } else if(pwd.contains("6789")){
            return false;
        } else if(pwd.contains("7890")){
            return false;
        } else if(pwd.contains("0987")){
            return false;
        } else if(pwd.contains("9876")){
            return false;
        } else if(pwd.contains("8765")){
            return false;
        } else if(pwd.contains("7654")){
            return false;
        } else if(pwd.contains("6543")){
            return false;
        } else if(pwd.contains("5432")){
            return false;
        } else if(pwd.contains("4321")){
            return false;
        } else if(pwd.contains("3210")){
            return false;
        }

        return true;
    }

    private static int countChar(String str, String findStr){
        int count = 0;
        for(int i = 0; i < str.length(); i++){
            String curChar = String.valueOf(str.charAt(i));
            if(findStr.equalsIgnoreCase(curChar)){
                count++;
            }
        }
        return count;
    }

    public static String signJson(Context context, String json) {
        if(PayUtils.isEmpty(json)){
            return "";
        }
        // Decoding happens first. Braces and quotes are then stripped and ':' becomes '=', so
        // {"b":"2","a":"1"} turns into b=2,a=1. Nested objects are flattened the same way, and a
        // ':' inside a value is rewritten too.
        json = urlDecode(json);
        json = json.replaceAll("\\{", "");
        json = json.replaceAll("\\}", "");
        json = json.replaceAll("\"", "");
        json = json.replaceAll(":", "=");

        List<String> keyValue = new ArrayList<String>();
        String kValueStr = "";
        String[] jsonArr = json.split(",");
        for(int i = 0; i < jsonArr.length; i++) {
            String k_v = jsonArr[i];
            if (isEmpty(k_v)) {
                continue;
            }
            // A pair is kept only if splitting on '=' gives a non-empty second part. "c=" splits
            // to one element and is dropped, and a value of "null" is dropped via isEmpty.
            String[] k_v_arr = k_v.split("=");
            if(k_v_arr.length > 1){
                if(!isEmpty(k_v_arr[1])){
                    keyValue.add(k_v);
                }
            }
        }
        // Sorts whole "k=v" strings, and '=' orders before letters, so "a=1" comes before "ab=2".
        Collections.sort(keyValue);
        for(String k_v: keyValue){
            kValueStr += k_v+"&";
        }

        // For {"b":"2","a":"1"} the hashed text is "a=1&b=2&key=" followed by the fixed key text.
        kValueStr += "key="+"REPLACE_WITH_SIGNATURE_KEY";
        return md5(kValueStr);
    }

    public static String signQueryString(String queryString){
        if(PayUtils.isEmpty(queryString)){
            return "";
        }
        // Decoding runs before splitting on '&', so an encoded %26 inside a value splits that
        // value into separate pieces.
        queryString = urlDecode(queryString);

        List<String> keyValue = new ArrayList<String>();
        String kValueStr = "";
        String[] queryStringArr = queryString.split("&");
        for(int i = 0; i < queryStringArr.length; i++) {
            String k_v = queryStringArr[i];
            if (isEmpty(k_v)) {
                continue;
            }
            String[] k_v_arr = k_v.split("=");
            // Same filter as signJson: pieces without a non-empty value after '=' are skipped.
            if(k_v_arr.length > 1){
                if(!isEmpty(k_v_arr[1])){
                    keyValue.add(k_v);
                }
            }
        }
        Collections.sort(keyValue);
        for(String k_v: keyValue){
            kValueStr += k_v+"&";
        }

        // Ends with the same fixed key pair as signJson, so equal pairs sign identically through
        // either method.
        kValueStr += "key="+"REPLACE_WITH_SIGNATURE_KEY";
        return md5(kValueStr);
    }

    public static String md5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte b[] = md.digest(plainText.getBytes());
            // Signum 1 keeps the digest positive, and toString(16) drops leading zeros, which the
            // padding below restores.
            BigInteger sig = new BigInteger(1, b);
            String sigStr = sig.toString(16);
            int pos = sigStr.length();
            // E.g. a digest starting with byte 0x0a prints as 31 characters, so one '0' is
            // prepended to reach 32.
            if(pos < 32){
                int leftLen = 32 - pos;
                String headStr = "";
                for(int i = 0; i<leftLen; i++){
                    headStr += "0";
                }
                sigStr = headStr+sigStr;
            }
            return sigStr;
        } catch (NoSuchAlgorithmException e) {
            // Returns null, not an empty string, when MD5 is unavailable.
            return null;
        }
    }

    public static String validateCardNumber(Context context, String cardNumber) {
        if(PayUtils.isEmpty(cardNumber)){
            ToastUtils.show(context, context.getString(MResource.getResourceId(context, "string", "card_number_empty")));
            return "";
        }
        cardNumber = removeSpaces(cardNumber);
        int cardLength = cardNumber.length();
        // Length is measured after spaces are removed: "6222 0000 1111 2222" counts as 16 and
        // passes.
        if(cardLength > 20 || cardLength < 12){// 卡号长度须为12到20位
            ToastUtils.show(context, context.getString(MResource.getResourceId(context, "string", "card_number_error")));
            return "";
        }
        // Both rejection branches above show a toast and return "", the same value encryptMessage
        // returns on failure.
        return encryptMessage(cardNumber);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = true;
        if (null == context || null == packageName) {
            return false;
        }
        try {
            // Only whether NameNotFoundException is thrown decides the result; the flag does not
            // change the yes/no answer.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
        }catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static String removeSpaces(String str){
        // Only ' ' is removed; tabs and other whitespace remain.
        str = str.replace(" ","");
        return str;
    }

    public static String getDeviceId(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Requires the READ_PHONE_STATE permission; without it the platform throws
        // SecurityException, which is not caught here.
        return tm.getDeviceId();
    }

    /**
     * 读取XML文件中的“ChannelKey”
     */
    public static String getChannelKey(Context context){
        String channelKey = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the meta-data entry as an int, so a missing entry gives "0". An application
            // without any meta-data bundle throws NullPointerException here and yields "".
            channelKey = String.valueOf(appInfo.metaData.getInt("ChannelKey", 0));
        } catch (Exception e) {
            e.printStackTrace();
            channelKey = "";
        }
        return channelKey;
    }

    public static String generateRandomString(boolean isNumeric, int targetStringLength) {
        String random = "";
        String chars = "1234567890abcdefghijkmnploqrstuvwxyzABCDEFGHIJKMLONPQRSTUVWXYZ";
        if(isNumeric){
            chars = "1234567890";
        }

        int charsLen = chars.length();
        boolean tooFewDigits = true;
        do {
            random = "";
            int digitCount = 0;
            for (int i = 0; i < targetStringLength; i++) {
                // Math.random() is below 1, so the index always falls in 0..charsLen-1.
                int randomInt = (int)Math.floor(Math.random() * charsLen);
                char ch = chars.charAt(randomInt);
                if('0' <= ch && ch <= '9'){
                    digitCount++;
                }
                random = random + chars.charAt(randomInt);
            }
            // Strings with fewer than two digits are regenerated. With targetStringLength below 2
            // this can never hold, so callers must pass at least 2.
            if(digitCount >= 2){
                tooFewDigits = false;
            }
        }while (tooFewDigits);
        return random;
    }

    public static boolean isTopActivity(Context context, String activityName) {
        if (context == null || TextUtils.isEmpty(activityName))
            return false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is examined.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
            // Substring match on the short class name, so "Pay" also matches ".PayResultActivity".
            if (runningTaskInfo.topActivity.getShortClassName().contains(activityName))
                return true;
        }
        return false;
    }
}
