package com.mivorio.dev706653.app1030015;

/**
 * A piece of work that another thread may ask to stop. The work polls isCancelled() and stops at
 * its next check.
 */
public interface Cancelable {
	void cancel();

	boolean isCancelled();
}
