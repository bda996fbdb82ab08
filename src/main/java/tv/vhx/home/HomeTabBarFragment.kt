/*
 * Builds a row of equal-width text tabs, one per HomeTabBarItem and tagged with it. All tabs are
 * repainted from two pieces of state: the selected item and the set of badged items. selectTabItem
 * and showBadge change that state and repaint only if the view exists. State set before the view
 * is made is painted when onCreateView renders the new row. A selection repaints first and then
 * calls the listener.
 */
package tv.vhx.home

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.branded.BrandedManager

/**
 * The home screen's tab bar: one tab an item, the selected one in the brand's colour, and a badge
 * beside a tab's title while it is shown.
 */
class HomeTabBarFragment : Fragment() {

    enum class HomeTabBarItem(val title: Int) {
        BROWSE(R.string.tab_browse),
        SEARCH(R.string.tab_search),
        LISTS(R.string.tab_lists),
        PROFILE(R.string.tab_profile);

        companion object {
            /**
             * Returns null when no item has exactly that name; the match is case-sensitive.
             */
            fun findByName(name: String) = values().firstOrNull { it.name == name }
        }
    }

    private var onTabSelected: ((HomeTabBarItem) -> Unit)? = null
    private val badges = mutableSetOf<HomeTabBarItem>()

    var selectedTabItem: HomeTabBarItem? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            setBackgroundColor(Color.WHITE)
            // Width 0 with weight 1 gives each of the four tabs an equal share of the bar's width.
            HomeTabBarItem.values().forEach { item ->
                addView(TextView(context).apply {
                    tag = item
                    gravity = Gravity.CENTER
                    setOnClickListener { selectTabItem(item) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
        }.also { render(it) }

    fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
        onTabSelected = listener
    }

    /**
     * Selects the item and tells the listener, also when the item was already selected.
     */
    fun selectTabItem(item: HomeTabBarItem) {
        selectedTabItem = item
        render(view)
        onTabSelected?.invoke(item)
    }

    fun showBadge(item: HomeTabBarItem, show: Boolean) {
        if (show) badges.add(item) else badges.remove(item)
        render(view)
    }

    /**
     * Does nothing while bar is null, as before onCreateView. Tabs are found by their item tag,
     * and a badged tab's text is its title followed by " ●".
     */
    private fun render(bar: View?) {
        HomeTabBarItem.values().forEach { item ->
            bar?.findViewWithTag<TextView>(item)?.apply {
                text = getString(item.title) + if (item in badges) " ●" else ""
                // isSelected must be set before the colour line, which reads it to choose the
                // brand colour or dark grey.
                isSelected = item == selectedTabItem
                setTextColor(if (isSelected) BrandedManager.getBrandedProduct().color else Color.DKGRAY)
            }
        }
    }
}
