/*
 * Forwards each event it receives to its session's own listeners, keeping the same name and the
 * same old and new values; firePropertyChange drops the event when those values are equal and
 * non-null.
 */
package com.brarovia.tad.tools.qml.declarative.connection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Passes the subscriber's events on to the listeners of its session.
 */
final class DeclarativeSessionManagerDeclarativeSessionClosure implements PropertyChangeListener {
	private final DeclarativeSessionManager.DeclarativeSession session;

	DeclarativeSessionManagerDeclarativeSessionClosure(DeclarativeSessionManager.DeclarativeSession session) {
		this.session = session;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		session.pcs.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
	}
}
