/*
 * Runs the game in a headless emulator host on a daemon thread and checks it end to end. Commands
 * are pressed through the host's display, keys go straight to the canvas, and results are read
 * from canvas fields, the shown screen and the record store. The midlet and its canvas are found
 * once in startHost and shared by every test, and clearRoad resets the level before each one. Test
 * order is pinned so that the command check runs first and Exit runs last, because every other
 * test needs the midlet alive.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the real MIDlet in MicroEmulator's headless host, as a user would: commands through the
 * host's display, keys through the canvas, results from the canvas, the screen and the store.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CarRacingGameTest {

	/**
	 * Assigned only in startHost, so a test that ends this midlet has to run last.
	 */
	static CarRacingGame midlet;
	static CarRacingGameCanvas canvas;

	@BeforeAll
	static void startHost() {
		// Set before the host starts so the AWT code it loads runs without a screen.
		System.setProperty("java.awt.headless", "true");
		// Runs on its own thread so startHost can go on polling; the casts below need the game
		// loaded by the same class loader as this test.
		Thread host = new Thread(() -> Headless.main(
				new String[] {"--rms", "memory", "--appclassloader", "system", "CarRacingGame"}));
		// A daemon thread does not keep the JVM alive once the tests end.
		host.setDaemon(true);
		host.start();
		// Each check guards the next: the access object and its display are only usable once the
		// midlet exists, and the canvas only once the game has made it current.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof CarRacingGame
				&& MIDletBridge.getMIDletAccess() != null && display() != null
				&& display().getCurrent() instanceof CarRacingGameCanvas);
		midlet = (CarRacingGame) MIDletBridge.getCurrentMIDlet();
		canvas = (CarRacingGameCanvas) display().getCurrent();
	}

	/**
	 * Each test starts from a fresh level with no obstacle near the car, once the game has taken a
	 * step on it, so that no step begun before still writes to the store.
	 */
	@BeforeEach
	void clearRoad() {
		// A previous test may have left an Alert or Form shown, and commands pressed there return
		// asynchronously.
		waitFor(() -> display().getCurrent() == canvas);
		// Resetting on the event thread keeps the game's own step from interleaving with these
		// writes.
		onEventThread(() -> {
			canvas.restartlevel();
			for (int i = 0; i < canvas.obstacle_Y.length; i++) {
				// Every obstacle goes far above the screen, so none reaches the car unless a test
				// places it.
				canvas.obstacle_Y[i] = -100000;
			}
			// 60 is the start position the steering test counts from.
			canvas.CarRacing_X = 60;
		});
		waitFor(() -> canvas.obstacle_Y[0] > -100000);
	}

	@Test
	@Order(1)
	void startShowsCanvasWithCommandsAndTimerMovesObstacles() {
		// Labels come in the order the host holds the canvas commands.
		assertEquals(Arrays.asList("Exit", "New Game", "Restart", "Highest Rank", "About"), commandLabels());
		// Starting from -500, reaching -470 shows the timer steps, and staying a multiple of 10
		// shows each step moves by a multiple of 10.
		canvas.obstacle_Y[3] = -500;
		waitFor(() -> canvas.obstacle_Y[3] >= -470);
		assertEquals(0, canvas.obstacle_Y[3] % 10);
	}

	@Test
	void steeringMovesFivePixelsWithinTheRoad() {
		// Keys 4 and 6 and the LEFT and RIGHT game actions each move the car 5 pixels; another key
		// such as # leaves it where it is.
		canvas.keyPressed(Canvas.KEY_NUM4);
		assertEquals(55, canvas.CarRacing_X);
		canvas.keyPressed(Canvas.KEY_NUM6);
		assertEquals(60, canvas.CarRacing_X);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(55, canvas.CarRacing_X);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(60, canvas.CarRacing_X);
		canvas.keyPressed(Canvas.KEY_POUND);
		assertEquals(60, canvas.CarRacing_X);

		// From 32, the first left move gives 27, which is clamped to the bound 30, and the second
		// stays at 30; from 98 the right moves clamp at 100 the same way.
		canvas.CarRacing_X = 32;
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(30, canvas.CarRacing_X);
		canvas.CarRacing_X = 98;
		canvas.keyPressed(Canvas.KEY_NUM6);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(100, canvas.CarRacing_X);
	}

	@Test
	void crashCostsATryAndEveryPassedObstacleScores() {
		// Offsets 16 and 15 put the two obstacles on either side of the hit edge; one lost try
		// with a score of 2 means a crashed obstacle still scores once it passes.
		canvas.obstacle_X[1] = canvas.CarRacing_X + 16;
		canvas.obstacle_Y[1] = 100;
		canvas.obstacle_X[0] = canvas.CarRacing_X + 15;
		canvas.obstacle_Y[0] = 100;
		waitFor(() -> canvas.score == 2);
		assertEquals(2, canvas.tries);
		// 28 is two below the 30 a fresh level starts with.
		assertEquals(28, canvas.RankNum);
	}

	@Test
	void gameOverRecordsARankOnlyWhenItEqualsOrBeatsTheStoredOne() throws Exception {
		// No arguments leaves an empty store, so the first game over has nothing to compare
		// against.
		putRanks();
		crashOnLastTry(4);
		waitFor(() -> canvas.TopScore == 25);
		assertEquals("Top Rank: 25 of 30", highestRankText());
		// clearRoad waits for a step after the reset, so the game-over write is done before the
		// store is read.
		clearRoad();
		assertEquals(Arrays.asList("25"), storedRanks());

		// Score 1 should give a worse rank than the stored 25, leaving that record alone.
		crashOnLastTry(1);
		waitFor(() -> canvas.tries == 0);
		// No field changes when a write is skipped, so a fixed pause lets any write land before
		// the check.
		Thread.sleep(1000);
		clearRoad();
		assertEquals(Arrays.asList("25"), storedRanks());
	}

	@Test
	void levelCompletedStoresTheRankAsTheOnlyRecordWhenItEqualsOrBeatsTheStoredOne() throws Exception {
		// A score of 10 gives rank 19, as the second half shows; 18, the value read last, is
		// better, so both records stay.
		putRanks("20", "18");
		completeLevel(10);
		assertEquals(Arrays.asList("20", "18"), storedRanks());

		// With 25 read last, rank 19 qualifies and replaces both records.
		putRanks("20", "25");
		completeLevel(10);
		assertEquals(Arrays.asList("19"), storedRanks());
	}

	/** Completes the level with the given score before its last obstacle passes. */
	void completeLevel(int score) {
		canvas.score = score;
		// Puts the last obstacle the restart test checks close enough to pass soon; the test then
		// waits for LevelCtr to go past 150.
		canvas.obstacle_Y[canvas.LevelMax - 2] = 150;
		waitFor(() -> canvas.LevelCtr > 150);
		clearRoad();
	}

	@Test
	void newGameAndRestartPutTheLevelBack() {
		for (String label : new String[] {"New Game", "Restart"}) {
			canvas.score = 7;
			canvas.tries = 1;
			canvas.RankNum = 23;
			// These values differ from the originals, so a reset is visible.
			canvas.obstacle[2] = 5;
			canvas.obstacle_X[2] = 33;
			press(label);
			assertEquals(0, canvas.score);
			assertEquals(3, canvas.tries);
			assertEquals(30, canvas.RankNum);
			assertEquals(canvas.obstacle_orig[2], canvas.obstacle[2]);
			assertEquals(canvas.obstacle_X_orig[2], canvas.obstacle_X[2]);
			// The timer may step between the press and these checks, so each position is compared
			// by its shift from the original, allowing up to 10 pixels of drift.
			int moved = canvas.obstacle_Y[0] - canvas.obstacle_Y_orig[0];
			for (int i = 0; i <= canvas.LevelMax - 2; i++) {
				assertTrue(Math.abs(canvas.obstacle_Y[i] - canvas.obstacle_Y_orig[i] - moved) <= 10);
			}
		}
	}

	@Test
	void highestRankShowsTheStoredRankAndOkReturnsToTheGame() throws Exception {
		putRanks("12");
		waitFor(() -> canvas.TopScore == 12);
		assertEquals("Top Rank: 12 of 30", highestRankText());
	}

	@Test
	void storeIsReadInIdOrderAndARecordThatDoesNotParseIsSkipped() throws Exception {
		// TopScore ends at 15, so a later record overrides an earlier one and the x record is
		// passed over.
		putRanks("20", "15", "x");
		waitFor(() -> canvas.TopScore == 15);
	}

	@Test
	void aboutShowsTheInstructionsWithImageUntilDismissed() {
		press("About");
		waitFor(() -> display().getCurrent() instanceof Alert);
		Alert about = (Alert) display().getCurrent();
		assertTrue(about.getString().startsWith("INSTRUCTIONS:"));
		assertNotNull(about.getImage());
		assertEquals(Alert.FOREVER, about.getTimeout());
		// Takes the alert's first command, whatever its label.
		press(commandLabels().get(0));
		waitFor(() -> display().getCurrent() == canvas);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void exitTakesTheMidletDown() {
		press("Exit");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Sets up the last try with the given score, then puts an obstacle in front of the car. */
	static void crashOnLastTry(int score) {
		canvas.tries = 1;
		canvas.score = score;
		// Same X as the car at row 100 is a hit, and with tries at 1 that crash ends the game.
		canvas.obstacle_X[0] = canvas.CarRacing_X;
		canvas.obstacle_Y[0] = 100;
	}

	/** Opens Highest Rank, reads its text and presses its ok. */
	static String highestRankText() {
		press("Highest Rank");
		waitFor(() -> display().getCurrent() instanceof Form);
		// The form's first item holds the rank text.
		String text = ((StringItem) ((Form) display().getCurrent()).get(0)).getText();
		press("ok");
		waitFor(() -> display().getCurrent() == canvas);
		return text;
	}

	/** Replaces the game's record store with one holding the given records, in this order. */
	static void putRanks(String... ranks) throws Exception {
		// Deleting fails while the game still has the store open, so any other exception retries;
		// a store that is not found counts as done.
		waitFor(() -> {
			try {
				RecordStore.deleteRecordStore(CarRacingGameCanvas.RECORD_STORE);
				return true;
			} catch (RecordStoreNotFoundException e) {
				return true;
			} catch (Exception stillOpenInPaint) {
				return false;
			}
		});
		RecordStore rs = RecordStore.openRecordStore(CarRacingGameCanvas.RECORD_STORE, true);
		for (String rank : ranks) {
			// Length is taken in chars, which equals the byte count only for single-byte text such
			// as these digits.
			rs.addRecord(rank.getBytes(), 0, rank.length());
		}
		rs.closeRecordStore();
	}

	static List<String> storedRanks() throws Exception {
		// Passing true creates an empty store if none exists, so a missing store reads as no
		// ranks.
		RecordStore rs = RecordStore.openRecordStore(CarRacingGameCanvas.RECORD_STORE, true);
		List<String> ranks = new ArrayList<>();
		// Reading ids 1 up to the count assumes the ids have no gaps.
		for (int id = 1; id <= rs.getNumRecords(); id++) {
			ranks.add(new String(rs.getRecord(id)));
		}
		rs.closeRecordStore();
		return ranks;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static List<Command> commands() {
		List<Command> commands = new ArrayList<>();
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			commands.add(((CommandUI) ui).getCommand());
		}
		return commands;
	}

	static List<String> commandLabels() {
		List<String> labels = new ArrayList<>();
		for (Command command : commands()) {
			labels.add(command.getLabel());
		}
		return labels;
	}

	/** Presses the shown screen's command with this label, as its soft key does. */
	static void press(String label) {
		Displayable shown = display().getCurrent();
		// An unknown label gives index -1, so get throws and the test fails.
		Command command = commands().get(commandLabels().indexOf(label));
		// shown is captured first, so the command goes to the screen it was taken from.
		onEventThread(() -> display().commandAction(command, shown));
	}

	/** Runs the action on the host's event thread, where the game steps, and waits for it. */
	static void onEventThread(Runnable action) {
		AtomicBoolean done = new AtomicBoolean();
		// The action is queued on the host's event thread behind pending events, and the flag
		// marks when it has run.
		Display.getDisplay(midlet).callSerially(() -> {
			action.run();
			done.set(true);
		});
		waitFor(done::get);
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 10 ms against a five-second deadline; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached within 5 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Wrapped as unchecked so that conditions and callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}
}
