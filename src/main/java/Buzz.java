import javax.microedition.midlet.MIDlet;

public class Buzz extends MIDlet
{
	//--------------------------------------------------------------------------
	// The one and only instance of this class.
	//--------------------------------------------------------------------------
	public static Buzz instance;
	
	//--------------------------------------------------------------------------
	// The game loop and the thread it is running in.
	//--------------------------------------------------------------------------
    public static GameLoop loop;	  
    public static Thread loopThread;	  
    
	//--------------------------------------------------------------------------
	// Starts the application by creating the game loop and starting its thread.
	//--------------------------------------------------------------------------
	public Buzz()
	{
		// The constructor stores the static instance first because GameLoop's constructor and
		// GameLoop.start() reach the MIDlet through Buzz.instance.
		instance  = this;	
		// Constructing GameLoop also creates the GameCanvas, so the canvas exists before
		// startApp() makes it the current displayable.
		loop 	  = new GameLoop();
		loopThread= new Thread( loop );
		
		// The loop thread starts before startApp() runs, so loading can begin while the display is
		// still empty.
		loopThread.start();
	}

	//--------------------------------------------------------------------------
	// Nothing to release when the application is destroyed.
	//--------------------------------------------------------------------------
	public void destroyApp( boolean unconditional ) 
	{	
	}
	
	//--------------------------------------------------------------------------
	// Pauses the game.
	//--------------------------------------------------------------------------	
	public void pauseApp() 
	{		
	    // This call blocks for up to 1.5 seconds while sound finishes, so pauseApp can return
	    // late.
	    GameLoop.pauseGame();
	}
	
	//--------------------------------------------------------------------------
	// Shows the canvas on first start, resumes the game afterwards.
	//--------------------------------------------------------------------------
	public void startApp() 
	{
		GameLoop.start();
	}
}
