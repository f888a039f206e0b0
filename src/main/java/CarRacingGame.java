/*
 * Wires the game together as a MIDlet. Construction builds the canvas, starts a timer that runs
 * one game step every 300 ms, and creates the menu commands. startApp attaches the commands and
 * shows the canvas. commandAction sends menu choices to the canvas reset, a fresh score form or
 * the About alert. Exit cancels the timer before telling the platform the MIDlet is finished.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public class CarRacingGame extends MIDlet implements CommandListener {

    // Display
    private Display display = null;
    
    /**
     * Field initializers run in order, so canvas must be declared before timerTask, or timerTask
     * would get a null canvas.
     */
    private CarRacingGameCanvas canvas = new CarRacingGameCanvas(this);

    private Timer timer = new Timer();
    private CarRacingGameTimerTask timerTask = new CarRacingGameTimerTask(canvas);
    
    private Command cmExit 	=null;
    private Command cmMenu	=null;
    private Command crestart=null;
    private Command cnew	=null;
    private Command cabout	=null;
    private Command cscores	=null;
    private Command okCommand=null;
    
    private Screen scoreScreen = null;
    private Form highscore;

	public CarRacingGame() {
		// The timer starts at construction with zero delay, before startApp runs, so game steps
		// begin as soon as the MIDlet object exists.
		timer.schedule(timerTask, 0, 300);
		
        cmExit = new Command("Exit", Command.EXIT, 1);
        cmMenu = new Command("Options", Command.OK, 2);
        cnew = new Command("New Game", Command.SCREEN, 2);
        crestart = new Command("Restart", Command.SCREEN, 2);
        cscores = new Command("Highest Rank", Command.SCREEN, 2);
        cabout = new Command("About", Command.SCREEN, 2);
        okCommand = new Command("ok",Command.OK,1);
	}

	protected void startApp() {
		// Initialize the Display members
		if( display == null ) {
			canvas.addCommand(cmExit);
		}
		canvas.addCommand(cnew);
	  	canvas.addCommand(crestart);
	  	canvas.addCommand(cscores);
	  	canvas.addCommand(cabout);
		canvas.setCommandListener(this);
		// Obtained after the commands are set up and before setCurrent; commandAction and
		// restartMIDlet both rely on display being set by this point.
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}
	
	protected void pauseApp() {}
	
	/**
	 * Cancelling the timer stops all further game steps; the unconditional flag is not used.
	 */
	protected void destroyApp(boolean b) {
		timer.cancel();
	}
	
	public void exitMIDlet() {
		destroyApp(true);
		notifyDestroyed();
	}
	
	/**
	 * Re-runs startApp, which shows the canvas again but leaves game state untouched; only
	 * restartlevel resets the level.
	 */
	public void restartMIDlet() {
		startApp();
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if(command == cmExit) {
			destroyApp(true);
			notifyDestroyed();
		}else if(command == crestart) {
	 		canvas.restartlevel();
	 	}else if(command == cnew) {
	 		canvas.restartlevel();
	 	}else if(command == cscores) {
	 		// A new Form is built on each request, so it shows TopScore as last read by the canvas
	 		// during paint.
	 		scoreScreen = canvas.getScoreScreen();
	 		scoreScreen.addCommand(okCommand);
	 		scoreScreen.setCommandListener(this);
	 		display.setCurrent(scoreScreen);
	 	}else if(command == okCommand) {
	 		// Returns from the score form to the running game.
	 		display.setCurrent(canvas);
	 	}else if(command == cabout) {
        		About.showAbout(display);
	 	}
	}

}
