/*
 * Screen-size helpers for Android that convert dp to pixels, read the full display size, size
 * browse items and report tablet or TV form. Tablet detection comes from Device.INSTANCE rather
 * than from measuring, and the browse item width depends on it.
 */
package tv.vhx.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class SizeHelper
{

    private static final float PHONE_RATIO = 1.5f;
    private static final float TABLET_RATIO = 2.5f;

    /**
     * The context argument is ignored.
     */
    public static boolean isTablet(final Context context) {
        return Device.INSTANCE.getType() == Device.Type.TABLET;
    }

    // Diagonal screen size in inches
    private static double getScreenInches(final Context context) {
        // A null context yields 0.
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Pixels divided by density times 160 gives inches per axis, e.g. 1080 px at density
            // 3.0 is 1080/480 = 2.25 in.
            return Math.sqrt(Math.pow((double) dm.widthPixels / (dm.density * DisplayMetrics.DENSITY_DEFAULT), 2) + Math.pow((double) dm.heightPixels / (dm.density * DisplayMetrics.DENSITY_DEFAULT), 2));
        }
        return 0;
    }

    public static int getPixels(final Context context, final float dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float xdpi = displayMetrics.xdpi;
        // Uses the panel's physical horizontal dpi rather than density, e.g. xdpi 320 and 10 dp
        // gives 320/160*10 = 20 px.
        return Math.round(xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static int getBiggerScreenDimension(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bar areas, and max/min make the result independent of
        // orientation.
        display.getRealMetrics(metrics);
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getSmallerScreenDimension(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getBrowseItemWidth(Context context) {
        final float ratio = isTablet(context) ? TABLET_RATIO : PHONE_RATIO;
        // A phone with a 1080 px short side gets 1080/1.5 = 720; the int cast truncates.
        return (int) (getSmallerScreenDimension(context)/ratio);
    }

    public static boolean isTV(Context context)
    {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only for television UI mode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

}
