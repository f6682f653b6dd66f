package vallevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppLoader;
import unnamed.DemoManager;
import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.Graphics;
import unnamed.InputHandler;
import unnamed.SoundPlayer;

/**
 * Main MIDlet class
 */
public final class Framework extends MIDlet implements Runnable {

	/** False when the Glu-Locale property is "multi". */
    public static boolean singleLocale = true;
    
    /**
     * Resource path handed to the loader at launch; the loader's default path is used when null.
     */
    public static String launchArg = null;
    
    public static int selectedLocale = 0;
    
    public static Framework instance;
    public static Display display;
    public static GameCanvas2 canvas;
    
    private static boolean ready;
    public static InputHandler engine;
    private static boolean running = true;
    private static volatile boolean wakePending;
    public static boolean destroying;
	
	private long startTime   = -1;
    private long pauseTime   = 0;
    
    // 0 = not started, 1 = paused, 2 = running, 3 = destroyed
    private static int appState;
	
    private static final Object lock = new Object();
	
	public static int lifecycleFlags =  13;
	
	/**
	 * Wakes the run loop early. It does nothing while a wake is already pending or a shutdown is
	 * under way. The flag is set before notify, so a second call before the loop runs does not
	 * notify again.
	 */
	private static void wakeLoop() {
		if (wakePending || destroying)
		{
			return;
		}
		
		wakePending = true;
        synchronized (Framework.lock) {
            Framework.lock.notify();
        }
	}
	
	/**
	 * shutdown runs first because notifyDestroyed does not make the platform call destroyApp.
	 */
	public static void quit()
	{
		shutdown();
		instance.notifyDestroyed();
	}
	
	public Framework()
	{
		Framework.instance = this;
		Framework.display = Display.getDisplay(this);
		Framework.ready = false;
		
		Framework.canvas = new GameCanvas2();
		Framework.canvas.framework = this;
		
		Framework.appState = 0;
		
		AppLoader.init(this);
        Framework.engine = new GameCanvas();
		DemoManager.init(this);
	}

	public static void launch()
	{
		if (launchArg != null)
		{
			AppLoader.loadFrom(Framework.launchArg);
		}
		else
		{
			AppLoader.loadFrom(AppLoader.defaultPath());
		}
		
		// begin reaches this only for a single locale, so in multi-locale mode the loop thread
		// starts only when something else calls launch.
		new Thread(Framework.instance).start();
	}
	
	public static void forwardEvent(final Graphics event)
	{
		// Events that arrive before run has finished engine.onStart are dropped.
		if (Framework.ready)
		{
			Framework.engine.dispatch(event);
		}
	}
	
	public final void startApp() throws MIDletStateChangeException {
		// State 0 means first start. A start while running (2) or destroyed (3) does nothing.
		if (0 == Framework.appState)
		{
			begin();
			return;
		}
		if (1 == Framework.appState)
		{
			Framework.appState = 2;
			if (Framework.engine != null)
			{
				Framework.engine.resume();
			}
            // Moves the start forward by the pause length so elapsed time skips it. Paused at
            // 10000 and resumed at 13000, startTime moves 3000 later.
            this.startTime += (int)(System.currentTimeMillis() - this.pauseTime);
            this.pauseTime = 0;
			// Cleared first so wakeLoop does not skip the notify that ends the loop's untimed
			// wait.
			wakePending = false;
            wakeLoop();
		}
	}
	
	private final void begin() {
        Framework.appState = 2;
        this.startTime = System.currentTimeMillis();
        
        Framework.display.setCurrent(Framework.canvas);
        
        String localeProperty = getAppProperty("Glu-Locale");
        
        // Surrounding whitespace is ignored, but the match is case-sensitive.
        if (localeProperty != null && localeProperty.trim().equals("multi"))
        {
        	singleLocale = false;
			Framework.canvas.refresh();
        }
        else
        {
        	singleLocale = true;
        	launch();
        }
    }
	
	/**
	 * Only a running app is paused. The nonzero pauseTime makes the run loop wait until woken.
	 */
	public final void suspend(final boolean unused) {
        synchronized (Framework.canvas) {
            if (2 == Framework.appState) {
                wakePending = false;
				SoundPlayer.stopAndReset();
                if (Framework.engine != null)
                {
                    Framework.engine.pause();
                }
                this.pauseTime = System.currentTimeMillis();
                Framework.appState = 1;
            }
        }
    }
	
    public final void pauseApp() {    	
    	suspend(true);
    }

    private static void shutdown() {
		synchronized (Framework.canvas) {
			// Runs once; later calls find state 3 and return. Clearing running lets the loop end
			// at its next check, and the notify ends a paused loop's untimed wait.
			if (3 != Framework.appState)
			{
				destroying = true;
				running = false;
				synchronized (Framework.lock) {
					Framework.lock.notify();
				}
				Framework.engine.onExit();
				SoundPlayer.stopEach();
				Framework.appState = 3;
			}
		}
	}	
    
    public final void destroyApp(final boolean unused) throws MIDletStateChangeException {
    	shutdown();
    }

    /**
     * Start the main game engine loop.
     */
    public final void run() {
        SoundPlayer.prefetchIfSingle();
        
        Framework.engine.onStart();
        
        // Set only after onStart so forwardEvent cannot reach the engine first.
        Framework.ready = true;
        
        try {
        	while (true) {
				
				SoundPlayer.resumeAfterDelay();
        		
				int delay;
            	
				// While paused no update runs, and Integer.MAX_VALUE marks an untimed wait.
				if (0L == this.pauseTime) {
					delay = updateDelay(elapsedTime());
				}
				else
				{
					delay = Integer.MAX_VALUE;
				}
            	
            	if (!running) {
            		break;
            	}
                // A pending wake or a negative delay yields and loops again instead of waiting.
                if (wakePending || delay <= -1) {
                    Thread.yield();
                }
                else {
                    // wait(0) blocks until notified, so a zero delay becomes 1 ms and the
                    // Integer.MAX_VALUE marker becomes 0 to wait indefinitely.
                    if (0 == delay) {
                        delay = 1;
                    }
                    else if (Integer.MAX_VALUE == delay) {
                        delay = 0;
                    }

                    synchronized (Framework.lock) {
                        Framework.lock.wait(delay);
                    }
                }
            }
		} catch(InterruptedException e) {
			// An interrupt ends the loop.
		} catch (final Throwable e) {
			// Any other error also ends the loop.
		}
	}
	
	 /**
	  * Runs one engine update and returns the milliseconds to wait, or Integer.MAX_VALUE for no
	  * timed wake.
	  */
	 private int updateDelay(final int elapsedTime) {
	        
	        wakePending = false;
	        int delay = Framework.engine.getState(elapsedTime);
	        
	        if (!destroying) {
	        	Framework.canvas.refresh();
			}
			
			// Compute a frame delay
	        if (Integer.MAX_VALUE != delay)
	        {
				// subtract the time this update took
	            delay -= (elapsedTime() - elapsedTime);
	            
				// If the engine asks for 33 at elapsed 1000 and the update ends at 1012, the wait
				// is 21. An update longer than the delay gives 0.
				if (delay < 0)
				{
					delay = 0;
				}
				wakePending = (delay <= -1);
	        }
	        return delay;
	    }
	
	/** Milliseconds since start, not counting time spent paused. */
	private int elapsedTime() {
        return (int)(System.currentTimeMillis() - this.startTime);
    }
}
