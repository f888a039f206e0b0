/*
 * Drives the game loop: each tick asks the canvas to repaint and waits for that paint to finish,
 * so every game step runs inside paint.
 */
import java.util.TimerTask;

class CarRacingGameTimerTask extends TimerTask {

    private CarRacingGameCanvas canvas = null;   
    
    public CarRacingGameTimerTask(CarRacingGameCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
    	if (canvas.CarRacingdie == 1) {
    	}
    	if (canvas.LevelCtr > 160) {
    	}
    	if (canvas.tries <= 0) {
    	}
    	canvas.repaint();
        canvas.serviceRepaints();        
    }  
}
