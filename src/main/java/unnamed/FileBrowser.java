/*
 * Browses the device file system and previews picture files, with a worker thread doing all file
 * access. UI calls such as openSelected() set currentPath, pathHistory and a task code under the
 * object's lock and then notify. run() loops forever, handling task 0 (list roots), 1 (list a
 * directory) or 2 (load an image), resetting task to -1 afterwards, and otherwise waiting up to 30
 * seconds. Because task starts at 0, the first pass lists the roots. paint() draws either the
 * entry list (mode 0) or the image preview (mode 1), and the scroll methods move the selection or
 * the preview offsets depending on mode.
 */
package unnamed;

import com.quavovia.Roshan.Session;

import static com.quavovia.Roshan.Session.ALERT_ERROR;
import static com.quavovia.Roshan.Session.ALERT_INFO;
import static com.quavovia.Roshan.Session.font;
import static com.quavovia.Roshan.Session.getFontHeight;
import static com.quavovia.Roshan.Session.menu;
import static com.quavovia.Roshan.Session.screenHeight;
import static com.quavovia.Roshan.Session.screenWidth;
import static com.quavovia.Roshan.Session.titleBarHeight;
import static com.quavovia.Roshan.Resources.gradient;
import static com.quavovia.Roshan.Resources.drawDownArrow;
import static com.quavovia.Roshan.Resources.drawIcon;
import static com.quavovia.Roshan.Resources.drawLeftArrow;
import static com.quavovia.Roshan.Resources.drawPanel;
import static com.quavovia.Roshan.Resources.drawRightArrow;
import static com.quavovia.Roshan.Resources.drawSelectionBar;
import static com.quavovia.Roshan.Resources.drawUpArrow;
import static com.quavovia.Roshan.Resources.getColor;
import static com.quavovia.Roshan.Resources.getString;
import static com.quavovia.Roshan.Resources.fitText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Thread
{
    private Session owner;
    private int headerHeight;
    private int[] gradientColors;
    /**
     * FileEntry rows shown in list mode, rebuilt by run() for tasks 0 and 1.
     */
    private Vector entries;
    /**
     * Index into entries, kept within range by scrollUp and scrollDown and reset to 0 when a
     * directory is listed.
     */
    private int selectedIndex;
    private int lineHeight;
    /**
     * Height of the highlighted row, four pixels taller than the list font.
     */
    private int selectedHeight;
    /**
     * Preview scroll offsets in pixels, clamped by the scroll methods and reset to 0 after each
     * load.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Screen width minus one menu line height, which leaves a right-hand column for arrows;
     * horizontal scrolling also treats it as the visible preview width.
     */
    private int textWidth;
    /**
     * 0 shows the entry list and 1 shows the image preview.
     */
    public int mode;
    /**
     * Shown in preview mode while imageData is null; it becomes the error text when a load fails.
     */
    public String statusMessage;
    private Image previewImage;
    private String currentPath;
    /**
     * Stack of directories opened from the list. Its last element is the current directory, and a
     * size of 1 means the current directory is a root.
     */
    private Vector pathHistory;
    /**
     * Work code read by run(): 0 lists roots, 1 lists currentPath, 2 loads currentPath as an
     * image, and -1 is idle.
     */
    public int task;
    public byte[] imageData;

    /**
     * Fills the top lineHeight rows with a freshly computed gradient and centres the title within
     * them.
     */
    private void drawTitleBar( Graphics g, String title )
    {
     gradientColors = gradient( getColor( 62 ), getColor( 63 ), lineHeight );
     for ( int i = 0; i < lineHeight; i ++ )
     {
      g.setColor( gradientColors[ i ] );
      g.drawLine( 0, i, screenWidth + 1, i );  
     }
     g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
     g.setColor( getColor( 64 ) );
     g.drawString( title, screenWidth / 2, (lineHeight / 2) - (getFontHeight( g ) / 2), Graphics.HCENTER | Graphics.TOP );     
    }

    public final void paint( Graphics g )
    {
     drawPanel( g, 0, 0, 2, screenWidth, screenHeight, false, false );
     g.setClip( 2, 2, screenWidth - 4, screenHeight - 4 );
     g.setColor( getColor( 47 ) );

     // The selected row is placed at mid-screen and the other rows fill outward from it; with no
     // entries only the panel is drawn.
     if ( mode == 0 && entries.size() > 0 )
     {
      // selected entry is drawn centred, the others above and below it
      int y = (screenHeight / 2) - (selectedHeight / 2);
      drawSelectionBar( g, 2, 2 + textWidth, y, y + selectedHeight, getColor( 66 ), getColor( 67 ), getColor( 68 ) ); 

      drawIcon( g, ((FileEntry)entries.elementAt( selectedIndex )).type, 4, (screenHeight / 2) - 6, Graphics.LEFT | Graphics.TOP );

      g.setFont( font );
      g.setColor( getColor( 83 ) );
      // The label is fitted into textWidth minus 20 pixels and drawn 20 pixels from the left, past
      // the icon at x 4.
      g.drawString( fitText( ((FileEntry)entries.elementAt( selectedIndex )).label, textWidth - 8 - 12, g ), 4 + 16, (screenHeight / 2) - (g.getFont().getHeight() / 2), Graphics.LEFT | Graphics.TOP );
      g.setFont( menu.getFont() );

      if ( selectedIndex > 0 )
      {
       int offset = y;
       // Walks upward one lineHeight per entry and stops once a row reaches the title band.
       for ( int i = selectedIndex - 1; i >= 0; i -- )
       {
        offset -= lineHeight;
        drawIcon( g, ((FileEntry)entries.elementAt( i )).type, 4, offset, Graphics.LEFT | Graphics.TOP );
        g.setColor( getColor( 84 ) );
        g.drawString( fitText( ((FileEntry)entries.elementAt( i )).label, textWidth - 8 - 12, g ), 4 + 16, offset, Graphics.LEFT | Graphics.TOP );
        if ( offset <= lineHeight ) { break; }
       }
       drawUpArrow( g, screenWidth - (lineHeight / 2) - 4, y - 4 );
      }

      int offset = (screenHeight / 2) + (selectedHeight / 2);
      if ( selectedIndex < entries.size() - 1 )
      {
       // Walks downward and stops at the row that reaches the bottom lineHeight of the screen;
       // offset advances after the check, so that row is still drawn.
       for ( int i = selectedIndex + 1; i < entries.size(); i ++ )
       {
        drawIcon( g, ((FileEntry)entries.elementAt( i )).type, 4, offset, Graphics.LEFT | Graphics.TOP );
        g.setColor( getColor( 84 ) );
        g.drawString( fitText( ((FileEntry)entries.elementAt( i )).label, textWidth - 8 - 12, g ), 4 + 16, offset, Graphics.LEFT | Graphics.TOP );
        if ( offset >= screenHeight - lineHeight ) { break; }
        offset += lineHeight;
       }
       drawDownArrow( g, screenWidth - (lineHeight / 2) - 4, (screenHeight / 2) + (selectedHeight / 2) + 4 );
      }

      // The title bar is drawn last so it covers any row that extends into the top band.
      drawTitleBar( g, getString( 280 ) );
     }
     else
     if ( mode == 1 )
     {
      // The preview sits below the title line and is shifted by the scroll offsets; until
      // imageData arrives, the status text is shown instead.
      if ( imageData == null )
      {
        g.setColor( getColor( 48 ) );
        g.drawString( statusMessage, screenWidth / 2, (screenHeight / 2) - ((g.getFont().getHeight() + 4) / 2), Graphics.HCENTER | Graphics.TOP );
      }
      else 
      { g.drawImage( previewImage, -scrollX, lineHeight - scrollY, Graphics.LEFT | Graphics.TOP ); }

      drawTitleBar( g, getString( 292 ) );       

      if ( imageData != null )
      { 
       // An arrow appears only on a side with hidden content. The visible height is screenHeight
       // minus two line heights.
       if ( scrollY != 0 ) { drawUpArrow( g, textWidth + (lineHeight / 2), lineHeight + 4 ); }
       if ( scrollY + screenHeight - (lineHeight * 2) < previewImage.getHeight() ) { drawDownArrow( g, screenWidth - (lineHeight / 2 ), screenHeight - (lineHeight * 2) ); }
       if ( scrollX > 0 ) { drawLeftArrow( g, true, 2, screenHeight - (lineHeight * 2) + 6 ); }
       if ( scrollX + textWidth < previewImage.getWidth() ) { drawRightArrow( g, true, textWidth, screenHeight - (lineHeight * 2) + 6 ); }
      }
     }

     drawPanel( g, 0, headerHeight, 2, screenWidth, screenHeight - headerHeight );
    }

    /**
     * Only sizes and empty lists are set here; listing starts when the thread runs, because task
     * defaults to 0.
     */
    public FileBrowser( final Session session )
    {
     owner = session;
     lineHeight = menu.getFont().getHeight();
     headerHeight = titleBarHeight + 6;
     selectedHeight = font.getHeight() + 4;
     textWidth = screenWidth - lineHeight;
     mode = 0; 

     statusMessage = getString( 238 );
     entries = new Vector();
     pathHistory = new Vector();
    }

    /**
     * Moves the preview 20 pixels right, or only as far as the right edge when less remains. For
     * example, width 300, textWidth 220 and scrollX 70 leave 10, so scrollX becomes 80. Returns
     * whether it moved.
     */
    public final boolean scrollRight()
    {
     synchronized ( this )
     {
     if ( mode == 1 && previewImage != null && scrollX + textWidth < previewImage.getWidth() )
     {
      if ( previewImage.getWidth() - scrollX - textWidth <= 20 )
      { scrollX += previewImage.getWidth() - scrollX - textWidth; }
      else
      { scrollX += 20; }
      return true;
     }
     }
     return false;
    }

    /**
     * Moves 20 pixels left, clamped at 0, and returns true only in preview mode when the offset
     * was positive.
     */
    public final boolean scrollLeft()
    {
     synchronized ( this )
     {
     if ( mode == 1 && scrollX > 0 )
     {
      if ( scrollX > 20 )
      { scrollX -= 20; }
      else
      { scrollX = 0; }
      return true;
     }
     }
     return false;
    }

    /**
     * In list mode moves the selection up one row; in preview mode scrolls up 20 pixels, clamped
     * at 0.
     */
    public final void scrollUp()
    {
     synchronized ( this )
     {
     if ( mode == 0 )
     {
      if ( selectedIndex > 0 )
      { selectedIndex --; }
     }
     else
     if ( mode == 1 && scrollY > 0 )
     {
      if ( scrollY <= 20 )
      { scrollY = 0; }
      else
      { scrollY -= 20; }
     }

     }
    }

    public final void scrollDown()
    {
     synchronized ( this )
     {
     if ( mode == 0 )
     {
      if ( selectedIndex < entries.size() - 1 )
      { selectedIndex ++; }
     }
     else
     if ( mode == 1 )
      {
       // h is the image row just past the visible area. For example, with height 500, screenHeight
       // 320, lineHeight 20 and scrollY 200, h is 480; the remaining 20 is not below 20, so
       // scrollY becomes 220.
       int h = scrollY + screenHeight - (lineHeight * 2);
       if ( previewImage != null && previewImage.getHeight() > h )
       {
        if ( previewImage.getHeight() - h < 20 )
        { scrollY += previewImage.getHeight() - h; }
        else
        { scrollY += 20; }
       }
      }

     }
    }

    /**
     * Turns the selected entry into a task for run() and wakes it. notify() requires the lock that
     * this block holds.
     */
    public final void openSelected()
    {
     synchronized ( this )
     {
     // With no entries it shows a message and repaints without waking the worker.
     if ( entries.size() == 0 )
     {
      owner.showMessage( getString( 316 ), 43, getString( 152 ), ALERT_INFO, 1, -1 );
      owner.refresh( Integer.MAX_VALUE );
      return;
     }

     switch ( ((FileEntry)entries.elementAt( selectedIndex )).type )
     {
      // A directory entry is pushed onto the history and listed.
      case 32:
       currentPath = ((FileEntry)entries.elementAt( selectedIndex )).path;
       pathHistory.addElement( currentPath );   // traversal history
       task = 1;
       break;

      // For a parent entry, a null path means the current directory is a root, so the roots are
      // listed again. Otherwise the current directory is popped and the new last element is
      // listed. Such a path is non-null only when the history holds two or more entries, so at
      // least one entry remains after the pop.
      case 36:
       if ( ((FileEntry)entries.elementAt( selectedIndex )).path == null )
       { task = 0; }
       else
       {
        pathHistory.removeElementAt( pathHistory.size() - 1 );
        currentPath = pathHistory.elementAt( pathHistory.size() - 1 ).toString();
        task = 1;
       }
       break;
   
      // A picture entry switches to preview mode and queues its load. Other types leave task
      // unchanged.
      case 33:
       mode = 1;
       task = 2;
       currentPath = ((FileEntry)entries.elementAt( selectedIndex )).path;
       break;
     }

     try
     { notify(); }
     catch ( Exception e  ) {}
     }
    }

    public final void run()
    {
     FileConnection file;
     Enumeration rootsEnum;
     Enumeration filesEnum;
     InputStream input;
     int c;
     String s;
     String path;
     ByteArrayOutputStream buffer;
     byte[] data = null;
     
     while ( true )
     {
      if ( task == 0 )
      {
       // Listing the roots clears the history, so the next opened root becomes its only element.
       pathHistory.removeAllElements();

       try
       {
        rootsEnum = FileSystemRegistry.listRoots();
        entries.removeAllElements();
        while ( rootsEnum.hasMoreElements() )
        {
         s = (String)(rootsEnum.nextElement());
         // Only root names shorter than five characters are listed, each as a directory entry
         // whose path and label are both the name.
         if ( s.length() < 5 )
         { entries.addElement( new FileEntry( 32, 0, s, s ) ); }
        }
       }
       catch ( SecurityException e  )
       { owner.showMessage( getString( 25 ), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 ); }
       catch ( Exception e )
       { owner.showMessage( getString( 316 ), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 ); }

       // Marks the work as done so the next pass waits.
       task = -1;
      }
      else
      if ( task == 1 )
      {
       file = null;
       path = currentPath;
       selectedIndex = 0;

       try
       {
        file = (FileConnection)Connector.open( "file:///" + path, Connector.READ );
        filesEnum = file.list();

        entries.removeAllElements();
        // The first row is always a parent entry. Its path is null when the history holds exactly
        // one root; otherwise it holds a non-null path, and openSelected only checks that it is
        // not null.
        if ( pathHistory.size() != 1 )
        { entries.addElement( new FileEntry( 36, 0, pathHistory.elementAt( pathHistory.size() - 1 ).toString(), "..." ) ); }
        else
        { entries.addElement( new FileEntry( 36, 0, null, "..." ) ); }

        while ( filesEnum.hasMoreElements() )
        {
         s = (String)filesEnum.nextElement();
       
         // The type comes from the lower-case suffix: "/" gives 32, ".mp3" 34, gif, jpeg, jpg or
         // png 33, "..." 36 and anything else 35. Directory names from list() end in "/", so path
         // plus name forms the full path.
         entries.addElement( new FileEntry( ( s.toLowerCase().endsWith( "/" ) ? 32 :
                                            ( s.toLowerCase().endsWith( ".mp3" ) ? 34 :
                                              ( ( s.toLowerCase().endsWith( ".gif" ) || s.toLowerCase().endsWith( ".jpeg" ) || s.toLowerCase().endsWith( ".jpg" ) || s.toLowerCase().endsWith( ".png" ) ) ? 33 :
                                                ( s.toLowerCase().endsWith( "..." ) ? 36 : 35 ) ) ) ),
                                            0, path + s, s ) ); 
        }
       }
       catch ( Exception e )
       {
        owner.showMessage( e.toString(), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 );
       }
       finally
       {
        // The connection may still be null if open failed; the resulting exception is swallowed.
        try
        { file.close(); }
        catch ( Exception e ) {}
       }
       task = -1;
      }
      else
      if ( task == 2 )
      {
       try
       {
        file = null;
        input = null;
        buffer = null;
        path = currentPath;

        try
        {
         file = (FileConnection)Connector.open( "file:///" + path, Connector.READ );
         // Files larger than 153600 bytes (150 KB) are refused, with string 125 as the message.
         if ( (int)file.fileSize() <= 153600 )
         {
          input = file.openInputStream();
          buffer = new ByteArrayOutputStream();
          // Copies the stream one byte at a time into the buffer.
          while ( ( c = input.read() ) != -1 )  { buffer.write( c ); }
          data = buffer.toByteArray();
         }
         else
         { throw new Exception( getString( 125 ) ); }
        }
        catch ( Exception e )
        { throw new Exception( e.getMessage() ); }
        finally
        {
         // Each close is attempted separately and its failure is ignored, so one failing close
         // does not skip the others.
         try
         { input.close(); }
         catch ( Exception e ) {}
         try
         { file.close(); }
         catch ( Exception e ) {}
         try
         { buffer.close(); }
         catch ( Exception e ) {}
        }

        // If loading or decoding fails, imageData and previewImage are left as they were, and the
        // error text becomes the status shown.
        previewImage = Image.createImage( data, 0, data.length );
        imageData = data;
       }
       catch ( Exception e )
       {
        statusMessage = e.getMessage();
       }
       // The scroll offsets are reset even after a failure, so the next preview starts at the
       // top-left.
       task = -1;
       scrollX = 0;
       scrollY = 0;
      }
      else
      {
       // When idle, waits on this object until openSelected notifies or 30 seconds pass; wait()
       // requires the lock held here.
       synchronized ( this )
       {
        try
        { wait( 30000 ); }
        catch ( Exception e ) {}
       }
      }
      // Repaints after every pass, including passes that end in a wait timeout.
      owner.refresh( Integer.MAX_VALUE );
     }
    }
}
