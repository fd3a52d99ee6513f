import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Provides alternative method for menus, using a two way list pivot 
 * in order to conserve memory storage during application running to 
 * prevent out of memory conditions.
 */
public final class ListMenu {
	/** MIDlet. */
	private JBMidlet midlet;
	
	/** List A. */
	private List listA;
	
	/** List B. */
	private List listB;
	
	/** List currently being used. If true listA is used otherwice listB is used. */
	private boolean useListA;
	
	/** Index selected in the list before the last swap. */
	public int selectedIndex;
	
	/**
	 * Creates a new list menu.
	 * 
	 * @param midlet MIDlet
	 */
	public ListMenu(JBMidlet midlet) {
		this.midlet = midlet;
		listA = createList();
		listB = createList();
	}

	/**
	 * Creates a new list menu.
	 * 
	 * @return List menu
	 */
	private List createList() {
		// Every list starts with one filler item. setTitleAndSelect deletes index 0 on the
		// assumption that it is the filler.
		List list = new List("", List.IMPLICIT);
		list.setSelectCommand(JBMidlet.CMD_SELECT);
		list.addCommand(JBMidlet.CMD_BACK);
		list.append("", null);
		list.setCommandListener(midlet);
		return list;
	}

	/**
	 * Shows menu with specified title.
	 * 
	 * @param model FileNode model
	 * @param title Title of the menu
	 */
	public void show(FileNode model, String title) {
		showMenu(model, title, 0);
	}
	
	/**
	 * Shows specified string array as items in menu list.
	 * 
	 * @param items Menu entries
	 * @param icons Icons for menu entries
	 * @param title Menu title
	 */
	public void showItems(String[] items, int[] icons, String title) {
		showItemsAt(items, icons, title, 0);
	}
	
	/**
	 * Shows specified menu model at specified index.
	 * 
	 * @param model File model
	 * @param title Menu title
	 * @param selectIndex Index to place cursor on
	 */
	private void showMenu(FileNode model, String title, int selectIndex) {
		swapAndClear();
		
		// At most 52 entries are shown.
		for (int i=0;i < model.getChildCount() && i < 52; ++i) {
			currentList().append(model.getChildName(i), model.getChildIcon(i));
		}
		
		setTitleAndSelect(title, selectIndex);
	}
	
	/**
	 * Shows specified string array menu at specified index.
	 * 
	 * @param items Menu entries
	 * @param icons Icons for menu entries
	 * @param title Menu title
	 * @param selectIndex Index to place cursor on
	 */
	public void showItemsAt(String[] items, int[] icons, String title, int selectIndex) {
		swapAndClear();
		
		for (int i=0;i < items.length && i < 52; ++i) {
			Image icon = null;
			
			if (icons != null) {
				// Each icons[i] must be a valid index into getIcons(), and icons must be at least
				// as long as the items shown.
				icon = SettingsStore.getInstance().getIcons()[icons[i]];
			}
			
			currentList().append(items[i], icon);
		}
		
		setTitleAndSelect(title, selectIndex);
	}
	
	/**
	 * Selects specified index and title.
	 * 
	 * @param title Menu title
	 * @param selectIndex Index to select
	 */
	private void setTitleAndSelect(String title, int selectIndex) {
		if (currentList().size() > 0) {
			// New items were appended after the leftover item, so index 0 is always the leftover.
			// With no items the list ends up empty.
			currentList().delete(0);  // remove initial filler item
		}
		
		// An index out of range leaves the default selection.
		if (selectIndex > -1 && selectIndex < currentList().size()) {
			currentList().setSelectedIndex(selectIndex, true);
		}
		
		currentList().setTitle(title);
		// The other list still holds the previous menu until the next swap.
		midlet.setDisplayable(currentList());
	}
	
	/**
	 * Swaps list in use and clears list being used to 
	 * save memory.
	 */
	private void swapAndClear() {
		// Records the cursor of the menu being left, or -1 when that list was empty.
		selectedIndex = currentList().getSelectedIndex();
		useListA = !useListA;
		
		// The last old entry survives and serves as the filler, instead of deleting everything.
		while (currentList().size() > 1) {
			currentList().delete(0);
		}
		
		// This happens only when the list was already empty, for example after a menu with no
		// items.
		if (currentList().size() == 0) {
			currentList().append("", null);  // restore filler item
		}
	}

	/**
	 * Returns list currently being used.
	 * 
	 * @return Current list being used
	 */
	private List currentList() {
		if (useListA) {
			return listA;
		}
		else {
			return listB;
		}
	}

	/**
	 * Returns selected index.
	 * 
	 * @return Selected index
	 */
	public int fetchSelectedIndex() {
		return currentList().getSelectedIndex();
	}
	
	/**
	 * Returns selected string.
	 * 
	 * @return Selected string
	 */
	public String getSelectedString() {
		// The list must not be empty, since an index of -1 cannot be read.
		return currentList().getString(currentList().getSelectedIndex());
	}
	
	/**
	 * Tests if specified match current list title.
	 * 
	 * @param title Title to test for
	 * @return If matches
	 */
	public boolean isTitle(String title) {
		// A null title never matches.
		if (currentList().getTitle() != null && currentList().getTitle().equals(title)) {
			return true;
		}
		
		return false;
	}
}
