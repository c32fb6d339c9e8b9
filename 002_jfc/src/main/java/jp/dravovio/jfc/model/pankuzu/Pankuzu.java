/*
 * Keeps breadcrumb items in the order they are added, with indexed access and an array snapshot.
 */
package jp.dravovio.jfc.model.pankuzu;

import java.util.ArrayList;
import java.util.List;

/**
 * パンくずです。（リクエスト属性 "__jfc_pankuzu" に格納されます）
 */
public class Pankuzu {

	private final List<Item> items = new ArrayList<Item>();

	public void addItem(final Item item) {
		items.add(item);
	}

	public int sizeItem() {
		return items.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to sizeItem() - 1.
	 */
	public Item getItem(final int index) {
		return items.get(index);
	}

	/**
	 * Returns a fresh array on each call.
	 */
	public Item[] getItem() {
		return items.toArray(new Item[items.size()]);
	}
}
