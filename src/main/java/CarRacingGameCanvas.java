/*
 * Holds all game state and runs one game step per paint. The side scenery scrolls 20 px, the
 * player car is drawn at x CarRacing_X, y 120, and each obstacle moves down 10 px and is checked
 * for a crash or a pass. Passing obstacles improves the rank, and a crash costs a try. keyPressed
 * only shifts CarRacing_X and sets turn flags that the next paint reads. The best rank lives in a
 * record store that paint opens and reads at its start and closes at its end, rewriting it when a
 * level ends or the game is over.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;

class CarRacingGameCanvas extends Canvas {
    private Command cmExit;
    private Command cmMenu;
    /**
     * Handle to the record store; each openRMS replaces it, and each paint closes it at the end.
     */
    private RecordStore rs = null;
    /**
     * A lower rank is better. TopScore holds the value last read from the store, or the worst
     * rank, 30, until a record is read.
     */
    protected int TopScore=30;
    final static String RECORD_STORE = "rmsCarRacing";
    private CarRacingGame midlet;
	
    private Image bgLeft = null;
    private Image bgRight = null;
    private Image bgTop = null;
    private Image bgWater = null;
	
    private Image bgAnimate1 = null;
    private Image bgAnimate2 = null;
    private Image bgAnimate3 = null;
    private Image bgAnimate4 = null;
    private Image bgAnimate5 = null;
    private Image bgAnimate6 = null;
    private Image CarRacing_left = null;
    private Image CarRacing_left_turn = null;
    private Image CarRacing_right_turn = null;
    private Image CarRacing_right = null;
    private Image CarRacing_die = null;
    private Image CarRacingtries = null;
    private Image car4 = null;
    private Image car4crash = null;
    private Image car5 = null;
    private Image car5crash = null;
    private Image car6 = null;
    private Image car6crash = null;
    private Image truckcrash1 = null;
    private Image truck1 = null;
    private Image truck2 = null;
    private Image truckcrash2 = null;
	
    /**
     * Left x of the player car, kept in 30..100 by keyPressed; obstacles compare their x against
     * it.
     */
    protected int CarRacing_X = 40;
    protected int xBg = 0;
    protected int startctr = 0;
    /**
     * Flips between 1 and 0 on every paint, choosing which car image to draw when no turn is
     * pending.
     */
    protected int CarRacing_direction = 1;
    protected int yBgAnimate = 48;
    /**
     * Y positions of the three scenery strips, 150 px apart at start; paint adds 20 to each per
     * frame.
     */
    protected int leftY = 0;
    protected int leftY2 = -150;
    protected int leftY3 = -300;
    protected int leftTurn = 0;
    protected int rightTurn = 0;
    /**
     * Set to 1 by a crash inside the paint loop and reset to 0 at the end of the same paint.
     */
    protected int CarRacingdie = 0;
    /**
     * Equals LevelMax minus score after each pass, so each passed obstacle improves the rank by
     * one.
     */
    protected int RankNum = 30;
	
    /**
     * Type code per obstacle slot: 1 to 3 select the three car images, 4 and 5 the two trucks.
     */
    protected int[] obstacle = {2, 5, 2, 4, 1, 3, 1, 1, 3, 4, 1, 5, 2, 3, 1, 4, 2, 1, 1, 4, 2, 1, 5, 3, 1, 4, 3, 2, 5};
    protected int[] obstacle_dir = {1, 1, 2, 2, 1, 2, 1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 1, 2, 1, 1};
    protected int[] obstacle_X = {50, 80, 100, 90, 75, 85, 100, 75, 45, 55, 65, 85, 45, 95, 85, 45, 40, 80, 90, 100, 45, 55, 85, 65, 40, 80, 70, 45, 40, 60};
    /**
     * Start y of each obstacle, all at or above the top edge; paint changes these in place. At 10
     * px per frame, the slot starting at -70 reaches y 0 after 7 frames.
     */
    protected int[] obstacle_Y = {-10, -70, -120, -160, -200, -250, -300, -360, -450, -540, -660, -720, -820, -880, -920, -960, -1000, -1050, -1100, -1140, -1200, -1230, -1290, -1380, -1450, -1490, -1520, -1560, -1620, -1780};
    /**
     * Starting layout; restartlevel copies it back over the working arrays because paint changes
     * obstacle_Y.
     */
    protected int[] obstacle_orig = {2, 5, 2, 4, 1, 3, 1, 1, 3, 4, 1, 5, 2, 3, 1, 4, 2, 1, 1, 4, 2, 1, 5, 3, 1, 4, 3, 2, 5};
    protected int[] obstacle_X_orig = {50, 80, 100, 90, 75, 85, 100, 75, 45, 55, 65, 85, 45, 95, 85, 45, 40, 80, 90, 100, 45, 55, 85, 65, 40, 80, 70, 45, 40, 60};
    protected int[] obstacle_Y_orig = {-10, -70, -120, -160, -200, -250, -300, -360, -450, -540, -660, -720, -820, -880, -920, -960, -1000, -1050, -1100, -1140, -1200, -1230, -1290, -1380, -1450, -1490, -1520, -1560, -1620, -1780};
	
    /**
     * Serves as the rank scale and bounds the obstacle loops in paint and restartlevel to indices
     * 0..LevelMax-2.
     */
    protected int LevelMax = 30;
    /**
     * Overwritten each paint with the y of the last looped obstacle; a value above 150 means the
     * level is finished.
     */
    protected int LevelCtr = 1;
    protected int y=0;
    protected int score = 0;
    protected int tries = 3;

    public CarRacingGameCanvas(CarRacingGame midlet) {
        this.midlet = midlet;

        // All images load in one try block, so a failed load stops at that file and leaves it and
        // every later image null.
        try {
			bgAnimate1 = Image.createImage("/sideleft_1.png");
			bgAnimate2 = Image.createImage("/sideleft_2.png");
			bgAnimate3 = Image.createImage("/sideleft_3.png");
			bgAnimate4 = Image.createImage("/sideright_1.png");
			bgAnimate5 = Image.createImage("/sideright_2.png");
			bgAnimate6 = Image.createImage("/sideright_3.png");
			bgWater = Image.createImage("/background1.png");
			CarRacing_left = Image.createImage("/car-2.png");
			CarRacing_left_turn = Image.createImage("/car-2.png");
			CarRacing_right_turn = Image.createImage("/car-2.png");
			CarRacing_right = Image.createImage("/car-2.png");
			CarRacing_die = Image.createImage("/carcrash.png");
			CarRacingtries = Image.createImage("/car-1.png");
			car4 = Image.createImage("/car-4.png");
			car4crash = Image.createImage("/car-4crash.png");
			car5 = Image.createImage("/car-5.png");
			car5crash = Image.createImage("/car-5crash.png");
			car6 = Image.createImage("/car-6.png");
			car6crash = Image.createImage("/car-6crash.png");
			truck1 = Image.createImage("/truck-1.png");
			truckcrash1 = Image.createImage("/truck-1crash.png");
			truck2 = Image.createImage("/truck-2.png");
			truckcrash2 = Image.createImage("/truck-2crash.png");

	       } catch (IOException err) {
                System.err.println("Unable to locate or read .png file");
	       }

    }

    protected void paint(Graphics g) {
		// The store is opened and read first so TopScore holds the stored rank before the
		// comparisons below; it is closed again at the end of paint.
		openRMS();
		readRMS();

		if (tries > 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			// The strips move 20 px per frame. leftY3 starts at -300, so it reaches -140 after 8
			// frames, 0 after 15 and 140 after 22. At each of those points one strip is sent back
			// to -280, which cycles the three strips.
			leftY = leftY + 20;
			leftY2 = leftY2 + 20;
			leftY3 = leftY3 + 20;
			g.drawImage(bgAnimate1, 0, leftY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgAnimate2, 0, leftY2, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgAnimate3, 0, leftY3, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgAnimate4, 120, leftY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgAnimate5, 120, leftY2, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgAnimate6, 120, leftY3, Graphics.LEFT | Graphics.TOP);
			
			if (leftY3 == -140) {
				leftY = -280;
			}
			if (leftY3 == 0) {
				leftY2 = -280;
			}
			if (leftY3 == 140) {
				leftY3 = -280;
			}
			
			// The car image alternates with CarRacing_direction. A turn flag set by keyPressed
			// overrides it for one frame and is cleared once drawn.
			if (CarRacing_direction == 1) {	
	            if ((leftTurn == 1) || (rightTurn == 1)) {
	                if (leftTurn == 1) {
	                    g.drawImage(CarRacing_left_turn, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
	                    leftTurn = 0;
	                } else {
	                    g.drawImage(CarRacing_right_turn, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
	                    rightTurn = 0;
	                }
				} else {
	                g.drawImage(CarRacing_left, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
	            }	
	            CarRacing_direction = 0;
	        } else {
	            if ((leftTurn == 1) || (rightTurn == 1)) {
	                if (leftTurn == 1) {
	                    g.drawImage(CarRacing_left_turn, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
	                    leftTurn = 0;
	                } else {
	                    g.drawImage(CarRacing_right_turn, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
	                    rightTurn = 0;
	                }
	            } else {
	                g.drawImage(CarRacing_right, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
	            }	
	            CarRacing_direction = 1;
	        }
			if(CarRacingdie > 1) {
				g.drawImage(CarRacing_die, CarRacing_X, 120, Graphics.LEFT | Graphics.TOP);
				CarRacingdie=CarRacingdie+1;
			}

			// Covers indices 0..28 with LevelMax 30, the full length of obstacle.
			for(y=0;y<= LevelMax-2;y++){
				// Only obstacles whose y is at or above 120 are drawn; those further down are
				// skipped.
				if (obstacle_Y[y] <= 120) {
					if (obstacle[y] == 1) {
						g.drawImage(car4, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
					} else if (obstacle[y] == 2) {
						g.drawImage(car5, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
					} else if (obstacle[y] == 3) {
						g.drawImage(car6, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
					} else if (obstacle[y] == 4) {
						g.drawImage(truck1, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
					} else if (obstacle[y] == 5) {
						g.drawImage(truck2, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
					}
				}

				// After a crash earlier in this loop, the remaining obstacles stay where they are
				// for the rest of this frame.
				if (CarRacingdie < 1) {
					obstacle_Y[y] = obstacle_Y[y] + 10;
				}
				
				// A crash happens when the obstacle's y is in 100..140 and its x is within 15 px
				// of the car. With the car at 40, an obstacle at x 50 hits (difference 10) but one
				// at x 60 does not. The hit obstacle moves to y 160, which leaves the band and
				// also makes the pass check below count it in this same iteration.
				if ((obstacle_Y[y] >= 100) && (obstacle_Y[y] <= 140)) {
					if ((obstacle_X[y] >= CarRacing_X - 15) && (obstacle_X[y] <= CarRacing_X + 15)) {
						if (obstacle[y] == 1) {
							g.drawImage(car4crash, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
						} else if (obstacle[y] == 2) {
							g.drawImage(car5crash, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
						} else if (obstacle[y] == 3) {
							g.drawImage(car6crash, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
						} else if (obstacle[y] == 4) {
							g.drawImage(truckcrash1, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
						} else if (obstacle[y] == 5) {
							g.drawImage(truckcrash2, obstacle_X[y], obstacle_Y[y], Graphics.LEFT | Graphics.TOP);
						}
						CarRacingdie=CarRacingdie+1;
						obstacle_Y[y] = 160;
						tries = tries - 1;
					}
				} 
				// An obstacle counts as passed while its y is in 151..160. For example, a score of
				// 5 gives RankNum 30 - 5 = 25.
				if ((obstacle_Y[y] > 150) && (obstacle_Y[y] <= 160)) {
					score=score+1;
					RankNum=LevelMax-score;
					startctr=startctr+1;
				}
			}
			// The last looped slot, index 28 with start y -1620, passing 150 marks the level end.
			// The message then stays on every later frame because that y keeps rising.
			LevelCtr=obstacle_Y[LevelMax-2];
			if (LevelCtr > 150) {
				// When this rank equals or beats the stored one, the store is closed, deleted and
				// recreated so that it holds only this rank as its single record.
				if (TopScore >= RankNum) {
				closeRMS();
        		deleteRMS();
    			openRMS();
				writeRMS("" + RankNum);		
				}
				g.setColor(223, 10, 50);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				g.drawString("Level Completed!", 40, 70, Graphics.LEFT | Graphics.TOP);
				g.drawString("Next Level Coming Soon!", 10, 90, Graphics.LEFT | Graphics.TOP);
			}	
			// One life icon is drawn per remaining try, 20 px apart from the left edge.
			if (tries == 3) {
				g.drawImage(CarRacingtries, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(CarRacingtries, 20, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(CarRacingtries, 40, 0, Graphics.LEFT | Graphics.TOP);
			} else if (tries == 2) {
				g.drawImage(CarRacingtries, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(CarRacingtries, 20, 0, Graphics.LEFT | Graphics.TOP);
			} else if (tries == 1) {
				g.drawImage(CarRacingtries, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(229, 8, 18);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString("Rank# "+RankNum+ "/"+LevelMax, 70, 0, Graphics.LEFT | Graphics.TOP);	
			// Clearing this each frame lets obstacles move again on the next paint after a crash.
			if(CarRacingdie>0) {
				CarRacingdie=0;
			}
			
		} else { // no tries left
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(223, 10, 50);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString("Game Over!", 30, 30, Graphics.LEFT | Graphics.TOP);
			
			if (TopScore >= RankNum) {
				closeRMS();
        		deleteRMS();
    			openRMS();
				writeRMS("" + RankNum);		
				g.drawString("Congratulations!", 20, 50, Graphics.LEFT | Graphics.TOP);
				g.drawString("New Highest Rank: ", 10, 70, Graphics.LEFT | Graphics.TOP);
				g.drawString(""+RankNum + " of "+LevelMax, 40, 90, Graphics.LEFT | Graphics.TOP);
				
			}
		}
		// Closes the store opened at the top of paint, or the one reopened for a write.
		closeRMS();

}
	
	/**
	 * Builds a new form from TopScore as last read by paint, so it reflects the store only as of
	 * the latest frame.
	 */
	public Screen getScoreScreen(){
   		Form scoreForm = new Form("Highest Rank");
   		scoreForm.append("Top Rank: " + TopScore + " of " + LevelMax);
   		scoreForm.setTitle("Top Rank");
   		return scoreForm;
   	}
	
	/**
	 * Copies the starting layout back into the working arrays and resets the counters. Scenery
	 * positions, car x, startctr and TopScore keep their current values.
	 */
	public void restartlevel(){
		for(int i=0;i<=LevelMax-2;i++){
			obstacle_X[i] = obstacle_X_orig[i];
			obstacle_Y[i] = obstacle_Y_orig[i];
			obstacle[i] = obstacle_orig[i];
			score=0;
			LevelCtr=1;
			tries=3;
			RankNum=LevelMax;
			CarRacingdie = 0;
		}
		CarRacingdie = 0;
	}
	
	public void openRMS(){
        try {
        	rs = RecordStore.openRecordStore(RECORD_STORE,true);
        } catch (Exception re) {
            db(re.toString());
        }
    }
    
    /**
     * Reads each record into a 50-byte buffer as decimal text, so TopScore ends up as the value of
     * the last record read. A read or parse error is printed and leaves TopScore as it was.
     */
    public void readRMS(){
        try {
            byte data[] = new byte[50];
            int len = 0;
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                len = rs.getRecord(i, data, 0);
                TopScore = Integer.parseInt(new String(data, 0,len));
            }
        } catch (Exception re) {
            db(re.toString());
        }
    }
    
    /**
     * Deletes the whole store, so the next openRMS creates an empty one. Callers close it first,
     * since a store that is still open cannot be deleted.
     */
    public void deleteRMS(){
    	if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(RECORD_STORE);
            } catch (Exception re) {
                db(re.toString());
            }
        }
    }
    
    /**
     * Appends the text as a new record. paint calls this only right after deleting and reopening
     * the store, so the store then holds this single record.
     */
    public void writeRMS(String score){
    	byte b[] = score.getBytes();
        try {
            rs.addRecord(b, 0, b.length);
        } catch (Exception re) {
            db(re.toString());
        }
    }
    
    public void closeRMS(){
        try {
            rs.closeRecordStore();
        } catch (Exception re) {
            db(re.toString());
        }
    }
    
    /**
     * Every store operation sends its errors here, so a failure only prints a message and the game
     * step goes on.
     */
    private void db(String str) {
        System.err.println("Msg: " + str);
    }

    /**
     * Arrow game actions are handled first; raw keys 4 and 6 only when the key is neither LEFT nor
     * RIGHT, so one press moves 5 px.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        if (action == LEFT) {
        	CarRacing_X=CarRacing_X-5;
        	// The clamp keeps the car within x 30..100. From 33, a left press gives 28, which is
        	// clamped to 30.
        	if (CarRacing_X <= 30) {
        		CarRacing_X = 30;
        	}
        	leftTurn = 1;
        }
        else if (action == RIGHT) {
        	CarRacing_X=CarRacing_X+5;
        	if (CarRacing_X >= 100) {
        		CarRacing_X = 100;
        	}
        	rightTurn = 1;
        } 
        
        else if (keyCode == KEY_NUM4) { // turn left
        	CarRacing_X=CarRacing_X-5;
        	if (CarRacing_X <= 30) {
        		CarRacing_X = 30;
        	}
        	leftTurn = 1;
        } else if (keyCode == KEY_NUM6) { // turn right
        	CarRacing_X=CarRacing_X+5;
        	if (CarRacing_X >= 100) {
        		CarRacing_X = 100;
        	}
        	rightTurn = 1;
        }
    }

}
