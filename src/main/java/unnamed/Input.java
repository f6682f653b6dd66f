package unnamed;

import java.util.Random;

/**
 * The game's random number source.
 */
public final class Input extends Random {
}
