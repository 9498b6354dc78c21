/*
 * A card view that converts a non-negative decimal int, typed into one EditText, into binary, base
 * 4, octal, hex and base 32, and writes the colored results back into that same EditText. The
 * convert button validates and parses the input, then convertNumber builds the text, stores the
 * end offset of the result lines in the EditText's tag and locks the field. The copy button reads
 * that tag to copy only the result lines, and the clear button unlocks the field and drops the
 * tag. The field therefore alternates between an input state and a locked result state, and only
 * clear returns it to input.
 */
package com.renvoro.timer.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;
import com.renvoro.timer.utils.ButtonClickChecker;

public class BaseConverterView extends ConstraintLayout {
    private static final String TAG = "BaseConverterView";
    private EditText inputEditText;
    private MaterialButton btnConvert;
    private MaterialButton btnCopy;
    private MaterialButton btnClear;
    private String resultText = "";

    public BaseConverterView(Context context) {
        super(context);
        init(context);
    }

    public BaseConverterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseConverterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with this view as parent and attaches the children, so the findViewById calls
        // below must run after this line to find them.
        LayoutInflater.from(context).inflate(R.layout.layout_base_converter_card, this, true);
        inputEditText = findViewById(R.id.base_converter_input);
        btnConvert = findViewById(R.id.btn_convert);
        btnCopy = findViewById(R.id.btn_converter_copy);
        btnClear = findViewById(R.id.btn_converter_clear);

        // 设置输入框为多行模式，确保能显示所有内容
        inputEditText.setSingleLine(false);
 
        
        setUpListeners();
    }

    private void setUpListeners() {
        btnConvert.setOnClickListener(v -> {
            // 检查按钮点击权限
            if (ButtonClickChecker.checkAndShowPaymentDialog(getContext(), ButtonClickChecker.ButtonType.BASE_CONVERT)) {
                return; // 根据按钮权限控制结果，返回能输入但不能转换
            }

            // After a conversion the field holds the result text, so another tap parses that text,
            // fails, and shows the invalid-number toast until clear is used.
            String input = inputEditText.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                Toast.makeText(getContext(), "请输入十进制数字", Toast.LENGTH_SHORT).show();
                return;
            }
            
            try {
                // Values outside the int range, such as 2147483648, or any non-digit text throw
                // NumberFormatException and reach the catch toast; a leading minus sign parses and
                // is rejected by the check below.
                int decimalValue = Integer.parseInt(input);
                if (decimalValue < 0) {
                    Toast.makeText(getContext(), "请输入非负整数", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 进行进制转换并显示结果
                convertNumber(decimalValue);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "请输入有效的数字", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 复制功能
        btnCopy.setOnClickListener(v -> {
            String recordText = inputEditText.getText().toString();
            if (TextUtils.isEmpty(recordText)) {
                Toast.makeText(getContext(), "暂无可复制的内容", Toast.LENGTH_SHORT).show();
                return;
            }

            // 只复制结果部分，不含说明文字
            Object tag = inputEditText.getTag();
            if (tag instanceof Integer) {
                int resultEndPos = (Integer) tag;
                recordText = recordText.substring(0, resultEndPos);
            }

            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("进制转换结果", recordText);

            if (!TextUtils.isEmpty(recordText)) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "暂无可复制的内容", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 清屏功能
        btnClear.setOnClickListener(v -> {
            clearContent();
        });
    }
    
    private void clearContent() {
        // 恢复可编辑状态，清空所有内容
        inputEditText.setEnabled(true);
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);
        inputEditText.setCursorVisible(true);
        inputEditText.setText(""); // 清空所有内容
        inputEditText.setTag(null); // 清除结果结束位置信息
 
        // 重置输入类型
        inputEditText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        
        // 恢复黑色文字
        try {
            // Falls back to opaque black if the color resource lookup throws.
            inputEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark));
        } catch (Exception e) {
            inputEditText.setTextColor(0xFF000000); // 黑色
        }
        resultText = "";
    }

    private void convertNumber(int decimalValue) {
        // 计算各种进制
        String binaryResult = Integer.toBinaryString(decimalValue);
        String quaternaryResult = convertToBase(decimalValue, 4);
        String octalResult = Integer.toOctalString(decimalValue);
        String hexResult = Integer.toHexString(decimalValue);
        String base32Result = Integer.toString(decimalValue, 32);

        // 设置多彩文字
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

        // 添加所有结果 - 绿色（有效信息）
        int greenColor = Color.parseColor("#008000");
        appendColoredLine(spannableBuilder, "十进制:" + decimalValue, greenColor);
        appendColoredLine(spannableBuilder, "二进制为:" + binaryResult, greenColor);
        appendColoredLine(spannableBuilder, "四进制为:" + quaternaryResult, greenColor);
        appendColoredLine(spannableBuilder, "八进制为:" + octalResult, greenColor);
        appendColoredLine(spannableBuilder, "十六进制为:" + hexResult, greenColor);
        
        // 添加三十二进制（末行不换行）
        int boldColor = greenColor;
        // The base 32 line gets no trailing newline, so the length taken right after it marks the
        // end of the result lines, the offset the copy button cuts at, just before the blank line
        // and the purple tip.
        int boldStart = spannableBuilder.length();
        spannableBuilder.append("三十二进制为:" + base32Result);
        spannableBuilder.setSpan(new ForegroundColorSpan(boldColor), 
                               boldStart, spannableBuilder.length(), 
                               android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 记录结果结束位置
        int resultEndPos = spannableBuilder.length();

        // 添加说明 - 紫色（次要信息）
        spannableBuilder.append("\n\n");
        int tipStart = spannableBuilder.length();
        spannableBuilder.append("*点击清屏按钮可以再次转换其它十进制数字");
        spannableBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#800080")), 
                               tipStart, spannableBuilder.length(), 
                               android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置文字并禁用输入框防止重复计算
        inputEditText.setSingleLine(false); // 确保多行模式以显示完整内容
        // The text is set before the field is disabled, and the tag is set right after so it
        // matches the text just written.
        inputEditText.setText(spannableBuilder);
        inputEditText.setTag(resultEndPos); // 存储结果结束位置信息
        
        // 完全禁用输入框，防止任何交互
        inputEditText.setFocusable(false);
        inputEditText.setFocusableInTouchMode(false);
        inputEditText.setEnabled(false);
        inputEditText.setCursorVisible(false);
        inputEditText.clearFocus(); // 清除任何可能的焦点
    }

    private void appendColoredLine(SpannableStringBuilder builder, String text, int color) {
        // The span runs from the old length to past the added newline, so each line gets its own
        // color span; SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting it.
        int start = builder.length();
        builder.append(text + "\n");
        builder.setSpan(new ForegroundColorSpan(color), 
                       start, builder.length(), 
                       android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private String convertToBase(int decimalValue, int base) {
        // 2 to 36 is the range that the digits 0-9 plus the letters a-z can express.
        if (base < 2 || base > 36) {
            throw new IllegalArgumentException("Base must be between 2 and 36");
        }
        
        // Zero needs its own case because the loop below would not run and would return an empty
        // string; a negative value would also give an empty string, which the click handler
        // prevents by rejecting it.
        if (decimalValue == 0) {
            return "0";
        }
        
        StringBuilder result = new StringBuilder();
        int number = decimalValue;
        
        // Takes the least significant digit each round and inserts it at the front; for 10 in base
        // 4 the remainder is 2 with 2 left, then 2 with 0 left, giving "22".
        while (number > 0) {
            int remainder = number % base;
            char digit;
            if (remainder < 10) {
                digit = (char) ('0' + remainder);
            } else {
                // Remainders from 10 up map to lowercase letters, so 10 becomes a and 11 becomes
                // b.
                digit = (char) ('a' + remainder - 10);
            }
            result.insert(0, digit);
            number /= base;
        }
        
        return result.toString();
    }
}
