/*
 * MIDlet entry point that creates the MainCanvas, shows it, and forwards the platform's start,
 * pause and destroy callbacks to MainCanvas's static hooks; the static instance lets quit() reach
 * the running MIDlet from anywhere.
 */
package dream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet 
{
	private MainCanvas game = null;
	public static GameMIDlet instance = null;
	
    	public GameMIDlet() 
	{
		instance = this;
		game = new MainCanvas();		
		Display.getDisplay(this).setCurrent(game);
	}

	public void startApp() 
	{
		MainCanvas.onStart();
    	}
	
	public void pauseApp() 
	{
       		MainCanvas.onPause();
    	}
	
	public void destroyApp(boolean arg0) 
	{
		instance.notifyDestroyed();
        	MainCanvas.onDestroy();
    	}
	
	public static void quit()
	{
    		Display.getDisplay(instance).setCurrent(null);
    		instance.destroyApp(false);
    		instance.notifyDestroyed();
	}
}
