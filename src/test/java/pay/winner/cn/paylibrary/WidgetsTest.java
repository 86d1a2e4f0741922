/*
 * Tests library widgets and PayUtils helpers against a plain Activity, without the game or the
 * stub server. setUp sets PaySDK's static context and a new initialization config before each
 * test, so the id-method change made in the resources test does not carry over. decrypt reverses
 * PayUtils' AES encryption with the key given in hex. This lets tests compare what
 * validateCardNumber and encryptMessage return with the plain text.
 */
package pay.winner.cn.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pay.winner.cn.paylibrary.dialog.ConfirmHintDialog;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayInitializationConfig;
import pay.winner.cn.paylibrary.utils.PaySDK;
import pay.winner.cn.paylibrary.utils.PayUtils;
import pay.winner.cn.paylibrary.utils.ToastBuilder;
import pay.winner.cn.paylibrary.utils.view.PawKeyboardView;

/** J11 password keyboard, J12 confirm-hint dialog and toasts, J13 helpers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaySDK.mContext = activity;
        // A fresh config per test matters because MResource reads its id method, and
        // resourcesFoundByReflectionAndByName changes that method.
        PaySDK.payInitializationConfig = new PayInitializationConfig(activity);
    }

    private static String decrypt(String hex) throws Exception {
        // ECB mode with PKCS5 padding, an AES key built from the hex string, and the result read
        // back as UTF-8 text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PayUtils.hexToBytes("3cf275883c402ff321b40bb2c627b2b2"), "AES"));
        return new String(cipher.doFinal(PayUtils.hexToBytes(hex)), "UTF-8");
    }

    @Test
    public void keyboardTypesShuffledDigitsDeleteAndDotOnlyWhenEnabled() {
        PawKeyboardView keyboard = new PawKeyboardView(activity, Robolectric.buildAttributeSet().build());
        final List<String> typed = new ArrayList<>();
        keyboard.setKeyInputListener(new PawKeyboardView.KeyInputListener() {
            public void onInput(String key) {
                typed.add(key);
            }

            public void onDelete() {
                typed.add("delete");
            }
        });
        // After shuffling, every key is pressed in layout order. The delete key must report
        // onDelete, and code −10 reports nothing while the dot is off. Every other key must type
        // its label, which must equal the character of its key code.
        keyboard.shuffleKeys();
        List<String> expected = new ArrayList<>();
        List<String> digits = new ArrayList<>();
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            keyboard.onKey(key.codes[0], key.codes);
            if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
                expected.add("delete");
            } else if (key.codes[0] != -10) {
                assertEquals(key.label.toString(), String.valueOf((char) key.codes[0]));
                expected.add(key.label.toString());
                digits.add(key.label.toString());
            }
        }
        assertEquals(expected, typed);
        digits.sort(null);
        // Sorted, the typed labels must be exactly the ten digits once each, so shuffling moves
        // digits without losing or repeating any.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), digits);
        keyboard.enableDot();
        // Once enableDot() is called, code −10 types "." even with a null codes array.
        keyboard.onKey(-10, null);
        assertEquals(".", typed.get(typed.size() - 1));
    }

    @Test
    public void confirmHintDialogOpensItsUrl() {
        final boolean[] closed = {false};
        // The Runnable sets the flag when the dialog closes.
        ConfirmHintDialog dialog = new ConfirmHintDialog(activity, "https://example.com/help", "请更新", () -> closed[0] = true);
        dialog.show();
        assertEquals("请更新", ((TextView) dialog.findViewById(R.id.PayCFHPHint)).getText().toString());
        // OK opens the URL with ACTION_VIEW, runs the callback and dismisses the dialog.
        dialog.findViewById(R.id.PayBtnCFHPOK).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
        assertTrue(closed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastBuilderShowsTextAsAPlainToast() {
        ToastBuilder plain = new ToastBuilder(activity, new LinearLayout(activity), Toast.LENGTH_LONG);
        Toast first = plain.getToast();
        // showShort returns a new Toast, not the one made in the constructor. ShadowToast records
        // the toast's text when it is shown.
        plain.showShort(activity, "已保存").show();
        assertTrue(first != plain.getToast());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        LinearLayout content = new LinearLayout(activity);
        content.addView(new TextView(activity));
        ToastBuilder builder = new ToastBuilder(activity, content, Toast.LENGTH_LONG);
        // The second builder's content already holds one TextView and gets another inserted at
        // index 0, and it must still show plain text.
        builder.addView(new TextView(activity), 0);
        Toast custom = builder.getToast();
        builder.showShort(activity, "已复制").show();
        assertTrue(custom != builder.getToast());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneCardAndPasswordRules() throws Exception {
        assertTrue(PayUtils.isPhoneNumber("13800138000"));
        // Rejected: a number that starts with 2, and one with ten digits.
        assertFalse(PayUtils.isPhoneNumber("23800138000"));
        assertFalse(PayUtils.isPhoneNumber("1380013800"));
        assertFalse(PayUtils.isPhoneNumber(null));

        // On failure the empty string is returned and a toast gives the reason.
        assertEquals("", PayUtils.validateCardNumber(activity, ""));
        assertEquals("请输入银行卡号", ShadowToast.getTextOfLatestToast());
        // "1234 5678 901" has 11 digits, so it fails. Spaces are removed before the check, and a
        // valid number comes back as encrypted hex.
        assertEquals("", PayUtils.validateCardNumber(activity, "1234 5678 901"));
        assertEquals("银行卡号应为12到20位数字", ShadowToast.getTextOfLatestToast());
        assertEquals("6222021234567890", decrypt(PayUtils.validateCardNumber(activity, "6222 0212 3456 7890")));

        assertTrue(PayUtils.isStrongPassword("135790"));
        // The rejected inputs have a repeated pattern (151161), an ascending run that wraps from 9
        // to 0 (901234), or a descending run (598765).
        assertFalse(PayUtils.isStrongPassword("151161"));
        assertFalse(PayUtils.isStrongPassword("901234"));
        assertFalse(PayUtils.isStrongPassword("598765"));
    }

    @Test
    public void signingEncryptionAndRandomStrings() throws Exception {
        // The sign is the MD5 of the non-empty pairs sorted by key and joined with &, with the key
        // parameter appended. Values that are "" or "null" are left out.
        String sign = PayUtils.signJson(activity, "{\"b\":\"2\",\"a\":\"1\",\"c\":\"\",\"d\":\"null\"}");
        assertEquals(PayUtils.md5("a=1&b=2&key=REPLACE_WITH_SIGNATURE_KEY"), sign);
        // The same sign without c and d shows that those two pairs were dropped.
        assertEquals(sign, PayUtils.signJson(activity, "{\"a\":\"1\",\"b\":\"2\"}"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", PayUtils.md5("a"));

        assertEquals("13800138000", decrypt(PayUtils.encryptMessage("13800138000")));
        // Empty input returns the empty string, not the cipher text of an empty message.
        assertEquals("", PayUtils.encryptMessage(""));

        // true gives digits only. false gives the requested length with at least two digits.
        assertTrue(PayUtils.generateRandomString(true, 15).matches("\\d{15}"));
        String mixed = PayUtils.generateRandomString(false, 8);
        assertEquals(8, mixed.length());
        assertTrue(mixed.replaceAll("\\D", "").length() >= 2);
    }

    @Test
    public void resourcesFoundByReflectionAndByName() {
        assertEquals(R.layout.activity_pay, MResource.getResourceId(activity, "layout", "activity_pay"));
        assertEquals(R.string.login, MResource.getResourceId(activity, "string", "login"));
        assertEquals(0, MResource.getResourceId(activity, "string", "noSuchString"));
        // With either id method, known names resolve to the same R ids and unknown names give 0.
        PaySDK.payInitializationConfig.setIdMethod(false);
        assertEquals(R.layout.activity_pay, MResource.getResourceId(activity, "layout", "activity_pay"));
        // A null context still resolves this mipmap in this mode.
        assertEquals(R.mipmap.pay_logo_yinlian, MResource.getResourceId(null, "mipmap", "pay_logo_yinlian"));
        assertEquals(0, MResource.getResourceId(activity, "string", "noSuchString"));
    }
}
