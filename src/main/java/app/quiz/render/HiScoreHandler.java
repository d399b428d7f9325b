/*
 * Owns four hi-score tables and moves their data between the app's private files, a hi-score
 * server and the activity. Index 0 is the primary local table read from the kind-0 file, 1 and 2
 * are recent-best server tables and 3 is the server ranking table, each capped at 30 entries.
 * saveScore appends to a per-kind local file and can also submit to the server, whose completion
 * callback adds the score to matching remote tables. fetchProperties and saveProperties exchange
 * player properties with the server and hand the results back to the activity.
 */
package app.quiz.render;

import android.content.Context;

import com.melmerel.quiz.App;
import com.melmerel.quiz.MainActivity;

import hiscore.HiScoreFileReader;
import hiscore.HiScoreFileWriter;
import model.HiScoreTable;
import hiscore.HiScoreUrlReader;
import hiscore.HiScoreUrlSubmitter;
import model.PlayerProfile;
import hiscore.PropertiesUrlReader;
import hiscore.PropertiesUrlSaver;
import hiscore.ResultListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/** 
 * Loads, saves and submits hi-score tables and server properties.
 */
public class HiScoreHandler {
	
	private MainActivity activity;
	private HiScoreTable [] tables;
	
	private long lastFetchTime = 0L;
	
	public HiScoreHandler(MainActivity activity) {
		this.activity = activity;
		this.tables = new HiScoreTable[4];
		this.tables[0] = HiScoreTable.createLocalTable("Your best Single Player scores", "quiz_a", App.versionName, 0);
		this.tables[0].setPrimary(true);
		this.tables[1] = HiScoreTable.createRecentTable("Single Player - Recent best scores", "quiz_a", App.versionName, 90, 0);
		this.tables[2] = HiScoreTable.createRecentTable("Play v Computer - Best scores", "quiz_a", App.versionName, 90, 1);
		this.tables[3] = HiScoreTable.createRankingTable("Play Online - Top ranked players", "quiz_a_rank", App.versionName, 90);
		for (HiScoreTable table: this.tables) table.setLimit(30);
	}
	
	/**
	 * Opening in private mode and closing at once leaves a zero-length file, replacing any earlier
	 * content. Failures are logged, not thrown.
	 */
	private void createEmptyFile(Context context, String name) {
		try {
			FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			fos.close();
			Logger.info("HiScoreHandler", "created empty " + name);
		} catch (Exception ex) {
			Logger.error("HiScoreHandler", "Cannot create empty file " + name + ": " + ex.getMessage());
		}
	}
		
	/**
	 * Kind 0 maps to quiz_a_1 and any other kind k maps to quiz_a_1_typek, e.g. kind 2 gives
	 * quiz_a_1_type2.
	 */
	private String getFileName(int kind) {
		String name;
		if (kind == 0) {
			name = "quiz_a_1";
		} else {
			name = "quiz_a_1_type" + kind;
		}
		return name;
	}
	
	public void resetLocalHiScores(Context context) {
		try {
			// empty the local file; next local Single Player hi-scores start over
			String name = getFileName(0);
			createEmptyFile(context, name);
			this.tables[0].addScore(999999);
		} catch (Exception ex) {
			Logger.error("HiScoreHandler", "Cannot create empty file: " + ex.getMessage());
		}
	}
	
	/** Return a table by index. */
	public HiScoreTable getTable(int index) {
		// index runs from 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		return this.tables[index];
	}

	/** Return hi-score tables for Home screen; table-data may be loaded or load-pending.  */
	public HiScoreTable[] getTables() {
		return this.tables;
	}
	
	/** Immediately update the table at the given index if it is stale. */
	public void loadTable(int index) {
		HiScoreTable table = this.tables[index];
		// Only a stale table is reloaded, and it is cleared first so old rows do not survive a
		// reload. The remote reader's run is called directly on the calling thread rather than on
		// a new one.
		if (table.isStale()) {
			table.clear();
			if (table.isLocal()) {
				String name = getFileName(0); // local table reads the primary file
				try {
		        	InputStream is = this.activity.openFileInput(name);
		        	new HiScoreFileReader(is, table, null).read();
				} catch (FileNotFoundException ex) {
					// A missing file marks the table as failed and is logged only at debug level.
					table.markLoadFailed();
					Logger.debug("HiScoreHandler", name + " not found");
				}
			} else {
				try {
					URL url = new URL("https://hiscores.example/");
		            HiScoreUrlReader reader = new HiScoreUrlReader(url, table, null);
		            reader.run();
		        } catch (MalformedURLException ex) {
		        	Logger.error("HiScoreHandler", "Unable to load hi-scores: " + ex.getMessage());
		        }
			}
		}
	}

	/** Fetch web properties, at most once a minute, until they are available. */
	public synchronized void fetchProperties() {
		// Once the activity holds properties, no further fetch happens.
		if (this.activity.getProperties() != null) return;

		// relatively lazy fetch of properties
		if (System.currentTimeMillis() - this.lastFetchTime > 60000) {
			this.lastFetchTime = System.currentTimeMillis();
			
			final Properties properties = new Properties();
			try {
				URL url = new URL("https://hiscores.example/");
				
				// provide player profile for first-use (no game records)
				PlayerProfile profile = (this.activity.getGameRecords().getCount() == 0)?
						this.activity.getPlayerProfile(): null;

				PropertiesUrlReader reader = new PropertiesUrlReader(url,
						"quiz_a", App.versionName, App.marketName, profile,
						properties, 
						new ResultListener() {
					// properties is filled by the reader and is applied to the activity only once
					// reading completes.
					public void onComplete(String results) {
						Logger.info("HiScoreHandler", "PropertiesURLReader readComplete:\n" + results);
						HiScoreHandler.this.activity.applyServerProperties(properties);
					}
					public void onError(Exception ex) {
						Logger.warnWithThrowable("HiScoreHandler", "PropertiesURLReader error", ex);
					}
					public void onMessage(String message) {
						Logger.info("HiScoreHandler", "PropertiesURLReader message:" + message);
					}
				});
				reader.read();
			} catch (MalformedURLException ex) {
	        	Logger.error("HiScoreHandler", "Unable to load Properties: " + ex.getMessage());
	        }					
		}
	}
	
	/** Save a game score; if submit is true, will submit for web high-/ranked-score. */
	public void saveScore(PlayerProfile profile, int score, int correct, String user, int kind, boolean submit) {
		Logger.debug("HiScoreHandler", "saving score " + score + " " + user + " " + kind);
		// save local file
		String name = getFileName(kind);
		
        FileOutputStream fos;
		try {
			// MODE_APPEND adds this record to the end of the kind's file, so earlier scores stay.
			fos = this.activity.openFileOutput(name, Context.MODE_APPEND);
			HiScoreFileWriter writer = new HiScoreFileWriter(fos, null);
			writer.write(profile, score, correct, user, kind);
			this.tables[0].addScore(score); // local best score changed
		} catch (FileNotFoundException ex) {
        	Logger.debug("HiScoreHandler", "Unable to save local file: " + ex.getMessage());
        }

        // send to web
        if (submit) {
	        try {
	        	URL url = new URL("https://hiscores.example/");
	        	
	        	HiScoreUrlSubmitter submitter = new HiScoreUrlSubmitter(url, "quiz_a", App.versionName, new ResultListener() {
					public void onComplete(String results) {
						// Only remote tables of the same kind with file key quiz_a take the score,
						// so the ranking table, keyed quiz_a_rank, is never touched here. For kind
						// 1, only tables whose getKind() is 1 qualify.
						for (HiScoreTable table: tables) {
							if (table.getKind() != kind) continue;
							if (table.isLocal()) continue; // only remote tables
							if (!table.getFileKey().equals("quiz_a")) continue;
							table.addScore(score);
						}
						Logger.info("HiScoreHandler", "Completed submit hi-score");
					}
					public void onError(Exception ex) {
						Logger.warnWithThrowable("HiScoreHandler", "Unable to submit hi-score", ex);
					}
					public void onMessage(String message) { }
				});
				// The submitter gets the same profile, score, correct count, user and kind that
				// were written to the local file.
				submitter.submit(profile, score, correct, user, kind);
	        	
	        } catch (MalformedURLException ex) {
	        	Logger.error("HiScoreHandler", "Unable to save hi-scores: " + ex.getMessage());
	        }			
        }
 	}

	/** Save player properties to the server. */
	public void saveProperties(final Properties properties) {
        try {
			// Unlike the other requests, this one goes to the activity's secure server address.
			URL url = new URL(this.activity.getSecureServer());
			
			PropertiesUrlSaver saver = new PropertiesUrlSaver(url, 
					"quiz_a", App.versionName, new ResultListener() {
				
				public void onError(Exception ex) {
					Logger.warnWithThrowable("HiScoreHandler", "PropertiesURLSaver error", ex);
				}
				
				public void onComplete(String results) {
					Logger.info("HiScoreHandler", "results: " + results);
					
					// update local rating, for latest
					int rating = (properties.getProperty("user.ratingmod") != null)?
							Integer.parseInt(properties.getProperty("user.ratingmod")): 0;
					// The rating falls back to 0 when the server left no user.ratingmod property.
					// It is added to the ranking table before the game records are refreshed.
					HiScoreHandler.this.tables[3].addScore(rating);
					
					HiScoreHandler.this.activity.getGameRecords().refresh();
				}
				
				public void onMessage(String message) {
					Logger.info("HiScoreHandler", "PropertiesURLSaver message:" + message);
				}
			});
			
			saver.setPost(true);
			saver.save(activity.getPlayerProfile(), properties);
        } catch (MalformedURLException ex) {
        	Logger.error("HiScoreHandler", "Unable to load Properties: " + ex.getMessage());
        }
	}
}
