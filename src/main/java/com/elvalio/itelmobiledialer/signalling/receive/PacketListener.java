package com.elvalio.itelmobiledialer.signalling.receive;

/**
 * Marks a signalling socket manager, as handed to the receive threads.
 */
public interface PacketListener {
}
