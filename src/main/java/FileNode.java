import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Node of a file tree: a path with packed type and flag bits, an icon
 * and an array of child nodes.
 */
public final class FileNode {

	
	/**
	 *  Parent of this node
	 */
	public FileNode parent;
	
	/**
	 * Packed flags parameter
	 */
	private int flags;
	
	/**
	 * File path
	 */
	public String name;
	
	/**
	 * Array of child nodes
	 */
	public FileNode[] children;
	
	/**
	 * Icon image for this item
	 */
	public Image icon;

	/**
	 * Children sorted?
	 */
	public boolean sorted;
	
	/**
	 * Children filtered?
	 */
	public boolean filtered;

	/**
	 * @param parent
	 * @param flags
	 * @param path
	 * @param icon
	 */
	public FileNode(FileNode parent, int flags, String path, Image icon) {
		this.icon = icon;
		this.parent = parent;
		this.name = path;
		this.flags = flags;
		// Starts empty rather than null, so leaves report zero children and loops over children
		// need no null check.
		this.children = new FileNode[0];
	}
	
	/**
	 * Add a child to this parent node
	 * @param child
	 */
	public final void addChild(FileNode child) {
		// Each call copies into an array one longer, so adding n children copies on the order of n
		// squared elements.
		FileNode[] array = new FileNode[children.length+1];
		System.arraycopy(children, 0, array, 0, children.length);
		array[array.length-1] = child;
		children = array;
	}

	/**
	 * return the part of the path after the last backslash
	 */
	private String getFileName() {
		// "dir\file" gives "file"; a path ending in a backslash, or without one, is returned
		// whole.
		int i = name.lastIndexOf('\\');
		if (i > -1 && i < name.length()-1) {
			return name.substring(i+1);
		}
		return name;
	}

	/**
	 * get the type for the entry
	 */
	public final int getType() {
		// The low four bits hold the type, 0 to 15; flags 0x25 gives type 5.
		return flags & 0xf;
	}

	/**
	 * get flags
	 */
	public final int getFlags() {
		// Only bits four to seven are kept; flags 0x25 gives 0x20.
		return flags & 0xf0;
	}

	public final int getChildCount() {
		return children.length;
	}

	public final String getChildName(int offset) {
		return children[offset].getFileName();
	}
	
	public final Image getChildIcon(int offset) {
		return children[offset].icon;
	}
	
	/**
	 * Bubble sort of the children: entries of type 2 after the others,
	 * otherwise by name ignoring case, never moving anything before "..".
	 */
	public final void sortChildren() {
		int limit = children.length;
		// Each outer pass bubbles the smallest remaining entry down to index i-1.
		for (int i = 1; i < limit; i++)
			for (int j = limit - 1; i <= j; j--)
				if (((children[j].getFileName().toLowerCase().compareTo(children[j - 1].getFileName().toLowerCase()) < 0) && 
						! children[j - 1].getFileName().equals("..") || (children[j].getType() != 2 && children[j - 1].getType() == 2)) && 
						(children[j].getType() != 2 || (children[j - 1].getType() == 2))) {
					FileNode temp = children[j];
					children[j] = children[j - 1];
					children[j - 1] = temp;
	        } 
		sorted = true;
	}

	/**
	 * Keeps entries of other types and type-2 entries whose lower-cased
	 * last three characters are in the given list.
	 */
	public final void filterChildren(Vector extensions) {
		Vector array = new Vector();
		for (int i = 0; i < children.length; i++)
			if (children[i].getType() == 2 && children[i].getFileName().length() > 3) {
				if (extensions.contains(children[i].getFileName().substring(children[i].getFileName().length()-3).toLowerCase())) {
					array.addElement(children[i]);
				}
			} else {
				array.addElement(children[i]);
			}
		children = new FileNode[array.size()];
		array.copyInto(children);
		filtered = true;
	}
}
