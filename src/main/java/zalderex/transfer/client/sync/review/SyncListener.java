package zalderex.transfer.client.sync.review;

/**
 * SyncListener
 * Shown each step of a synchronization.
 */
public interface SyncListener
{

  /**
   * @param reviewAction the step
   */
  public void handleReview( ReviewAction reviewAction );
}
