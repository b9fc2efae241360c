package com.altero.pugpig.net.pushnotification;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Implemented by a push provider that sees incoming messages first; true consumes the message.
 */
public interface KGFirebaseEvents {

	boolean handleOnMessageReceived(RemoteMessage remoteMessage);
}
