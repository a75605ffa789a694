/*
 * A full-screen text entry screen that another part of the program opens after setting its static
 * fields. In onCreate it builds a single EditText from those fields: the preset text, the line
 * limit, the length limit, and whether input is plain text or digits only. It then lays the field
 * out at the bottom left and asks for the soft keyboard to be shown. Releasing Enter returns the
 * typed text as the result and closes the screen.
 */
package jp.co.prilevia.mistgears;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KeyboardActivity extends Activity
{
    public EditText mEditText;
    /**
     * These static settings are read only in onCreate, so the caller must assign them before
     * starting the activity; a later launch sees whatever values were set last.
     */
    public static String mDefaultString;
    public static int mInputType;
    // フォントサイズ
    static final float FONT_SIZE = 20.0f;
    // 複数行編集禁止
    public static int mMaxLines;
    // 最大入力文字数限定
    public static int mMaxLength;

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEditText = new EditText(this);
        mEditText.setMaxLines(mMaxLines);      // 複数行編集禁止

        mEditText.setText(mDefaultString, TextView.BufferType.NORMAL);
        mEditText.setTextSize(FONT_SIZE);
        
        // 入力フィルタ設定
        if( mMaxLines == 1){
            mEditText.setInputType(
                    InputType.TYPE_CLASS_TEXT);
        }
        else
        {
            mEditText.setInputType(
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // Only one filter is installed; in numeric mode it checks the digits, then the length.
        InputFilter filter;
        // Any value other than 1 falls to the default case and gets a plain length limit.
        switch(mInputType){
        case 0:
        default:
        	filter = new InputFilter.LengthFilter(mMaxLength);
        	break;
        case 1:
	        // This replaces the input type set above, so numeric mode drops the multi-line flag
	        // even when mMaxLines is greater than 1.
	        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
	        mEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	        filter = new InputFilter.LengthFilter(mMaxLength) {

				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					String str = source.toString();
					// The whole inserted chunk is tested, so pasting "12a" is rejected entirely;
					// with mMaxLength 4 and "123" present, typing "5" passes the digit check and
					// the length filter lets it in, but a fifth digit is cut.
					if (!str.matches("^[0-9]+$")) {
						return "";
					} else
						return super.filter(source, start, end, dest, dstart, dend);
				}

			};
        	break;
        }
        InputFilter[] filterArray = new InputFilter[] {
        		filter
        };
        mEditText.setFilters(filterArray);
        

        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                // Only key-up counts, so a single Enter press sends the result once; returning
                // false for every other key lets the EditText handle it normally.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                	if( keyCode == KeyEvent.KEYCODE_ENTER ){
		                Intent intent = new Intent();
		                Bundle bundle = new Bundle();
		                bundle.putString("EDITTEXT_DATA", mEditText.getText().toString());
		                intent.putExtras(bundle);
		                // The typed text is returned under the "EDITTEXT_DATA" key.
		                setResult(RESULT_OK, intent);
		                finish();
                	}else
                		ret = false;	                
                }else
                	ret = false;
                return ret;
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE| 
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
        		0x04000000);
        // A transparent vertical layout with left and bottom gravity keeps the field at the lower
        // left of the screen.
        LinearLayout infoPane = new LinearLayout(this);
        infoPane.setBackgroundColor(Color.TRANSPARENT);
        infoPane.setOrientation(LinearLayout.VERTICAL);
        infoPane.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        //入力欄
        
        infoPane.addView(mEditText);
        // 入力欄はレイアウトのコンテンツとして設定
        setContentView(infoPane);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

}
