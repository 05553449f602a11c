/*
 * Process-wide Random singleton with an inclusive range helper.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import java.util.Random;

public class RandomEx extends Random {
	private static final long serialVersionUID = 1L;
	private static final RandomEx INSTANCE = new RandomEx();

	public static RandomEx getInstance() {
		return INSTANCE;
	}

	private RandomEx() {
	}

	/**
	 * Both bounds inclusive: nextInt(2, 5) yields 2..5.
	 */
	public int nextInt(int left, int right) {
		return left + nextInt(right - left + 1);
	}
}
