/*
 * Fixed layer constants, each with a number; the private constructor allows no others. BACKGROUND
 * and FOREGROUND1 both carry 0.
 */
package calvevel;

public class BlockLayer {

	public static BlockLayer BACKGROUND = new BlockLayer(0);
	public static BlockLayer FOREGROUND1 = new BlockLayer(0);
	public static BlockLayer FOREGROUND2 = new BlockLayer(1);
	public static BlockLayer FOREGROUND3 = new BlockLayer(2);

	private int number;

	private BlockLayer(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return number;
	}
}
