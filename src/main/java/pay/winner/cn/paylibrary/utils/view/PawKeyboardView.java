/*
 * Draws and drives a numeric pay keyboard loaded from an XML keyboard resource, acting as its own
 * action listener. onKey turns each key code into a one-character string, or a delete call, for
 * the registered KeyInputListener. After the standard drawing, onDraw paints flat color over the
 * delete key and adds a scaled delete icon. It does the same to the dot key while decimals are
 * off, and that key's input is ignored until enableDot is called. shuffleKeys rewrites the digit
 * keys' codes and labels in random order, so a key's code always matches its label.
 */
package pay.winner.cn.paylibrary.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pay.winner.cn.paylibrary.utils.MResource;

/**
 * 软键盘View
 */
public class PawKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
	/**
	 * Fixed-size list, but Collections.shuffle reorders it in place because it only sets elements.
	 */
	private final List<Character> digits = Arrays
			.asList(new Character[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' });
	/**
	 * Stays false until enableDot; there is no way to turn it off again.
	 */
	private boolean dotEnabled = false;
	private Drawable deleteIcon;
	private int keyColor;
	private Rect deleteBounds;
	private Context context;
	/**
	 * Keys whose first code is -10 are treated as the decimal-point key.
	 */
	private static final int KEYCODE_DOT = -10;

	public PawKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	public PawKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		this.context = context;
		deleteIcon = context.getResources().getDrawable(MResource.getResourceId(getContext(), "mipmap", "keyboard_delete_img"));
		keyColor = context.getResources().getColor(MResource.getResourceId(getContext(), "color", "pay_color_c7cacf"));
		Keyboard keyboard = new Keyboard(context, MResource.getResourceId(getContext(), "xml", "keyboard_paw"));
		setKeyboard(keyboard);
		setEnabled(true);
		// No popup preview appears above a pressed key.
		setPreviewEnabled(false);
		setOnKeyboardActionListener(this);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The base class draws every key first; the loop then paints over only the dot key (while
		// disabled) and the delete key.
		super.onDraw(canvas);
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (Keyboard.Key key : keys) {
			if (key.codes[0] == KEYCODE_DOT && !dotEnabled) {
				fillKey(key, canvas, keyColor);
			} else if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
				fillKey(key, canvas, keyColor);
				drawDeleteIcon(key, canvas);
			}
		}
	}

	private void fillKey(Keyboard.Key key, Canvas canvas, int color) {
		ColorDrawable colorDrawable = new ColorDrawable(color);
		colorDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
		colorDrawable.draw(canvas);
	}

	private void drawDeleteIcon(Keyboard.Key key, Canvas canvas) {
		if (deleteIcon == null) {
			return;
		}

		// Computed once, from the delete key seen on the first draw, and reused afterwards.
		if (deleteBounds == null || deleteBounds.isEmpty()) {
			int iconIntrinsicWidth = deleteIcon.getIntrinsicWidth();
			int iconIntrinsicHeight = deleteIcon.getIntrinsicHeight();
			int iconWidth = iconIntrinsicWidth;
			int iconHeight = iconIntrinsicHeight;
			// Scales to fit while keeping the aspect ratio: a 120x80 icon in a 100x60 key becomes
			// 100x66, then 90x60, and is centred 5 px in from the key's left.
			if (iconIntrinsicWidth > key.width) {
				iconWidth = key.width;
				iconHeight = (iconWidth * iconIntrinsicHeight) / iconIntrinsicWidth;
			}
			if (iconHeight > key.height) {
				iconHeight = key.height;
				iconWidth = (iconHeight * iconIntrinsicWidth) / iconIntrinsicHeight;
			}
			int iconX = key.x + (key.width - iconWidth) / 2;
			int iconY = key.y + (key.height - iconHeight) / 2;
			deleteBounds = new Rect(iconX, iconY, iconX + iconWidth, iconY + iconHeight);
		}

		// Empty bounds, such as a zero-size icon or key, draw nothing.
		if ((deleteBounds != null && !deleteBounds.isEmpty())) {
			deleteIcon.setBounds(deleteBounds.left, deleteBounds.top, deleteBounds.right, deleteBounds.bottom);
			deleteIcon.draw(canvas);
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			if (keyListener != null) {
				keyListener.onDelete();
			}
		} else if (primaryCode == KEYCODE_DOT) {
			if (dotEnabled) {
				if (keyListener != null) {
					keyListener.onInput(".");
				}
			}
		} else {
			if (keyListener != null) {
				// Digit key codes are character values ('7' is 55), so the cast yields the label
				// text. shuffleKeys keeps this true after reordering.
				keyListener.onInput(Character.toString((char) primaryCode));
			}
		}
	}

	/**
	 * The press, release, text and swipe callbacks are needed only to satisfy the listener
	 * interface; onKey is the one that acts.
	 */
	@Override
	public void onPress(int primaryCode) {

	}

	@Override
	public void onRelease(int primaryCode) {

	}

	@Override
	public void onText(CharSequence text) {

	}

	@Override
	public void swipeLeft() {

	}

	@Override
	public void swipeRight() {

	}

	@Override
	public void swipeDown() {

	}

	@Override
	public void swipeUp() {

	}

	private KeyInputListener keyListener;

	public void setKeyInputListener(KeyInputListener keyListener) {
		this.keyListener = keyListener;
	}

	public void enableDot() {
		dotEnabled = true;
	}

	public void shuffleKeys() {
		Keyboard keyboard = getKeyboard();
		if (keyboard == null || keyboard.getKeys() == null || keyboard.getKeys().size() <= 0) {
			return;
		}
		// Every key other than dot and delete takes the next shuffled digit, so there may be at
		// most 10 such keys, or digits.get throws.
		Collections.shuffle(digits);
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		int i = 0;
		for (Keyboard.Key key : keys) {
			if (key.codes[0] == KEYCODE_DOT || key.codes[0] == Keyboard.KEYCODE_DELETE) {
				continue;
			}
			char k = digits.get(i++);
			key.codes[0] = k;
			key.label = Character.toString(k);
		}
		// Setting the keyboard again makes the view rebuild and redraw the changed labels.
		setKeyboard(keyboard);
	}

	/**
	 * onInput receives one character ("0"-"9" or "."), and onDelete is called for the delete key.
	 */
	public interface KeyInputListener {
		void onInput(String key);

		void onDelete();
	}
}
