/*
 * Checks quiz rules under Robolectric: that every category draws well-formed questions from the
 * shipped data, and that categories draw again when thin data cannot fill a question. It also
 * checks that rendering copes with a question without text or with no question at all, and that
 * questions and items parse back to the text they serialize. The last two areas are how the
 * protocol applies or drops incoming messages on a game, and how solo and two-player rounds are
 * scored. Each test builds its own Game or categories; only the no-op listener is shared.
 */
package app.quiz;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import app.quiz.render.QuestionRenderer;
import app.quiz.render.ResourceAssetLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizRulesTest {

	/**
	 * Ignores every callback, because these tests read game state through getters instead of
	 * listening for changes.
	 */
	private final GameListener listener = new GameListener() {
		@Override public void onMessage(String message) {}
		@Override public void onPhaseChanged(Game.Phase phase) {}
	};

	/**
	 * Index 0 is the local human and any other index a computer; all players get the same
	 * remaining constructor arguments.
	 */
	private static Player player(int index) {
		return new Player(index, "P" + index, index == 0 ? Player.PlayerType.HUMAN_LOCAL : Player.PlayerType.COMPUTER, 1, 1500, 0L);
	}

	/**
	 * Three choices named a, b and c with no hint, so a test picks the correct one by passing its
	 * index.
	 */
	private static Question question(int correct) {
		List choices = Arrays.asList(new QuizItem("a"), new QuizItem("b"), new QuizItem("c"));
		return new Question("q", null, choices, correct);
	}

	@Test
	public void everyTopicDrawsValidQuestionsFromTheShippedData() {
		ResourceAssetLoader data = new ResourceAssetLoader(RuntimeEnvironment.getApplication());
		// Seventeen topics, each built on the same asset loader so their image hints can be
		// checked against it below.
		Category[] topics = { new CountryQuiz(data), new FlagQuiz(data, true), new FoodQuiz(data), new LocationQuestions(data),
				new MathsQuestions(), new WordQuiz(data), new ClimateQuiz(data), new DateQuiz(data), new MovieQuestions(data, true),
				new AnimalsTopic(data), new PeopleQuestions(data), new MusicQuestions(data), new MapQuestions(data, true),
				new QuantityQuestions(data, true), new SportsTopic(data), new BookQuiz(data), new TravelTopic(data) };
		for (Category topic : topics) {
			// A game draws four questions from a committed category, then releases it.
			for (int draw = 0; draw < 120; draw++) {
				// Each topic is drawn 120 times and released after every fourth draw (draws 3, 7,
				// 11 ...), so it passes through 30 commit-and-release cycles.
				Question q = topic.drawQuestion();
				String where = topic.getName() + " draw " + draw;
				assertNotNull(where, q);
				assertNotNull(where, q.getText());
				List choices = q.getChoices();
				assertTrue(where, choices.size() >= 3 && choices.size() <= 4);
				assertTrue(where, q.getCorrectIndex() >= 0 && q.getCorrectIndex() < choices.size());
				// HashSet.add returns false for a name already present, so two choices with the
				// same name fail here.
				Set<String> names = new HashSet<String>();
				for (Object o : choices)
					assertTrue(where + " repeats a choice", names.add(((QuizItem) o).getName()));
				if (q.getHint() != null) {
					// A hint without a colon is the resource key itself; otherwise the second
					// colon-separated part is the key, so "x:y" checks resource y.
					String[] parts = q.getHint().split(":");
					assertTrue(where + " image " + q.getHint(), data.hasResource(parts.length == 1 ? parts[0] : parts[1]));
				}
				if (draw % 4 == 3)
					topic.release();
			}
		}
	}

	/** Files by name, given as name, text, name, text ... */
	private static QuizDataSource files(final String... namesAndTexts) {
		// Names sit at even indices and their texts at the following odd ones; an unknown name
		// reads as an empty array, while every key claims to exist.
		return new QuizDataSource() {
			@Override public boolean hasResource(String key) { return true; }
			@Override public byte[] readResource(String key) {
				for (int i = 0; i < namesAndTexts.length; i += 2)
					if (namesAndTexts[i].equals(key))
						return namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1);
				return new byte[0];
			}
		};
	}

	@Test
	public void topicsDrawAgainWhenTheirDataCannotFillAQuestion() throws Exception {
		// Spaced picks take 100 after 124 but not 124 after 100, so half of them fail.
		String close = "A,100\nB,124\nC,1000\n";
		Category countries = new CountryQuiz(files("country_area.csv", close, "country_population.csv", close));
		// All 40 draws must still give three choices, so a failed pick must lead to another draw,
		// not to a short question.
		for (int draw = 0; draw < 40; draw++)
			assertEquals(3, countries.drawQuestion().getChoices().size());

		// After one currency question three rows are left: too few for three wrong options.
		final Category travel = new TravelTopic(files("travel_drive_left.txt", "X\n", "travel_drive_right.txt", "Y\nZ\n",
				"currency.csv", "P,Peso\nQ,Euro\nR,Yen\nS,Rupee\n", "travel_tourism.csv", "D,100\nE,111\nF,1000\n"));
		// The draws run on a daemon thread behind a 20-second get, so a draw that keeps retrying
		// fails the test with a TimeoutException instead of hanging the run.
		FutureTask<Void> draws = new FutureTask<Void>(() -> {
			for (int draw = 0; draw < 40; draw++)
				travel.drawQuestion();
			return null;
		});
		Thread drawing = new Thread(draws);
		drawing.setDaemon(true);
		drawing.start();
		// Any exception thrown by the draws comes back here wrapped in an ExecutionException and
		// fails the test.
		draws.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void questionWithoutTextIsDrawnWithItsImage() {
		Game game = new Game(listener, null, Arrays.asList(new MathsQuestions()), new Player[] { player(0) }, 0, 16, 4);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888));
		// Two cases: a question with null text and only an image hint, then no question at all;
		// the test passes if neither draw throws.
		for (Question q : new Question[] { new Question(null, "flag_france", question(0).getChoices(), 0), null }) {
			QuestionRenderer renderer = new QuestionRenderer(RuntimeEnvironment.getApplication(), new Rect(0, 0, 480, 300), q);
			renderer.setVisible(true);
			renderer.draw(game, canvas);
		}
	}

	@Test
	public void questionsAndItemsReadBackWhatTheyWrite() {
		// Empty fields between separators and after a trailing separator are kept: "a;;b;" gives
		// four fields, with empty strings at indices 1 and 3.
		assertEquals(Arrays.asList("a", "", "b", ""), Tokenizer.split("a;;b;", ';'));
		// Edge cases for serializing: an empty name and text, a null name and text with the YEAR
		// kind, and a name holding a comma and a space with a negative value and no kind.
		List choices = Arrays.asList(new QuizItem("", 0, "", QuizItem.ValueKind.SIMPLE),
				new QuizItem(null, 1815, null, QuizItem.ValueKind.YEAR), new QuizItem("Nile, Egypt", -6650, "long", null));
		Question q = new Question("Which one?", null, choices, 2);
		String text = q.serialize();
		Question back = Question.parse(text);
		// Serializing the parsed copy must give the same text, so every field survives the round
		// trip.
		assertEquals(text, back.serialize());
		assertNull(back.getHint());
		assertEquals(2, back.getCorrectIndex());
		QuizItem empty = (QuizItem) back.getChoices().get(0);
		assertEquals("", empty.getName());
		assertEquals("", empty.getText());
		QuizItem year = (QuizItem) back.getChoices().get(1);
		assertNull(year.getName());
		// The YEAR kind formats 1815 as "1815", while the item with no kind formats to null.
		assertEquals("1815", year.formatValue());
		QuizItem river = (QuizItem) back.getChoices().get(2);
		assertEquals(-6650, river.getValue());
		assertNull(river.formatValue());
		// Empty text and an empty hint come back as empty strings, unlike the null hint above.
		Question blank = Question.parse(new Question("", "", choices, 0).serialize());
		assertEquals("", blank.getText());
		assertEquals("", blank.getHint());
		try {
			// A word where a number is expected makes parsing throw NumberFormatException instead
			// of returning an item.
			QuizItem.parse("x#many#null#null");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void protocolAppliesAcknowledgesAndRejectsMessages() {
		// Messages are tab-separated, and the test calls save once per received message before
		// reading the game's state.
		GameProtocol protocol = new GameProtocol();
		Category maths = new MathsQuestions();
		Game game = new Game(listener, protocol, Arrays.asList(maths, new WordQuiz(null)), new Player[] { player(0), player(1) }, 0, 8, 4);
		Question q = question(1);

		protocol.receive("START_TURN\t4");
		protocol.receive("SELECT_CATEGORY\tmaths\twords");
		protocol.receive("COMMIT_CATEGORY\tmaths");
		protocol.receive("SHOW_QUESTION\t" + q.serialize());
		protocol.receive("JOKER\t1");
		protocol.receive("COMMIT_ANSWER\t1\t2\t1500");
		for (int i = 0; i < 6; i++)
			game.save();
		// START_TURN with 4 sets round 4 and passes the turn away from player 0.
		assertEquals(4, game.getRound());
		assertFalse(game.isCurrentPlayer(0));
		assertEquals(Game.Phase.SHOW_QUESTION, game.getPhase());
		assertSame(maths, game.getCommittedCategory());
		assertEquals("q", game.getCurrentQuestion().getText());
		assertTrue(game.hasPlayedJoker(game.getPlayer(1)));
		assertEquals(2, game.getAnswer(1));
		// Only three of the six messages produce an ACK, and nothing more is queued after them.
		for (int i = 0; i < 3; i++)
			assertEquals("ACK", protocol.nextOutgoing());
		assertNull(protocol.nextOutgoing());

		// unknown, incomplete, malformed and out-of-range messages change nothing and get no ACK
		protocol.receive("HELLO\t1");
		protocol.receive("");
		// The message has three fields where four are needed; the next one has a non-numeric
		// player, and the one after it names player 5 in a two-player game.
		protocol.receive("COMMIT_ANSWER\t1\t3");
		protocol.receive("COMMIT_ANSWER\tone\t3\t100");
		protocol.receive("COMMIT_ANSWER\t5\t3\t100");
		for (int i = 0; i < 5; i++)
			game.save();
		assertEquals(2, game.getAnswer(1));
		assertEquals(Game.Phase.SHOW_QUESTION, game.getPhase());
		assertNull(protocol.nextOutgoing());

		// a quit ends the game; later messages are consumed and dropped
		protocol.receive("QUIT\t1");
		protocol.receive("COMMIT_ANSWER\t1\t0\t100");
		game.save();
		assertEquals(Game.Phase.GAME_OVER, game.getPhase());
		assertTrue(game.isEliminated(game.getPlayer(1)));
		// The quit ends the game, and the outgoing GAMEOVER line is all that is queued.
		assertEquals("GAMEOVER\t0\t0\tX", protocol.nextOutgoing());
		game.save();
		// The answer stays 2, so the commit that followed the quit was consumed and dropped.
		assertEquals(2, game.getAnswer(1));
		assertNull(protocol.nextOutgoing());
	}

	@Test
	public void soloScoresBySpeedAndJokersDoubleThreeTimes() {
		Player solo = player(0);
		// Each expected score is that round's alone: 170 is followed by 100.
		Game game = new Game(listener, null, Arrays.asList(new MathsQuestions()), new Player[] { solo }, 0, 16, 4);
		game.showQuestion(question(1));
		game.playJoker();
		game.submitAnswer(solo, 1, 2500, true);
		game.scoreRound();
		// The expected values fit 100 at 0 ms, 85 at 2500 ms and 40 at 10000 ms; a joker doubles
		// them, so 85 becomes 170 here and 40 becomes 80 below.
		assertEquals(170, game.getScore(solo, 0));
		// The game starts with three jokers, and one is used here.
		assertEquals(2, game.getJokers());

		game.showQuestion(question(1));
		game.submitAnswer(solo, 1, 0, true);
		game.scoreRound();
		assertEquals(100, game.getScore(solo, 0));

		// a timeout is answer -2 and is scored at once
		game.showQuestion(question(0));
		game.submitAnswer(solo, -2, 10000, true);
		assertEquals(Game.Phase.REVEAL_ANSWERS, game.getPhase());
		assertEquals(0, game.getScore(solo, 0));
		assertFalse(game.wasCorrect(0));

		// the second and third jokers use up the game's three
		for (int i = 0; i < 2; i++) {
			game.showQuestion(question(0));
			game.playJoker();
			game.submitAnswer(solo, 0, 10000, true);
			game.scoreRound();
			assertEquals(80, game.getScore(solo, 0));
		}
		assertEquals(0, game.getJokers());
		game.showQuestion(question(0));
		game.playJoker();
		// With no jokers left, playJoker changes nothing for the player.
		assertFalse(game.hasPlayedJoker(solo));
	}

	@Test
	public void twoPlayersFastestCorrectScoresAndTiesGoToTheLowerIndex() {
		Player p0 = player(0), p1 = player(1);
		Game game = new Game(listener, null, Arrays.asList(new MathsQuestions()), new Player[] { p0, p1 }, 0, 16, 4);
		// Each row holds p0's answer, p0's time, p1's answer and p1's time, and choice 2 is
		// correct.
		int[][] answers = { { 2, 900, 2, 400 }, { 2, 900, 1, 400 }, { 2, 700, 2, 700 }, { 0, 100, 1, 200 } };
		// Row 0: p1 is correct and faster, scoring 1 point doubled by the joker. Row 1: only p0 is
		// correct. Row 2: both are correct in 700 ms and the tie goes to p0. Row 3: both are wrong
		// and nobody scores.
		int[][] expected = { { 0, 2 }, { 1, 0 }, { 1, 0 }, { 0, 0 } };
		for (int i = 0; i < answers.length; i++) {
			game.showQuestion(question(2));
			if (i == 0)
				game.markJoker(1);
			game.submitAnswer(p0, answers[i][0], answers[i][1], false);
			game.submitAnswer(p1, answers[i][2], answers[i][3], false);
			game.scoreRound();
			assertEquals("case " + i, expected[i][0], game.getScore(p0, 0));
			assertEquals("case " + i, expected[i][1], game.getScore(p1, 0));
		}
	}
}
