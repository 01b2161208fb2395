/*
 * Tracks transfer progress in one direction and forwards byte counts to a listener. openTracker
 * hands out a SessionTracker whose counts start at zero. Its received and sended calls go through
 * this owner, which adds them to position only for the tracked direction and forwards them to the
 * listener in both directions. Totals passed to reportReceiveTotal or reportSendTotal are offset
 * by position before they reach the listener.
 */
package app.transfer;

import stream.ProgressListener;

public class ProgressTracker {
  private final ProgressListener listener;
  private final boolean downloading;
  // counts received bytes when downloading, sent bytes otherwise
  private long position;

  public ProgressTracker(ProgressListener listener, boolean downloading) {
    this.listener = listener;
    this.downloading = downloading;
  }

  static void notifyReceived(ProgressTracker tracker, long bytes) {
    tracker.recordReceived(bytes);
  }

  static void notifySent(ProgressTracker tracker, long bytes) {
    tracker.recordSent(bytes);
  }

  private void recordReceived(long bytes) {
    if (downloading) {
      position += bytes;
    }
    listener.received(bytes);
  }

  private void recordSent(long bytes) {
    if (!downloading) {
      position += bytes;
    }
    listener.sended(bytes);
  }

  public ProgressListener openTracker(long bytes) {
    if (downloading) {
      return new SessionTracker(this, bytes, position);
    } else {
      return new SessionTracker(this, position, bytes);
    }
  }


  public void reportReceiveTotal(long bytes) {
    if (downloading) {
      // With 4096 bytes already received, a session total of 1000 is reported as 5096.
      listener.setReceiveTotal(position + bytes);
    }
  }

  public void reportSendPos(long position) {
    if (!downloading) {
      // This replaces the running count instead of adding to it, and the listener gets the raw
      // position in either direction.
      this.position = position;
    }
    listener.setSendPos(position);
  }

  public void reportSendTotal(long bytes) {
    if (!downloading) {
      listener.setSendTotal(position + bytes);
    }
  }

  /**
   * A per-session view in which absolute positions are turned into deltas for the owner, while
   * totals pass straight through.
   */
  class SessionTracker implements ProgressListener {
    private ProgressTracker owner;
    private long sentBytes;
    private long receivedBytes;

    SessionTracker(ProgressTracker owner, long sent, long received) {
      this.owner = owner;
      this.sentBytes = 0;
      this.receivedBytes = 0;
      // Both counts are already zero, so these calls forward zero-byte deltas to the owner.
      setSendPos(0);
      setReceivePos(0);
    }

    @Override
    public void received(long bytes) {
      ProgressTracker.notifyReceived(owner, bytes);
      this.receivedBytes += bytes;
    }

    @Override
    public void sended(long bytes) {
      ProgressTracker.notifySent(owner, bytes);
      this.sentBytes += bytes;
    }

    @Override
    public void setReceivePos(long position) {
      // The delta is taken before received updates the count: at 300 received, setReceivePos(500)
      // forwards 200 and leaves receivedBytes at 500.
      received(position - this.receivedBytes);
    }

    @Override
    public void setReceiveTotal(long bytes) {
      owner.reportReceiveTotal(bytes);
    }

    @Override
    public void setSendPos(long position) {
      sended(position - this.sentBytes);
    }

    @Override
    public void setSendTotal(long bytes) {
      owner.reportSendTotal(bytes);
    }
  }
}
