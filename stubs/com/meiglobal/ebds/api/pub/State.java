/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

public enum State {
    Disconnected, Connecting, Idling, Accepting, Escrow, Stacking, Stacked, Returning, Returned,
    Rejected, CalibrateStart, Calibrating, DownloadStart, DownloadRestart, Downloading, Failed,
    Jammed, Stalled, PupEscrow
}
