/*
 * Keeps a player's statistics, rating, star level and achievements in a PropertyStore filled from
 * the "userProperties" shared preferences. Game and competition results update counters and the
 * rating, and grant achievements, showing a dialog for each new grant. A game quit early can be
 * staged under temp keys as a loss and applied later by restorePrematureState. Store changes reach
 * the preferences only when saveProperties runs, and refresh reloads the last saved state,
 * dropping unsaved changes.
 */
package app.quiz.render;

import android.content.SharedPreferences;

import com.melmerel.quiz.Dialogs;
import com.melmerel.quiz.MainActivity;

import app.quiz.Achievement;
import app.quiz.Achievement.AchievementType;

import model.PropertyStore;
import model.PropertyStore.PropertyEntry;
import model.RatingCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UserPropertiesManager {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private MainActivity activity;
	private PropertyStore store;
	
	public UserPropertiesManager(MainActivity activity) {
		this.activity = activity;
		this.store = new PropertyStore();
		loadStoredProperties();
	}
	
	private void loadStoredProperties(){
		// The store is reset first, so a reload replaces every entry instead of merging with the
		// old ones.
		store.reset();
		SharedPreferences prefs = this.activity.getSharedPreferences("userProperties", 0);
	    Map<String, ?> keys = prefs.getAll();
	    for (String key : keys.keySet()) {
	    	this.store.loadValue(key, prefs.getString(key, null));
	    }
	}

	public Properties getProperties(){
		return this.store.toProperties();
	}

	/**
	 * Returns null when the achievement has no stored value, otherwise the value formatted by the
	 * achievement.
	 */
	public String getValue(Achievement achievement) {
		String key = achievement.getPreferenceKey();
		String val = this.store.getValue(key);
		if(val!=null)
			return achievement.formatProgress(val);
		else
			return null;
	}

	/**
	 * Lists, in the enum's order, each achievement whose preference key is present in the store,
	 * whatever its value.
	 */
	public List getAchievements() {
		List list = new ArrayList();
		for(Achievement achievement:Achievement.values()){
			String key = achievement.getPreferenceKey();
			if(this.store.contains(key)) list.add(achievement);
		}
		return list;
	}
	
	public PropertyStore getStore(){
		return this.store;
	}

	public int getCount() {
		return this.store.size();
	}

	public int recordCompetitionResult(int myScore,
			int oppScore, int oppSkill) {
		// The achievement is chosen by opponent skill, and only a win records anything.
		Achievement achievement = Achievement.find(AchievementType.COMP_SKILL, oppSkill);
		if(myScore>oppScore){
			Date date = new Date();
			//award achievement
			if(achievement!=null){
				String pref = achievement.getPreferenceKey();
				// A missing best counts as 0. With no best and a score of 7, 7 is stored and the
				// dialog shows; with a best of 9, nothing is stored and no dialog shows.
				int bestScore = this.store.getInt(pref, 0);
				if(myScore>bestScore)
					this.store.put(pref, String.valueOf(myScore), date, false);
				if(bestScore==0)
					Dialogs.showAchievement(this.activity, achievement, true, null);
			}
			// On a win the last outcome becomes -1 and the last opponent id 0. A draw returns 1
			// and a loss 0, with no change to the store.
			this.store.put("user.lastoutcome", "-1",  date, true);
			this.store.put("user.lastoppid", "0",  date, true);
			return 2;
		}else if(myScore==oppScore){
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * Discards a staged loss without applying it.
	 */
	public void clearTempKeys() {
		this.store.remove("temp.pld");
		this.store.remove("temp.rating");
		this.store.remove("temp.stars");
	}

	public int recordGameResult(int myScore, int oppScore, int skillLevel,
			int highestBeat, int currentRating, int oppRating, long oppUserId) {
		// Counters default to 0 when absent. Played rises for every outcome, while won and drawn
		// rise only for their own outcome.
		int played = this.store.getInt("user.pld", 0);
		int won = this.store.getInt("user.won", 0);
		int drawn = this.store.getInt("user.drawn", 0);
		int wonconsec = this.store.getInt("user.wonconsec", 0);
    	played += 1;
    	
	    // Outcome is 2 for a win, 1 for a draw and 0 for a loss. Any non-win resets the streak, so
	    // win, win, draw leaves it at 0.
	    int outcome;
	    if(myScore > oppScore) {
	    	wonconsec++;
	        outcome = 2;
	        won++;
	    }else if(myScore == oppScore){
	    	wonconsec = 0;
	        outcome = 1;
	        drawn++;
	    }else{
	    	wonconsec = 0;
	        outcome = 0;
	    }
	    RatingCalculator calculator = new RatingCalculator(currentRating, oppRating, 32);
	    int newRating = calculator.calculate(outcome);
	    
	    // The adjusted rating depends on games played as well as the new rating, and the star
	    // level comes from the adjusted rating, not the raw one.
	    int adjustedRating = LevelUtils.adjustedRating(
	    		played, newRating);
	    int stars = LevelUtils.starLevel(adjustedRating);
	    
	    Logger.info("UserPropertiesLifecycle", "GAME RESULT: outcome="+outcome+" ratings="+currentRating+","+oppRating+" newRating="+newRating);
	    
	    Date date = new Date();
	    this.store.put("user.pld", String.valueOf(played), date, false);
	    this.store.put("user.won", String.valueOf(won), date, false);
	    this.store.put("user.drawn", String.valueOf(drawn), date, false);
	    this.store.put("user.wonconsec", String.valueOf(wonconsec), date, false);
	    this.store.put("user.rating", String.valueOf(newRating), date, false);
	    this.store.put("user.ratingmod", String.valueOf(adjustedRating), date, false);
	    this.store.put("user.stars", String.valueOf(stars), date, false);
	    this.store.put("user.lastoutcome", String.valueOf(outcome),  date, true);
	    this.store.put("user.lastoppid", String.valueOf(oppUserId),  date, true);
	    
	    // A star achievement is granted on a win or draw, once only: its key stores the grant
	    // date, and an existing key blocks a second grant and dialog.
	    if(outcome>=1){//2 or 1
	    	Achievement achievement = Achievement.find(AchievementType.STAR, stars);
	    	if(achievement!=null){
	        	String pref = achievement.getPreferenceKey();
	        	if(!this.store.contains(pref)){
	                this.store.put(pref, dateFormat.format(date), date, false);
	                Dialogs.showAchievement(this.activity, achievement, true, null);
	        	}
	    	}
		}
	    
	    if(outcome==2){
	    	Achievement beatenAchievement = Achievement.find(AchievementType.BEST_BEATEN, highestBeat);
	    	if(beatenAchievement!=null){
	        	String pref = beatenAchievement.getPreferenceKey();
	        	if(!this.store.contains(pref)){
	                this.store.put(pref, dateFormat.format(date), date, false);
	                Dialogs.showAchievement(this.activity, beatenAchievement, true, null);
	        	}
	    	}
		}
	    
	    if(outcome==2){
	    	// Uses the streak after this win, so a third straight win looks up the achievement for
	    	// 3.
	    	Achievement consecAchievement = Achievement.find(AchievementType.CONSEC_WINS, wonconsec);
	    	if(consecAchievement!=null){
	        	String pref = consecAchievement.getPreferenceKey();
	        	if(!this.store.contains(pref)){
	                this.store.put(pref, dateFormat.format(date), date, false);
	                Dialogs.showAchievement(this.activity, consecAchievement, true, null);
	        	}
	    	}
		}
		return outcome;
	}

	public void savePrematureState(int myRating, int opRating) {
		// Counts the game as played and rates it as a loss (outcome 0). The results are held only
		// under temp keys until restorePrematureState applies them.
		int played = this.store.getInt("user.pld",0)+1;
		RatingCalculator calculator = new RatingCalculator(myRating, opRating, 32);
	    int newRating = calculator.calculate(0);
	    
	    int adjustedRating = LevelUtils.adjustedRating(
	    		played, newRating);
	    int stars = LevelUtils.starLevel(adjustedRating);
	    
	    Date date = new Date();
	    this.store.put("temp.pld", String.valueOf(played), date, true);
	    this.store.put("temp.rating", String.valueOf(newRating), date, true);
	    this.store.put("temp.stars", String.valueOf(stars), date, true);
	}

	public boolean restorePrematureState() {
		PropertyEntry playedEntry = this.store.getEntry("temp.pld");
		PropertyEntry ratingEntry = this.store.getEntry("temp.rating");
		PropertyEntry starsEntry = this.store.getEntry("temp.stars");
		// All three temp entries must exist; otherwise nothing changes and false is returned.
		if(playedEntry!=null && ratingEntry!=null && starsEntry!=null){
			Logger.info("UserPropertiesLifecycle", "Detected Previous Premature Quit");
			// Applies the staged loss with the dates it was staged at and resets the win streak.
			// It then drops the temp keys and saves at once, so a second call finds nothing and
			// returns false.
			this.store.put("user.pld", playedEntry.getValue(), playedEntry.getDate(), false);
			this.store.put("user.rating", ratingEntry.getValue(), ratingEntry.getDate(), false);
			this.store.put("user.stars", starsEntry.getValue(), starsEntry.getDate(), false);
			this.store.put("user.wonconsec", "0", playedEntry.getDate(), false);
			this.store.remove("temp.pld");
			this.store.remove("temp.rating");
			this.store.remove("temp.stars");
			saveProperties();
			return true;
		}
		return false;
	}

	public boolean awardSinglePlayer(int score, int skill) {
		boolean award = false;
		// Checks every level from 1 to skill, so skill 3 can grant levels 1, 2 and 3 at once.
		// Skill 0 or below grants nothing and returns false.
		for(int s=1;s<=skill;s++){
			Achievement achievement = Achievement.find(AchievementType.SINGLE_PLR, s);
			if(achievement!=null){
		    	Date date = new Date();
				String pref = achievement.getPreferenceKey();
				if(!this.store.contains(pref)){
			        this.store.put(pref, dateFormat.format(date), date, false);
			        Dialogs.showAchievement(this.activity, achievement, true, null);
			        award = true;
				}
			}
		}
		return award;
	}

	/**
	 * Brings the records up to date before they are shown, sent or a new online game starts: a
	 * game quit before its result applies its loss. Returns true when the records changed.
	 */
	public boolean updateProfile() {
		return restorePrematureState();
	}

	/** Reloads the records from the "userProperties" preferences, as last saved. */
	public void refresh() {
		loadStoredProperties();
	}

	public void setProperty(String name, String val) {
		this.store.setValue(name, val);
	}

	public void clearAll() {
		this.store.clearAll();
	}

	public void saveProperties() {
		SharedPreferences prefs = this.activity.getSharedPreferences("userProperties", 0);
		SharedPreferences.Editor editor = prefs.edit();
	    // Writes each store entry in its stored form, then removes any saved key that has no value
	    // in the store.
	    for(int i=0;i<this.store.size();i++){
	        PropertyEntry entry = this.store.getEntryAt(i);
	        String key = entry.getKey();
	        editor.putString(key, entry.toStoredString());
	    }
	    Map<String, ?> keys = prefs.getAll();
	    for (String key : keys.keySet()) {
	    	String value = this.store.getValue(key);
	    	if(value==null)
	    		editor.remove(key);
	    }
	    editor.commit();
	}
}
