/*
 * Runs an Android quiz game on a SurfaceView. A background thread starts when the surface is
 * created and loops about 20 times a second: updateGame moves the shared Game state through its
 * phases, then drawScene paints every screen element. Game reports each phase change back through
 * onPhaseChanged, which lays out the sprite, panels and buttons as fractions of the view size and
 * sets which of them show. The touch handler uses those same element objects to choose categories,
 * play the joker, submit answers and move on. In a game against a remote device the loop watches
 * the message timers and eliminates a silent side; against the computer it passes messages between
 * the protocol queue and the AiPlayer. When the view is detached it releases images and sounds and
 * quits or disconnects a remote game.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.quiz.render.AnimatedSprite;
import app.quiz.render.AnswerButton;
import app.quiz.render.AnswerMarkers;
import app.quiz.render.CategoryCell;
import app.quiz.render.CustomButton;
import app.quiz.render.GameRoundRenderer;
import app.quiz.render.HeaderView;
import app.quiz.render.Logger;
import app.quiz.render.QuestionRenderer;
import app.quiz.render.ResourceAssetLoader;

import app.quiz.AiPlayer;
import app.quiz.AnimalsTopic;
import app.quiz.BookQuiz;
import app.quiz.Category;
import app.quiz.ClimateQuiz;
import app.quiz.CountryQuiz;
import app.quiz.DateQuiz;
import app.quiz.FlagQuiz;
import app.quiz.FoodQuiz;
import app.quiz.Game;
import app.quiz.GameListener;
import app.quiz.GameProtocol;
import app.quiz.LocationQuestions;
import app.quiz.MapQuestions;
import app.quiz.MathsQuestions;
import app.quiz.MovieQuestions;
import app.quiz.MusicQuestions;
import app.quiz.PeopleQuestions;
import app.quiz.Player;
import app.quiz.QuantityQuestions;
import app.quiz.SportsTopic;
import app.quiz.TravelTopic;
import app.quiz.WordQuiz;

/** Draws the quiz game to a surface view on a thread. */
public class GameView extends SurfaceView 
implements  Runnable, GameListener, 
			View.OnTouchListener, 
			View.OnKeyListener, 
            SurfaceHolder.Callback
{
	/**
	 * Public static colour values that are not final; ORANGE is RGB 255, 128, 32.
	 */
	public static int YELLOW = Color.YELLOW;
	public static int ORANGE = Color.rgb(255,128,32);

	/** The main activity */ 
	private MainActivity mainActivity;
	
	/** Draw the surface view frames on the thread */
	private volatile Thread gameThread; 

	/** Renders question and answer screen */
	private QuestionRenderer infoPanel;
	
	/** Banner below the current screen elements */
	private GameRoundRenderer banner;
	
	/** Category question buttons */
	private CategoryCell categoryButtons[] = new CategoryCell[2];
	
	/** Multiple choice answer buttons */
	private AnswerButton answerButtons[] = new AnswerButton[4];
	
	/** A button to play a joker */
	private GameRoundRenderer jokerButton;
	
	/** Animated picture shown for the current phase */
    private AnimatedSprite avatar;
    
    /** Answer screen to show after a game over */
    private AnswerMarkers gameOverPanel;
    
    /** A next button to move through game screens */
    private CustomButton nextButton;
    
    /** Header at the top of the screen */
    private HeaderView header;
   
    /** Resources for the game */
	private ResourceAssetLoader dataSource;

	/** Game logic and state - Render from this */
	private Game gameState;
	
    /** The surface for drawing on */
    private SurfaceHolder surfaceHolder;
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed; besides drawing, it gates the
     * first turn start, header creation, sounds and vibration.
     */
    private boolean surfaceReady = false;
    
    /** Whether the activity is in the foreground */
    private boolean activityRunning = true;
	
    /** Plays the sound effects */
    private SoundPool soundPool;
    
    /** Whether hardware keys are handled */
    private boolean keysEnabled = true;
    
    /** Sound effects used by the game */
	private int soundGameStart;
	/**
	 * Each holds the id that SoundPool.load returned in the constructor, which playSound passes
	 * back to SoundPool.play.
	 */
	private int soundCommit;
	private int soundCorrect;
	private int soundWrong;
	private int soundFail;
	
	/** Computer opponent, if any */
	private AiPlayer aiPlayer;
	

    
	/** Perform pre-draw logic */
    private void updateGame() 
    {
    	// Players are looked up by role on every cycle; human must be non-null, since several
    	// branches below call its getPlayerIndex with no check.
    	Player human = Player.findHumanLocal(gameState.getPlayers());
    	Player remote = Player.findHumanRemote(gameState.getPlayers());
    	Player computer = Player.findComputer(gameState.getPlayers());
    	
    	GameProtocol protocol = mainActivity.getGameProtocol();
    	
    	// Called once per cycle, before the AI turn or any phase step below changes the game.
    	gameState.save();
    	
    	// Computer AI
    	if (aiPlayer != null)
    		aiPlayer.playTurn();
    	
		// Game play logic
    	if (gameState.getPhase() == null) // No phase yet - start the turn once the surface is ready
    	{
    		// Until surfaceCreated has run, the game stays without a phase, so no turn starts
    		// before there is a surface whose size the layouts in onPhaseChanged can read.
    		if (surfaceReady)
    			gameState.resumeTurn();
    	}
    	else if (gameState.getPhase() == Game.Phase.SELECT_CATEGORY)
    	{
    		// With more than one player, once 8000 ms pass on the local player's turn, a category
    		// is picked for them at random: with two pending categories, Math.random() in [0, 1)
    		// times 2 truncates to index 0 or 1.
    		if (gameState.isCurrentPlayer(human.getPlayerIndex()) && gameState.getPlayers().length > 1 && gameState.getElapsed() > 8000) 
    		{
    			List<Category> cat = gameState.getPendingCategories();
    			int n = (int)(Math.random() * cat.size());
    			gameState.chooseCategory(cat.get(n));
    		}
    	}
    	else if (gameState.getPhase() == Game.Phase.COMMIT_CATEGORY)
    	{
    		// Only the device whose local player is current calls presentQuestion after the 1000
    		// ms pause; on the other side this branch does nothing.
    		if (gameState.getElapsed() > 1000)
        	{
        		if (gameState.isCurrentPlayer(human.getPlayerIndex()))
        			gameState.presentQuestion();
        	}
    	}
    	else if (gameState.getPhase() == Game.Phase.SHOW_QUESTION)
    	{
    		// The question is shown alone for 2500 ms before the answer choices appear.
    		if (gameState.getElapsed() > 2500)
        	{
    			gameState.showAnswers();
        	}
    	}
    	else if (gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS)
    	{
    		// Auto-submit a failed answer when the answer time runs out
    		if (gameState.getDisplayTime() > 10000)
    		{
    			// Answer index -2 lies outside the 0 to 3 range of answerButtons, and it is
    			// submitted with the full 10000 ms as the time taken; this timer reads
    			// getDisplayTime, not getElapsed.
    			int index = -2;
    			long time = 10000;
    			gameState.submitAnswer(human, index, time, true);
    			playSound(soundFail);
    		}
    	}
    	else if (gameState.getPhase() == Game.Phase.COMMIT_ANSWER)
    	{
    		// Moves on only once allAnswered reports that every player's answer is in, so in
    		// multiplayer this phase waits for the opponent.
    		if (gameState.allAnswered())
        		gameState.awaitReveal();
    	}
    	else if (gameState.getPhase() == Game.Phase.AWAIT_REVEAL)
    	{
			if (gameState.getElapsed() > 1500)
        	{
				// After 1500 ms the round is scored and the local player hears the correct or
				// wrong sound; a wrong answer also vibrates when vibration is on in settings.
				gameState.scoreRound();
				
				if (!gameState.wasCorrect(human.getPlayerIndex()))
				{
					playSound(soundWrong);
					if (this.mainActivity.getSettings().isVibrateEnabled())
						vibrate();
				}
				else
					playSound(soundCorrect);					
			}
    	}
    	else if (gameState.getPhase() == Game.Phase.REVEAL_ANSWERS)
    	{
    		// With several players, move on automatically after a while
    		if (gameState.getPlayers().length > 1 && gameState.getElapsed() > 8000)
    		{
    			// In a single-player game nothing moves on here; the player must press Next, which
    			// onTouch handles.
    			gameState.markReady(human, true);
    		}
    	}
    	else if (gameState.getPhase() == Game.Phase.AWAIT_ADVANCE)
    	{
    		// advance is called on the first cycle spent in this phase, with no delay.
    		gameState.advance();
    	}

    	// Disconnect - checked every game cycle
    	if ((gameState.getPhase() != Game.Phase.GAME_OVER)
        && (remote != null))
    	{
    		// Both timers are read only while a remote player exists and the game is not over.
    		long sinceLastSent = protocol.millisSinceLastSent();
    		long sinceLastReceived = protocol.millisSinceLastReceived();
    		
    		// A negative reading is treated like more than 20000 ms without sending: the local
    		// player quits.
    		if ((sinceLastSent < 0) || (sinceLastSent > 20000))
    		{
    			Logger.info("GameView", "Too long since last sent message "+sinceLastSent);
    			gameState.quit(human); 
    		}
    		
    		// After 30 s with nothing received, eliminateSilentPlayer eliminates one side, chosen
    		// by whether the local network is connected.
    		if (sinceLastReceived > 30000)
    		{
    			Logger.info("GameView", "Too long since last received message "+sinceLastReceived);
    			eliminateSilentPlayer(); 
    		}

    	}

		// Message exchange with the opponent
		if (remote != null)
		{
			// A failed send eliminates the local player.
			if (!mainActivity.sendPendingMessage())
			{
				gameState.eliminate(human);
			}
		}	
		else if (computer != null)
		{
			// Pass any AI message into game queue
			String msg = aiPlayer.nextOutgoing();
			// At most one message moves each way per cycle, so exchange with the AI runs at the
			// loop rate of about 20 messages a second.
			if (msg != null)
			{
				protocol.receive(msg);
			}
			
			// Intercept any messages to AI and pass to AI
			msg = protocol.nextOutgoing();
			// Messages the game queues for the opponent are taken from the protocol and handed to
			// the AI instead of to the network.
			if (msg != null)
			{
				aiPlayer.receive(msg);
			}
		}
    }

    /**
     * Sends the final result to MainActivity by game type: a solo score with its correct count, a
     * score pair with the computer's skill, or both remote scores with skills, ratings and the
     * opponent's user id. For computer and remote games, showResultImage then adds the matching
     * frames to the game-over avatar.
     */
    private void reportGameOver()
    {
    	// Game over
		Player human = Player.findHumanLocal(gameState.getPlayers());
    	Player remote = Player.findHumanRemote(gameState.getPlayers());
		Player computer = Player.findComputer(gameState.getPlayers());

		// One player means a solo game: only the score and the count of correct answers are
		// posted, and no result image is added.
		if (gameState.getPlayers().length == 1)
    	{
   		    Logger.info("GameView", "quiz game over - score " + gameState.totalScore(human));
    	
       		mainActivity.postScoreResult(gameState.totalScore(human), gameState.countCorrect(human), null); 
    	
    	}
    	else if (computer != null)
    	{
    		int humanScore = gameState.totalScore(human);
    		int computerScore = gameState.totalScore(computer);
    
    		Logger.info("GameView", "quiz game over - score "+ humanScore + ":" + computerScore);
    		    		
    		mainActivity.postComputerResult(humanScore, computerScore, computer.getSkill());
    		  		
    		showResultImage(humanScore, computerScore); 		
    	}
    	else if (remote != null)
    	{
    		int humanScore = gameState.totalScore(human);
    		int remoteScore = gameState.totalScore(remote);
        
    		// A score of -1 marks a player who left the game
    		if (gameState.isEliminated(human) && gameState.isEliminated(remote))
    		{
    			// When both sides are eliminated, both scores become -1, which showResultImage
    			// turns into no image at all.
    			mainActivity.postToast("No response from other device - Game Voided");
    			humanScore = -1;
    			remoteScore = -1;
    		}
    		else if (gameState.isEliminated(human))
    		{
    			mainActivity.postToast("You Left - Opponent Wins");
    			humanScore = -1;
    		}
    		else if (gameState.isEliminated(remote))
    		{
    			mainActivity.postToast("Opponent Left - You Win!");
    			remoteScore = -1;
    		}
    		else
       			Logger.info("GameView", "quiz game over - score "+ humanScore + ":" + remoteScore);
    		    		
    		mainActivity.postMultiplayerResult(humanScore, remoteScore, human.getSkill(), remote.getSkill(), human.getRating(), remote.getRating(), remote.getUserId());
    		  		
    		showResultImage(humanScore, remoteScore); 		
    	}
    }
    
    /**
     * Plays at half volume on both channels with priority 0, no loop and normal rate; it stays
     * silent when sound is off in settings or the surface is gone.
     */
    private void playSound(int soundId)
    {
    	if (mainActivity.getSettings().isSoundEnabled() && surfaceReady)
    		soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
    }
    
	private void drawFrame() 
	{
        // lockCanvas returns null when the surface cannot be drawn on, and that frame is skipped;
        // each canvas that is locked is posted back so the surface is free for the next frame.
        Canvas canvas = surfaceHolder.lockCanvas(null);
	    if (null != canvas)
	    {
	    	drawScene(canvas); 
	    	surfaceHolder.unlockCanvasAndPost(canvas);
	    }        
	}
	
    /**
     * Adds frames to the avatar that GAME_OVER creates empty. Example: scores 12 and 9 give the
     * two winner frames, 7 and 7 give the drawn frame, and -1 and -1 are equal but fail the >= 0
     * test and match no other case, so no frame is added.
     */
    private void showResultImage(int localScore, int opponentScore)
    {  	
		if (localScore > opponentScore)
		{
			avatar.addFrame(R.drawable.winner1);
			avatar.addFrame(R.drawable.winner2);
		}
		else if (localScore == opponentScore && localScore >= 0)
			avatar.addFrame(R.drawable.drawn);
		else if (localScore < opponentScore)
			avatar.addFrame(R.drawable.loser);
			
    }
    
    private void vibrate() 
    {
    	if (surfaceReady)
    	{
    		// Vibrates for 100 ms, and only while the surface exists.
    		Vibrator vibrator = (Vibrator)mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
    		vibrator.vibrate(100);
    	}
    }    

	/** Network error reported by the game */
	@Override
	public void onMessage(String message) 
	{
		// Logs the detail and shows a generic toast; the game state is not changed here.
		Logger.warn("GameView", "network error: "+message);
		mainActivity.postToast("A network error occured");
	}

	/** Rebuild the screen elements for the new phase */
	@Override
	public void onPhaseChanged(Game.Phase phase) 
	{
		// Only START_TURN, SELECT_CATEGORY, SHOW_QUESTION and GAME_OVER build new elements.
		// Elements from earlier phases stay in their fields, and the flags below decide, for every
		// phase, which of them show.
		Logger.info("GameView", "phase changed to "+phase);

		// The header covers the top ninth of the view. It is built once, on the first phase change
		// after the surface is ready, and kept for the rest of the game.
		if ((header == null) && surfaceReady)
		{		
			Rect screenBounds = new Rect(0,0,getWidth(),getHeight()/9);
			header = new HeaderView(getContext(), screenBounds, gameState);				
		}
		
		if (phase == Game.Phase.START_TURN)
		{		
			// Example on a 1000 by 1600 view: w is 800 and h is 533, which gives a centred
			// rectangle from (100, 533) to (900, 1066).
			int w = getWidth() * 4/5;
			int h = w * 2/3;
			// The old sprite's frames are released before a new sprite replaces it.
			if (avatar != null)
				avatar.releaseFrames();			
			Rect rect = new Rect((getWidth()-w)/2, (getHeight()-h)/2 , (getWidth()+w)/2, (getHeight()+h)/2);
			avatar = new AnimatedSprite(getResources(), rect, R.drawable.twophones);


			// The banner starts one twentieth of the height below the sprite and is one tenth of
			// the height tall, 160 px on a 1600 px view.
			Rect banner_rect = new Rect(0, rect.bottom + getHeight()/20, getWidth(), rect.bottom + getHeight()*3/20);
			banner = new GameRoundRenderer(getResources(), banner_rect);
		}
		else if (phase == Game.Phase.SELECT_CATEGORY)
		{ 
			if (avatar != null)
				avatar.releaseFrames();

			Rect rect = new Rect(getWidth()*3/8, getHeight()*2/16, getWidth()*5/8, getHeight()*5/16);
			if (App.marketName.equals("blackberry"))
				avatar = new AnimatedSprite(getResources(), rect, R.drawable.prof_robot_category);
			else
				avatar = new AnimatedSprite(getResources(), rect, R.drawable.prof_android_category);

			// One button for each of the two offered categories
			List<Category> cat = gameState.getPendingCategories();
			// Each button is 8/20 of the width wide and b_size, 12/20 of the width, tall: 400 by
			// 600 on a 1000 px wide view, starting three eighths of the way down.
			int b_size = getWidth()*12/20;
			Rect button1 = new Rect(getWidth()/20, getHeight()*3/8, getWidth()*9/20, getHeight()*3/8 + b_size);
			categoryButtons[0] = new CategoryCell(getContext(), button1);
			// getPendingCategories must hold at least two entries here, or get(1) throws.
			categoryButtons[0].setCategory(cat.get(0)); 
			Rect button2 = new Rect(getWidth()*11/20, getHeight()*3/8, getWidth()*19/20, getHeight()*3/8 + b_size); 
			categoryButtons[1] = new CategoryCell(getContext(), button2);
			categoryButtons[1].setCategory(cat.get(1));
			
			Rect banner_rect = new Rect(0, button2.bottom + getHeight()/20, getWidth(), button2.bottom + getHeight()*3/20);
			banner = new GameRoundRenderer(getResources(), banner_rect);					
		}
		else if (phase == Game.Phase.SHOW_QUESTION)
		{
			if (avatar != null)
				avatar.releaseFrames();
			
			Rect rect = new Rect(0, getHeight()/8, getWidth()/5, getHeight()*5/16);
			if (App.marketName.equals("blackberry"))
				avatar = new AnimatedSprite(getResources(), rect, R.drawable.prof_robot);
			else
				avatar = new AnimatedSprite(getResources(), rect, R.drawable.prof_android);
			// The question panel fills the rest of the row to the right of the avatar, from one
			// eighth to three eighths of the height.
			rect = new Rect(getWidth()/5, getHeight()/8, getWidth(), getHeight()*3/8);
			
			infoPanel = new QuestionRenderer(getContext(), rect, gameState.getCurrentQuestion());

			rect = new Rect(0, (int)(getHeight()*0.40f), getWidth(), (int)(getHeight()*0.54f));
			// The joker button overlaps the first answer rows. The flags below make it active only
			// in SHOW_QUESTION and show the answers only from SHOW_QUESTION_ANSWERS on, so the two
			// never appear together.
			jokerButton = new GameRoundRenderer(getResources(), rect);

			// There can be at most four choices, the length of answerButtons, or the assignment
			// below throws.
			int nChoices = gameState.getCurrentQuestion().getChoices().size();
			for (int i=0; i<nChoices; i++)
			{
				// Row i spans 0.40 + 0.10i to 0.48 + 0.10i of the height, 8% tall with a 2% gap;
				// with four choices the last row is 0.70 to 0.78, and the banner below takes 0.80
				// to 0.88.
				rect = new Rect(0, (int)(getHeight()*(0.40f + i*0.10f)), getWidth(), (int)(getHeight()*(0.48f + i*0.10f)));
				answerButtons[i] = new AnswerButton(getResources(), rect, i);
			}
			
			rect = new Rect(0, (int)(getHeight()*(0.40f + nChoices*0.10f)), getWidth(), (int)(getHeight()*(0.48f + nChoices*0.10f)));
			banner = new GameRoundRenderer(getResources(), rect);
			
			// The Next button takes the band from 0.90 to 0.98 of the height, across the middle
			// half of the width.
			rect = new Rect(getWidth()/4, (int)(getHeight()*0.90f), getWidth()*3/4, (int)(getHeight()*0.98f));
			nextButton = new CustomButton(getResources(), rect, "Next");
		}
		else if (phase == Game.Phase.GAME_OVER)
		{
			if (avatar != null)
				avatar.releaseFrames();
			
			Rect rect = new Rect(getWidth()/6, getHeight()*3/24, getWidth()*5/6, getHeight()*6/24);
			// Created with no image; reportGameOver, called at the end of this method, adds the
			// result frames through showResultImage.
			avatar = new AnimatedSprite(getResources(), rect, 0);
			
			rect = new Rect(getWidth()/10, getHeight()*3/10, getWidth()*9/10, getHeight()*7/10);
			gameOverPanel = new AnswerMarkers(getResources(), rect);

			rect = new Rect(getWidth()/4, getHeight()*7/10, getWidth()*3/4, getHeight()*8/10);
			nextButton = new CustomButton(getResources(), rect, "Next");
		}
		
		// Set visibility of elements
		boolean select_cat_mode = (gameState.getPhase() == Game.Phase.SELECT_CATEGORY || gameState.getPhase() == Game.Phase.COMMIT_CATEGORY);
		// Visibility follows gameState.getPhase() rather than the phase argument.
		for (int i=0; i<categoryButtons.length; i++)
			if (categoryButtons[i] != null)
				categoryButtons[i].setActive(select_cat_mode);
		
		boolean show_question_mode = (gameState.getPhase() == Game.Phase.SHOW_QUESTION 
				|| gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS
				|| gameState.getPhase() == Game.Phase.COMMIT_ANSWER
				|| gameState.getPhase() == Game.Phase.AWAIT_REVEAL
				|| gameState.getPhase() == Game.Phase.REVEAL_ANSWERS
				|| gameState.getPhase() == Game.Phase.AWAIT_ADVANCE);
		if (infoPanel != null)
			infoPanel.setVisible(show_question_mode);

		boolean answers_mode = (gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS
				|| gameState.getPhase() == Game.Phase.COMMIT_ANSWER 
				|| gameState.getPhase() == Game.Phase.AWAIT_REVEAL
				|| gameState.getPhase() == Game.Phase.REVEAL_ANSWERS 
				|| gameState.getPhase() == Game.Phase.AWAIT_ADVANCE);
		for (int i=0; i<answerButtons.length; i++)
			if (answerButtons[i] != null)
			{
				if (answers_mode)
					answers_mode &= (i < gameState.getCurrentQuestion().getChoices().size());
				answerButtons[i].setVisible(answers_mode);
			}
		
		boolean joker_mode = (gameState.getPhase() == Game.Phase.SHOW_QUESTION);
		if (jokerButton != null)
			jokerButton.setActive(joker_mode);
		
		// SHOW_QUESTION is left out, so the banner is hidden while the joker button is active.
		boolean banner_mode = (gameState.getPhase() == Game.Phase.START_TURN
				|| gameState.getPhase() == Game.Phase.SELECT_CATEGORY
				|| gameState.getPhase() == Game.Phase.COMMIT_CATEGORY
				|| gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS
				|| gameState.getPhase() == Game.Phase.COMMIT_ANSWER
				|| gameState.getPhase() == Game.Phase.AWAIT_REVEAL 
				|| gameState.getPhase() == Game.Phase.REVEAL_ANSWERS 
				|| gameState.getPhase() == Game.Phase.AWAIT_ADVANCE);
		if (banner != null)
			banner.setActive(banner_mode);
		
		// Next shows in exactly the two phases in which onTouch acts on it.
		boolean next_mode = (gameState.getPhase() == Game.Phase.REVEAL_ANSWERS || gameState.getPhase() == Game.Phase.GAME_OVER);
		if (nextButton != null)
			nextButton.setVisible(next_mode);
		
		boolean game_over_mode = gameState.getPhase() == Game.Phase.GAME_OVER;
		if (gameOverPanel != null)
			gameOverPanel.setVisible(game_over_mode);
		
		// The current sprite is set running after every phase change, whether or not it was
		// rebuilt.
		if (avatar != null)
			avatar.setRunning(true);
	
		// Comes last so that the empty game-over avatar built above exists when showResultImage
		// adds frames to it.
		if (phase == Game.Phase.GAME_OVER)
		{
			reportGameOver();
		}
	}

	/** Nothing received for too long: eliminate the local player if the network is down, else the remote player */
	public void eliminateSilentPlayer() 
	{
    	// Called from updateGame once more than 30000 ms pass with no message received.
    	Player human = Player.findHumanLocal(gameState.getPlayers());
    	Player remote = Player.findHumanRemote(gameState.getPlayers());

		if (!mainActivity.isNetworkConnected())
		{
			gameState.eliminate(human);
		}
		else
			gameState.eliminate(remote);
	} 

	/** Draw all screen elements */
	public void drawScene(Canvas canvas) 
	{
		// Returns without drawing when the constructor stopped early and no game exists.
		if (gameState == null)
			return;
		
		// The screen is cleared to black each frame and elements are then painted in this order,
		// so later ones, such as the game-over panel, draw over earlier ones.
		canvas.drawColor(Color.BLACK);

		if (header != null)
			header.draw(gameState, canvas);

		for (int r=0; r<categoryButtons.length; r++)
		{
			if (categoryButtons[r] != null)
				categoryButtons[r].draw(gameState, canvas);
		}
   	
		if (avatar != null)
			avatar.draw(canvas);

		if (infoPanel != null)
			infoPanel.draw(gameState, canvas);

		for (int r=0; r<answerButtons.length; r++)
		{
			if (answerButtons[r] != null)
				answerButtons[r].draw(gameState, canvas);
		}

		if (jokerButton != null)
			jokerButton.draw(gameState, canvas);

		if (banner != null)
			banner.draw(gameState, canvas);

		if (nextButton != null)
			nextButton.draw(canvas);
		
		if (gameOverPanel != null)
			gameOverPanel.draw(gameState, canvas);
	}

	/** Leave the game, quitting a multiplayer game that is still in progress */
	public void leaveGame() 
	{	
		// After game over, and in solo or computer games, the activity goes back to the intro
		// screen at once; in a remote game the local player quits instead and this screen stays.
		if (gameState.getPhase() == Game.Phase.GAME_OVER)
		{
			mainActivity.showIntro();
			return;
		}
		
		Player human = Player.findHumanLocal(gameState.getPlayers());
		Player remote = Player.findHumanRemote(gameState.getPlayers());
		
		if (remote == null)
			mainActivity.showIntro();
		else
			gameState.quit(human);
	}

	/** Class constructor for the game view */
	public GameView(Context context, AttributeSet attrs) 
	{
		// Builds everything a game needs before the surface exists: resource loader, holder
		// callback, input listeners, question categories, sounds, an AiPlayer for computer games,
		// and the Game, which gets this view as its listener.
		super(context, attrs);

		// With any other context, construction stops here and leaves the game state, sound pool
		// and surface callback unset.
		if (context instanceof MainActivity)
			mainActivity = (MainActivity)context;
		else
			return;
		Logger.debug("GameView", "Create GameView");

		// Load resources for game
		dataSource = new ResourceAssetLoader(getContext());

		// Get the handle to UI
		surfaceHolder = getHolder();
		// Registering as callback lets surfaceCreated and surfaceDestroyed start and stop the game
		// thread.
		surfaceHolder.addCallback(this);

		setFocusable(true); // make sure we get key events
		setFocusableInTouchMode(true);

		// Register click handler
		setOnTouchListener(this);
		setOnKeyListener(this);

		// Question categories
		List<Category> generators = new ArrayList<Category>();
		// Seventeen categories are built; after filtering, the same list goes to AiPlayer and
		// Game.
		generators.add(new CountryQuiz(dataSource));
		generators.add(new FlagQuiz(dataSource, false));
		generators.add(new FoodQuiz(dataSource));
		generators.add(new LocationQuestions(dataSource));
		generators.add(new MathsQuestions());
		generators.add(new WordQuiz(dataSource));
		generators.add(new ClimateQuiz(dataSource));
		generators.add(new DateQuiz(dataSource));
		generators.add(new MovieQuestions(dataSource, false));
		generators.add(new AnimalsTopic(dataSource));
		generators.add(new PeopleQuestions(dataSource));
		generators.add(new MusicQuestions(dataSource));
		generators.add(new MapQuestions(dataSource, false));
		generators.add(new QuantityQuestions(dataSource, false));
		generators.add(new SportsTopic(dataSource));
		generators.add(new BookQuiz(dataSource));
		generators.add(new TravelTopic(dataSource));

		for (Iterator<Category> iter = generators.iterator(); iter.hasNext();)
		{
			Category category = iter.next();

			// Drop categories newer than the version the game supports
			String requiredVersion = mainActivity.getGameToken();
			// A null game token keeps every category.
			if (requiredVersion != null)
			{
				// Labels are compared as Strings with compareTo, so the order is character by
				// character. Removal goes through the iterator, which is the way to drop entries
				// during this loop without a ConcurrentModificationException.
				if (category.getLabel().compareTo(requiredVersion) > 0)
				{
					Logger.info("GameView", "QuestionGenerator "+category.getName()+" not suported by version "+requiredVersion);
					iter.remove();
				}
			}
		}

		// Load sound effects
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		// The pool plays up to five sounds at once on the music stream.
		soundGameStart = soundPool.load(context, R.raw.online_game_start, 1);
		soundCommit = soundPool.load(context, R.raw.answer_commit, 1);
		soundCorrect = soundPool.load(context, R.raw.answer_correct, 1);
		soundWrong = soundPool.load(context, R.raw.answer_wrong, 1);
		soundFail = soundPool.load(context, R.raw.answer_fail, 1);
		
		// Find players
    	Player human = Player.findHumanLocal(mainActivity.getPlayers());
    	Player remote = Player.findHumanRemote(mainActivity.getPlayers());
    	Player computer = Player.findComputer(mainActivity.getPlayers());
    	
    	GameProtocol protocol = mainActivity.getGameProtocol();   	
    	// Restarting the timers makes the 20000 ms and 30000 ms checks in updateGame measure from
    	// the start of this game.
    	protocol.resetTimestamps(); // Restart the protocol message timers
    	
    	if (remote != null)
    	{
    		playSound(soundGameStart);
    	}
    	else if (computer != null)
    	{
    		protocol.reset(); // drop messages an earlier game left in the shared queues
    		// AiPlayer gets the same category list, players and values 16 and 4 as the Game built
    		// below.
    		aiPlayer = new AiPlayer(generators, mainActivity.getPlayers(), 16, 4);
    	}
    	
    	// human must be non-null here. Passing this as the GameListener routes phase changes to
    	// onPhaseChanged.
    	gameState = new Game(this, protocol, generators, mainActivity.getPlayers(), human.getPlayerIndex(), 16, 4);

	}

	@Override
	public void onAttachedToWindow() 
	{
    	Logger.info("GameView", "GameView onAttachedToWindow");
		super.onAttachedToWindow();
	}
	
	@Override
	/** Release resources */
	public void onDetachedFromWindow() 
	{
		// Clean up
		if (aiPlayer != null)
			aiPlayer.reset();

		if (avatar != null)
			avatar.releaseFrames();
		
		if (header != null)
			header.release();

		// Images, header and sounds are released before the game is ended below.
		soundPool.release();
		
		Player human = Player.findHumanLocal(gameState.getPlayers());
		Player remote = Player.findHumanRemote(gameState.getPlayers());
		
		// A remote game that is not over is quit before the connection is closed.
		if (remote != null && gameState.getPhase() != Game.Phase.GAME_OVER)
			gameState.quit(human);
		
		if (remote != null)
			mainActivity.disconnectMultiplayer();
		
    	Logger.info("GameView", "GameView onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	/** Keyboard handler - Hardware key press */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) 
	{
		// Only key-down events of the centre key are consumed; every other key returns false and
		// is left to the system.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keysEnabled && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
		    	Player human = Player.findHumanLocal(gameState.getPlayers());
		    	if (gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS)
		    	{
		    		int answer = gameState.getCurrentQuestion().getCorrectIndex();
		    		gameState.submitAnswer(human, answer, 0, true);
		    	}

				return true; // centre button submits the correct answer
			}
		}
		return false;
	}

	/** Button click handler */
	@Override
	public boolean onTouch(View view, MotionEvent e) 
	{
    	// Every touch event first clears the Next press, category selection and answer highlights.
    	// DOWN and MOVE then set them again for whatever lies under the finger, so a highlight
    	// follows the finger and goes once it leaves.
    	Player human = Player.findHumanLocal(gameState.getPlayers());

		if (nextButton != null)
			nextButton.setPressed(false);
		
    	for (int i=0; i<categoryButtons.length; i++)
    	{
			if (categoryButtons[i] != null)
				categoryButtons[i].setSelected(false);
    	}
    	
    	for (int i=0; i<answerButtons.length; i++)
    	{
			if (answerButtons[i] != null)
				answerButtons[i].setHighlighted(false);
    	}

		if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) 
		{
	    	if (gameState.getPhase() == Game.Phase.SELECT_CATEGORY
	    	|| gameState.getPhase() == Game.Phase.COMMIT_CATEGORY)
			{
	    		for (int i=0; i<categoryButtons.length; i++)
	    		{
	    			// A category selection is shown only on the device whose local player is
	    			// current.
	    			if (gameState.isCurrentPlayer(human.getPlayerIndex()) && categoryButtons[i] != null)
	    			{ 
	    				categoryButtons[i].setSelected(categoryButtons[i].hitTest(e.getX(), e.getY()));
	    			}
	    		}
			}


			else if (gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS)
			{
		   		for (int i=0; i<answerButtons.length; i++)
	    		{
	    			if (answerButtons[i] != null)
	    			{ 
	    				answerButtons[i].setHighlighted(answerButtons[i].containsPoint(e.getX(), e.getY()));
	    			}
	    		}
			}
			else if (gameState.getPhase() == Game.Phase.COMMIT_ANSWER
				  || gameState.getPhase() == Game.Phase.AWAIT_REVEAL)
			{
		   		for (int i=0; i<answerButtons.length; i++)
	    		{
	    			if (answerButtons[i] != null)
	    			{ 
	    				// After an answer is committed, only the button for the player's chosen
	    				// answer can light up.
	    				if (gameState.getAnswer(human.getPlayerIndex()) == i)
	    					answerButtons[i].setHighlighted(answerButtons[i].containsPoint(e.getX(), e.getY()));
	    			}
	    		}
			}
			
			if (nextButton != null)
				nextButton.setPressed(nextButton.containsPoint(e.getX(), e.getY()));
		}

		// A choice is committed when the finger lifts, so sliding off a button first cancels it.
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
	    	if (gameState.getPhase() == Game.Phase.SELECT_CATEGORY)
			{
				for (int i=0; i<categoryButtons.length; i++)
				{
					if (categoryButtons[i] != null
					&& gameState.isCurrentPlayer(human.getPlayerIndex()) 
				    && categoryButtons[i].hitTest(e.getX(), e.getY()))
					{
						// This happens only in SELECT_CATEGORY; in COMMIT_CATEGORY the selection
						// still follows the finger, but lifting it chooses nothing.
						gameState.chooseCategory(categoryButtons[i].getCategory());
						playSound(soundCommit);
					}
				}
			}
			else if (gameState.getPhase() == Game.Phase.SHOW_QUESTION)
			{
				if (jokerButton != null)
		    		if (jokerButton.containsPoint(e.getX(), e.getY()))
					{
		    			// A joker is played at most once per player, and only while getJokers is
		    			// above zero.
		    			if (!gameState.hasPlayedJoker(human))
		    			{
		    				if (gameState.getJokers() > 0)
		    				{
		    					gameState.playJoker();
		    					playSound(soundCommit);
		    				}
		    			}
					}
			}
			else if (gameState.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS)
			{
		    	for (int i=0; i<answerButtons.length; i++)
		    	{
		    		// While getElapsed is 250 ms or less, lifting the finger submits nothing; the
		    		// answer is timed by getDisplayTime.
		    		if (answerButtons[i] != null && answerButtons[i].containsPoint(e.getX(), e.getY()) && gameState.getElapsed() > 250)
					{
						gameState.submitAnswer(human, i, gameState.getDisplayTime(), true);
						playSound(soundCommit);
					}
		    	}
			}

		}
		
		// Next is handled in a separate check: in REVEAL_ANSWERS it marks the local player ready,
		// and after game over it returns to the intro screen.
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
	    	if (gameState.getPhase() == Game.Phase.REVEAL_ANSWERS)
	    	{
				if (nextButton != null && nextButton.containsPoint(e.getX(), e.getY()))
				{
					gameState.markReady(human, true);
				}
	    	}
	    	else if (gameState.getPhase() == Game.Phase.GAME_OVER)
	    	{
				if (nextButton != null && nextButton.containsPoint(e.getX(), e.getY()))
				{
					mainActivity.showIntro();
				}
	    	}
		}

		// Every event is consumed, so MOVE and UP events keep arriving after DOWN.
		return true; 
	}

	/** Handler method for thread */
	@Override
	public void run() 
	{
		int i, j = 0, k = 0; // Millisecond time to sleep, accumulated sleep time and loop count
		long timeNow = System.currentTimeMillis();
		long lastReportTime = timeNow;
		String endText = "Exit thread : interrupted"; 

		//////////////////////////////////// GAME THREAD LOOP /////////////////////////////////////
		while (true)
		{	
			i = 50; // 20 FPS (1000/i)
			k++;

			// Delay remainder of cycle
			i -= System.currentTimeMillis() - timeNow;
			// Sleep covers what is left of the 50 ms cycle after the last update and draw: 30 ms
			// of work leaves 20 ms of sleep, while 50 ms or more skips sleeping and the next cycle
			// starts at once.
			if (i > 0)
			{
				try
				{
					Thread.sleep(i);
				} catch (InterruptedException e)
				{
					// An interrupt from surfaceDestroyed that arrives during sleep ends the loop
					// here.
					break;
				}
				j += i;
			}

			// Calc time now
			timeNow = System.currentTimeMillis();

			// Feedback time for debugging
			if (k >= 128)
			{
				// Every 128 cycles, logs the mean cycle length and mean sleep; the cast applies to
				// the elapsed time before it is divided by k.
				Logger.info("GameView", "Thread step_time=" + (int) (timeNow - lastReportTime) / k + " sleep_time=" + j / k);
				lastReportTime = timeNow;
				j = 0;
				k = 0;
			}

			// Stop when this is no longer the current game thread
			if (Thread.currentThread() != gameThread)
			{
				// gameThread is volatile, so this thread sees surfaceDestroyed set it to null, or
				// surfaceCreated replace it, and exits even when the interrupt landed outside
				// sleep.
				endText = "Exit thread : destroyed";
				break;
			}

			// Update game content first...
			updateGame(); 

			// Draw each frame (not much happens if app not visible)
			if (surfaceReady && activityRunning)
			{
				// updateGame runs even while the activity is hidden or paused; only drawing stops.
				drawFrame();
			}

		}
		Logger.info("GameView", endText);
		
	}
	
	// Keep track of visibility in front or back of activity lifecycle
	/** Pause game and animation when activity panel not visible */
	public void setActivityRunning(boolean running)
	{
		// With running false, drawing stops in run and the game is paused, while updateGame keeps
		// running each cycle.
		activityRunning = running;
		gameState.setPaused(!running);

		Logger.info("GameView", "activityRunning " + running + ", game paused "+gameState.isPaused());
	}
	
	/**
	 * Left empty: the layouts read getWidth and getHeight afresh at each phase change in
	 * onPhaseChanged.
	 */
	@Override
	/** Called whenever surface dimensions change */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	@Override
	/** Called whenever surface is created */
	public void surfaceCreated(SurfaceHolder holder) 
	{
    	Logger.info("GameView", "GameView surfaceCreated");
   		// Each creation starts a fresh thread; the identity check in run lets any earlier thread
   		// exit.
   		surfaceReady = true;
		
		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	/** Called whenever surface is destroyed */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Clearing the field tells run that it is no longer the current thread, and interrupt
		// wakes it if it is sleeping.
		surfaceReady = false;
		if (gameThread != null)
		{
			gameThread.interrupt();
			gameThread = null;
		}
    	Logger.info("GameView", "GameView surfaceDestroyed");
	}

}
