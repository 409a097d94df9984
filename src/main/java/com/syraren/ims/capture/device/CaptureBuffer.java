package com.syraren.ims.capture.device;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded hand-over between a capture device, which put()s what it captures, and an observer,
 * which poll()s it on its own thread. put blocks while the buffer is full; poll waits a while and
 * gives null when nothing came, so a reader keeps ticking when the device goes quiet.
 */
public class CaptureBuffer<E> {
	public static final int DEFAULT_CAPACITY = 64;
	public static final long POLL_TIMEOUT_MS = 100;

	private final BlockingQueue<E> mQueue;

	public CaptureBuffer() {
		this(DEFAULT_CAPACITY);
	}

	public CaptureBuffer(int capacity) {
		// ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1.
		mQueue = new ArrayBlockingQueue<E>(capacity);
	}

	public void put(E element) throws InterruptedException {
		// The queue rejects null, so a null from poll always means a timeout.
		mQueue.put(element);
	}

	/**
	 * Returns the oldest element, or null when none arrived within POLL_TIMEOUT_MS.
	 */
	public E poll() throws InterruptedException {
		return mQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}
}
