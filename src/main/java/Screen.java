/*
 * Contract the game loop drives: update once per frame, draw on each paint.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
    int update();
    
    void paint(final Graphics g);
}
