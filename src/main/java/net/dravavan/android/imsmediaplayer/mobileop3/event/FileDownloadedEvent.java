/*
 * Has no fields, so the instance is a bare signal with no payload.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class FileDownloadedEvent {
  
  public FileDownloadedEvent(){
  }
}
