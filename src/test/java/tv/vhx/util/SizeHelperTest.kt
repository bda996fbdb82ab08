/*
 * Checks SizeHelper's pixel measurements and device detection under Robolectric qualifiers for a
 * phone and for a tablet, and again after the UI mode is switched to television.
 */
package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SizeHelperTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun measuresAPhone() {
        // xxhdpi scales by 3, so 640 dp and 360 dp give 1920 and 1080 pixels and 10 gives 30; the
        // expected browse item width of 720 is two thirds of the smaller side.
        assertEquals(1920, SizeHelper.getBiggerScreenDimension(context))
        assertEquals(1080, SizeHelper.getSmallerScreenDimension(context))
        assertEquals(720, SizeHelper.getBrowseItemWidth(context))
        assertEquals(30, SizeHelper.getPixels(context, 10f))
        assertFalse(SizeHelper.isTablet(context))
        assertFalse(SizeHelper.isTV(context))
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    fun usesTheTabletRatioOnATablet() {
        assertEquals(Device.Type.TABLET, Device.getType())
        // At mdpi the 800 dp width is 800 pixels, and the expected 320 is four tenths of it.
        assertEquals(320, SizeHelper.getBrowseItemWidth(context))
    }

    @Test
    fun recognisesATelevision() {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Only the UI mode type changes; the default qualifiers stay in place.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertTrue(SizeHelper.isTV(context))
        assertEquals(Device.Type.TV, Device.getType())
    }
}
