package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules under the story's home (GameScreen.resetSpawns and the holes): the guide and his wall
 * wait only while every friend found is home, and a hole past the opened worlds stays shut.
 */
public class StoryRulesTest {

	@Test
	public void theWallAndTheHolesFollowTheCounters() throws Exception {
		Emulator.startToTitle(false);
		Emulator.newGame();
		// Two friends found, one home, world 1 opened: Back to hub lands on hole 21, no wall is up.
		GameScreen.coins = 2;
		// Both counters are set directly, before the next screen entry reads them.
		GameScreen.keys = 1;
		GameScreen.worldIndex = 0;
		StoryTest.pauseRow();
		StoryTest.waitForScreen(1);
		assertNull("no wall while a friend is on the way", GameScreen.getSprite(42));
		StoryTest.letGo();
		GameScreen.player.placeAt(256, 255, 0);
		// Two frames let the hover check run at the new place.
		Emulator.frames(2);
		assertNull("hole 41 (world 2) is shut", Sprite.hovered);

		// With both home, the next entry puts the guide, his wall and its bar at the next hole;
		// worldIndex catches up to keys - 1 first, so that is hole 61 with script 32.
		GameScreen.keys = 2;
		StoryTest.use(128, 255);
		StoryTest.waitForScreen(-1);
		StoryTest.pauseRow();
		StoryTest.waitForScreen(1);
		assertNotNull(GameScreen.getSprite(42));
		// walkTo comes from StoryTest and takes the script number, 32 here.
		StoryTest.walkTo(32);
	}
}
