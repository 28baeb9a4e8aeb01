/*
 * Builds a status panel from the solotdailystatus layout and fills it from the cached JSON string
 * in LorveDexSession.dailyStatusCache. The constructor inflates the layout and paints a bitmap for
 * the header background. The bitmap is a light blue fill with the seven outlines from the static
 * outlines table drawn over it as white filled shapes. The constructor then calls updateStatus.
 * That method gives the header label of the column matching the first event its remaining time and
 * counts, sets each column's top flag, and rebuilds the three body columns as rows of
 * flag-and-count entries. Both methods cast the context to Activity, and updateStatus can be
 * called again whenever the cache changes.
 */
package app.lorvedex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ByteUtils;

/**
 * Builds the solo tournament daily status panel from R.layout.solotdailystatus. The code expects
 * child 0 of the root to be a header of three LinearLayouts, each holding a TextView at index 1
 * and an ImageView at index 2. It expects child 1 to be a body of three LinearLayout columns. The
 * column order follows LorveDexSession.tournamentPrefixes, indices 0 to 2.
 */
public final class DailyStatusPanel
{
	/**
	 * Context passed to the constructor. Both the constructor and updateStatus cast it to
	 * Activity, so any other kind of Context throws a ClassCastException there.
	 */
	public final Context context;
	/**
	 * Application object cast to BridgeApp. It supplies the flag bitmaps and the flag loading
	 * calls used in updateStatus.
	 */
	public final BridgeApp app;
	
	/**
	 * Inflated panel. updateStatus reads child 0 as the header and child 1 as the body, so the
	 * layout must keep that order.
	 */
	public ViewGroup rootView = null;
	
	/**
	 * Builds the background once, sized to the display at construction time. Any later orientation
	 * change is not reflected unless a new panel is built.
	 */
	public DailyStatusPanel(Context context)
	{
		this.context = context;
		this.app = (BridgeApp)context.getApplicationContext();
		
		// The layout is inflated with no parent, so its root layout params are not resolved here.
		// The caller is responsible for adding rootView to a container.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.rootView = (ViewGroup)inflater.inflate(R.layout.solotdailystatus, null);
		
		// The display's pixel size drives both the bitmap size and the scaling of every outline
		// point.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
		int displayWidth = display.getWidth();
		// Landscape uses a third of the width and portrait uses half, with integer division. A
		// 1080x1920 portrait screen gives 1080/2 = 540, and a 1920x1080 landscape screen gives
		// 1920/3 = 640.
		int panelHeight = (display.getWidth()/(display.getWidth()>display.getHeight()?3:2));
		
		// The bitmap matches displayWidth by panelHeight exactly, so outline fractions from 0 to 1
		// cover the whole image.
		Bitmap bmp = Bitmap.createBitmap(displayWidth, panelHeight, Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(bmp);
		// Opaque light blue base colour. Every outline is then painted over it in white.
		bmpCanvas.drawColor(0xFF86D1F1);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		// Each outline is drawn as a smooth white shape through the midpoints of its points
		for(int tName=0; tName<7; tName++)
		{
			// Each outline gets its own Path, so closing one shape never joins it to the next.
			Path path = new Path();
			for(int i=0; i<outlines[tName].length;i++)
			{
				if(i==0)
				{
					// The first point only moves the pen. Coordinates are fractions scaled by the
					// bitmap size, so with width 1080 the point 0.860 lands at x = 928.8.
					path.moveTo(outlines[tName][i][0]*displayWidth, outlines[tName][i][1]*panelHeight);
				}
				else
				{
					// The control point is the midpoint of the previous and current points, which
					// puts each segment on the straight line between them. With width 1080 and
					// height 540, the points (0.860,0.715) and (0.868,0.729) give a control point
					// of (933.12, 389.88) and an end point of (937.44, 393.66).
					path.quadTo(
							((outlines[tName][i][0]+outlines[tName][i-1][0])/2.0f)*displayWidth, 
							((outlines[tName][i][1]+outlines[tName][i-1][1])/2.0f)*panelHeight,
							outlines[tName][i][0]*displayWidth,
							outlines[tName][i][1]*panelHeight
							);
				}
			}
			// Closing adds a straight edge from the last point back to the first, so the filled
			// area is bounded even when the table's last point differs from its first.
			path.close();
			// The paint uses FILL style, so each closed path is painted solid white. Overlapping
			// shapes simply merge.
			bmpCanvas.drawPath(path, paint);
		}
		
		// Only the header (child 0) gets the drawn bitmap. The BitmapDrawable is built with the
		// app resources so its density matches the screen.
		this.rootView.getChildAt(0).setBackgroundDrawable(new BitmapDrawable(context.getResources(), bmp));
		
		// Fills the panel right away from whatever is cached. With a null cache, the header and
		// body stay as inflated.
		updateStatus();
	}
	
	/**
	 * Redraws the header and the ranking columns from LorveDexSession.dailyStatusCache. It does
	 * nothing when the cache is null or "result" is not "success". Any parse or layout error is
	 * printed, and the rest of the refresh is skipped; views already changed keep their new
	 * content.
	 */
	public final void updateStatus()
	{
		// This cast sits outside the try, so a non-Activity context throws to the caller instead
		// of being printed.
		Activity activity = ((Activity)context);
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		// The cache is read once. A change to it during this pass does not affect what is drawn.
		String dSTR = LorveDexSession.dailyStatusCache;
		if(dSTR==null) return;
		
		try
		{
			JSONObject dSTATUS = new JSONObject(dSTR);
			// A missing "result" key makes getString throw. The outer catch then prints the error,
			// and nothing is changed.
			if(!"success".equals(dSTATUS.getString("result"))) return;
			
			// "event" is optional. When it is absent, events is null and the header is still
			// refreshed, but with no column highlighted.
			JSONArray events = dSTATUS.has("event") ? dSTATUS.getJSONArray("event") : null;
			JSONObject event = null;
			
			String[] PREFIX = LorveDexSession.tournamentPrefixes;
			
			// Stays -1 unless the first event's type matches a prefix. With -1, no header label
			// shows any text.
			int board = -1;
			
			// An empty event list leaves the header untouched
			if(events==null || events.length()>=1)
			{
				try
				{
					if(events!=null)
					{
						// Only the first event is read, even when the array holds more.
						event = events.getJSONObject(0);
						// A missing "code", or a code shorter than 11 characters so that
						// substring(9, 11) throws, lands in the inner catch. That catch prints the
						// error and returns, which also skips the body rebuild.
						String eventCode = event.getString("code");
						// Characters 9-10 of the event code name the tournament type
						String matchType = eventCode.substring(9, 11);
						int defaultValue = ByteUtils.DEFAULT_VALUE;
						// Only the first three prefixes are compared, so PREFIX needs at least
						// three entries. The first match wins, and no match leaves board at -1.
						for(int p=0;p<3;p++) if(PREFIX[p].equals(matchType)) { board = p; break; }
						
					}
					
					// The header's first three children are the per-column labels, in the same
					// order as PREFIX.
					LinearLayout header = (LinearLayout)rootView.getChildAt(0);
					
					// Every label is visited, so any text left over from an earlier refresh is
					// cleared or replaced.
					for(int i=0;i<3;i++)
					{
						LinearLayout label = (LinearLayout)header.getChildAt(i);
						TextView txtInPlay = (TextView)label.getChildAt(1);
						ImageView imgFlag = (ImageView)label.getChildAt(2);
						
						// Only the matched column shows text. The others are set to GONE so they
						// take no space in their label.
						if(i==board)
						{
							StringBuilder sb = new StringBuilder();
							// The remaining time is in milliseconds. Whole hours are counted
							// without wrapping, so 90,061,000 ms (25h 1m 1s) shows as "25:01:01".
							// After the end date the time is held at "0:00:00".
							long timeToEndDate = Math.max(0L, event.getLong("endDate") - System.currentTimeMillis()); 
							
							// The sub-hour remainder is formatted as a UTC instant. Under a local
							// offset such as +05:30, the minutes would shift by 30, so UTC keeps
							// ":mm:ss" equal to the remainder itself.
							TimeZone utc = TimeZone.getTimeZone("UTC");
							int defaultValue = ByteUtils.DEFAULT_VALUE;
							String timeLeft = "";
							try
							{
								// The pattern has no hour field because the hours are computed by
								// hand below.
								DateFormat format = new SimpleDateFormat(":mm:ss");
								if(utc!=null) format.setTimeZone(utc);
								// Hours come from integer division, and the remainder is formatted
								// as minutes and seconds. For example, 3,599,000 ms gives 0 hours
								// and ":59:59", so the text is "0:59:59".
								timeLeft = (timeToEndDate/3600000L) + format.format(new Date(timeToEndDate%3600000L));
							}
							catch(Exception e){}
							
							// The finished text is three lines: "(h:mm:ss)", "Joined: n" and
							// "Finished: m".
							sb.append("(")
							.append(timeLeft)
							.append(")");
							// A missing "joinedQty" or "completedQty" makes getInt throw into the
							// inner catch. Labels handled earlier in this loop keep their new
							// content, and the body is not rebuilt.
							sb.append("\nJoined: "+event.getInt("joinedQty"));
							sb.append("\nFinished: "+event.getInt("completedQty"));
							
							txtInPlay.setText(sb.toString());
							// Set back to visible because an earlier refresh may have hidden this
							// label.
							txtInPlay.setVisibility(View.VISIBLE);
						}
						else
						{
							txtInPlay.setText("");
							txtInPlay.setVisibility(View.GONE);
						}
						
						// Skips the flag when the label has no ImageView at index 2.
						if(imgFlag!=null)
						{
							try {
								
								// The key is the column prefix plus "Top". The image is set first
								// from loadFlagBitmap, and loadFlagIntoImageView is called only
								// when hasFlagBitmap is false for the same key. If the key is
								// missing from the JSON, the error is swallowed and that column's
								// image and size stay unchanged.
								imgFlag.setImageBitmap(app.loadFlagBitmap(dSTATUS.getString(PREFIX[i]+"Top")));
								if(!app.hasFlagBitmap(dSTATUS.getString(PREFIX[i]+"Top")))
								{
									app.loadFlagIntoImageView(activity, imgFlag, dSTATUS.getString(PREFIX[i]+"Top"));
								}
								// The flag is a square whose side is 70 percent of the display
								// width shared by three columns. A 1080 px wide display gives
								// 756/3 = 252 px.
								imgFlag.getLayoutParams().width = (int)((display.getWidth()*0.7f)/3.0f);
							    imgFlag.getLayoutParams().height = (int)((display.getWidth()*0.7f)/3.0f);
							}
							catch(Exception e){}
						}
					}
				}
				catch(Exception e)
				{
					// Printing and returning here leaves the body showing the previous refresh.
					e.printStackTrace();
					return;
				}
			}
			
			// Child 1 holds one LinearLayout per column, in PREFIX order.
			LinearLayout body = (LinearLayout)rootView.getChildAt(1);
			
			// An entry stays null when its rank list is missing, and the code treats null as an
			// empty list.
			JSONArray[] topPlayers = new JSONArray[3];
			
			for(int i=0;i<3;i++)
			{
				// A missing or non-array "Rank" value is ignored. The column is still emptied, so
				// stale rows never remain.
				try {topPlayers[i] = dSTATUS.getJSONArray(PREFIX[i]+"Rank");} catch(Exception e){}
				
				((LinearLayout)body.getChildAt(i)).removeAllViews();
			}
			
			// The row count is the longest rank list, so every column gets the same number of
			// cells and rows line up. For example, lengths 5, 3 and 0 give 5 rows: column 1 has
			// blank cells in rows 3 and 4, and column 2 is all blank.
			int Nlines = Math.max(topPlayers[0]==null?0:topPlayers[0].length(), Math.max(topPlayers[1]==null?0:topPlayers[1].length(), topPlayers[2]==null?0:topPlayers[2].length()));
			// Flag size in pixels is 30 by 20 dp times the text scale, truncated to int. Density
			// 2.0 with scale 1.0 gives 60 by 40.
			final int TOKEN_WIDTH = (int)(30.0f * BridgeApp.displayDensity * BridgeApp.otherTextSizeScale);
			final int TOKEN_HEIGHT = (int)(20.0f * BridgeApp.displayDensity * BridgeApp.otherTextSizeScale);
			
			// Spans are shared between rows showing the same flag
			Map<String, ImageSpan> tokens = new HashMap<String, ImageSpan>();
			
			for(int i=0;i<Nlines;i++)
			{
				for(int b=0;b<3;b++)
				{
					// A cell is created for every row in every column, including blank ones, to
					// keep the three columns the same height.
					TextView label = new TextView(context);
					label.setTextColor(Color.BLACK);
					label.setGravity(Gravity.CENTER);
					// The cell height uses the same formula as TOKEN_HEIGHT, so a flag fits
					// exactly within one row.
					label.setHeight((int)(20.0f * BridgeApp.displayDensity * BridgeApp.otherTextSizeScale));
					
					// Columns 0 and 2 tint even rows and column 1 tints odd rows. Neighbouring
					// columns therefore alternate across each row.
					if(b==0) label.setBackgroundColor(i%2==0?0xFFFFCCCC:0xFFFFFFFF);
					else if(b==1) label.setBackgroundColor(i%2==1?0xFFCCDCFF:0xFFFFFFFF);
					else if(b==2) label.setBackgroundColor(i%2==0?0xFFCAEDBE:0xFFFFFFFF);
					
					// Rows past the end of this column's list stay as blank cells with only the
					// stripe colour.
					if(topPlayers[b]!=null && i<topPlayers[b].length())
					{
						// An entry that is not a JSONObject throws here into the outer catch. That
						// ends the refresh with only the earlier rows added.
						JSONObject playerRank = (JSONObject)topPlayers[b].get(i);
						// Only the first name is used, so each entry is read as a single key
						// mapped to an integer count.
						JSONArray KEYS = playerRank.names();
						
						SpannableStringBuilder sb = new SpannableStringBuilder();
						// The text is the key, " x" and the count, so {"XY": 7} shows "XY x7". The
						// span later covers indices 0 to 2, so a key shorter than two characters
						// makes setSpan throw, and the outer catch ends the refresh.
						sb.append(KEYS.getString(0)+" x"+playerRank.getInt(KEYS.getString(0)));
						
						ImageSpan tokenSpan = null;
						
						// The map lives only for this call, so a span is shared only among rows
						// built in the same refresh.
						if(tokens.containsKey(KEYS.getString(0)))
						{
							tokenSpan = tokens.get(KEYS.getString(0));
						}
						else
						{
							// The flag is scaled to TOKEN_WIDTH by TOKEN_HEIGHT and aligned to the
							// text baseline. It is created once per distinct key.
							tokenSpan = new ImageSpan(context, 
									Bitmap.createScaledBitmap(app.loadFlagBitmap(KEYS.getString(0)), TOKEN_WIDTH, TOKEN_HEIGHT, true), ImageSpan.ALIGN_BASELINE);
							tokens.put(KEYS.getString(0), tokenSpan);
							// This branch runs only on the first row that uses a key. If
							// hasFlagBitmap is false, only that first label is passed to
							// loadFlagIntoTextView, and later rows reuse the cached span.
							if(!app.hasFlagBitmap(KEYS.getString(0)))
							{
								app.loadFlagIntoTextView(TOKEN_WIDTH, TOKEN_HEIGHT, activity, label, KEYS.getString(0));
							}
						}
						
						// The flag image replaces the first two characters of the key
						sb.setSpan(tokenSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						// Setting the SpannableStringBuilder keeps the ImageSpan, so the two key
						// characters are drawn as the flag.
						label.setText(sb);
					}
					((LinearLayout)body.getChildAt(b)).addView(label);
				}
			}
			// Clearing drops only the map's references. The spans stay attached to the text of the
			// labels that use them.
			tokens.clear();
		}
		catch(Exception e)
		{
			// Any error not caught earlier is printed. Header labels and body rows already changed
			// keep their new content.
			e.printStackTrace();
		}
	}
	
	@Override
	public final void finalize() throws Throwable {
		super.finalize();
	}

	// Outlines drawn as white shapes, in fractions of the panel width and height
	public static final float[][][] outlines = new float[][][]
													     {
															{
																{0.860f,0.715f},
																{0.868f,0.729f},												   

																{0.870f,0.740f},
																{0.889f,0.777f},
																{0.886f,0.798f},
																{0.883f,0.805f},
																{0.892f,0.808f},
																{0.880f,0.824f},
																{0.875f,0.824f},
																{0.870f,0.830f},
																{0.866f,0.826f},
																{0.862f,0.829f},
																{0.857f,0.828f},
																{0.846f,0.810f},
																{0.842f,0.808f},
																{0.828f,0.797f},
																{0.810f,0.806f},
																{0.801f,0.807f},
																{0.793f,0.811f},
																{0.788f,0.807f},
																{0.787f,0.793f},
																{0.783f,0.775f},
																{0.785f,0.755f},
																{0.803f,0.743f},
																{0.817f,0.722f},
																{0.821f,0.728f},
																{0.826f,0.725f},
																{0.833f,0.712f},
																{0.844f,0.715f},
																{0.842f,0.725f},
																{0.852f,0.734f}
															},
															{
																{0.573f,0.550f},
																{0.573f,0.550f},
																{0.569f,0.556f},
																{0.585f,0.605f},
																{0.5942f, 0.6178f},
																{0.5951f, 0.6247f},
																{0.5964f, 0.6245f},
																{0.6056f, 0.6265f},
																{0.6155f, 0.6240f},
																{0.6085f, 0.6496f},
																{0.586f,0.6836f},
																{0.5842f, 0.6913f},
																{0.5876f, 0.7055f},
																{0.5885f, 0.716f},
																{0.5867f, 0.7247f},
																{0.5756f, 0.7442f},
																{0.5736f, 0.7615f},
																{0.5682f, 0.7711f},
																{0.5676f, 0.7789f},
																{0.5538f, 0.7995f},
																{0.5380f, 0.8098f},
																{0.5311f, 0.8091f},
																{0.5295f, 0.8053f},
																{0.5282f, 0.7976f},
																{0.5267f, 0.7911f},
																{0.5127f, 0.7391f},
																{0.5116f, 0.7325f},
																{0.5151f, 0.7164f},
																{0.5135f, 0.6900f},
																{0.5047f, 0.6715f},
																{0.5058f, 0.6665f},
																{0.5055f, 0.6522f},
																{0.5031f, 0.650f},
																{0.4970f, 0.650f},
																{0.4890f, 0.643f},
																{0.4600f, 0.651f},
																{0.4380f, 0.621f},
																{0.4340f, 0.620f},
																{0.4360f, 0.615f},
																{0.4330f, 0.610f},
																{0.4360f, 0.605f},
																{0.4360f, 0.589f},
																{0.4340f, 0.585f},
																{0.4450f, 0.557f},
																{0.4530f, 0.546f},
																{0.4570f, 0.533f},
																{0.4670f, 0.520f},
																{0.4740f, 0.524f},
																{0.4920f, 0.516f},
																{0.5090f, 0.515f},
																{0.5090f, 0.526f},
																{0.5070f, 0.529f},
																{0.5110f, 0.532f},
																{0.5300f, 0.546f},
																{0.5370f, 0.537f},
																{0.5430f, 0.537f},
																{0.5530f, 0.543f},
																{0.5710f, 0.541f}
															},
															{
																{0.271f,0.635f},
																{0.276f,0.635f},
																{0.287f,0.622f},
																{0.295f,0.622f},
																{0.300f,0.627f},
																{0.313f,0.626f},
																{0.326f,0.645f},
																{0.336f,0.646f},
																{0.341f,0.651f},
																{0.345f,0.656f},
																{0.345f,0.658f},
																{0.345f,0.669f},
																{0.349f,0.670f},
																{0.347f,0.676f},
																{0.352f,0.671f},
																{0.356f,0.672f},
																{0.361f,0.675f},
																{0.361f,0.679f},
																{0.367f,0.677f},
																{0.380f,0.684f},
																{0.386f,0.693f},
																{0.387f,0.698f},
																{0.387f,0.700f},
																{0.378f,0.716f},
																{0.375f,0.729f},
																{0.375f,0.740f},
																{0.370f,0.751f},
																{0.366f,0.758f},
																{0.355f,0.765f},
																{0.351f,0.771f},
																{0.349f,0.782f},
																{0.345f,0.791f},
																{0.341f,0.797f},
																{0.338f,0.805f},
																{0.334f,0.809f},
																{0.331f,0.810f},
																{0.325f,0.809f},
																{0.328f,0.817f},
																{0.327f,0.823f},
																{0.322f,0.828f},
																{0.315f,0.832f},
																{0.313f,0.835f},
																{0.313f,0.841f},
																{0.308f,0.841f},
																{0.307f,0.846f},
																{0.310f,0.846f},
																{0.310f,0.850f},
																{0.307f,0.850f},
																{0.306f,0.859f},
																{0.300f,0.867f},
																{0.301f,0.870f},
																{0.302f,0.874f},
																{0.302f,0.880f},
																{0.299f,0.889f},
																{0.297f,0.907f},
																{0.304f,0.919f},
																{0.303f,0.921f},
																{0.297f,0.927f},
																{0.294f,0.921f},
																{0.290f,0.920f},
																{0.293f,0.910f},
																{0.285f,0.915f},
																{0.282f,0.897f},
																{0.278f,0.887f},
																{0.282f,0.879f},
																{0.281f,0.874f},
																{0.278f,0.870f},
																{0.284f,0.867f},
																{0.286f,0.845f},
																{0.283f,0.844f},
																{0.284f,0.820f},
																{0.289f,0.806f},
																{0.291f,0.739f},
																{0.276f,0.719f},
																{0.271f,0.706f},
																{0.265f,0.692f},
																{0.263f,0.687f},
																{0.264f,0.683f},
																{0.267f,0.680f},
																{0.266f,0.677f},
																{0.264f,0.675f},
																{0.273f,0.656f},
																{0.273f,0.642f}
															},
															{
																{0.270f,0.634f},
																{0.263f,0.639f},
																{0.252f,0.628f},
																{0.246f,0.615f},
																{0.237f,0.614f},
																{0.229f,0.606f},
																{0.208f,0.598f},
																{0.198f,0.580f},
																{0.184f,0.556f},
																{0.174f,0.538f},
																{0.187f,0.577f},
																{0.166f,0.533f},
																{0.156f,0.518f},
																{0.150f,0.498f},
																{0.149f,0.456f},
																{0.154f,0.462f},
																{0.153f,0.450f},
																{0.147f,0.438f},
																{0.146f,0.442f},
																{0.140f,0.438f},
																{0.141f,0.430f},
																{0.134f,0.417f},
																{0.129f,0.406f},
																{0.119f,0.385f},
																{0.115f,0.391f},
																{0.108f,0.382f},
																{0.108f,0.378f},
																{0.104f,0.380f},
																{0.090f,0.374f},
																{0.085f,0.350f},
																{0.076f,0.383f},
																{0.077f,0.375f},
																{0.081f,0.372f},
																{0.080f,0.366f},
																{0.069f,0.384f},
																{0.070f,0.388f},
																{0.041f,0.418f},
																{0.060f,0.387f},
																{0.056f,0.389f},
																{0.052f,0.386f},
																{0.048f,0.388f},
																{0.048f,0.379f},
																{0.038f,0.365f},
																{0.049f,0.348f},
																{0.049f,0.338f},
																{0.043f,0.341f},
																{0.036f,0.337f},
																{0.033f,0.330f},
																{0.042f,0.322f},
																{0.044f,0.326f},
																{0.050f,0.328f},
																{0.044f,0.326f},
																{0.050f,0.328f},
																{0.047f,0.318f},
																{0.035f,0.301f},
																{0.044f,0.293f},
																{0.048f,0.282f},
																{0.063f,0.271f},
																{0.073f,0.277f},
																{0.075f,0.282f},
																{0.099f,0.284f},
																{0.118f,0.299f},
																{0.119f,0.292f},
																{0.124f,0.291f},
																{0.132f,0.286f},
																{0.130f,0.294f},
																{0.135f,0.288f},
																{0.139f,0.286f},
																{0.140f,0.281f},
																{0.145f,0.290f},
																{0.147f,0.285f},
																{0.149f,0.292f},
																{0.154f,0.288f},
																{0.175f,0.301f},
																{0.173f,0.308f},
																{0.186f,0.309f},
																{0.190f,0.312f},
																{0.193f,0.322f},
																{0.197f,0.300f},
																{0.208f,0.310f},
																{0.216f,0.309f},
																{0.218f,0.302f},
																{0.222f,0.304f},
																{0.223f,0.306f},
																{0.225f,0.314f},
																{0.230f,0.302f},
																{0.229f,0.290f},
																{0.224f,0.284f},
																{0.223f,0.277f},
																{0.223f,0.271f},
																{0.227f,0.263f},
																{0.226f,0.241f},
																{0.227f,0.234f},
																{0.230f,0.223f},
																{0.237f,0.239f},
																{0.236f,0.246f},
																{0.230f,0.253f},
																{0.230f,0.260f},
																{0.228f,0.263f},
																{0.234f,0.278f},
																{0.235f,0.284f},
																{0.233f,0.289f},
																{0.237f,0.292f},
																{0.238f,0.301f},
																{0.243f,0.295f},
																{0.246f,0.300f},
																{0.246f,0.313f},
																{0.253f,0.301f},
																{0.259f,0.290f},
																{0.262f,0.295f},
																{0.261f,0.303f},
																{0.261f,0.306f},
																{0.262f,0.317f},
																{0.258f,0.322f},
																{0.253f,0.317f},
																{0.255f,0.325f},
																{0.249f,0.323f},
																{0.248f,0.331f},
																{0.240f,0.330f},
																{0.246f,0.336f},
																{0.246f,0.341f},
																{0.235f,0.348f},
																{0.236f,0.355f},
																{0.228f,0.370f},
																{0.228f,0.385f},
																{0.235f,0.400f},
																{0.243f,0.401f},
																{0.259f,0.414f},
																{0.261f,0.430f},
																{0.265f,0.437f},
																{0.270f,0.437f},
																{0.268f,0.417f},
																{0.275f,0.401f},
																{0.271f,0.387f},
																{0.272f,0.362f},
																{0.282f,0.361f},
																{0.293f,0.372f},
																{0.299f,0.392f},
																{0.307f,0.377f},
																{0.319f,0.413f},
																{0.324f,0.417f},
																{0.320f,0.423f},
																{0.329f,0.425f},
																{0.324f,0.417f},
																{0.318f,0.444f},
																{0.304f,0.444f},
																{0.290f,0.461f},
																{0.303f,0.453f},
																{0.308f,0.468f},
																{0.292f,0.483f},
																{0.291f,0.492f},
																{0.276f,0.508f},
																{0.270f,0.529f},
																{0.263f,0.539f},
																{0.265f,0.564f},
																{0.258f,0.555f},
																{0.255f,0.547f},
																{0.242f,0.544f},
																{0.238f,0.549f},
																{0.224f,0.552f},
																{0.219f,0.559f},
																{0.218f,0.580f},
																{0.224f,0.552f},
																{0.233f,0.596f},
																{0.240f,0.586f},
																{0.246f,0.584f},
																{0.244f,0.606f},
																{0.257f,0.608f},
																{0.256f,0.626f},
																{0.262f,0.632f}
															},
															{
																{0.362f,0.377f},
																{0.353f,0.370f},
																{0.340f,0.318f},
																{0.332f,0.267f},
																{0.321f,0.209f},
																{0.313f,0.200f},
																{0.300f,0.206f},
																{0.292f,0.189f},
																{0.302f,0.182f},
																{0.286f,0.168f},
																{0.306f,0.146f},
																{0.307f,0.129f},
																{0.301f,0.126f},
																{0.315f,0.104f},
																{0.318f,0.086f},
																{0.326f,0.094f},
																{0.325f,0.082f},
																{0.335f,0.075f},
																{0.338f,0.089f},
																{0.346f,0.091f},
																{0.359f,0.085f},
																{0.360f,0.063f},
																{0.373f,0.070f},
																{0.361f,0.053f},
																{0.365f,0.046f},
																{0.377f,0.056f},
																{0.397f,0.033f},
																{0.410f,0.047f},
																{0.422f,0.065f},
																{0.395f,0.089f},
																{0.420f,0.084f},
																{0.441f,0.090f},
																{0.448f,0.099f},
																{0.431f,0.119f},
																{0.436f,0.126f},
																{0.424f,0.176f},
																{0.429f,0.194f},
																{0.421f,0.197f},
																{0.428f,0.216f},
																{0.426f,0.230f},
																{0.420f,0.218f},
																{0.421f,0.197f},
																{0.407f,0.267f},
																{0.406f,0.283f},
																{0.418f,0.287f},
																{0.397f,0.3063f},
																{0.384f,0.328f},
																{0.371f,0.337f},
																{0.367f,0.359f}
															},
															{
																{0.422f,0.346f},
																{0.420f,0.337f},
																{0.420f,0.324f},
																{0.424f,0.330f},
																{0.438f,0.323f},
																{0.442f,0.336f},
																{0.430f,0.346f}
															},
															{
																{0.570f,0.540f},
																{0.575f,0.518f},
																{0.556f,0.518f},
																{0.550f,0.507f},
																{0.557f,0.500f},
																{0.567f,0.492f},
																{0.589f,0.494f},
																{0.590f,0.488f},
																{0.579f,0.474f},
																{0.583f,0.462f},
																{0.574f,0.468f},
																{0.575f,0.473f},
																{0.568f,0.474f},
																{0.568f,0.469f},
																{0.570f,0.466f},
																{0.564f,0.467f},
																{0.553f,0.488f},
																{0.554f,0.489f},
																{0.552f,0.498f},
																{0.546f,0.496f},
																{0.542f,0.501f},
																{0.540f,0.514f},
																{0.533f,0.502f},
																{0.530f,0.488f},
																{0.514f,0.472f},
																{0.513f,0.477f},
																{0.526f,0.498f},
																{0.523f,0.508f},
																{0.503f,0.480f},
																{0.490f,0.484f},
																{0.480f,0.500f},
																{0.479f,0.509f},
																{0.466f,0.516f},
																{0.456f,0.512f},
																{0.456f,0.482f},
																{0.476f,0.482f},
																{0.478f,0.470f},
																{0.471f,0.456f},
																{0.490f,0.436f},
																{0.495f,0.426f},
																{0.505f,0.422f},
																{0.502f,0.408f},
																{0.507f,0.397f},
																{0.507f,0.405f},
																{0.506f,0.414f},
																{0.510f,0.420f},
																{0.514f,0.419f},
																{0.518f,0.422f},
																{0.526f,0.417f},
																{0.533f,0.417f},
																{0.536f,0.413f},
																{0.539f,0.395f},
																{0.544f,0.397f},
																{0.545f,0.384f},
																{0.554f,0.382f},
																{0.559f,0.378f},
																{0.556f,0.372f},
																{0.543f,0.378f},
																{0.538f,0.373f},
																{0.538f,0.362f},
																{0.539f,0.352f},
																{0.546f,0.334f},
																{0.542f,0.329f},
																{0.538f,0.338f},
																{0.532f,0.348f},
																{0.532f,0.351f},
																{0.527f,0.354f},
																{0.526f,0.372f},
																{0.529f,0.380f},
																{0.524f,0.387f},
																{0.523f,0.400f},
																{0.516f,0.409f},
																{0.508f,0.381f},
																{0.503f,0.390f},
																{0.497f,0.389f},
																{0.494f,0.366f},
																{0.496f,0.358f},
																{0.507f,0.346f},
																{0.515f,0.320f},
																{0.527f,0.294f},
																{0.548f,0.275f},
																{0.559f,0.277f},
																{0.559f,0.289f},
																{0.566f,0.288f},
																{0.571f,0.296f},
																{0.585f,0.307f},
																{0.589f,0.315f},
																{0.586f,0.323f},
																{0.578f,0.323f},
																{0.568f,0.319f},
																{0.572f,0.328f},
																{0.574f,0.340f},
																{0.580f,0.346f},
																{0.577f,0.336f},
																{0.586f,0.340f},
																{0.587f,0.329f},
																{0.592f,0.324f},
																{0.598f,0.324f},
																{0.597f,0.301f},
																{0.602f,0.304f},
																{0.603f,0.311f},
																{0.601f,0.314f},
																{0.603f,0.318f},
																{0.616f,0.303f},
																{0.624f,0.297f},
																{0.624f,0.307f},
																{0.635f,0.300f},
																{0.641f,0.302f},
																{0.642f,0.290f},
																{0.661f,0.302f},
																{0.663f,0.294f},
																{0.659f,0.291f},
																{0.658f,0.273f},
																{0.666f,0.252f},
																{0.672f,0.253f},
																{0.675f,0.300f},
																{0.674f,0.308f},
																{0.671f,0.315f},
																{0.666f,0.319f},
																{0.672f,0.322f},
																{0.676f,0.316f},
																{0.679f,0.300f},
																{0.688f,0.310f},
																{0.686f,0.296f},
																{0.678f,0.294f},
																{0.676f,0.270f},
																{0.680f,0.256f},
																{0.686f,0.274f},
																{0.686f,0.256f},
																{0.697f,0.266f},
																{0.698f,0.282f},
																{0.703f,0.288f},
																{0.703f,0.268f},
																{0.696f,0.248f},
																{0.712f,0.236f},
																{0.710f,0.224f},
																{0.730f,0.204f},
																{0.746f,0.203f},
																{0.756f,0.180f},
																{0.761f,0.184f},
																{0.761f,0.188f},
																{0.766f,0.196f},
																{0.773f,0.194f},
																{0.779f,0.202f},
																{0.783f,0.210f},
																{0.781f,0.218f},
																{0.766f,0.241f},
																{0.763f,0.249f},
																{0.776f,0.240f},
																{0.781f,0.238f},
																{0.794f,0.243f},
																{0.798f,0.249f},
																{0.807f,0.250f},
																{0.810f,0.240f},
																{0.823f,0.248f},
																{0.824f,0.266f},
																{0.830f,0.276f},
																{0.835f,0.266f},
																{0.850f,0.268f},
																{0.853f,0.256f},
																{0.857f,0.252f},
																{0.878f,0.262f},
																{0.879f,0.266f},
																{0.886f,0.275f},
																{0.904f,0.278f},
																{0.909f,0.293f},
																{0.926f,0.291f},
																{0.933f,0.298f},
																{0.935f,0.287f},
																{0.950f,0.290f},
																{0.964f,0.303f},
																{0.974f,0.318f},
																{0.978f,0.317f},
																{0.986f,0.327f},
																{0.980f,0.331f},
																{0.980f,0.342f},
																{0.962f,0.324f},
																{0.958f,0.338f},
																{0.950f,0.338f},
																{0.956f,0.352f},
																{0.946f,0.362f},
																{0.935f,0.376f},
																{0.918f,0.378f},
																{0.912f,0.390f},
																{0.912f,0.390f},
																{0.916f,0.400f},
																{0.899f,0.436f},
																{0.896f,0.396f},
																{0.917f,0.372f},
																{0.918f,0.358f},
																{0.907f,0.370f},
																{0.903f,0.364f},
																{0.892f,0.380f},
																{0.892f,0.385f},
																{0.886f,0.385f},
																{0.879f,0.380f},
																{0.876f,0.383f},
																{0.878f,0.380f},
																{0.860f,0.383f},
																{0.842f,0.414f},
																{0.847f,0.421f},
																{0.854f,0.421f},
																{0.856f,0.436f},
																{0.854f,0.450f},
																{0.840f,0.482f},
																{0.830f,0.485f},
																{0.822f,0.500f},
																{0.824f,0.520f},
																{0.819f,0.525f},
																{0.817f,0.511f},
																{0.814f,0.508f},
																{0.812f,0.501f},
																{0.805f,0.504f},
																{0.804f,0.497f},
																{0.795f,0.503f},
																{0.798f,0.512f},
																{0.804f,0.514f},
																{0.800f,0.526f},
																{0.802f,0.536f},
																{0.804f,0.550f},
																{0.798f,0.560f},
																{0.792f,0.575f},
																{0.782f,0.578f},
																{0.773f,0.586f},
																{0.766f,0.584f},
																{0.762f,0.590f},
																{0.764f,0.596f},
																{0.770f,0.612f},
																{0.768f,0.624f},
																{0.759f,0.632f},
																{0.748f,0.618f},
																{0.746f,0.630f},
																{0.748f,0.638f},
																{0.754f,0.650f},
																{0.756f,0.660f},
																{0.750f,0.653f},
																{0.747f,0.644f},
																{0.742f,0.634f},
																{0.738f,0.602f},
																{0.732f,0.605f},
																{0.726f,0.586f},
																{0.720f,0.575f},
																{0.720f,0.580f},
																{0.714f,0.581f},
																{0.698f,0.604f},
																{0.692f,0.628f},
																{0.688f,0.636f},
																{0.674f,0.605f},
																{0.674f,0.582f},
																{0.664f,0.584f},
																{0.664f,0.576f},
																{0.657f,0.568f},
																{0.638f,0.567f},
																{0.630f,0.560f},
																{0.621f,0.558f},
																{0.612f,0.548f},
																{0.608f,0.548f},
																{0.618f,0.572f},
																{0.623f,0.572f},
																{0.629f,0.566f},
																{0.637f,0.580f},
																{0.634f,0.594f},
																{0.598f,0.619f},
																{0.593f,0.602f},
																{0.585f,0.586f},
																{0.572f,0.550f}
															}
     };
}
