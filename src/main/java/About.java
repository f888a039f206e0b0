/*
 * Shows a modal screen with playing instructions and credits. Each call to showAbout builds a new
 * Alert and replaces whatever the display currently shows; the alert stays up until the user
 * dismisses it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class About {

	/**
	 * Text shown as the alert body: key help first, then the credits block.
	 */
	private static String copyright =  

			"INSTRUCTIONS:\n" +

			"Test your urban driving skills by overtaking cars along the way." +
			"Your goal is to finish ahead of them all." +
			"The track is fairly easy but you have to avoid crashing with trucks " +
			"and other cars in order to win. Press key 4 to turn left and key 6 to turn right" +
			"\n\n" +

			"CREDITS:\n" +

			"Concept and application by Sample Studio, Inc.\n" +

			"Design by Alex Doe\n" +

			"September 2002\n" +

			"\n";
			
			
		

	// previous Displayable
	private Displayable previous;

	// Disallow public instantiation
	private About() {}

	public static void showAbout(Display display) {

		Alert about = new Alert("About OVERDRIVE");
		about.setTimeout(Alert.FOREVER);

		// The image is added only on displays with more than two colours. A missing or unreadable
		// image is ignored, and the alert then shows text only.
		if (display.numColors() > 2) {
			try {
				about.setImage(Image.createImage("/fluxion.png"));
			} catch (IOException ex) {
			}
		}

		about.setString(copyright);

		// Display alert
		display.setCurrent(about);
	}
}
