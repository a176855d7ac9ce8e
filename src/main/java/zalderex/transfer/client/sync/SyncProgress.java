package zalderex.transfer.client.sync;

/**
 * SyncProgress
 * The progress of listing one side of a synchronization; the explorer passes none.
 */
public class SyncProgress {
}
