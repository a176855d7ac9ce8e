/*
 * Turns synchronization events into Swing dialogs and HTML reports. dispatch receives each
 * ReviewAction and picks a handler by its type. DIFF_START and DIFF_STATUS open a cancellable
 * progress dialog, kept in the dialog field. REVIEW closes that dialog, asks the user whether to
 * proceed, then either starts runSync on a new thread or calls finishSync. REPORT and ERRORS
 * render the diffs with buildReportHtml and appendItems. Dialog work is moved onto the event
 * dispatch thread when the caller is elsewhere, so the shared dialog field is only read or written
 * there.
 */
package zalderex.transfer.client.sync.review;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.sync.ItemCheck;
import zalderex.transfer.client.sync.SyncDiff;
import zalderex.transfer.client.sync.SyncResult;
import zalderex.transfer.client.explorer.ExplorerTransferUI;
import zalderex.transfer.client.explorer.core.TFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncReviewPanel
{
  
  /**
   * The logger is keyed on the ExplorerTransferUI class, not this class. It is only used to record
   * a MessageFormat failure in buildReportHtml.
   */
  private static final Log log = LogFactory.getLog(ExplorerTransferUI.class);
  
  // ********************* members

  private ExplorerTransferUI transferUI = null;
  /**
   * The one progress dialog currently open. showDiffDialogNow replaces it, and disposeDialog
   * clears it; both run on the event dispatch thread.
   */
  private JDialog dialog = null;
  
  /**
   * When true, buildReportHtml shortens item paths by removing the local root's parent folder or
   * the remote root from each path.
   */
  private boolean relativePaths = false;

  // ********************* public methods
  
  public SyncReviewPanel( ExplorerTransferUI aTransferUI )
  {
    transferUI = aTransferUI;
  }

  public boolean getRelativePaths()
  {
    return relativePaths; 
  }
 
  public void setRelativePaths( boolean relativePaths )
  {
    this.relativePaths = relativePaths;  
  }
  
  /**
   * Routes one action to the dialog that matches its type. A null action is ignored, and so are
   * the DETAILS, DETAILS_HIDDEN, CANCEL_SHOW and CANCEL_HIDE types.
   */
  public void dispatch( ReviewAction arg )
  {
    if ( arg == null || transferUI == null )
    {
      return;
    }
    else if ( arg.getType() == ReviewAction.SYNC_START )
    {
      transferUI.updateProgress( null, false, false, "" );
    }
    else if ( arg.getType() == ReviewAction.DIFF_START )
    {
      SyncResult result = arg.getResult();
      
      String title = transferUI.getResource( "panel.sync.process.diff.title" );
      // Every title built here formats the directory into the same title pattern. A null directory
      // becomes an empty string so the title shows no literal null.
      String dir = result.getDirectory(); // dir
      if ( dir == null ) 
      {
        dir = "";
      }
      title = MessageFormat.format( title, dir );
      
      String message = transferUI.getResource( "panel.sync.process.diff.label" );
      
      // The remote path goes through pathOf, so a missing remote file prints as "null" instead of
      // throwing; getLocalFile is called without any null check.
      message = MessageFormat.format( message, String.valueOf( result.getLocalFile().getFullPath() ), 
        String.valueOf( pathOf( result.getRemoteFile() ) ) );
      
      transferUI.updateProgress( null, true, true, "" ); 

      // show a cancellable progress dialog while the diff is gathered
      showDiffDialog( title, message, result );
    }
    else if ( arg.getType() == ReviewAction.REVIEW )
    {
      // result is used inside the anonymous Thread below, so it must stay effectively final.
      SyncResult result = arg.getResult();
      SyncDiff diff = arg.getDiff();
      ReviewDecision decision = arg.getDecision();
      HashMap mode = arg.getMode();

      transferUI.updateProgress( null, false, false, "" );
      
      // one can have a current sync report dialog still open here                      
      closeDialog();

      // This call blocks until the user answers the modal dialog, or returns at once when no
      // dialog is needed. The decision is read only after it returns.
      showReviewReport( result, diff, decision, mode );
      
      // Result 1 means proceed. Any other value, including 0 from "close", ends the sync for this
      // directory with a false flag.
      if ( decision.getResult() == 1 )
      {
        // run the synchronization in a separate thread
        new Thread()
        {
          @Override
          public void run()
          {
            transferUI.getSyncTransfer().runSync( result, diff );
          }
        }.start();
      }
      else
      {
        transferUI.getSyncTransfer().finishSync( result.getDirectory(), false);
      }
    }
    else if ( arg.getType() == ReviewAction.DIFF_STATUS )
    {
      SyncResult result = arg.getResult();
      
      String title = transferUI.getResource( "panel.sync.process.diff.title" );
      String dir = result.getDirectory(); // dir
      if ( dir == null ) 
      {
        dir = "";
      }
      title = MessageFormat.format( title, dir );
      
      String message = "";
      String sgroup = "";
      // Side 1 describes local operations and names the local root; side 0 describes remote
      // operations and names the remote path. For any other side, message stays empty, so the
      // dialog shows no text.
      if ( result.getSide() == 1 )
      {
        message = transferUI.getResource( "panel.sync.process.local.operations" );
        sgroup = String.valueOf( result.getLocalFile().getFullPath() );
      }
      else if ( result.getSide() == 0 )
      {
        message = transferUI.getResource( "panel.sync.process.remote.operations" );
        sgroup = String.valueOf( pathOf( result.getRemoteFile() ) );
      }
      
      message = MessageFormat.format( message, sgroup );
      
      showDiffDialog( title, message, result );
    }
    else if ( arg.getType() == ReviewAction.DIFF_END )
    {
      // close a minimal report dialog
      closeDialog();
    }
    else if ( arg.getType() == ReviewAction.DETAILS )
    {
      // nothing to show
    }
    else if ( arg.getType() == ReviewAction.DETAILS_HIDDEN )
    {
      // nothing to show
    }
    else if ( arg.getType() == ReviewAction.REPORT || arg.getType() == ReviewAction.REPORT_DIFF )
    {
      List errors = null;

      // A list of diffs is used first. A single diff is wrapped in a one-element list so
      // showReviewList handles both cases the same way. If neither is set, no dialog is shown.
      if ( arg.getDiffs() != null )
      {
        errors = arg.getDiffs();
      }
      else if ( arg.getDiff() != null )
      {
        errors = new ArrayList();
        errors.add( arg.getDiff() );
      }
      
      ReviewDecision decision = arg.getDecision();
      HashMap mode = arg.getMode();
      
      if ( errors != null && errors.size() > 0 ) 
      {
        showReviewList( errors, decision, mode );
      } 
    }
    else if ( arg.getType() == ReviewAction.ERRORS || arg.getType() == ReviewAction.ERRORS_FINAL )
    { 
      // ERRORS and ERRORS_FINAL take only the list of diffs. A lone diff is not looked at here.
      List errors = arg.getDiffs();
      ReviewDecision decision = arg.getDecision();
      HashMap mode = arg.getMode();
      
      if ( errors != null && errors.size() > 0 ) 
      {
        showReviewList( errors, decision, mode );
      } 
    }
    else if ( arg.getType() == ReviewAction.CANCEL_SHOW )
    {
      // nothing to show
    }
    else if ( arg.getType() == ReviewAction.CANCEL_HIDE )
    {
      // nothing to show
    }
  }
  
  // ********************* event dispatch

  protected void showReviewReport( SyncResult result, SyncDiff diff, ReviewDecision decision,
      HashMap mode )
  {
    int size = 0;
    
    // Report-before is the default. Only the value "reportafter" for "sync.report" skips the
    // question and proceeds at once.
    boolean reportbefore = true;
    
    // ui mode
    if ( mode != null )
    {
      if ( "reportafter".equals( mode.get( "sync.report" ) ) )
      {
        reportbefore = false;
      }
    }
    
    // An incomplete or missing diff is never offered for proceeding. The decision becomes 0 even
    // when the mode would skip the report.
    if ( diff == null || diff.isComplete() == false )
    {
      // no report if no diff
      decision.setResult( 0 );
      return;
    }
    
    if ( reportbefore == true )
    {
      String message = null;
      // Only the operations of the active side are counted. For example, with side 1, 2 remote
      // deletes, 0 folders, 1 conflict, 3 changed and 4 added uploads, size is 10 and the proceed
      // button is shown.
      if ( result.getSide() == 1 )
      {
        size = diff.getRemoteDeletes().size() + diff.getRemoteFolders().size() + diff.getUploadConflicts().size() 
            + diff.getUploadsChanged().size() + diff.getUploadsAdded().size();  
      }
      else if ( result.getSide() == 0 )
      {
        size = diff.getLocalDeletes().size() + diff.getLocalFolders().size() + diff.getDownloadConflicts().size() 
            + diff.getDownloadsChanged().size() + diff.getDownloadsAdded().size();  
      }
      
      if ( size > 0 )
      {
        String warn = "";
        
        if ( result.getSide() == 1 )
        {
          // The warning text is added only when the target side reports no existing entries yet
          // has files to add or change. For example, remote count 0 with 5 uploads added produces
          // the empty-remote warning.
          if ( diff.getRemoteCount() <= 0 && 
              ( diff.getUploadsAdded().size() + diff.getUploadsChanged().size() ) > 0 ) 
          {
            warn = transferUI.getResource( "panel.sync.process.review.report.warn.empty.remote" );
          }
          String msg = transferUI.getResource( "panel.sync.process.review.report.mirror.remote" );
          // The pattern gets ten arguments in a fixed order: five operation counts, then local
          // root and local count, then remote root and remote count, then the warning. The
          // local-side branch below keeps the same order.
          message = MessageFormat.format( msg, String.valueOf( diff.getRemoteDeletes().size() ), 
              String.valueOf( diff.getRemoteFolders().size() ), String.valueOf( diff.getUploadConflicts().size() ), 
              String.valueOf( diff.getUploadsChanged().size() ), String.valueOf( diff.getUploadsAdded().size() ),              
              String.valueOf( diff.getLocalRoot().getFullPath() ), 
              String.valueOf( diff.getLocalCount() ), 
              String.valueOf( pathOf( diff.getRemoteRoot() ) ),
              String.valueOf( diff.getRemoteCount() ),
              warn ); 
        }
        else if ( result.getSide() == 0 )
        {
          if ( diff.getLocalCount() <= 0 && 
              ( diff.getDownloadsAdded().size() + diff.getDownloadsChanged().size() ) > 0 ) 
          {
            warn = transferUI.getResource( "panel.sync.process.review.report.warn.empty.local" );
          }
          String msg = transferUI.getResource( "panel.sync.process.review.report.mirror.local" );
          message = MessageFormat.format( msg, String.valueOf( diff.getLocalDeletes().size() ), 
              String.valueOf( diff.getLocalFolders().size() ), String.valueOf( diff.getDownloadConflicts().size() ), 
              String.valueOf( diff.getDownloadsChanged().size() ), String.valueOf( diff.getDownloadsAdded().size() ),              
              String.valueOf( diff.getLocalRoot().getFullPath() ), 
              String.valueOf( diff.getLocalCount() ),
              String.valueOf( pathOf( diff.getRemoteRoot() ) ),
              String.valueOf( diff.getRemoteCount() ),
              warn );  
        }
      }
      else
      {
        // With nothing to do, the dialog only names both roots.
        String msg = transferUI.getResource( "panel.sync.process.review.report.nodiff" );
        message = MessageFormat.format( msg, String.valueOf( diff.getLocalRoot().getFullPath() ),
          String.valueOf( pathOf( diff.getRemoteRoot() ) ) );
      }
      
      String title = transferUI.getResource( "panel.sync.process.review.title" );      
      String dir = result.getDirectory(); // dir
      if ( dir == null ) 
      {
        dir = "";
      }
      title = MessageFormat.format( title, dir );
      
      String[] options = null;
      
      // With no changes, only "close" is offered. Closing then sets the decision to 0, and nothing
      // is synchronized.
      if ( size > 0 )
      {
        options = new String[2];
        options[0] = transferUI.getResource( "panel.sync.process.review.proceed" );
        options[1] = transferUI.getResource( "panel.sync.process.review.close" );        
      }
      else
      {
        // no differences: only an information report with a close option
        options = new String[1];
        options[0] = transferUI.getResource( "panel.sync.process.review.close" );
      }
      
      JOptionPane optionPane = new JOptionPane( message, JOptionPane.INFORMATION_MESSAGE, 
        JOptionPane.DEFAULT_OPTION, null,           
      options, options[0] ); 
      // createDialog returns a modal dialog, so setVisible blocks until a button is pressed or the
      // window is closed. The dialog is disposed afterwards because it is not kept.
      JDialog dialog = optionPane.createDialog( transferUI, title );    
      dialog.setVisible( true );
      dialog.dispose();
      // The chosen button label is compared with freshly loaded resource strings. Closing the
      // window leaves the value null, which keeps the decision as it was before this call.
      Object selectedcmd = optionPane.getValue();
      
      if ( selectedcmd != null )
      {
        if ( selectedcmd.equals( transferUI.getResource( "panel.sync.process.review.close" ) ) )
        {
          decision.setResult( 0 );
        }
        else if ( selectedcmd.equals( transferUI.getResource( "panel.sync.process.review.proceed" ) ) )
        {
          decision.setResult( 1 );
        }
      }
    }
    else
    {
      // In report-after mode the sync proceeds without asking.
      decision.setResult( 1 );
    }
  }

  // ********************* full report dialog

  protected void showReviewList( List errors, ReviewDecision decision, 
      HashMap mode )
  {
    if ( SwingUtilities.isEventDispatchThread() )
    {
      showReviewDialog( errors, decision, mode );
    }
    else
    {
      SwingUtilities.invokeLater( new Runnable() 
      {
        public void run() 
        {
          showReviewDialog( errors, decision, mode );
        }           
      } );
    }
  }

  private void showReviewDialog( List errors, ReviewDecision decision, HashMap mode)
  {
    // An empty or null list shows nothing and leaves the decision untouched.
    if ( errors == null || errors.size() <= 0 )
    {
      // no error report if no error
      return;
    }
    
    // The defaults mirror showReviewReport: both reports are shown unless "sync.report" names the
    // other one. The value "reportbefore" suppresses this full report.
    boolean reportafter = true;
    
    // ui mode
    if ( mode != null )
    {
      if ( "reportbefore".equals( mode.get( "sync.report" ) ) )
      {
        reportafter = false;
      }
    }
    
    if ( reportafter == true )
    {
      String message = buildReportHtml( errors, transferUI, relativePaths );
      // strip internal hidden elements mark
      message = message.replaceAll( "<span class=\"hidden\">(.*?)</span>", "" );
      String title = transferUI.getResource( "panel.sync.process.review.title" );
      // This title is formatted with the current time, where the pre-sync review title is
      // formatted with the directory.
      title = MessageFormat.format( title, new Date().toString() ); 
      
      String[] options = new String[1];
      options[0] = transferUI.getResource( "panel.sync.process.review.close" );
      
      JOptionPane optionPane = new JOptionPane( message, JOptionPane.INFORMATION_MESSAGE, 
        JOptionPane.DEFAULT_OPTION, null,           
        options, options[0] ); 
      JDialog dialog = optionPane.createDialog( transferUI, title );  
      dialog.setVisible( true );
      dialog.dispose();
      
      // The user only acknowledges this report, so the decision is 1 in both branches.
      decision.setResult( 1 );
    }
    else
    {
      decision.setResult( 1 );
    }
  }

  /**
   * Builds one HTML document from a list of diffs. Each diff is formatted through an item
   * template, and the joined result is placed into the "{0}" slot of a style template. The method
   * is static and synchronized on the class, so concurrent builds run one at a time.
   */
  public static synchronized String buildReportHtml( List errors, 
      ExplorerTransferUI transferUI, boolean relativePaths )
  {
    String message;
    String style = transferUI.getResource( "panel.sync.process.review.report.full" );
    // This is the fallback body, used when the list is empty or no diff produces output.
    String itemnodiff = transferUI.getResource( "panel.sync.process.review.report.full.item.nodiff" );
    if ( errors != null && errors.size() > 0 )
    {
      String hiddenClass = "hidden";
      String shownClass = "unhidden";
      StringBuffer serrors = new StringBuffer();
      String sitem = transferUI.getResource( "panel.sync.process.review.report.full.item" );
      
      for ( Object oerror : errors )
      {
        // Every element must be a SyncDiff; any other element fails at this cast.
        SyncDiff diffof = (SyncDiff) oerror;
        int difsize = 0;
        // An incomplete diff is still listed if it carries a message, so that message can be shown
        // below its entry.
        if ( !diffof.isComplete() && diffof.getMessage() == null )
        {
          // show nothing
          continue;
        }
        
        // The total is computed only when all ten lists exist. If any is null, difsize stays 0 and
        // the no-difference text is appended.
        if ( ( diffof.getRemoteDeletes() != null && diffof.getRemoteFolders() != null && diffof.getUploadConflicts() != null 
          && diffof.getUploadsChanged() != null && diffof.getUploadsAdded() != null 
          && diffof.getLocalDeletes() != null 
          && diffof.getLocalFolders() != null && diffof.getDownloadConflicts() != null && diffof.getDownloadsChanged() != null 
          && diffof.getDownloadsAdded() != null ) )
        {
          difsize = diffof.getRemoteDeletes().size() + diffof.getRemoteFolders().size()
          + diffof.getUploadConflicts().size() + diffof.getUploadsChanged().size() + diffof.getUploadsAdded().size()                            
          + diffof.getLocalDeletes().size() + diffof.getLocalFolders().size() + diffof.getDownloadConflicts().size()
          + diffof.getDownloadsChanged().size() + diffof.getDownloadsAdded().size();
        }
        
        // Slot 0 holds the diff name. Then come eight groups of three slots: CSS class,
        // "checked/total" count, and HTML list. The groups are, in order: upload conflicts, remote
        // deletes, uploads added, uploads changed, download conflicts, local deletes, downloads
        // added, downloads changed. Every group starts hidden with count "0" and a single-space
        // body.
        String[] params = new String[25];
        params[0] = diffof.getName();  
        
        params[1] = hiddenClass;
        params[2] = "0";
        params[3] = " ";
        
        params[4] = hiddenClass;
        params[5] = "0";
        params[6] = " ";
        
        params[7] = hiddenClass;
        params[8] = "0";
        params[9] = " ";
        
        params[10] = hiddenClass;      
        params[11] = "0";
        params[12] = " ";
        
        params[13] = hiddenClass;
        params[14] = "0";
        params[15] = " ";
        
        params[16] = hiddenClass;
        params[17] = "0";
        params[18] = " ";
        
        params[19] = hiddenClass;
        params[20] = "0";
        params[21] = " ";
        
        params[22] = hiddenClass;
        params[23] = "0";
        params[24] = " ";
        
        // The source base keeps the local root's parent folder with its trailing slash. For
        // example, "/home/u/docs" becomes "/home/u/", so "/home/u/docs/a.txt" is listed as
        // "docs/a.txt". A root such as "/docs", whose only slash is at index 0, is left whole.
        String sourcepath = null;
        String destpath = null;
        if ( relativePaths )
        { 
          if ( diffof.getLocalRoot() != null )
          {
            sourcepath = diffof.getLocalRoot().getFullPath();
            int ci = sourcepath.lastIndexOf( "/" );
            if ( ci > 0 )
            {
              sourcepath = sourcepath.substring( 0, ci + 1 );
            }
          }
          
          if ( diffof.getRemoteRoot() != null )
          {
            destpath = diffof.getRemoteRoot().getFullPath();
            // A remote root of "/" is not stripped, because removing it would cut the first slash
            // out of every remote path.
            if ( destpath.equals( "/" ) )
            {
              destpath = null;
            }
          }
        }
        
        // Upload conflicts, uploads and local deletes are shortened with the local base; remote
        // deletes and downloads use the remote base. A non-empty list switches its group to the
        // "unhidden" class and fills in its count and items.
        if ( diffof.getUploadConflicts() != null && diffof.getUploadConflicts().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getUploadConflicts(), diffof, sitems, sourcepath );
          params[1] = shownClass;
          params[2] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getUploadConflicts().size() );
          params[3] = sitems.toString();
        }
      
        if ( diffof.getRemoteDeletes() != null && diffof.getRemoteDeletes().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getRemoteDeletes(), diffof, sitems, destpath );
          params[4] = shownClass;
          params[5] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getRemoteDeletes().size() );
          params[6] = sitems.toString();
        }
        
        if ( diffof.getUploadsAdded() != null && diffof.getUploadsAdded().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getUploadsAdded(), diffof, sitems, sourcepath );
          params[7] = shownClass;
          params[8] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getUploadsAdded().size() );
          params[9] = sitems.toString();
        }
        
        if ( diffof.getUploadsChanged() != null && diffof.getUploadsChanged().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getUploadsChanged(), diffof, sitems, sourcepath );
          params[10] = shownClass;
          params[11] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getUploadsChanged().size() );
          params[12] = sitems.toString();
        }
        
        if ( diffof.getDownloadConflicts() != null && diffof.getDownloadConflicts().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getDownloadConflicts(), diffof, sitems, destpath );
          params[13] = shownClass;
          params[14] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getDownloadConflicts().size() );
          params[15] = sitems.toString();
        }
      
        if ( diffof.getLocalDeletes() != null && diffof.getLocalDeletes().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getLocalDeletes(), diffof, sitems, sourcepath );
          params[16] = shownClass;
          params[17] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getLocalDeletes().size() );
          params[18] = sitems.toString();
        }
        
        if ( diffof.getDownloadsAdded() != null && diffof.getDownloadsAdded().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getDownloadsAdded(), diffof, sitems, destpath );
          params[19] = shownClass;
          params[20] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getDownloadsAdded().size() );
          params[21] = sitems.toString();
        }
        
        if ( diffof.getDownloadsChanged() != null && diffof.getDownloadsChanged().size() > 0 )
        {
          StringBuffer sitems = new StringBuffer();
          int checkedsize = appendItems( diffof.getDownloadsChanged(), diffof, sitems, destpath );
          params[22] = shownClass;
          params[23] = String.valueOf( checkedsize ) + "/" + String.valueOf( diffof.getDownloadsChanged().size() );
          params[24] = sitems.toString();
        }

        String erritem = null;
        // MessageFormat can reject a template. If it throws, each "{i}" is replaced literally and
        // in order by its parameter, and MessageFormat quoting rules are ignored.
        try
        {
          erritem = MessageFormat.format( sitem, params );
        }
        catch( Exception e )
        {
          log.error( e.getMessage(), e );
          // fall back to plain placeholder replacement
          erritem = sitem;
          int ci = 0;
          for ( int i = 0; i < params.length; i++ )
          {
            ci = erritem.indexOf( "{" + i + "}" );
            erritem = erritem.substring( 0, ci ) + params[i] + erritem.substring( ci 
                + ( String.valueOf( i ).length() + 2 ) );
          }
        }
        
        serrors.append( erritem );
        
        // A diff with no counted operations gets the no-difference text, followed by its message
        // in italics when it has one.
        if ( difsize == 0 )
        {
          String snodiff = transferUI.getResource( "panel.sync.process.review.report.full.item.nodiff" );
          String addon = diffof.getMessage();
          if ( addon != null && addon.length() > 0 )
          {
            snodiff += "<i>" + addon + "</i><br><br>";
          }
          serrors.append( snodiff );
        }
      }

      if ( serrors.length() > 0 )
      {
        itemnodiff = serrors.toString();
      }
    }

    // The body is spliced into the first "{0}" by index instead of through MessageFormat, so
    // braces and apostrophes elsewhere in the style template, such as CSS, stay as written.
    int bi = style.indexOf( "{0}" );
    message = style.substring( 0, bi ) + itemnodiff + style.substring( bi + 3 );
    
    return message;
  }
  
  /**
   * Appends a bulleted list of item paths and returns how many items have a check status of 0.
   * Items whose check status is nonzero get the error class. The count covers every item,
   * including those past the display limit.
   */
  private static int appendItems( List items, SyncDiff diffof, StringBuffer serrorsarg, String parentBase )
  {
    int checkedsize = 0;
    
    if ( items != null && items.size() > 0 )
    {
      serrorsarg.append( "<ul>" );
                
      int ei = 0;
      // At most 16 items are listed. For example, with 20 items, 18 of them checked, the output
      // has 16 entries plus a "..." entry, and the return value is 18.
      int elimit = 16;
      String sclass = "";
      for ( Object item : items ) 
      {
        ei++;
        String fpath = "";
        sclass = "";
        // Items can be path strings or TFile objects. Any other type is listed with an empty path.
        if ( item instanceof String )
        {
          fpath = (String) item;
        }
        if ( item instanceof TFile )
        {
          fpath = ( (TFile) item ).getFullPath();
        }          
                    
        if ( parentBase != null && parentBase.length() > 0 )
        {
          // Only the first case-insensitive match of the base is removed, wherever it appears in
          // the path.
          int ci = fpath.toLowerCase().indexOf( parentBase.toLowerCase() );
          if ( ci != -1 )
          {
            fpath = fpath.substring( 0, ci ) + fpath.substring( ci + parentBase.length() );
          }
        }

        if ( diffof != null )
        {
          // An item without an ItemCheck is neither counted nor marked as an error.
          ItemCheck result = diffof.getItemCheck( item );
          if ( result != null )
          {
            if ( result.getStatus() == 0 )
            {
              checkedsize++;
            }
            else
            {
              sclass = " class='error'";
            }
          }
        }

        if ( ei <= elimit )
        {
          serrorsarg.append( "<li" ).append( sclass ).append( ">" ).append( fpath ).append( 
            "</li>" );
        }
      }
      if ( ei > elimit )
      {
        // The "..." entry reuses the class of the last item in the list, not of any shown item.
        serrorsarg.append( "<li" ).append( sclass ).append( ">" ).append( "..." ).append( "</li>" );
      }      
      serrorsarg.append( "</ul>" );
    }
    
    return checkedsize;
  }
  
  // ********************* reviewable diff report is raised

  protected void showDiffDialog( String title, String message, SyncResult result )
  {
    if ( SwingUtilities.isEventDispatchThread() )
    {
      showDiffDialogNow( title, message, result );
    }
    else 
    {
      SwingUtilities.invokeLater( new Runnable() 
      {
        public void run() 
        {
          showDiffDialogNow( title, message, result );
        }           
      } );
    }
  }
  
  /**
   * Shows a modal dialog whose only button is cancel. The dialog is stored in the field so that
   * closeDialog can dispose it from a later DIFF_END or REVIEW action. Any earlier dialog is
   * disposed first, so at most one is tracked at a time.
   */
  private void showDiffDialogNow( String title, String message, SyncResult result )
  {
    Object selectedcmd = null;
    
    String[] options = new String[1];
    options[0] = transferUI.getResource( "popup.cancel" );
    
    JOptionPane optionPane = new JOptionPane( message, JOptionPane.INFORMATION_MESSAGE, 
      JOptionPane.DEFAULT_OPTION, null,           
      options, options[0] ); 
    if ( dialog != null )
    {
      dialog.dispose();
      dialog = null;
    }
    dialog = optionPane.createDialog( transferUI, title );    
    dialog.setVisible( true );
    // When the window's close button is used, the value is null and is treated as cancel. When the
    // dialog is disposed through closeDialog, the value is not the cancel label, so the sync is
    // not cancelled.
    Object selectedValue = optionPane.getValue();
    if ( selectedValue == null )
    {
      selectedcmd = options[0];
    }
    else
    {
      selectedcmd = selectedValue;
    }
    
    // closing the dialog or pressing cancel cancels the running diff
    if ( options[0].equals( selectedcmd ) )
    {
      result.setCancelled( true );
    }
  }

  // ********************* plain error message

  public static void showMessage( Component frame, String title, String message, 
      String closeCaller )
  {
    if ( SwingUtilities.isEventDispatchThread() )
    {
      showMessageNow( frame, title, message, closeCaller );
    }
    else 
    {
      SwingUtilities.invokeLater( new Runnable() 
      {
        public void run() 
        {
          showMessageNow( frame, title, message, closeCaller );
        }           
      } );
    }
  }
  
  private static void showMessageNow( Component frame, String title, String message, 
    String closeCaller )
  {
    String[] options = new String[1];
    options[0] = closeCaller;
    
    JOptionPane optionPane = new JOptionPane( message, JOptionPane.ERROR_MESSAGE, 
      JOptionPane.DEFAULT_OPTION, null,           
      options, options[0] ); 
    // A local dialog is used, so the tracked progress dialog is never replaced or closed here.
    JDialog dialogLocal = optionPane.createDialog( frame, title );  
    dialogLocal.setVisible( true );
    dialogLocal.dispose();
  }

  // ********************* cleaners
  
  protected void closeDialog()
  {
    if ( SwingUtilities.isEventDispatchThread() )
    {
      disposeDialog();
    }
    else 
    {
      SwingUtilities.invokeLater( new Runnable() 
      {
        public void run() 
        {
          disposeDialog();
        }           
      } );
    }
  }
  
  private void disposeDialog()
  {
    // The null check makes repeated closes harmless, for example a DIFF_END followed by a REVIEW.
    if ( dialog != null )
    {
      dialog.dispose();
      dialog = null;
    }
  }

  // ********************* helpers
  
  protected String pathOf( TFile file )
  {
    String rpath = null;
    if ( file != null )
    {
      rpath = file.getFullPath(); 
    }
    return rpath;
  }
}
