package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/** The home screen on tablets. */
class HomeTabletActivity : HomeActivity()
