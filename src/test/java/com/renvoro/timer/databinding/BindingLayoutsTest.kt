/*
 * Checks that each generated view binding named in BINDINGS can be inflated with the app theme
 * under Robolectric, and that BINDINGS matches the binding sources found on disk. The single test
 * first compares the two name sets. It then inflates every binding through reflection in inflate,
 * collecting failures rather than stopping at the first one. Reflection errors are unwrapped to
 * their target exception, and each failure line walks the whole cause chain, so the report names
 * the real inflation error.
 */
package com.renvoro.timer.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.renvoro.timer.R
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every committed view binding inflates its layout under the app theme: bind() finds each id it names with the view
 * class it expects. Bindings are reached by name from a table that must name every committed binding.
 */
@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {

    /**
     * Inflation runs under R.style.Theme_RenvoRoTimer, so theme attributes referenced by the
     * layouts resolve as they do in the app.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_RenvoRoTimer)
    private val inflater = LayoutInflater.from(context)

    @Test
    fun everyBindingInflatesItsLayout() {
        // The path is relative to the working directory, so the test expects to run from the
        // module directory. list() returns null when the folder is absent, and !! then fails the
        // test. Each file name loses a .java suffix, e.g. FragmentHomeBinding.java gives
        // FragmentHomeBinding.
        val committed = File("src/main/java/com/renvoro/timer/databinding").list()!!.map { it.removeSuffix(".java") }
        // Sorted sets make the comparison independent of order and drop duplicates, so a name
        // listed twice in BINDINGS is not reported. A missing or extra name shows up in the
        // assertion's diff.
        assertEquals("the table names every committed binding", committed.toSortedSet(), BINDINGS.toSortedSet())

        // mapNotNull keeps only failing bindings. A successful inflate yields null through the
        // elvis return. A failure yields one line of the form name: Type: message <- CauseType:
        // message, with causes running from outermost to innermost.
        val failures = BINDINGS.mapNotNull { name ->
            val error = runCatching { inflate(name) }.exceptionOrNull() ?: return@mapNotNull null
            "$name: ${error.causes().joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }}"
        }
        // The joined failure lines are the assertion message, so one run reports every broken
        // binding.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }

    private fun inflate(name: String) {
        // Binding classes are loaded by name from the same package. A name without a class throws
        // ClassNotFoundException, which runCatching in the caller records as a failure.
        val type = Class.forName("com.renvoro.timer.databinding.$name")
        // A public inflate with two parameters is the merge form (inflater, parent). Regular
        // bindings expose inflate with one or three parameters, so they don't match here.
        val merge = type.methods.firstOrNull { it.name == "inflate" && it.parameterTypes.size == 2 }
        val parent = FrameLayout(context)
        // A <merge> binding inflates into a parent; the others are inflated on their own.
        val method = merge ?: type.getMethod("inflate", LayoutInflater::class.java)
        // The argument array follows the chosen signature. The methods are static, hence the null
        // receiver in invoke.
        val args: Array<Any> = if (merge != null) arrayOf(inflater, parent) else arrayOf(inflater)
        try {
            method.invoke(null, *args)
        } catch (e: InvocationTargetException) {
            // Reflection wraps whatever inflate or bind throws. Rethrowing the target lets the
            // failure line name the actual error rather than InvocationTargetException.
            throw e.targetException
        }
        // A merge layout attaches its children straight to the parent, so an empty parent means
        // nothing was inflated.
        if (merge != null) assertTrue("$name: <merge> added nothing to its parent", parent.childCount > 0)
    }

    /**
     * Lists this throwable followed by each nested cause, outermost first, ending where cause is
     * null.
     */
    private fun Throwable.causes(): List<Throwable> = generateSequence(this) { it.cause }.toList()

    private companion object {
        // Must hold exactly the binding class names found in the databinding source folder. A new
        // layout with a binding needs its name added here, or the set comparison fails.
        val BINDINGS = listOf(
            "ActivityAboutBinding", "ActivitySettingsBinding", "DialogActivationTransferBinding",
            "DialogActivationTransferConfirmBinding", "DialogAddDateReminderBinding", "DialogBatteryUsageBinding",
            "DialogColorPickerBinding", "DialogDeleteConfirmBinding", "DialogDeviceBindBinding",
            "DialogEmailRegisterBinding", "DialogEmailUnbindBinding", "DialogExitConfirmBinding",
            "DialogFeaturesIntroBinding", "DialogGoodReviewPreviewBinding", "DialogGoodReviewWelfareBinding",
            "DialogHelpCenterBinding", "DialogHourlyPermissionBinding", "DialogHuaweiBackRunHintBinding",
            "DialogHuaweiBatteryHintBinding", "DialogHuaweiBatteryHintGroupedBinding", "DialogImageZoomBinding",
            "DialogLunarDatePickerBinding", "DialogPaymentMethodBinding", "DialogPermissionGuideBinding",
            "DialogPriceInfoBinding", "DialogPrivacyPolicyBinding", "DialogQrPaymentBinding",
            "DialogSimpleNumberPickerBinding", "DialogSoftwareFeaturesBinding", "DialogSolarDatePickerBinding",
            "DialogSponsorBinding", "DialogStatsBinding", "DialogVideoPlayerBinding", "DialogVivoBackRunHintBinding",
            "DialogVivoBatteryHintBinding", "DialogVivoSleepModeHintBinding", "DialogXiaomiBackRunHintBinding",
            "DialogXiaomiBatteryHintBinding", "IncludeBatteryWhitelistCardContentBinding",
            "IncludePersonalSettingsBasicBinding", "ItemDateReminderBinding", "ItemHolidayCountdownBinding",
            "ItemPersonalizedBatteryBinding", "ItemPersonalizedTimeBinding", "LayoutBaseConverterCardBinding",
            "LayoutDateReminderCardBinding", "LayoutFeedbackCardBinding", "LayoutHolidayCountdownCardBinding",
            "LayoutIdcardCardBinding", "LayoutOtherSettingsCardBinding", "LayoutRenvoroCardBinding",
            "LayoutUsageCardBinding", "LayoutUserInfoCardBinding", "MusicCardViewBinding",
            "TtsAnnouncementCardBinding", "ViewHourSelectBinding", "VoiceSettingsCardCompactBinding",
            "FragmentHomeBinding", "FragmentMyBinding", "FragmentSettingsBinding", "FragmentTimerBinding",
            "ItemMusicBinding", "LayoutBarrageCardBinding", "LayoutTimeToolsCardBinding", "LayoutToolsCountdownPanelBinding",
            "LayoutToolsStopwatchPanelBinding", "StubBarrageViewBinding", "StubMusicViewBinding", "DialogPaymentInstructionBinding",
        )

    }
}
