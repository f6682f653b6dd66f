/*
 * Holds demo and upsell settings read from application properties and meters play time for
 * time-limited demos. init must run first: it stores the Framework that openDemo and openUpsell
 * need, and sets the limits that tick checks. While timing is on, each tick adds the wall-clock
 * time since the last tick to playedMillis and calls endDemo once the limit is reached. openUrl
 * launches the browser at most once and then quits the MIDlet.
 */
package unnamed;

import vallevel.Framework;

public final class DemoManager {
	
	public static boolean demoEnabled = false;
	public static boolean upsellEnabled = false;
	public static int playLimit = 0;
	
	public static String demoUrl = "";
	public static String upsellUrl = "";
	
	public static long playTimeLimit = 0;
	public static long playedMillis = 0;
	public static boolean usePlayLimit = false;
	public static boolean timing = false;
	
	public static Framework app;
	public static boolean demoOver;
	public static long lastTick = 0;
	public static boolean timerHalted = false;
	
	// Set once the browser has been requested, so it is only requested once
	public static boolean browserLaunched = false;

	public static void init(Framework app){
		DemoManager.app = app;
		
		//Determine demo mode status:
		DemoManager.demoUrl = app.getAppProperty("Glu-Demo-URL");
		DemoManager.upsellUrl = app.getAppProperty("Glu-Upsell-URL");
		
		if (app.getAppProperty("Glu-Demo-Enabled") != null)
		{
			// Case is ignored, so "TRUE" also enables; any other present value sets false.
			demoEnabled = app.getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true");
		}
		if (app.getAppProperty("Glu-Upsell-Enabled") != null)
		{
			upsellEnabled = app.getAppProperty("Glu-Upsell-Enabled").toLowerCase().equals("true");
		}
		
		if (demoEnabled)
		{
			String limit = null;
			
			if ( (limit = app.getAppProperty("Glu-Demo-Play-Limit")) != null )
			{
				// Integer.valueOf throws NumberFormatException on a non-numeric value, which would
				// escape init.
				playLimit = Integer.valueOf(limit).intValue();
				usePlayLimit = true;
			}
			
			if ( (limit = app.getAppProperty("Glu-Demo-Play-Time")) != null )
			{
				// The property is in seconds, e.g. "90" gives 90000 ms; without it the limit is
				// 60000 ms.
				playTimeLimit = Integer.valueOf(limit).intValue() * 1000;
			}
			else
			{
				playTimeLimit = 60000;
			}
		}
	}
	
	public static void openDemo()
	{
		if (DemoManager.app == null)
		{
			return;
		}
		
		openUrl(demoUrl);
	}
	
	public static void openUpsell()
	{
		if (DemoManager.app == null)
		{
			return;
		}
		
		openUrl(upsellUrl);
	}
	
	public static void showLimitReached()
	{
		final int BASIC = 4352;
		if (usePlayLimit)
		{
			MenuItem.createPlain(Strings.get(430),
								 new StringBuffer().append(DemoManager.playLimit).append(" ").append(Strings.get(431)).toString(),
								 BASIC);
			GameCanvas.exitToMenu();
		}
		else
		{
			final String[] args = new String[1];
			// Converts back to whole seconds for the message, e.g. 60000 shows as "60".
			args[0] = ((playTimeLimit / 1000)) + "";
			MenuItem.createPlain(Strings.get(430),
								 Strings.format(436, args),
								 BASIC);
			GameCanvas.exitToMenu();
		}
	}
	
	public static void endDemo()
	{
		MenuItem.createWide(Strings.get(428), Strings.get(429), 4096 + 512);
		// stopTiming also zeroes playedMillis.
		if (!usePlayLimit)
		{
			stopTiming();
		}
		demoOver = true;
	}
	
	public static void tick()
	{
		if (timerHalted)
		{
			return;
		}
		
		if (timing)
		{
			// The first tick after start, stop or halt only records a baseline, so time before it
			// is not counted.
			if (lastTick == 0)
			{
				lastTick = System.currentTimeMillis();
			}
			else
			{
				// For example, lastTick 1000 and now 1250 adds 250 ms.
				playedMillis += System.currentTimeMillis() - lastTick;
				lastTick = System.currentTimeMillis();
				
				if (playedMillis >= playTimeLimit)
				{
					endDemo();
				}
			}
		}
	}
	
	public static void startTiming()
	{
		timerHalted = false;
		timing = true;
		lastTick = 0;
		playedMillis = 0;
	}
	
	public static void stopTiming()
	{
		timing = false;
		lastTick = 0;
		playedMillis = 0;
	}
	
	/**
	 * Keeps playedMillis. Every way from the pause menu back into play clears timerHalted again
	 * (MenuScreen); startTiming clears it and zeroes playedMillis.
	 */
	public static void haltTiming()
	{
		timerHalted = true;
		// A zero lastTick makes the first tick after resuming re-baseline instead of counting the
		// halted time.
		lastTick = 0;
	}
	
	private static void openUrl(final String url)
	{
		if (browserLaunched)
		{
			return;
		}
		
		// Set before the request so that a failed request is not retried.
		browserLaunched = true;
		
		try
		{
			app.platformRequest(url);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The MIDlet ends after the request whether it succeeds or fails, through quit so
			// that its loop and sound stop first (notifyDestroyed alone does not call destroyApp).
			Framework.quit();
		}
	}
}
