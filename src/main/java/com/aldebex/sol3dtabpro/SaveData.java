/*
 * Holds game statistics for four modes (normal and Vegas scoring, each with one- or three-card
 * draws), plus play time, unlock level, score, card set, draw mode and game mode. It converts them
 * to and from one flat JSON object with short keys. toString and toBytes produce the saved form.
 * loadJson parses into a fresh instance and then copies it over this one through copyFrom, so the
 * keys written in toString and read in loadJson must stay matched.
 */
package com.aldebex.sol3dtabpro;

import com.aldebex.sol3dtabpro.database.Logger;

import org.json.JSONException;
import org.json.JSONObject;

//Class to store all saved data
public class SaveData
{
	/**
	 * Every counter and time starts at zero, draw3Cards starts true and keySetting starts at 1. A
	 * loaded keySetting is copied into Common.instance.gameMode, where 1 is the value the
	 * normal-score option sets.
	 */
	public SaveData()
	{
		normal1Played = 0;
		normal1Wins = 0;
		normal1Hands = 0;
		normal1WinStreak = 0;
		normal1LoseStreak = 0;
		normal1BestTime = 0;	
		normal3Played = 0;
		normal3Wins = 0; 
		normal3Hands = 0;
		normal3WinStreak = 0;
		normal3LoseStreak = 0;       
        normal3BestTime = 0;
        vegas1Played = 0;
        vegas1Wins = 0;
        vegas1MaxWin = 0; 
        vegas1MaxLoss = 0; 	
        vegas1WinStreak = 0; 	
        vegas1LoseStreak = 0; 	
        vegas1BestTime = 0;
        vegas3Played = 0;
        vegas3Wins = 0;
        vegas3MaxWin = 0; 
        vegas3MaxLoss = 0; 	
        vegas3WinStreak = 0; 	
        vegas3LoseStreak = 0; 	
        vegas3BestTime = 0;        
        playTime = 0;
        unlockLevel = 0;
        score = 0;
        cardSet = 0;
        draw3Cards = true;
        keySetting = 1;        
    }
	
	int normal1Played;
	int normal1Wins; 
	int normal1Hands;
	int normal1WinStreak;
	int normal1LoseStreak;            
    /**
     * Best times are long and are read back with getLong; the other counters use getInt.
     */
    long normal1BestTime;
    
    int normal3Played;
    int normal3Wins; 
    int normal3Hands;
    int normal3WinStreak;
    int normal3LoseStreak;            
    long normal3BestTime;
    
    int vegas1Played;
    int vegas1Wins;
    int vegas1MaxWin; 
    int vegas1MaxLoss; 	
    int vegas1WinStreak; 	
    int vegas1LoseStreak; 	            
    long vegas1BestTime;
    
    int vegas3Played;
    int vegas3Wins;
    int vegas3MaxWin; 
    int vegas3MaxLoss; 	
    int vegas3WinStreak; 	
    int vegas3LoseStreak; 	            
    long vegas3BestTime;

	int playTime;		//Total playing time
	
	int unlockLevel;
	
	/** Current score */
	public int score;  
	
	/** Current card set */
	int cardSet;
	
	/** true if game is set to draw 3 cards, false if 1 card */
	public boolean draw3Cards;
	
	/** The current game-play mode: normal, Vegas or None */
	public int keySetting;
	
	/** Convert the data to binary for saving */
	public byte[] toBytes() {
		// getBytes uses the platform default charset, and the snapshot loader decodes with new
		// String(data), which uses the same default.
		String str = this.toString();
		return str.getBytes();
	}	
	
	/** Convert the data to JSON for saving */
	@Override
	public String toString() {
		// A JSONException is printed and rethrown unchecked, so callers of toString and toBytes
		// never handle a checked exception.
		try {
		    JSONObject jsonObj = new JSONObject();
            jsonObj.put("n1_p", normal1Played);
            jsonObj.put("n1_w", normal1Wins);
            jsonObj.put("n1_h", normal1Hands);
            jsonObj.put("n1_ws", normal1WinStreak);
            jsonObj.put("n1_ls", normal1LoseStreak);
            jsonObj.put("n1_bt", normal1BestTime);
            jsonObj.put("n3_p", normal3Played);
            jsonObj.put("n3_w", normal3Wins);
            jsonObj.put("n3_h", normal3Hands);
            jsonObj.put("n3_ws", normal3WinStreak);
            jsonObj.put("n3_ls", normal3LoseStreak);
            jsonObj.put("n3_bt", normal3BestTime);
            jsonObj.put("v1_p", vegas1Played);
            jsonObj.put("v1_w", vegas1Wins);
            jsonObj.put("v1_mw", vegas1MaxWin);
            jsonObj.put("v1_ml", vegas1MaxLoss);
            jsonObj.put("v1_ws", vegas1WinStreak);
            jsonObj.put("v1_ls", vegas1LoseStreak);
            jsonObj.put("v1_bt", vegas1BestTime);
            jsonObj.put("v3_p", vegas3Played);
            jsonObj.put("v3_w", vegas3Wins);
            jsonObj.put("v3_mw", vegas3MaxWin);
            jsonObj.put("v3_ml", vegas3MaxLoss);
            jsonObj.put("v3_ws", vegas3WinStreak);
            jsonObj.put("v3_ls", vegas3LoseStreak);
            jsonObj.put("v3_bt", vegas3BestTime);
            jsonObj.put("_pt", playTime);
            jsonObj.put("_ul", unlockLevel);
            jsonObj.put("_sc", score);
            jsonObj.put("_cs", cardSet);
            jsonObj.put("_d3c", draw3Cards);
            jsonObj.put("_ks", keySetting);
			return jsonObj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Error converting save data to JSON.", ex);
		}
	}
	
	/** Load data from a JSON string */
	public void loadJson(String json) {
		//Check for empty string
		if ((json == null) || json.trim().equals("")) {
			// A null or all-whitespace string returns at once and leaves every field unchanged.
			return;
		}

		try {
			JSONObject jsonObj = new JSONObject(json);
			// Values go into a temporary instance first, so loading is all or nothing. For
			// example, JSON missing "_ks" throws at the last getInt, copyFrom is skipped, and
			// every field keeps its previous value.
			SaveData data = new SaveData();
            data.normal1Played = jsonObj.getInt("n1_p");
            data.normal1Wins = jsonObj.getInt("n1_w");
            data.normal1Hands = jsonObj.getInt("n1_h");
            data.normal1WinStreak = jsonObj.getInt("n1_ws");
            data.normal1LoseStreak = jsonObj.getInt("n1_ls");
            data.normal1BestTime = jsonObj.getLong("n1_bt");
            data.normal3Played = jsonObj.getInt("n3_p");
            data.normal3Wins = jsonObj.getInt("n3_w");
            data.normal3Hands = jsonObj.getInt("n3_h");
            data.normal3WinStreak = jsonObj.getInt("n3_ws");
            data.normal3LoseStreak = jsonObj.getInt("n3_ls");
            data.normal3BestTime = jsonObj.getLong("n3_bt");
            data.vegas1Played = jsonObj.getInt("v1_p");
            data.vegas1Wins = jsonObj.getInt("v1_w");
            data.vegas1MaxWin = jsonObj.getInt("v1_mw");
            data.vegas1MaxLoss = jsonObj.getInt("v1_ml");
            data.vegas1WinStreak = jsonObj.getInt("v1_ws");
            data.vegas1LoseStreak = jsonObj.getInt("v1_ls");
            data.vegas1BestTime = jsonObj.getLong("v1_bt");
            data.vegas3Played = jsonObj.getInt("v3_p");
            data.vegas3Wins = jsonObj.getInt("v3_w");
            data.vegas3MaxWin = jsonObj.getInt("v3_mw");
            data.vegas3MaxLoss = jsonObj.getInt("v3_ml");
            data.vegas3WinStreak = jsonObj.getInt("v3_ws");
            data.vegas3LoseStreak = jsonObj.getInt("v3_ls");
            data.vegas3BestTime = jsonObj.getLong("v3_bt");
            data.playTime = jsonObj.getInt("_pt");
            data.unlockLevel = jsonObj.getInt("_ul");
            data.score = jsonObj.getInt("_sc");
            data.cardSet = jsonObj.getInt("_cs");
            data.draw3Cards = jsonObj.getBoolean("_d3c");
            data.keySetting = jsonObj.getInt("_ks");
            copyFrom(data);
        } catch (JSONException ex) {
        	// A syntax error or missing key is only logged here and not rethrown, so the caller
        	// carries on with the old values.
        	ex.printStackTrace();
        	Logger.logError("Scores", "Save data has a syntax error: " + json, ex);
        } catch (NumberFormatException ex) {
        	// A NumberFormatException is rethrown as a RuntimeException whose message includes the
        	// whole JSON text.
        	ex.printStackTrace();
        	throw new RuntimeException("Save data has an invalid number in it: " + json, ex);
        }
			
	}
	
	/**
	 * Copies field by field. A new field must be added here as well as in toString and loadJson,
	 * or loadJson will silently drop it.
	 */
	public void copyFrom(SaveData data) {
		normal1Played = data.normal1Played;
		normal1Wins = data.normal1Wins;
		normal1Hands = data.normal1Hands;
		normal1WinStreak = data.normal1WinStreak;
		normal1LoseStreak = data.normal1LoseStreak;
		normal1BestTime = data.normal1BestTime;	
		normal3Played = data.normal3Played;
		normal3Wins = data.normal3Wins; 
		normal3Hands = data.normal3Hands;
		normal3WinStreak = data.normal3WinStreak;
		normal3LoseStreak = data.normal3LoseStreak;       
        normal3BestTime = data.normal3BestTime;
        vegas1Played = data.vegas1Played;
        vegas1Wins = data.vegas1Wins;
        vegas1MaxWin = data.vegas1MaxWin; 
        vegas1MaxLoss = data.vegas1MaxLoss; 	
        vegas1WinStreak = data.vegas1WinStreak; 	
        vegas1LoseStreak = data.vegas1LoseStreak; 	
        vegas1BestTime = data.vegas1BestTime;
        vegas3Played = data.vegas3Played;
        vegas3Wins = data.vegas3Wins;
        vegas3MaxWin = data.vegas3MaxWin; 
        vegas3MaxLoss = data.vegas3MaxLoss; 	
        vegas3WinStreak = data.vegas3WinStreak; 	
        vegas3LoseStreak = data.vegas3LoseStreak; 	
        vegas3BestTime = data.vegas3BestTime;        
        playTime = data.playTime;
        unlockLevel = data.unlockLevel;
        score = data.score;
        cardSet = data.cardSet;
        draw3Cards = data.draw3Cards;
        keySetting = data.keySetting;         
	}
}
