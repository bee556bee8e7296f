package net.dravavan.android.imsmediaplayer.mobileop3.model;

import java.io.Serializable;

/**
 * Reply to LogServer.sendLogs; LogService only tells success from failure, so it holds nothing.
 */
public class SendLogsResult implements Serializable {
}
