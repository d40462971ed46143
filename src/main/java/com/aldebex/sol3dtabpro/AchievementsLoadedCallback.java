/*
 * Handles the loaded-achievements result for Front by ORing each locally kept achievement flag
 * with whether its Google Play id is in the unlocked set, then marking the settings dirty and
 * saving them. A flag that is already true stays true, so nothing is ever cleared here.
 */
package com.aldebex.sol3dtabpro;

import com.google.android.gms.common.api.ad;
import com.google.android.gms.common.api.ae;
import com.google.android.gms.games.b.g;

import java.util.Set;

/**
 * After sign-in: the achievements the player already holds on Google Play are marked as achieved
 * here too, so they are not unlocked again.
 */
class AchievementsLoadedCallback implements ae {
	final Front front;

	AchievementsLoadedCallback(Front front) {this.front=front;}

	@Override
	public void a(ad result) {
		// In that case the flags and the settings are left untouched.
		if (!result.b().d())
			return;
		Set<String> unlocked = ((g.Loaded) result).unlocked;
		Common common = Common.instance;
		common.tenWinsAchieved |= holds(unlocked, R.string.gp_ach_10wins);
		common.twentyWinsAchieved |= holds(unlocked, R.string.gp_ach_20wins);
		common.fiftyWinsAchieved |= holds(unlocked, R.string.gp_ach_50wins);
		common.hundredWinsAchieved |= holds(unlocked, R.string.gp_ach_100wins);
		common.twoMinutesAchieved |= holds(unlocked, R.string.gp_ach_2mins);
		common.oneMinuteAchieved |= holds(unlocked, R.string.gp_ach_1min);
		common.settingsDirty = true;
		common.saveSettings();
	}

	/**
	 * The ids are string resources resolved through front, so they are compared with the set as
	 * plain text.
	 */
	private boolean holds(Set<String> unlocked, int resId) {
		return unlocked.contains(front.getText(resId).toString());
	}
}
