/*
 * Takes one still picture from the device camera and shows it scaled to fit the screen. The
 * constructor picks a snapshot size from setting 8, opens a capture player, embeds its viewfinder
 * in the owner's form and starts it. run() then grabs a snapshot, retrying with simpler parameters
 * when the request is rejected, scales it and moves state from 1 to 2. paint() shows a waiting
 * message while state is 1 and the scaled picture once it is 2. The player is closed in run()'s
 * finally block, and a Thread can be started only once, so each instance makes one capture.
 */
package unnamed;

import com.quavovia.Roshan.Session;

import static com.quavovia.Roshan.Session.ALERT_ERROR;
import static com.quavovia.Roshan.Session.ALERT_INFO;
import static com.quavovia.Roshan.Session.deviceFlag;
import static com.quavovia.Roshan.Session.deviceModel;
import static com.quavovia.Roshan.Session.getFontHeight;
import static com.quavovia.Roshan.Session.getSetting;
import static com.quavovia.Roshan.Session.screenHeight;
import static com.quavovia.Roshan.Session.screenWidth;
import static com.quavovia.Roshan.Session.titleBarHeight;
import static com.quavovia.Roshan.Resources.gradient;
import static com.quavovia.Roshan.Resources.drawPanel;
import static com.quavovia.Roshan.Resources.getColor;
import static com.quavovia.Roshan.Resources.getString;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture extends Thread
{
    private Player player;
    private VideoControl videoControl;
    private String sizeQuery;
    private Session owner;

    private int headerHeight;
    private int[] gradientColors;

    /**
     * Capture progress read by paint(): 1 while waiting for the snapshot, 2 once scaledImage has
     * been built.
     */
    public int state = 1;
    /**
     * Encoded bytes of the snapshot; cleared at the start of run() and set by whichever snapshot
     * request succeeds.
     */
    public byte[] snapshotData;
    /**
     * Source and scaled dimensions are written by scaleImage() on each call.
     */
    private int sourceWidth;
    private int sourceHeight;
    private int scaledWidth;
    private int scaledHeight;
    private Image scaledImage;

    public CameraCapture(Session session)
    {
      try
      {
        owner =  session;
        // Header band height, also used as the gradient length so that paint() has one colour per
        // header row.
        headerHeight = titleBarHeight + 6;

       // Setting 8 selects the size appended to the jpeg encoding string. Values outside 0 to 8
       // leave sizeQuery null, which makes run() request the default snapshot.
       switch ( getSetting( 8 ) )
       {
          // Option 0 uses 320x240 only when deviceFlag is 0; on other devices it falls back to the
          // default snapshot.
          case 0:  if ( deviceFlag != 0 ) { sizeQuery = null; break; }
                   sizeQuery = "&width=320&height=240"; break;
          case 1:  sizeQuery = "&width=120&height=160"; break;
          case 2:  sizeQuery = "&width=240&height=320"; break;
          case 3:  sizeQuery = "&width=288&height=352"; break;
          case 4:  sizeQuery = "&width=480&height=640"; break;
          case 5:  sizeQuery = "&width=160&height=120"; break;
          case 6:  sizeQuery = "&width=320&height=240"; break;
          case 7:  sizeQuery = "&width=352&height=288"; break;
          case 8:  sizeQuery = "&width=640&height=480"; break;
        }

        gradientColors = gradient( getColor( 62 ), getColor( 63 ), headerHeight );

        try
        {
          // The image capture locator is tried first, and the video locator is used only if
          // creating that player throws.
          try
          { player = Manager.createPlayer( "capture://image" ); }
          catch ( Exception e )
          { player = Manager.createPlayer( "capture://video" ); }

	      // The player must be realized before getControl can return its VideoControl.
	      player.realize();
	      videoControl = (VideoControl)player.getControl( "VideoControl" );
	      // With USE_GUI_PRIMITIVE the display mode returns an Item, which is appended to the
	      // owner's form so the live viewfinder appears there.
	      owner.form.append( (Item)(videoControl.initDisplayMode( VideoControl.USE_GUI_PRIMITIVE, null ) ) );

          // When deviceFlag is 1 the viewfinder is sized explicitly, with a smaller size for one
          // particular model string.
          if ( deviceFlag == 1 )
          {
           if ( deviceModel.indexOf( "EricssonW300c" ) >= 0 )
           { videoControl.setDisplaySize( 116, 108 ); }
           else  { videoControl.setDisplaySize( 120, 160 ); }
          }

          player.start();
        }
        catch ( Exception e )
        {
          // Closes any partly opened player before the error is rethrown, so a failed constructor
          // does not keep the camera open.
          releasePlayer();
          throw new Exception( e.getMessage() );
        }
      }
      catch ( Throwable t )
      { throw sneakyThrow( t ); }
    }

    public final void run()
    {
        try
     {
        snapshotData = null;
        // With a size query the request is jpeg at that size; for example, option 2 gives
        // "encoding=jpeg&width=240&height=320". Otherwise null asks for the default format.
        if ( sizeQuery != null )
         { snapshotData = videoControl.getSnapshot( "encoding=jpeg" + sizeQuery ); }
          else  { snapshotData = videoControl.getSnapshot( null ); }

         // Only the scaled copy of the decoded picture is kept, while snapshotData keeps the
         // encoded bytes.
         scaledImage = scaleImage( Image.createImage( snapshotData, 0, snapshotData.length ) );
         state = 2;
        }
        catch ( SecurityException e )
        { owner.showMessage( getString( 353 ), 43, getString( 120 ), ALERT_INFO, 1, -1 ); }
        catch ( MediaException e )
        {
         // On a MediaException the snapshot is requested again as jpeg with no size parameters.
         snapshotData = null;
         try
         { snapshotData = videoControl.getSnapshot( "encoding=jpeg" );  }
         catch ( MediaException e2 )
         { owner.showMessage( e2.toString(), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 ); }
         catch ( IllegalArgumentException e2 )
         { owner.showMessage( e2.toString(), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 ); }

         scaledImage = scaleImage( Image.createImage( snapshotData, 0, snapshotData.length ) );
         state = 2;
        }
        catch ( IllegalArgumentException e  )
        {
         // An IllegalArgumentException rejects the parameter string, so the retry passes null for
         // the default format.
         snapshotData = null;
         try
         { snapshotData = videoControl.getSnapshot( null ); }
         catch ( SecurityException e2 )
         { owner.showMessage( getString( 353 ), 43, getString( 120 ), ALERT_INFO, 1, -1 ); }
         catch ( MediaException e2 )
         { owner.showMessage( e2.toString(), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 ); }
         catch ( IllegalArgumentException e2 )
         { owner.showMessage( e2.toString(), ALERT_ERROR, getString( 120 ), ALERT_INFO, 2, -1 ); }

         scaledImage = scaleImage( Image.createImage( snapshotData, 0, snapshotData.length ) );
         state = 2;
     }
     finally
     {
      // Runs on every path: it frees memory, closes the player so the camera is released, and
      // returns the display to the owner screen.
      System.gc();
      releasePlayer();
      owner.display.setCurrent( owner );
     }
     // The owner is repainted after each capture attempt.
     owner.refresh( Integer.MAX_VALUE );
    }

    /**
     * Scales the longer side to three fifths of the matching screen side and keeps the aspect
     * ratio. For example, a 240x320 source on a 240x320 screen gives scaledHeight 192 and
     * scaledWidth 192*240/320 = 144. A square source takes the height branch.
     */
    private Image scaleImage( Image originalImage )
    {
     sourceWidth = originalImage.getWidth();
     sourceHeight = originalImage.getHeight();
     if ( sourceWidth <= sourceHeight )
     {
     scaledHeight = (screenHeight * 3) / 5;
     scaledWidth = (scaledHeight * sourceWidth) / sourceHeight;
     }
     else
     {
     scaledWidth = (screenWidth * 3) / 5;
     scaledHeight = (scaledWidth * sourceHeight) / sourceWidth;
     }
     
     Image outputImage = Image.createImage( scaledWidth, scaledHeight );
     Graphics g = outputImage.getGraphics();

     // nearest-neighbour scaling, one pixel per clip
     for ( int j = 0; j < scaledHeight; j ++ )
     {
      for ( int i = 0; i < scaledWidth; i ++ )
      {
       // A 1x1 clip on target pixel (i, j) with the source shifted left and up leaves only source
       // pixel (i*sourceWidth/scaledWidth, j*sourceHeight/scaledHeight) visible. For example, with
       // a source width of 240 and a scaled width of 144, target column 10 takes source column 16.
       g.setClip( i, j, 1, 1 );
       g.drawImage( originalImage, i - (i * sourceWidth) / scaledWidth, j - (j * sourceHeight) / scaledHeight, Graphics.LEFT | Graphics.TOP );
      }
     }
     // Returns an immutable copy of the mutable drawing buffer.
     return Image.createImage( outputImage );
    }

    public final void paint( Graphics g )
    {
      drawPanel( g, 0, headerHeight, 2, screenWidth, screenHeight - headerHeight, false, false );

      g.setClip( 0, 0, screenWidth, screenHeight );
      // The clip is reset to the full screen first so the header rows are not cut by an earlier
      // clip.
      for ( int i = 0; i < headerHeight; i ++ )
      {
       g.setColor( gradientColors[ i ] );
       g.drawLine( 0, i, screenWidth + 1, i );  
      }

      g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      g.setColor( getColor( 64 ) );
      // The title is centred horizontally and vertically inside the header band.
      g.drawString( getString( 292 ), screenWidth / 2, (headerHeight / 2) - (getFontHeight( g ) / 2), Graphics.HCENTER | Graphics.TOP );

      // A message is shown mid-screen while capture is pending; once state is 2 the scaled picture
      // is centred there instead.
      if ( state == 1 )
      {
        g.setColor( getColor( 48 ) );
        g.drawString( getString( 238 ), screenWidth / 2, (screenHeight / 2) - ((g.getFont().getHeight() + 4) / 2), Graphics.HCENTER | Graphics.TOP );
      }
       else
       if ( state == 2 )
       { g.drawImage( scaledImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER ); }
    
      drawPanel( g, 0, headerHeight, 2, screenWidth, screenHeight - headerHeight );
    }

    /**
     * Can be called more than once, since close is skipped when player is already null. If close
     * throws, the exception is ignored and the fields keep their values.
     */
    public final void releasePlayer()
    {
     try
     {
      if ( player != null )
      { player.close(); }

      player = null;
      videoControl = null;
     }
     catch ( Exception e ) {}
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    { throw (T)thrown; }
   }
