import javax.microedition.lcdui.Canvas;

/**
 * Maps raw key codes to game action keys.
 */
public final class KeyMapper {
	/** Key pressed flag. */
	private static boolean keyFlag;
	
	/** Canvas used for key translation. */
	private Canvas canvas;
	
	/**
	 * Creates a new key mapper.
	 * 
	 * @param canvas Canvas to reader keys from
	 */
	public KeyMapper(Canvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Reads key action.
	 * 
	 * @param keyCode Raw key code 
	 * @return Key code mapped to game action
	 */
	public int readKey(int keyCode) {
		// keyFlag is static, so it is shared by every mapper instance.
		keyFlag = true;
		
		return toGameAction(keyCode);
	}
	
	/**
	 * Transates the key without setting a pressed
	 * flag.
	 * 
	 * @param keyCode Raw key code 
	 * @return Key code mapped to game action
	 */
	public int translateKey(int keyCode) {
		return toGameAction(keyCode);
	}
	
	/**
	 * Converts negative key codes to game actions.
	 * 
	 * @param keyCode Key code
	 * @return Game action for key code
	 */
	private int toGameAction(int keyCode) {
		// Only negative raw codes are translated. Codes of zero or above pass through unchanged.
		if (keyCode < 0) {
			keyCode = canvas.getGameAction(keyCode);
		}
		
		return keyCode;
	}
	
	/**
	 * Consumes the key flag.
	 * 
	 * @return Key flag
	 */
	public static boolean consumeKeyFlag() {
		// Read and clear: after one readKey call this returns true only once.
		boolean flag = keyFlag;
		keyFlag = false;
		return flag;
	}
}
