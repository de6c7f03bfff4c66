// Stand-in for the payment SDK (no registry serves it): one payment channel of the dialog's list,
// ordered by its index.
package com.pingplusplus.libone;

public class a_2 implements Comparable<a_2> {
	private final int icon;
	private final String name;
	private final int index;
	private final boolean shown;

	public a_2(int icon, String name, int index, boolean shown) {
		this.icon = icon;
		this.name = name;
		this.index = index;
		this.shown = shown;
	}

	/** The icon's drawable id. */
	public int a() {
		return icon;
	}

	/** The channel's name. */
	public String b() {
		return name;
	}

	/** Whether the channel is shown. */
	public boolean d() {
		return shown;
	}

	@Override
	public int compareTo(a_2 other) {
		return Integer.compare(index, other.index);
	}
}
