package zalderex.transfer.client.sync.review;

/**
 * ReviewDecision
 * The user's answer to a review: 1 proceed, 0 close.
 */
public class ReviewDecision
{

  private volatile int result = 0;

  public int getResult()
  {
    return result;
  }

  public void setResult( int result )
  {
    this.result = result;
  }
}
