/*
 * Fixed set of flag constants whose values are indexes into Block's twelve-entry flag array; the
 * private constructor allows no other instances.
 */
package calvevel;

public class CollisionFlag {

	/**
	 * Values 0 to 11 each appear exactly once: corners 0 to 3, TRIGGER 4, the UNUSED names 5 to 7
	 * and edges 8 to 11.
	 */
	public static final CollisionFlag NORTH_WEST = new CollisionFlag(0);
	public static final CollisionFlag NORTH_EAST = new CollisionFlag(1);
	public static final CollisionFlag SOUTH_WEST = new CollisionFlag(2);
	public static final CollisionFlag SOUTH_EAST = new CollisionFlag(3);

	public static final CollisionFlag NORTH = new CollisionFlag(8);
	public static final CollisionFlag SOUTH = new CollisionFlag(9);
	public static final CollisionFlag WEST = new CollisionFlag(10);
	public static final CollisionFlag EAST = new CollisionFlag(11);

	public static final CollisionFlag TRIGGER = new CollisionFlag(4);

	public static final CollisionFlag UNUSED1 = new CollisionFlag(5);
	public static final CollisionFlag UNUSED2 = new CollisionFlag(6);
	public static final CollisionFlag UNUSED3 = new CollisionFlag(7);

	private int value;

	private CollisionFlag(int flag) {
		value = flag;
	}

	public int getValue() {
		return value;
	}
}
