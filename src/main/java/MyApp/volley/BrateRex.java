package MyApp.volley;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BrateRex extends MIDlet 
{
	/**
	 * The Main class for BrateRex
	 */
	Display display;
	private VolleyCanvas vc;
	public VolleyxThread vt;
	
	public static void main(String args[])
	{
		new BrateRex().startApp();
	}
		
	public BrateRex()
	{
		initComponents();
		display = Display.getDisplay(this);
		vc = new VolleyCanvas(this); // create a canvas and pass ref. to this
		vt = new VolleyxThread(vc); 
	}
	
	private void initComponents() 
	{
	}
	
	public void startApp() 
	{
		display.setCurrent(vc);
		// Images load before the tick thread starts repainting.
		vc.LoadData();	// image load 
		// A second startApp, for example after a pause, would start the same thread again and
		// throw IllegalThreadStateException.
		vt.start(); // thread start
	}
	
	public void pauseApp() 
	{
	}
	
	public void destroyApp(boolean unconditional) 
	{
		notifyDestroyed();
	}
}
