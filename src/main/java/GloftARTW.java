import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftARTW extends MIDlet
{
   
    public static GameCanvas gameCanvas;
    public GloftARTW()
    {
      
        GloftARTW.instance = this;
    }
    
    
    /**
     * The first call builds and initializes the canvas, then shows it. Later calls, as after
     * pauseApp, reuse that canvas and resume it.
     */
    public final void startApp()
    {
        if(GloftARTW.gameCanvas==null)
        {
            GloftARTW.gameCanvas = new GameCanvas(this, null);
            // The loop's first applyFullScreen shows the canvas. Display.setCurrent takes effect
            // later, so a second call from here could come after it and bring a late hideNotify,
            // which pauses the loop before the first frame.
            GameCanvas.display=Display.getDisplay(this);
            GloftARTW.gameCanvas.initialize();
            return;
        }
        // Setting the canvas that is already current again brings a late hideNotify, which
        // would pause the engine once more after the resume below.
        if (GameCanvas.display.getCurrent() != GloftARTW.gameCanvas)
            GameCanvas.display.setCurrent(GloftARTW.gameCanvas);
        GloftARTW.gameCanvas.resumeEngine();
    }
    
    
    public final void pauseApp()
    {
        GameCanvas.pauseEngine();
    }
    
   
    public final void destroyApp(boolean b)
    {
        // This skips stopping the loop when destroyApp comes before any startApp.
        if(GloftARTW.gameCanvas!=null)
        {
            GameCanvas.stopThread();
        }
    }
    
    
    public static GloftARTW instance;
}
