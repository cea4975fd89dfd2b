/*
 * Contract for delivering a built TrackMessage as a lazy Operation.
 */
package com.torronix.ratpack.usertracking.segment;

import ratpack.exec.Operation;

public interface TrackMessageSender {

    Operation sendTrackMessage(TrackMessage trackMessage);

}
