package zalderex.transfer.client.sync.review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zalderex.transfer.client.core.BrowsableTransfer;
import zalderex.transfer.client.core.TransferErrorListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferStateListener;
import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.sync.ItemCheck;
import zalderex.transfer.client.sync.SyncDiff;
import zalderex.transfer.client.sync.SyncProgress;
import zalderex.transfer.client.sync.SyncResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SyncTransfer
 * Compares a local and a remote folder, hands the diff to its listeners for review, then makes the
 * target side like the source side: folders, one transfer, deletes. Items are TFiles named by their
 * path relative to the folders.
 */
public class SyncTransfer implements TransferListener, TransferErrorListener
{

  private static final Log LOG = LogFactory.getLog(SyncTransfer.class);

  // the indexes of lists()
  private static final int ADDED = 0;
  private static final int CHANGED = 1;
  private static final int CONFLICTS = 2;
  private static final int FOLDERS = 3;
  private static final int DELETES = 4;

  private TransferSystem upload;
  private TransferSystem download;
  private List listeners = new ArrayList();
  private HashMap mode = null;
  private RemoteBrowser localBrowser;
  private RemoteBrowser remoteBrowser;
  private SyncResult result = null;
  private SyncDiff diff = null;
  private boolean errors = false;

  // the transfer waited for, its end state and its failed files (name to message)
  private TransferSystem running = null;
  private int endState;
  private HashMap failed = new HashMap();

  /**
   * @param upload the system that transfers local files to the remote folder
   * @param download the system that transfers remote files to the local folder
   */
  public SyncTransfer( TransferSystem upload, TransferSystem download )
  {
    this.upload = upload;
    this.download = download;
  }

  /**
   * @param listener shown each step
   */
  public void addSyncListener( SyncListener listener )
  {
    listeners.add( listener );
  }

  /**
   * @param mode the review mode handed with each step ("sync.report")
   */
  public void setMode( HashMap mode )
  {
    this.mode = mode;
  }

  /**
   * Lists both folders, builds the diff and hands it for review; the review runs or closes it.
   * @param side 1: the remote folder is made like the local one; 0: the local like the remote
   * @param recurse compare the subfolders too
   * @param delete delete what only the target side holds
   * @param inc not used
   * @param localProgress not used
   * @param remoteProgress not used
   * @param sessionId not used
   */
  public void synchronize( RemoteBrowser localBrowser, TFile localRoot, RemoteBrowser remoteBrowser, TFile remoteRoot,
      int side, boolean recurse, boolean delete, int inc,
      SyncProgress localProgress, SyncProgress remoteProgress, String sessionId )
  {
    this.localBrowser = localBrowser;
    this.remoteBrowser = remoteBrowser;
    result = new SyncResult( localRoot.getPath(), localRoot, remoteRoot, side );
    diff = new SyncDiff( localRoot.getPath() + " - " + remoteRoot.getPath(), localRoot, remoteRoot );
    fire( ReviewAction.SYNC_START );
    fire( ReviewAction.DIFF_START );
    Map local = new TreeMap();
    Map remote = new TreeMap();
    try
    {
      fire( ReviewAction.DIFF_STATUS );
      list( localBrowser, localRoot, "", recurse, local );
      fire( ReviewAction.DIFF_STATUS );
      list( remoteBrowser, remoteRoot, "", recurse, remote );
      if ( result.isCancelled() )
      {
        diff.setMessage( "Cancelled" );
      }
      else
      {
        compare( side == 1 ? local : remote, side == 1 ? remote : local,
            side == 1 ? remoteRoot : localRoot, recurse, delete, lists( side ) );
        diff.setComplete( true );
      }
    }
    catch( Exception e )
    {
      LOG.error( e.getMessage(), e );
      diff.setMessage( String.valueOf( e.getMessage() ) );
    }
    diff.setLocalCount( local.size() );
    diff.setRemoteCount( remote.size() );
    fire( ReviewAction.DIFF_END );
    // an incomplete diff is closed by the review at once, and finishSync reports a failed listing
    fire( ReviewAction.REVIEW );
  }

  /**
   * Puts the entries of a folder (and with recurse of its subfolders) under their relative paths.
   */
  private void list( RemoteBrowser browser, TFile dir, String prefix, boolean recurse, Map tree ) throws Exception
  {
    List files = browser.listFiles( dir );
    for ( int i = 0; i < files.size() && !result.isCancelled(); i++ )
    {
      TFile file = (TFile) files.get( i );
      tree.put( prefix + file.getName(), file );
      if ( recurse && file.getDirectoryType() == 1 )
      {
        list( browser, file, prefix + file.getName() + "/", recurse, tree );
      }
    }
  }

  /**
   * Fills the five lists of one side from the two trees.
   */
  private static void compare( Map source, Map target, TFile targetRoot, boolean recurse, boolean delete, List[] lists )
  {
    Iterator iter = source.entrySet().iterator();
    while ( iter.hasNext() )
    {
      Map.Entry e = (Map.Entry) iter.next();
      String rel = (String) e.getKey();
      TFile s = (TFile) e.getValue();
      TFile t = (TFile) target.get( rel );
      if ( s.getDirectoryType() == 1 )
      {
        if ( recurse && t == null )
        {
          lists[FOLDERS].add( item( join( targetRoot, rel ), rel, s ) );
        }
      }
      else if ( t == null )
      {
        lists[ADDED].add( item( s.getPath(), rel, s ) );
      }
      else if ( s.getSize() != t.getSize() )
      {
        lists[t.getLastModified() > s.getLastModified() ? CONFLICTS : CHANGED].add( item( s.getPath(), rel, s ) );
      }
    }
    iter = target.entrySet().iterator();
    while ( delete && iter.hasNext() )
    {
      Map.Entry e = (Map.Entry) iter.next();
      String rel = (String) e.getKey();
      TFile t = (TFile) e.getValue();
      int slash = rel.lastIndexOf( '/' );
      // what a deleted folder holds goes with it
      boolean parentDeleted = slash > 0 && !source.containsKey( rel.substring( 0, slash ) );
      if ( !source.containsKey( rel ) && !parentDeleted && ( recurse || t.getDirectoryType() != 1 ) )
      {
        lists[DELETES].add( item( t.getPath(), rel, t ) );
      }
    }
  }

  private static TFile item( String path, String rel, TFile file )
  {
    return new TFile( path, rel, file.getLastModified(), file.getSize(), file.getDirectoryType() )
    {
    };
  }

  private static String join( TFile dir, String rel )
  {
    return dir.getPath().endsWith( "/" ) ? dir.getPath() + rel : dir.getPath() + "/" + rel;
  }

  /**
   * @return added, changed, conflicts, folders, deletes of the side
   */
  private List[] lists( int side )
  {
    if ( side == 1 )
    {
      return new List[] { diff.getUploadsAdded(), diff.getUploadsChanged(), diff.getUploadConflicts(),
          diff.getRemoteFolders(), diff.getRemoteDeletes() };
    }
    return new List[] { diff.getDownloadsAdded(), diff.getDownloadsChanged(), diff.getDownloadConflicts(),
        diff.getLocalFolders(), diff.getLocalDeletes() };
  }

  /**
   * Creates the folders, transfers the added and changed files, deletes, then reports.
   * Conflicts are left alone.
   * @param result the synchronization
   * @param diff what synchronize found
   */
  public void runSync( SyncResult result, SyncDiff diff )
  {
    this.result = result;
    this.diff = diff;
    List[] lists = lists( result.getSide() );
    RemoteBrowser target = result.getSide() == 1 ? remoteBrowser : localBrowser;
    for ( int i = 0; i < lists[FOLDERS].size() && !result.isCancelled(); i++ )
    {
      TFile dir = (TFile) lists[FOLDERS].get( i );
      check( dir, target.createDirectory( dir ) ? null : "Cannot create the folder" );
    }
    List files = new ArrayList( lists[ADDED] );
    files.addAll( lists[CHANGED] );
    if ( files.size() > 0 && !result.isCancelled() )
    {
      transfer( files );
    }
    for ( int i = 0; i < lists[DELETES].size() && !result.isCancelled(); i++ )
    {
      TFile file = (TFile) lists[DELETES].get( i );
      check( file, target.deleteFile( file, true ) ? null : "Cannot delete" );
    }
    finishSync( result.getDirectory(), true );
  }

  /**
   * Runs one transfer of the files through the side's system and waits for its end.
   */
  private void transfer( List files )
  {
    TransferSystem system = upload;
    HashMap dynamic;
    if ( result.getSide() == 1 )
    {
      dynamic = system.getParameters( "dynamic" );
      dynamic.put( "account", result.getRemoteFile().getPath() );
    }
    else
    {
      system = download;
      if ( system instanceof BrowsableTransfer )
      {
        ( (BrowsableTransfer) system ).setBrowser( remoteBrowser );
      }
      dynamic = system.getParameters( "dynamic" );
      dynamic.put( "account", result.getLocalFile().getPath() );
      dynamic.put( "localfolder", result.getLocalFile().getPath() );
    }
    system.addTransferListener( this );
    system.addTransferErrorListener( this );
    system.setFiles( files );
    synchronized ( this )
    {
      running = system;
      system.start();
      try
      {
        while ( running != null )
        {
          wait();
        }
      }
      catch( InterruptedException e )
      {
        LOG.error( e.getMessage(), e );
        return;
      }
    }
    for ( int i = 0; i < files.size(); i++ )
    {
      TFile file = (TFile) files.get( i );
      // a failure without a file name fails them all
      String message = (String) failed.get( failed.containsKey( file.getName() ) ? file.getName() : null );
      if ( message != null || endState != TransferStateListener.CANCELLED )
      {
        check( file, message );
      }
    }
  }

  /**
   * @param message null when the item was done, else why it failed
   */
  private void check( TFile item, String message )
  {
    if ( message != null )
    {
      errors = true;
    }
    diff.setItemCheck( item, new ItemCheck( message == null ? 0 : 1, message == null ? "Done" : message ) );
  }

  /**
   * Ends a synchronization: when it ran, the listeners get the REPORT, or ERRORS when an item failed;
   * when its listing failed, ERRORS with the diff's message.
   * @param directory the synchronized directory
   * @param done false when it was closed without running
   */
  public void finishSync( String directory, boolean done )
  {
    if ( done )
    {
      fire( errors ? ReviewAction.ERRORS : ReviewAction.REPORT );
    }
    else if ( !diff.isComplete() && diff.getMessage() != null && !result.isCancelled() )
    {
      fire( ReviewAction.ERRORS );
    }
  }

  /**
   * Stops the listing or the running synchronization and its transfer.
   */
  public synchronized void cancel()
  {
    if ( result != null )
    {
      result.setCancelled( true );
    }
    if ( running != null )
    {
      running.cancel();
    }
  }

  private void fire( int type )
  {
    List diffs = new ArrayList();
    diffs.add( diff );
    ReviewAction action = new ReviewAction( type, result, diff, diffs, new ReviewDecision(), mode );
    for ( int i = 0; i < listeners.size(); i++ )
    {
      ( (SyncListener) listeners.get( i ) ).handleReview( action );
    }
  }

  /**
   * The toolbar shows the progress; nothing to do here.
   */
  public void transferProgress( TransferSystem source, String file, long done, long total )
  {
  }

  /**
   * Records a failed file of the transfer waited for.
   */
  public synchronized void transferError( TransferSystem source, String file, String message )
  {
    if ( source == running )
    {
      failed.put( file, message );
    }
  }

  /**
   * Wakes runSync when the transfer it waits for ends.
   */
  public synchronized void transferEnded( TransferSystem source, int state, String message )
  {
    if ( source == running )
    {
      endState = state;
      running = null;
      notifyAll();
    }
  }
}
