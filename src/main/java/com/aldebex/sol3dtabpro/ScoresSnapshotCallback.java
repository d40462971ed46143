/*
 * Receives the result passed to a() and casts it to g. When snapshot.b().d() is true, it parses
 * the bytes reached through c().c().d() into the shared Scores.stats. On success, the stats' draw
 * mode and game mode are pushed into Common and saved, the score is locked and set, and the stat
 * views refresh. The progress indicator is dismissed whether loading succeeds or fails.
 */
package com.aldebex.sol3dtabpro;

import com.google.android.gms.common.api.ad;
import com.google.android.gms.common.api.ae;
import com.google.android.gms.games.snapshot.g;
import com.aldebex.sol3dtabpro.database.Logger;

class ScoresSnapshotCallback implements ae {

	ScoresSnapshotCallback(Scores scores) {
		super();
		this.scores = scores;
	}
	
	final Scores scores;
	
	@Override
	public void a(ad result) {
		loadSnapshot((g) result);
	}
	
	public void loadSnapshot(g snapshot) {
    	if (snapshot.b().d()) {
            //Load it
    		
            try {
            	//Load snapshot
            	byte[] data = snapshot.c().c().d();
            	// Any exception or error while reading the data shows the load error, ends the
            	// progress and returns. Settings and score are then left untouched.
            	Scores.stats.loadJson(new String(data));            	
			} catch (Exception | Error ex) {
				Logger.logError("Scores", "savedGamesLoad() 1", ex);
    			Common.instance.showMessageResource(R.string.scores_Failed_Load);
    			scores.dismissProgress();
    			return;
			}
            
            // refreshPending and settingsDirty are set before saveSettings is called, so the
            // loaded draw and game modes are written out.
            Common.instance.drawThreeCards = Scores.stats.draw3Cards;
            Common.instance.gameMode= Scores.stats.keySetting;
            Common.instance.refreshPending = true;
            Common.instance.settingsDirty = true;
            Common.instance.saveSettings();
        
            //Lock the score
            Scores.scoreLocked = true;
            Common.instance.setScore(Scores.stats.score);
			Common.instance.showPopupResource(R.string.scores_Score_loaded);
	    	scores.refreshStatViews();
		} else {
			Common.instance.showPopupResource(R.string.scores_Failed_Load);
		}
    	
		scores.dismissProgress();
	}
}
