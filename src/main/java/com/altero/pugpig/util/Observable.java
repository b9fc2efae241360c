/*
 * Observed objects register observers per key path and announce changes with will/did calls.
 * ObservationManager holds the registrations for one object; on a did call it calls every matching
 * Observer with that object and a change dictionary, and on a will call only those registered with
 * OPTION_PRIOR.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Key-value observing: observers are told when an observed key changes.
 */
public interface Observable {

	/** Observers registered with this option are also told before the change. */
	int OPTION_PRIOR = 8;

	void addObserver(Object argObserver, String argKeyPath, int argOptions, Object argContext);

	void removeObserver(Object argObserver, String argKeyPath);

	void willChangeValueForKey(String argKeyPath);

	void didChangeValueForKey(String argKeyPath);

	interface Observer {
		void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context);
	}

	/**
	 * Keeps the observations of one observed object and tells its observers of each change.
	 */
	class ObservationManager {
		private final Object observed;
		/**
		 * Each entry is {observer, key path, options, context}; duplicates are kept and each is
		 * notified.
		 */
		private final ArrayList<Object[]> observations = new ArrayList<>();

		public ObservationManager(Object observed) {
			this.observed = observed;
		}

		public void addObserver(Object argObserver, String argKeyPath, int argOptions, Object argContext) {
			observations.add(new Object[]{argObserver, argKeyPath, argOptions, argContext});
		}

		public void removeObserver(Object argObserver, String argKeyPath) {
			// Walks backwards so a removal does not skip the next entry; every registration of
			// that observer for that path goes, with the observer compared by identity.
			for (int i = observations.size() - 1; i >= 0; i--) {
				if (observations.get(i)[0] == argObserver && observations.get(i)[1].equals(argKeyPath)) {
					observations.remove(i);
				}
			}
		}

		public void willChangeValueForKey(String argKeyPath) {
			notifyObservers(argKeyPath, true);
		}

		public void didChangeValueForKey(String argKeyPath) {
			notifyObservers(argKeyPath, false);
		}

		private void notifyObservers(String keyPath, boolean prior) {
			// Iterates a copy, so an observer may add or remove registrations from inside its
			// callback.
			for (Object[] observation : new ArrayList<>(observations)) {
				// A registered object that is not an Observer is kept but never called.
				if (observation[1].equals(keyPath) && (!prior || ((int) observation[2] & OPTION_PRIOR) != 0)
						&& observation[0] instanceof Observer) {
					Dictionary change = new Dictionary();
					if (prior) {
						change.put("notificationIsPrior", true);
					}
					((Observer) observation[0]).observeValueForKeyPath(keyPath, observed, change, observation[3]);
				}
			}
		}
	}
}
