/*
 * Holds one BehaviorSubject per tab, starting false, so a new subscriber gets that tab's latest
 * badge state at once.
 */
package tv.vhx.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem

/**
 * Whether each tab shows its notification badge.
 */
object NotificationBadgeManager {

    private val badges = HomeTabBarItem.values().associateWith { BehaviorSubject.createDefault(false) }

    fun getBadgeObservable(item: HomeTabBarItem): Observable<Boolean>? = badges[item]

    fun showBadge(item: HomeTabBarItem, show: Boolean) {
        // Emits even when the value is unchanged.
        badges[item]?.onNext(show)
    }
}
