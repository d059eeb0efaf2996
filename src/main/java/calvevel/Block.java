/*
 * Models one map tile: a fixed id, an optional image, seven user-data slots addressed 1 to 7 and
 * twelve flags indexed by CollisionFlag values. Bad slot indexes are logged, not thrown.
 */
package calvevel;

import java.awt.Image;

public class Block {
	
	public static final int MIN_USER_DATA = 1;
	public static final int MAX_USER_DATA = 7;

	private int id;
	private boolean[] flags;
	private int[] userData;

	private Image image;
	/**
	 * Shared by every Block and created once when the class loads.
	 */
	private static Log log;

	static {
		log = new Log();
	}

	Block(int id) {
		this.id = id;
		image = null;
		userData = new int[MAX_USER_DATA];
		flags = new boolean[12];
	}

	public int getId() {
              return id;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	public void setUserData(int intIndex, int intNewUserData) {
		// Slots are one-based: index 1 maps to userData[0] and 7 to userData[6]. An index of 0 or
		// 8 is logged and the write is dropped.
		if (intIndex < MIN_USER_DATA || intIndex > MAX_USER_DATA) {
			log.error(new ArrayIndexOutOfBoundsException("setUserData() - 'intIndex' out of bounds: '" + Integer.toString(intIndex) + "'."));
			return;
		}

		userData[intIndex - 1] = intNewUserData;
	}

	public int getUserData(int intIndex) {
		if (intIndex < MIN_USER_DATA || intIndex > MAX_USER_DATA) {
			log.error(new ArrayIndexOutOfBoundsException("getUserData() - 'intIndex' out of bounds: '" + Integer.toString(intIndex) + "'."));
			// An out-of-range read yields 0, the same as an unset slot.
			return 0;
		}

		return userData[intIndex - 1];
	}

	public void setFlag(CollisionFlag flag, boolean newValue) {
		// Each CollisionFlag value from 0 to 11 fits the 12-entry array.
		flags[flag.getValue()] = newValue;
	}

	public boolean hasFlag(CollisionFlag flag) {
		return flags[flag.getValue()];
	}

	public void debug(String strText) {
		log.debug("debug() - " + strText);
		log.debug("");
		log.debug("Image Indexies - ");
		log.debug("");
		log.debug("User Data - ");
		for (int i = 0; i < MAX_USER_DATA; ++i) {
			// Printed indexes are zero-based, so slot 1 shows as [0].
			log.debug("[" + Integer.toString(i) + "]   : " + Integer.toString(userData[i]));
		}
		log.debug("");
		log.debug("Flags - ");
		for (int i = 0; i < flags.length; ++i) {
			log.debug("[" + Integer.toString(i) + "]   : " + Boolean.toString(flags[i]));
		}
	}
}
