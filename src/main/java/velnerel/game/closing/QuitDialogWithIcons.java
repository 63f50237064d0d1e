/*
 * Shows a dimmed, full-screen quit dialog over the owning activity, with nine image buttons drawn
 * at random from a fixed list of package links. onCreate fills the link map through addlink, then
 * empties it by drawing one entry per slot, so no icon appears twice. Tapping an icon launches
 * that package or opens its store page. OK finishes the activity, while Cancel only dismisses the
 * dialog. The context passed in must be an Activity, since it is cast and later finished.
 */
package velnerel.game.closing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Random;

public class QuitDialogWithIcons extends Dialog
{
	Activity mainActivity;
	SparseArray<String> links = new SparseArray<>();
	String strExcludePackage;

	public QuitDialogWithIcons(Context context) 
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar );
		mainActivity = (Activity) context;
		// Two substring replacements rewrite the host package name, and addlink leaves out any
		// entry equal to the result.
		strExcludePackage = mainActivity.getPackageName().replace("td_r_google", "td_google").replace(".underground", ".Google");
	}
	
	/**
	 * The comparison ignores case. A put on a drawable id already present replaces its package.
	 */
	void addlink(int resId, String strPackage)
	{
		if ( strPackage.compareToIgnoreCase(strExcludePackage) != 0 )
			links.put(resId, strPackage); 
	}

   @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
       WindowManager.LayoutParams params = getWindow().getAttributes();
       params.dimAmount = 0.8f;
       getWindow().setAttributes(params);
       
       setContentView(R.layout.ms_quit_dialog);
       
       //resize
       View v = findViewById(R.id.body);
       ViewGroup.LayoutParams pLayout = v.getLayoutParams();
       Display d = mainActivity.getWindowManager().getDefaultDisplay();
       // The body is scaled to 75% of screen height, at least 240 px, and capped so its width
       // stays within 75% of screen width, keeping the layout's ratio. Example: a 400x300 body on
       // a 1920x1080 display gets height min(810, 1440/1.333 = 1080) = 810 and width 1080.
       float baseRatio = (float) pLayout.width / pLayout.height;
       float baseHeight = (float) pLayout.height;
       pLayout.height = (int) Math.min(Math.max(d.getHeight() * 0.75f, 240), d.getWidth()*0.75f/baseRatio);
       pLayout.width = (int) (pLayout.height * baseRatio);
       v.setLayoutParams(pLayout);
       
       // Button text grows from a base of 14 by the body's growth: 810*14/300 = 37.8 in the
       // example above.
       float ratio = (float) pLayout.height * 14 / baseHeight;
      ((Button)findViewById(R.id.OK)).setTextSize(ratio);
      ((Button)findViewById(R.id.Cancel)).setTextSize(ratio);
       
      //Icons
      addlink(R.drawable.icon_card_sam,	"velnerel.game.CardSam.Google");
      addlink(R.drawable.icon_tkg,		"velnerel.game.ms3.Google");
      addlink(R.drawable.icon_spot,		"velnerel.game.HiddenEye.AM");
      addlink(R.drawable.icon_speed, 	"velnerel.game.wscc.Google");
      addlink(R.drawable.icon_puzzle,	"velnerel.game.PuzzleRoad.Google");
      addlink(R.drawable.icon_reversi,	"velnerel.game.wrc.Google");
      addlink(R.drawable.icon_mahjong,	"velnerel.game.rs.Google");
      addlink(R.drawable.icon_mc,		"velnerel.game.mc.Google");
      addlink(R.drawable.icon_td,		"velnerel.game.td_google");
      addlink(R.drawable.icon_wcc,		"velnerel.game.wcc.Google");
      addlink(R.drawable.icon_taxi2,	"velnerel.game.Taxi.GG");
     
      LinkListener listener = new LinkListener();
      Random rd = new Random();
      // Incrementing the id relies on app1..app9 being consecutive. Each pass removes its pick, so
      // the map must hold at least nine links.
      for ( int i=R.id.app1; i<=R.id.app9; i++ )
      {
    	  	ImageView view = (ImageView)findViewById(i);
    	  	int resId = links.keyAt(rd.nextInt(links.size()));
    	  	String pkg = links.get(resId); 
    	  	links.remove(resId);
    	  	view.setTag(pkg);
    	  	view.setImageResource(resId);
    	  	view.setOnClickListener(listener);
      }

      
      findViewById(R.id.OK).setOnClickListener(new View.OnClickListener()
      {
		@Override
		public void onClick(View v) {
			mainActivity.finish();
		}
      });
      
      findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener()
      {
		@Override
		public void onClick(View v) {
			dismiss();
		}
      });
    }
   
    class LinkListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			String pkg = (String)v.getTag();
			Intent i = mainActivity.getPackageManager().getLaunchIntentForPackage( pkg );
			if ( i == null )
				i = new Intent().setAction(android.content.Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=" + pkg));
		
			// The host activity is finished only after a successful launch. If no activity handles
			// the intent, a toast appears and the app stays open.
			try
			{
				mainActivity.startActivity(i);
				mainActivity.finish();
			}
			catch ( Exception e )
			{
				Toast.makeText(getContext(), "Reinstall Google Play,please.", Toast.LENGTH_LONG).show();
			}
		}
    }
}
