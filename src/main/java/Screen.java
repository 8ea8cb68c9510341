/**
 * Callbacks a screen implements: enter and exit, pause and resume, per-frame update and render,
 * and key events.
 */
public interface Screen
{
    public void enter();
    
    public void exit();
    
    public void pause();
    
    public void resume();
    
    public void update();
    
    public void keyReleased(final int keyCode);
    
    public void keyPressed(final int keyCode);
    
    public void render(final Painter painter);
}
