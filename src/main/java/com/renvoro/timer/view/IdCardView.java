/*
 * A custom layout that takes a Chinese resident ID number typed into one text field, checks its
 * format and replaces the field's text with coloured details: sex, birth date, home region, age,
 * zodiac animal and star sign. The region lookup depends on three static maps filled once, off the
 * UI thread, from a JSON asset; the first view built starts the load and later views share its
 * result. Three buttons drive the flow. Parse writes the styled result and stores the end offset
 * of the result text as the field's tag. Copy reads that tag to leave the footer notes out of the
 * clipboard, and clear resets text, tag, hint and editability so another number can be parsed.
 */
package com.renvoro.timer.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;
import com.renvoro.timer.utils.ButtonClickChecker;
import com.renvoro.timer.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardView extends ConstraintLayout {
    private static final String TAG = "IdCardView";
    /**
     * Keyed by the first two digits of an area code; the city map uses four digits and the county
     * map six. They are static so every instance shares one load, and synchronized because the
     * loader thread writes them while the UI thread reads them in getRegionByIdCard.
     */
    private static final Map<String, String> PROVINCE_MAP = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> CITY_MAP = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> COUNTY_MAP = Collections.synchronizedMap(new HashMap<>());
    /**
     * Set only after all three sections of the asset parse; a failed load leaves it false, so the
     * next view created tries again.
     */
    private static boolean isDataLoaded = false;
    /**
     * Stops init from queuing a second load while one is pending. The executor task clears it
     * whether the load succeeded or not, because loadAreaData catches its own errors.
     */
    private static boolean isDataLoading = false;
    /**
     * One worker thread, so loads queued by different views run one after another rather than in
     * parallel.
     */
    private static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();

    private Context mContext;
    private EditText contentEditText;
    private MaterialButton parseButton;
    private MaterialButton copyButton;
    private MaterialButton clearButton;

    // 默认的提示文字和颜色
    private String defaultHintText;
    private int defaultHintColor;

    /**
     * All three constructors hand off to init, so the view behaves the same whether built from
     * code or inflated from XML.
     */
    public IdCardView(Context context) {
        super(context);
        init(context);
    }

    public IdCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IdCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Inflating with attachToRoot true puts the card layout inside this view, which is why
        // findViewById below can find its children.
        LayoutInflater.from(context).inflate(R.layout.layout_idcard_card, this, true);

        // 初始化视图
        contentEditText = findViewById(R.id.idcard_content);
        parseButton = findViewById(R.id.btn_parse);
        copyButton = findViewById(R.id.btn_copy);
        clearButton = findViewById(R.id.btn_clear);

        // 保存默认的提示文字和颜色
        defaultHintText = contentEditText.getHint().toString();
        defaultHintColor = contentEditText.getHintTextColors().getDefaultColor();

        // 设置按钮点击事件
        parseButton.setOnClickListener(v -> parseIdCard());
        copyButton.setOnClickListener(v -> copyContent());
        clearButton.setOnClickListener(v -> clearContent());

        // 在后台加载地区数据
        if (!isDataLoaded && !isDataLoading) {
            loadAreaDataInBackground(context);
        }
    }

    /**
     * 在后台加载地区数据
     */
    private void loadAreaDataInBackground(final Context context) {
        isDataLoading = true;
        // The flag is reset inside the task, after loadAreaData returns, so it stays true for the
        // whole time the work is queued or running.
        singleThreadExecutor.execute(() -> {
            loadAreaData(context);
            isDataLoading = false;
        });
    }

    /**
     * 加载地区数据
     */
    private synchronized void loadAreaData(Context context) {
        // Checked again here because a second task could be queued before the first finishes; the
        // later one then returns without re-reading the asset.
        if (isDataLoaded) {
            return;
        }

        try {
            LogUtils.INSTANCE.d("IdCardView", "开始加载地区数据...");
            InputStream is = context.getAssets().open("idcard_area_data.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder jsonString = new StringBuilder();
            String line;
            // readLine strips line breaks, so the lines are joined without them; that is harmless
            // for JSON, where newlines are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
            reader.close();
            is.close();

            JSONObject areaData = new JSONObject(jsonString.toString());

            // 处理省份数据
            JSONObject provinceObj = areaData.getJSONObject("province");
            // Only the leading digits of each key are kept, so two keys with the same prefix
            // collapse into one entry and whichever is put last wins; keys shorter than the prefix
            // are skipped.
            for (int i = 0; i < provinceObj.names().length(); i++) {
                String code = provinceObj.names().getString(i);
                String name = provinceObj.getString(code);
                if (code.length() >= 2) {
                    String prefix = code.substring(0, 2);
                    PROVINCE_MAP.put(prefix, name);
                }
            }

            // 处理城市数据
            JSONObject cityObj = areaData.getJSONObject("city");
            for (int i = 0; i < cityObj.names().length(); i++) {
                String code = cityObj.names().getString(i);
                String name = cityObj.getString(code);
                if (code.length() >= 4) {
                    String prefix = code.substring(0, 4);
                    CITY_MAP.put(prefix, name);
                }
            }

            // 处理区县数据
            JSONObject countyObj = areaData.getJSONObject("county");
            for (int i = 0; i < countyObj.names().length(); i++) {
                String code = countyObj.names().getString(i);
                String name = countyObj.getString(code);
                if (code.length() >= 6) {
                    String prefix = code.substring(0, 6);
                    COUNTY_MAP.put(prefix, name);
                }
            }

            // Reached only if the province, city and county sections all parse; a missing section
            // throws JSONException, which can leave the maps partly filled but the flag false.
            isDataLoaded = true;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            LogUtils.INSTANCE.e(TAG, "加载地区数据失败: " + e.getMessage(), e);
        }
    }

    private void parseIdCard() {
        // 检查是否需要解锁（内部已显示弹窗）
        if (ButtonClickChecker.checkAndShowPaymentDialog(mContext, ButtonClickChecker.ButtonType.IDCARD_PARSE)) {
            return; // 需要解锁，不执行解析
        }

        // Surrounding spaces are trimmed before the empty check, so input of only spaces gets the
        // prompt toast.
        String idCard = contentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(idCard)) {
            Toast.makeText(mContext, "请输入身份证号码", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // 验证身份证号码
            if (isIdCardValid(idCard)) {
                // 解析身份证信息
                String sex = getSexByIdCard(idCard);
                String birthday = getBirthdayByIdCard(idCard);
                String region = getRegionByIdCard(idCard);
                int age = getAgeByIdCard(idCard);
                String zodiac = getZodiacByIdCard(idCard);
                String constellation = getConstellationByIdCard(idCard);

                // 创建富文本
                SpannableStringBuilder resultBuilder = new SpannableStringBuilder();

                // 身份证号码详细信息 - 标题部分（绿色）
                String title = "身份证号" + idCard + "详细信息:\n";
                // Each block records its start offset before appending, then applies a green
                // colour span and a 0.9 size span over exactly the text just added;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from spreading to text appended after
                // them.
                int start = resultBuilder.length();
                resultBuilder.append(title);
                resultBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#008000")),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                resultBuilder.setSpan(
                        new RelativeSizeSpan(0.9f),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // 性别和出生：性别/出生部分（绿色）
                String genderInfo = "性别" + sex + ",出生年月日" + birthday + "\n";
                start = resultBuilder.length();
                resultBuilder.append(genderInfo);
                resultBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#008000")),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                resultBuilder.setSpan(
                        new RelativeSizeSpan(0.9f),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // 所属地：所属部分（绿色）
                String regionInfo = "所属地" + region + "\n";
                start = resultBuilder.length();
                resultBuilder.append(regionInfo);
                resultBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#008000")),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                resultBuilder.setSpan(
                        new RelativeSizeSpan(0.9f),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // 年龄和生肖：年龄/生肖部分（绿色）
                String ageZodiacInfo = "年龄" + age + ",生肖" + zodiac + "\n";
                start = resultBuilder.length();
                resultBuilder.append(ageZodiacInfo);
                resultBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#008000")),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                resultBuilder.setSpan(
                        new RelativeSizeSpan(0.9f),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // 星座：星座部分（绿色）
                String constellationInfo = "星座" + constellation;
                start = resultBuilder.length();
                resultBuilder.append(constellationInfo);
                resultBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#008000")),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                resultBuilder.setSpan(
                        new RelativeSizeSpan(0.9f),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // 保存结果部分的结束位置
                int resultEndPos = resultBuilder.length();

                // 空行
                resultBuilder.append("\n\n");

                // 提示信息（紫色）
                start = resultBuilder.length();
                resultBuilder.append("*解析结果仅供参考\n");
                resultBuilder.append("*点击清屏按钮可以再次解析其他身份证号");
                resultBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#800080")),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                resultBuilder.setSpan(
                        new RelativeSizeSpan(0.9f),
                        start,
                        resultBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // 设置富文本
                contentEditText.setText(resultBuilder);

                // 保存结果部分的结束位置，用于复制功能
                contentEditText.setTag(resultEndPos);

                // 禁止编辑
                contentEditText.setFocusable(false);
                contentEditText.setFocusableInTouchMode(false);
            } else {
                // 身份证号码不合法
                contentEditText.setText("");
                contentEditText.setTag(null);
                // The hint stays red until clearContent restores defaultHintColor; typing a new
                // number does not reset it.
                contentEditText.setHint("身份证号码格式不正确，请检查！");
                contentEditText.setHintTextColor(Color.RED);
                contentEditText.setFocusable(true);
                contentEditText.setFocusableInTouchMode(true);
                contentEditText.requestFocus();
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "解析失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void copyContent() {
        String content = contentEditText.getText().toString();
        // An empty field, or one whose text matches the default hint, has nothing to copy.
        if (TextUtils.isEmpty(content) || content.equals(defaultHintText)) {
            Toast.makeText(mContext, "暂无可复制的内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查是否有保存的结果部分结束位置
        Object tag = contentEditText.getTag();
        // With a result showing, the text is cut at the stored offset. For example, if the five
        // result lines total 80 characters, only characters 0 to 79 go to the clipboard and the
        // blank lines and notes after them are dropped. Without the tag, whatever the user typed
        // is copied as is.
        if (tag instanceof Integer) {
            int resultEndPos = (Integer) tag;
            // 只复制解析结果部分，不包含提示信息
            content = content.substring(0, resultEndPos);
        }

        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("身份证信息", content);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mContext, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    private void clearContent() {
        // Restores every piece of state a parse can change: text, tag, hint text and colour, and
        // both focus flags.
        contentEditText.setText("");
        contentEditText.setTag(null);
        contentEditText.setHint(defaultHintText);
        contentEditText.setHintTextColor(defaultHintColor);
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
    }

    // 验证身份证号码是否合法
    private boolean isIdCardValid(String idCard) {
        // Only the format is matched. An 18-digit number needs a leading 1 to 9, a 19xx or 20xx
        // year, month 01 to 12, day 01 to 31, three more digits and a final digit or X/x. A
        // 15-digit number has the same shape with a two-digit year and no final character. No
        // checksum is computed.
        if (idCard == null || (idCard.length() != 15 && idCard.length() != 18)) {
            return false;
        }

        // 18位号码含四位年份和校验位，15位号码只有两位年份、无校验位
        String regex = idCard.length() == 18
                ? "^[1-9]\\d{5}(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}(\\d|X|x)$"
                : "^[1-9]\\d{7}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}$";
        return idCard.matches(regex);
    }

    // 根据身份证号码获取性别
    private String getSexByIdCard(String idCard) {
        int sex;
        // Reads the 17th character of an 18-digit number or the 15th of a 15-digit one; an even
        // digit maps to female and an odd one to male, so 7 gives 男 and 4 gives 女.
        if (idCard.length() == 18) {
            sex = Integer.parseInt(idCard.substring(16, 17));
        } else {
            sex = Integer.parseInt(idCard.substring(14, 15));
        }
        return sex % 2 == 0 ? "女" : "男";
    }

    // 根据身份证号码获取出生日期
    private String getBirthdayByIdCard(String idCard) {
        String birthday;
        if (idCard.length() == 18) {
            String year = idCard.substring(6, 10);
            // Month and day go through Integer.parseInt, which drops leading zeros, so 0305 is
            // shown as 3月5号.
            int month = Integer.parseInt(idCard.substring(10, 12));
            int day = Integer.parseInt(idCard.substring(12, 14));
            birthday = year + "年" + month + "月" + day + "号";
        } else {
            // A 15-digit number carries only two year digits, so the century is always taken as
            // 19; "85" becomes 1985.
            String year = "19" + idCard.substring(6, 8);
            int month = Integer.parseInt(idCard.substring(8, 10));
            int day = Integer.parseInt(idCard.substring(10, 12));
            birthday = year + "年" + month + "月" + day + "号";
        }
        return birthday;
    }

    // 根据身份证号码获取所属地
    private String getRegionByIdCard(String idCard) {
        if (idCard == null || idCard.length() < 6) {
            return "未知地区";
        }

        // The first two, four and six digits are looked up in the province, city and county maps.
        // A province miss shows 未知省份, while city and county misses are simply left out. Until the
        // background load finishes, all maps are empty and every number shows 未知省份.
        String provCode = idCard.substring(0, 2);
        String cityCode = idCard.substring(0, 4);
        String countyCode = idCard.substring(0, 6);

        // 构建省级地区
        StringBuilder region = new StringBuilder();
        String province = PROVINCE_MAP.getOrDefault(provCode, "未知省份");
        region.append(province);

        // 构建市级地区
        String city = CITY_MAP.getOrDefault(cityCode, "");
        if (!TextUtils.isEmpty(city)) {
            region.append(city);
        }

        // 构建县级地区
        String county = COUNTY_MAP.getOrDefault(countyCode, "");
        if (!TextUtils.isEmpty(county)) {
            region.append(county);
        }

        return region.toString();
    }

    // 根据身份证号码获取年龄
    private int getAgeByIdCard(String idCard) {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to compare with the 1-based month in the
        // number.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        int birthYear, birthMonth, birthDay;
        if (idCard.length() == 18) {
            birthYear = Integer.parseInt(idCard.substring(6, 10));
            birthMonth = Integer.parseInt(idCard.substring(10, 12));
            birthDay = Integer.parseInt(idCard.substring(12, 14));
        } else {
            birthYear = Integer.parseInt("19" + idCard.substring(6, 8));
            birthMonth = Integer.parseInt(idCard.substring(8, 10));
            birthDay = Integer.parseInt(idCard.substring(10, 12));
        }

        // Starts from the year difference and subtracts one if this year's birthday has not yet
        // come. For example, birthYear 2000, birthMonth 6 and birthDay 15 against currentYear
        // 2024, currentMonth 6 and currentDay 10 gives 24, then 23 because the day is earlier.
        int age = currentYear - birthYear;
        if (currentMonth < birthMonth || (currentMonth == birthMonth && currentDay < birthDay)) {
            age--;
        }

        return age;
    }

    // 根据身份证号码获取生肖
    private String getZodiacByIdCard(String idCard) {
        int year;
        if (idCard.length() == 18) {
            year = Integer.parseInt(idCard.substring(6, 10));
        } else {
            year = Integer.parseInt("19" + idCard.substring(6, 8));
        }

        String[] animals = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
        // The animal is picked by the Gregorian year's offset from 1900, where offset 0 indexes 鼠;
        // 1990 gives 90 % 12 = 6, which is 马.
        return animals[(year - 1900) % 12];
    }

    // 根据身份证号码获取星座
    private String getConstellationByIdCard(String idCard) {
        int month, day;
        if (idCard.length() == 18) {
            month = Integer.parseInt(idCard.substring(10, 12));
            day = Integer.parseInt(idCard.substring(12, 14));
        } else {
            month = Integer.parseInt(idCard.substring(8, 10));
            day = Integer.parseInt(idCard.substring(10, 12));
        }

        String[] constellations = {"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", 
                "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        // Each entry is the first day of the sign that starts in that month; index 0 is January,
        // where 水瓶座 starts on the 20th.
        int[] constellationDays = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

        // The month number is used as a 1-based index into constellations and steps back one when
        // the day falls before that month's start day. Month 1 day 25 stays at index 1 and returns
        // 水瓶座, while a January day before the 20th gives index 0, which wraps to 12, 摩羯座.
        int index = month;
        if (day < constellationDays[month - 1]) {
            index--;
        }

        if (index == 0) {
            index = 12;
        }

        return constellations[index - 1];
    }
}
