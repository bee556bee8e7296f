/*
 * Has no fields, so posting an instance is the whole signal.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class ConnectionChangeEvent {

}
