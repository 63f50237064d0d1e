/*
 * Layout parameters for a view placed on a FrameLayout, with game coordinates turned into view
 * pixels by dividing by GameView.rX and rY. activate and setVisibility only post messages 101 and
 * 102, carrying this object, to GameView.mHandler. getNewInstance builds the view by reflection,
 * and OnCreate passes it to the registered handler.
 */
package velnerel.lib;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

public class MSWidgetLayout extends FrameLayout.LayoutParams
{
  public static interface EventHandler
  {
    void OnCreated(View instance);
  }
  
  private Class<? extends View> widget_class;
  public View instance;
  public int left, top;
  private EventHandler handler;

  public MSWidgetLayout(Class<? extends View> cls, int x, int y, int w, int h)
  {
    super(w, h, android.view.Gravity.TOP);
    widget_class = cls;
    // Only x and y are converted, and w and h are used as given; with rX 2, x 300 gives a left
    // margin of 150.
    leftMargin = (int) ((float)x / GameView.rX);
    topMargin     = (int) ((float)y / GameView.rY);
  }

  public void setMargins(float fLeft, float fTop, float fWidth, float fHeight)
  {
    left = (int) (fLeft / GameView.rX);
    top = (int) (fTop / GameView.rY);

    // The right and bottom margins are what remains of actRect after the converted box: width 800,
    // rX 1, fLeft 100 and fWidth 200 give 500.
    int nRight = (int) (GameView.actRect.width()  - (fLeft + fWidth ) / GameView.rX);
    int nBottom = (int) (GameView.actRect.height() - (fTop + fHeight) / GameView.rY);
    width = (int) (fWidth / GameView.rX);
    height = (int) (fHeight / GameView.rY);

    super.setMargins(left, top, nRight, nBottom);
  }
  
  public void activate()
  {
    // ask the UI thread to create the widget
    GameView.mHandler.sendMessage(Message.obtain(GameView.mHandler, 101, this));
  }

  public void deactivate()
  {
    setVisibility(View.GONE);
  }

  public void setVisibility(int visibility)
  {
    // ask the UI thread to change the widget visibility
    Message m = Message.obtain(GameView.mHandler, 102, this);
    m.arg1 = visibility;
    GameView.mHandler.sendMessage(m);
  }
  
  public View getNewInstance(Context ctx)
  {
    try
    {
      // The widget class needs a public constructor taking a Context. Any failure is swallowed,
      // and a null instance falls back to CtrlEdit.FakeEditText.
      instance = widget_class.getConstructor(new Class[] { Context.class }).newInstance(ctx);
    }
    catch (Exception e){}
    if (instance == null)
      instance = new CtrlEdit.FakeEditText(ctx);
    return instance;
  }

  public void OnCreate()
  {
    if (handler != null)
      handler.OnCreated(instance);
  }

  /**
   * Replaces any earlier handler and returns this for chaining.
   */
  public MSWidgetLayout registerEventHandler(EventHandler e)
  {
    handler = e;
    return this;
  }
}
