/*
 * Groups characters typed into an EditText in blocks of four separated by spaces.
 * beforeTextChanged records the old length and space count, and onTextChanged copies the new text
 * into a buffer and decides whether to reformat. afterTextChanged then strips all spaces,
 * reinserts them, writes the text back and moves the cursor past any newly added spaces. The
 * formatting flag keeps the nested setText call from triggering a second reformat.
 */
package app.lorlavo.vpn.free.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardNumberWatcher implements TextWatcher {

    private EditText editText;

    /**
     * This is the upper bound for the cursor position; 19 fits 16 digits and 3 spaces.
     */
    private int maxLength = 19;
    private int previousLength = 0;
    private boolean formatting = false;
    private int spaceCount = 0;
    private StringBuffer buffer = new StringBuffer();

    public CardNumberWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
        editText.addTextChangedListener(this);
    }

    /**
     * 为 editText 添加按 4 位分组插入空格的格式化监听，最大光标位置 19。
     */
    public static void attach(EditText editText) {
        new CardNumberWatcher(editText, 19);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This runs before every edit, so the buffer and space count always describe the text
        // about to be replaced.
        previousLength = s.length();
        if (buffer.length() > 0) {
            buffer.delete(0, buffer.length());
        }
        spaceCount = 0;
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (ch == ' ') {
                spaceCount++;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int newLength = s.length();
        buffer.append(s.toString());

        // Entering text
        if (newLength != previousLength &&
                newLength > 3 &&
                !formatting) {
            // Reformatting happens only when the length changed, there are more than 3 characters,
            // and no reformat is in progress. During the nested call from setText the flag is
            // already true, so it drops to false and that pass does nothing.
            formatting = true;
        } else {
            formatting = false;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting) {

            int cursorPos = editText.getSelectionEnd();
            int spacesAdded = 0;

            for (int i = 0; i < buffer.length(); ) {
                if (buffer.charAt(i) == ' ') {
                    buffer.deleteCharAt(i);
                } else {
                    i++;
                }
            }
            for (int i = 0; i < buffer.length(); ++i) {
                // These are indexes in the growing buffer, so each space lands after every four
                // characters: "12345678" becomes "1234 5678".
                if (i == 4 || i == 9 || i == 14 || i == 19 || i == 24) {
                    buffer.insert(i, ' ');
                    spacesAdded++;
                }
            }

            if (spacesAdded > spaceCount) {
                // Typing a fifth digit into "1234" gives "1234 5", with one space added against
                // none before, so the cursor moves from 5 to 6.
                cursorPos += (spacesAdded - spaceCount);
            }

            String formatted = buffer.toString();
            if (cursorPos > formatted.length()) {
                cursorPos = formatted.length();
            } else if (cursorPos < 0) {
                cursorPos = 0;
            }

            editText.setText(formatted);

            // The cursor never goes past maxLength, even when the formatted text is longer.
            Selection.setSelection(editText.getText(), cursorPos >= maxLength ? maxLength : cursorPos);
            formatting = false;
        }
    }


}
