// Stand-in for ExoPlayer r1's upstream.TransferListener: told when a data source starts, moves bytes and ends.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
