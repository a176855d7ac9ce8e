package zalderex.transfer.client.sync.review;

import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.sync.SyncDiff;
import zalderex.transfer.client.sync.SyncResult;

/**
 * ReviewAction
 * A step of a synchronization, handed to its SyncListeners.
 */
public class ReviewAction
{

  public static final int SYNC_START     = 1;
  public static final int DIFF_START     = 2;
  public static final int DIFF_STATUS    = 3;
  public static final int DIFF_END       = 4;
  public static final int REVIEW         = 5;
  public static final int DETAILS        = 6;
  public static final int DETAILS_HIDDEN = 7;
  public static final int REPORT         = 8;
  public static final int REPORT_DIFF    = 9;
  public static final int ERRORS         = 10;
  public static final int ERRORS_FINAL   = 11;
  public static final int CANCEL_SHOW    = 12;
  public static final int CANCEL_HIDE    = 13;

  private int type;
  private SyncResult result;
  private SyncDiff diff;
  private List diffs;
  private ReviewDecision decision;
  private HashMap mode;

  /**
   * @param type SYNC_START, DIFF_START, ...
   * @param result the synchronization
   * @param diff its diff, or null
   * @param diffs the diffs of a report, or null
   * @param decision the user's answer to a review, or null
   * @param mode the explorer's transferuiparam map
   */
  public ReviewAction( int type, SyncResult result, SyncDiff diff, List diffs, ReviewDecision decision, HashMap mode )
  {
    this.type = type;
    this.result = result;
    this.diff = diff;
    this.diffs = diffs;
    this.decision = decision;
    this.mode = mode;
  }

  public int getType()
  {
    return type;
  }

  public SyncResult getResult()
  {
    return result;
  }

  public SyncDiff getDiff()
  {
    return diff;
  }

  public List getDiffs()
  {
    return diffs;
  }

  public ReviewDecision getDecision()
  {
    return decision;
  }

  public HashMap getMode()
  {
    return mode;
  }
}
