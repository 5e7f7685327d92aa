package com.mivorio.dev706653.app1030015;

/**
 * A plain Cancelable flag, set on one thread and read on another.
 */
public class CancelToken implements Cancelable {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
