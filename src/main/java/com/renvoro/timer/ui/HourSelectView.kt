/*
 * Builds a 24-hour picker with one checkbox for each whole hour and one for each half hour,
 * grouped as 0-5, 6-11, 12-17 and 18-23. Each group fills a top and a bottom GridLayout with three
 * hours each. Two lists indexed by hour hold the generated checkboxes. Any change to a checkbox
 * recomputes the four group select-all boxes, and clicking a group box sets all twelve boxes in
 * its range. getSelectedHours and setSelectedHours turn that state into or out of "H:00"/"H:30"
 * strings.
 */
package com.renvoro.timer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.LogUtils

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * from code or inflated from XML.
 */
class HourSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Index i holds the box for hour i, added in loop order by setupView. Every later lookup
     * indexes 0..23, so both lists must hold exactly 24 entries once setup ends.
     */
    private val hourCheckBoxes = mutableListOf<CheckBox>()
    private val halfHourCheckBoxes = mutableListOf<CheckBox>()

    // 分组“全选”复选框
    private lateinit var dawnAll: CheckBox
    private lateinit var amAll: CheckBox
    private lateinit var pmAll: CheckBox
    private lateinit var nightAll: CheckBox

    /**
     * The layout must be inflated into this view before setupView runs, because setupView looks up
     * the group boxes and grids with findViewById.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_hour_select, this, true)
        setupView()
    }

    /**
     * Every hour and half-hour label passes through ChineseScriptUtil.convertText before it is
     * shown.
     */
    private fun toChineseScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * 固定使用深色文字，不随系统深色模式变化。
     */
    private fun applyFixedDarkTextColor(view: TextView) {
        view.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
    }

    private fun setupView() {
        // 绑定分组“全选”复选框
        dawnAll = findViewById(R.id.dawnAll)
        amAll = findViewById(R.id.amAll)
        pmAll = findViewById(R.id.pmAll)
        nightAll = findViewById(R.id.nightAll)

        // Local helper so the four group boxes and the 48 generated boxes share one tint and text
        // color.
        fun setupCheckBoxStyle(cb: CheckBox) {
            // 统一使用 checkbox 颜色状态选择器
            cb.buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
            cb.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        }

        // 应用交互样式
        setupCheckBoxStyle(dawnAll)
        setupCheckBoxStyle(amAll)
        setupCheckBoxStyle(pmAll)
        setupCheckBoxStyle(nightAll)

        // 清晨(0-5)
        val dawnGridTop = findViewById<android.widget.GridLayout>(R.id.dawnGridTop)
        val dawnGridBottom = findViewById<android.widget.GridLayout>(R.id.dawnGridBottom)
        // 上午(6-11)
        val amGridTop = findViewById<android.widget.GridLayout>(R.id.amGridTop)
        val amGridBottom = findViewById<android.widget.GridLayout>(R.id.amGridBottom)
        // 下午(12-17)
        val pmGridTop = findViewById<android.widget.GridLayout>(R.id.pmGridTop)
        val pmGridBottom = findViewById<android.widget.GridLayout>(R.id.pmGridBottom)
        // 夜晚(18-23)
        val nightGridTop = findViewById<android.widget.GridLayout>(R.id.nightGridTop)
        val nightGridBottom = findViewById<android.widget.GridLayout>(R.id.nightGridBottom)

        for (i in 0..23) {
            // Picks the target grid from the hour's position in its group. For example, i=16 falls
            // in 12..17, localIdx is 4, and since 4 is not below 3 the hour goes to pmGridBottom.
            val (grid, idxInGroup) = when {
                // 清晨(0-5): 每个分隔视图占用额外的gridLayout列位置
                i in 0..5 -> {
                    val localIdx = i - 0 // 0-5
                    if (localIdx < 3) dawnGridTop to localIdx else dawnGridBottom to (localIdx - 3)
                }
                // 上午(6-11): 每个分隔视图占用额外的gridLayout列位置
                i in 6..11 -> {
                    val localIdx = i - 6 // 0-5
                    if (localIdx < 3) amGridTop to localIdx else amGridBottom to (localIdx - 3)
                }
                // 下午(12-17): 每个分隔视图占用额外的gridLayout列位置
                i in 12..17 -> {
                    val localIdx = i - 12 // 0-5
                    if (localIdx < 3) pmGridTop to localIdx else pmGridBottom to (localIdx - 3)
                }
                else -> {
                    // 夜晚(18-23): 每个分隔视图占用额外的gridLayout列位置
                    val localIdx = i - 18 // 0-5
                    if (localIdx < 3) nightGridTop to localIdx else nightGridBottom to (localIdx - 3)
                }
            }

            val totalGroupIndex = when {
                i in 0..5 -> 0      // 清晨
                i in 6..11 -> 1     // 上午  
                i in 12..17 -> 2    // 下午
                else -> 3           // 夜晚
            }
            
            // For i=16 the group index is 2, so localIdx is 4 and groupIdx is 4 % 3 = 1, which is
            // the middle slot of its row.
            val localIdx = i - (totalGroupIndex * 6) // 获取组内索引 0-5
            val groupIdx = localIdx % 3 // 获取一排内的位置（每排3个）
            
            // 计算实际GridLayout列位置
            val hourColumn = when(groupIdx) {
                0 -> 0      // 第一个小时点在第1列
                1 -> 3      // 第二个小时点在第4列  
                else -> 6   // 第三个小时点在第7列
            }

            // 固定点
            val itemLayout = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                val params = GridLayout.LayoutParams().apply {
                    // Zero width plus column weight 1f makes the weighted columns split the grid's
                    // width evenly.
                    width = 0
                    height = LayoutParams.WRAP_CONTENT
                    rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    columnSpec = GridLayout.spec(hourColumn, 1, 1f) // 可扩展，占据1列
                }
                layoutParams = params
            }
            val hourCheckBox = CheckBox(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setupCheckBoxStyle(this)
                // Any toggle, whether from the user or from code, resyncs the group boxes.
                setOnCheckedChangeListener { _, _ ->
                    updateGroupCheckState()
                }
            }
            val hourText = TextView(context).apply {
                text = toChineseScript("${i}点")
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_HORIZONTAL
                applyFixedDarkTextColor(this)
            }
            itemLayout.addView(hourCheckBox)
            itemLayout.addView(hourText)
            grid.addView(itemLayout)
            hourCheckBoxes.add(hourCheckBox)

            // 半点
            val halfHourLayout = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                val params = GridLayout.LayoutParams().apply {
                    width = 0
                    height = LayoutParams.WRAP_CONTENT
                    rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    // The half hour sits one column to the right of its whole hour, e.g. columns 3
                    // and 4 for i=16.
                    columnSpec = GridLayout.spec(hourColumn + 1, 1, 1f) // 半点时间占据整点后一列
                }
                layoutParams = params
            }
            val halfHourCheckBox = CheckBox(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setupCheckBoxStyle(this)
                setOnCheckedChangeListener { _, _ ->
                    updateGroupCheckState()
                }
            }
            val halfHourText = TextView(context).apply {
                text = toChineseScript("${i}点半")
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_HORIZONTAL
                applyFixedDarkTextColor(this)
            }
            halfHourLayout.addView(halfHourCheckBox)
            halfHourLayout.addView(halfHourText)
            grid.addView(halfHourLayout)
            
            // 添加分隔线，只在每一组的第一个和第二个小时之后添加（即半个段落之后添加分隔）
            if (groupIdx < 2) {
                val dividerView = View(context).apply {
                    val params = GridLayout.LayoutParams().apply {
                        // Converts 1dp to pixels. At density 2.0 this gives 2px. The divider
                        // column has no weight, so it stays this thin.
                        width = (1 * resources.displayMetrics.density).toInt()  // 使用dp转px
                        height = LayoutParams.MATCH_PARENT
                        rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                        // 分隔线放在紧跟半点时间之后
                        columnSpec = GridLayout.spec(hourColumn + 2, 1)
                        setMargins(0, 0, 0, 0)
                    }
                    layoutParams = params
                    // Alpha 0x40 is 64 of 255, roughly 25% opaque black.
                    setBackgroundColor(0x40000000)  // 半透明黑色
                }
                grid.addView(dividerView)
            }
            
            halfHourCheckBoxes.add(halfHourCheckBox)
        }

        // 分组全选
        dawnAll.setOnClickListener {
            val checked = dawnAll.isChecked
            for (i in 0..5) {
                hourCheckBoxes[i].isChecked = checked
                halfHourCheckBoxes[i].isChecked = checked
            }
        }
        amAll.setOnClickListener {
            val checked = amAll.isChecked
            for (i in 6..11) {
                hourCheckBoxes[i].isChecked = checked
                halfHourCheckBoxes[i].isChecked = checked
            }
        }
        pmAll.setOnClickListener {
            val checked = pmAll.isChecked
            for (i in 12..17) {
                hourCheckBoxes[i].isChecked = checked
                halfHourCheckBoxes[i].isChecked = checked
            }
        }
        nightAll.setOnClickListener {
            val checked = nightAll.isChecked
            for (i in 18..23) {
                hourCheckBoxes[i].isChecked = checked
                halfHourCheckBoxes[i].isChecked = checked
            }
        }
    }

    /**
     * 根据每组内的整点和半点状态，自动更新分组全选框的勾选状态
     */
    private fun updateGroupCheckState() {
        // A group box is checked only when all twelve of its boxes are checked, six whole hours
        // and six half hours. Setting it here does not fire its click listener.
        dawnAll.isChecked = (0..5).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
        amAll.isChecked = (6..11).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
        pmAll.isChecked = (12..17).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
        nightAll.isChecked = (18..23).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
    }

    /**
     * Output is in ascending hour order, with the whole hour before the half hour, and is not
     * zero-padded. For example, hour 9 gives "9:00" then "9:30". An empty list means nothing is
     * selected.
     */
    fun getSelectedHours(): List<String> {
        val selectedHours = mutableListOf<String>()
        // 获取选中的整点
        for (i in 0..23) {
            if (hourCheckBoxes[i].isChecked) {
                selectedHours.add("${i}:00")
            }
            
            // 获取选中的半点
            if (halfHourCheckBoxes[i].isChecked) {
                selectedHours.add("${i}:30")
            }
        }
        LogUtils.d("HourSelectView", "获取选中的时间点: ${selectedHours.joinToString(", ")}")
        return selectedHours
    }

    /**
     * Every hour is rewritten, so any hour absent from the list ends up unchecked. Matching uses
     * exact string equality against the list entries.
     */
    fun setSelectedHours(hours: List<String>) {
        LogUtils.d("HourSelectView", "设置时间点: ${hours.joinToString(", ")}")
        for (i in 0..23) {
            // 兼容只存小时字符串
            val hourStr = if (i == 0) "0" else "$i"
            val hourStrWithZero = if (i == 0) "0:00" else "$i:00"
            var isChecked = false
            // Hour 0 also accepts "24" and "24:00", so a midnight stored as 24 still checks the
            // first box.
            if (i == 0) {
                // 0点可能存为0、24、0:00、24:00
                if (hours.contains("0") || hours.contains("24") || hours.contains("0:00") || hours.contains("24:00")) {
                    isChecked = true
                }
            } else {
                // Other hours accept a bare hour such as "7" or the "7:00" form that
                // getSelectedHours produces.
                if (hours.contains(hourStr) || hours.contains(hourStrWithZero)) {
                    isChecked = true
                }
            }
            // Half hours match only the exact "H:30" form, e.g. "7:30".
            val isHalfChecked = hours.contains("${i}:30")
            hourCheckBoxes[i].isChecked = isChecked
            halfHourCheckBoxes[i].isChecked = isHalfChecked
        }
        // Resyncs the group boxes once all 48 states are set, which also covers hours whose state
        // did not change and so fired no listener.
        updateGroupCheckState()
    }
}
