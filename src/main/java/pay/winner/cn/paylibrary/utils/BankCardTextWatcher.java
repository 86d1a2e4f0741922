/*
 * Formats a bank card number in an EditText into space-separated groups of four and reports each
 * new length to a LengthListener. beforeTextChanged saves the old length and space count, and
 * onTextChanged copies the new text and decides whether to format. afterTextChanged then rebuilds
 * the text and moves the cursor.
 */
package pay.winner.cn.paylibrary.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 银行卡号输入格式化，每四位插入一个空格
 */
public class BankCardTextWatcher implements TextWatcher{
    private int prevLength = 0;
    private int length = 0;
    private boolean formatting = false;
    private int cursorPos = 0;
    private char[] chars;
    private LengthListener listener;
    private StringBuffer buffer = new StringBuffer();
    private EditText editText;
    private int spaceCount = 0;

    public BankCardTextWatcher(EditText editText, LengthListener listener){
        super();
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){
        length = s.length();
        listener.onLengthChanged(length);
        buffer.append(s.toString());
        // The setText in afterTextChanged re-enters this watcher while formatting is still true,
        // so this branch resets it and the nested afterTextChanged returns at once instead of
        // looping.
        if(length != prevLength && length > 3 && !formatting){
            formatting = true;
        } else{
            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
        prevLength = s.length();
        if(buffer.length() > 0){
            buffer.delete(0, buffer.length());
        }
        spaceCount = 0;
        for(int i = 0; i < s.length(); i++){
            if(s.charAt(i) == ' '){
                spaceCount++;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s){
        if(!formatting){
            return;
        }
        int selectionEnd = editText.getSelectionEnd();
        cursorPos = selectionEnd;
        int i = 0;
        while(i < buffer.length()){
            if(buffer.charAt(i) == ' '){
                buffer.deleteCharAt(i);
            } else{
                i++;
            }
        }
        int count = 0;
        for(int j = 0; j < buffer.length(); j++){
            // Each insert grows the buffer, so "123456789" becomes "1234 5678 9". No space is
            // added after the fourth.
            if(j == 4 || j == 9 || j == 14 || j == 19){
                buffer.insert(j, ' ');
                count++;
            }
        }
        // Typing a fifth digit after "1234" (no spaces before) gives count 1, so the cursor moves
        // from 5 to 6, just after "1234 5".
        if(count > spaceCount){
            cursorPos += (count - spaceCount);
        }

        chars = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), chars, 0);
        String result = buffer.toString();
        if(cursorPos > result.length()){
            cursorPos = result.length();
        } else if(cursorPos < 0){
            cursorPos = 0;
        }
        editText.setText(result);
        Editable info = editText.getText();
        Selection.setSelection(info, cursorPos);
        formatting = false;
    }


    public interface LengthListener{
        void onLengthChanged(int length);
    }
}
