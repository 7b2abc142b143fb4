/*
 * Gathers several batches' update counts into one array of fixed size, each batch appended after
 * the last.
 */
package com.app.common.db;

public class UpdateListResult {

	private final int[] results;
	private int cur = 0;
	public UpdateListResult(final int total) {
		this.results = new int[total];
		this.cur = 0;
	}
	public void add(final int[] sub) {
		System.arraycopy(sub, 0, this.results, cur, sub.length);
		cur += sub.length;
	}
	public int[] getResults() {
		return results;
	}

}
