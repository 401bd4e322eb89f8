package com.zalrerel.Elissa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on every call, for request codes that must not match an earlier one.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
