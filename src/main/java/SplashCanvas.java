/*
 * Draws a splash screen: a gold background, a logo centred horizontally a quarter of the way down
 * the spare height, then up to four text lines centred beneath it. A logo must be assigned before
 * repainting, since paint reads its size; clearLines resets everything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas {
	
	public Image logo;
	public Font font;
	private String[] items;
	private Command[] commands;

	public SplashCanvas() {
		super(false);
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.items = new String[4];
	}
	
	public final void setCommands(Command[] commands) {
		clearCommands();
		for (int i = 0; commands != null && i < commands.length; i++)
			super.addCommand(commands[i]);
		// Kept so clearCommands can later remove exactly these; a null array adds nothing.
		this.commands = commands;
	}
	
	private void clearCommands() {
		if (commands != null)
			for (int i = 0; i < commands.length; i++)
				super.removeCommand(commands[i]);		
	}
	
	public final void setLine(String item, int index) {
		// The index must be 0 to 3.
		items[index] = item;
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		g.setColor(0xD7BB36);
		g.fillRect(0, 0, super.getWidth(), super.getHeight());
		int x = (super.getWidth() - logo.getWidth()) / 2; 
		// For height 320 and a logo 120 high, y = 50.
		int y = (super.getHeight() - logo.getHeight()) / 4; 
		g.drawImage(logo, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		y += logo.getHeight();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {	
				x = (super.getWidth() - g.getFont().stringWidth(items[i])) / 2; 
				g.drawString(items[i], x, y, Graphics.TOP | Graphics.LEFT);
			}
			// Advances even for null entries, so each line keeps its fixed slot.
			y += font.getHeight();
		}
	}

	public final void clearLines() {
		super.setTitle(null);
		logo = null;
		for (int i = 0; i < items.length; i++)
			items[i] = null;
		clearCommands();
		super.setFullScreenMode(false);
	}
	
}
