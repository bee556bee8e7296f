/*
 * Has no fields, so posting an instance is the signal, with no data attached.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class RefreshMediaQueue {

}
