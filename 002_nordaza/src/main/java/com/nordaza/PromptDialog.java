/*
 * Builds a dialog whose text and buttons are chosen by an integer type, all inside the
 * constructor. A full-screen layout, drawn with a dark radial overlay, holds a centered rounded
 * panel. The panel contains a message TextView and, below it, a row of one or two styled buttons.
 * Every button gets a fixed view id and the caller's single click listener, so the listener must
 * tell the buttons apart by id. Colors, corner radii and ids are shared fields, and dpToPx
 * converts dp sizes with the context's display metrics.
 */
package com.nordaza;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class PromptDialog extends Dialog {
	/**
	 * These are the type codes the constructor accepts. QUIT_TYPE, NETWORK_TYPE_MOBILE and
	 * DOWNLOAD_QUESTION_TYPE get two buttons and the other six get one button; any other value
	 * shows no text and no buttons.
	 */
	private static final int QUIT_TYPE = 1;
	private static final int NETWORK_TYPE_UNAVAILABLE = 2;
	private static final int NETWORK_TYPE_MOBILE = 3;
	private static final int LOAD_VIDEO_FAIL_TOWAY = 4;
	private static final int LOAD_VIDEO_FAIL_IN30MIN = 5;
	private static final int LOAD_VIDEO_FAIL_Load = 6;
	private static final int LOAD_VIDEO_FAIL_already_Install = 7;
	private static final int VIDEO_ERROR = 8;
	private static final int DOWNLOAD_QUESTION_TYPE = 9;
	/**
	 * The translucent theme lets the underlying screen show through wherever the overlay gradient
	 * is not opaque.
	 */
	private static int themeResId = android.R.style.Theme_Translucent;
	private Context context;
	private View.OnClickListener clickListener;
	private String message = "";

	/**
	 * message is shown only for QUIT_TYPE. With a null listener the buttons are still built but
	 * have no click handling.
	 */
	public PromptDialog(Context context,int type ,String message, View.OnClickListener listener) {

		super(context, themeResId);

		try {
			this.context = context;
			this.clickListener = listener;
			this.message = message;
			// w is the short screen side and h the long one; if reading them throws, both stay 0.
			ScreenSize screenSize = ScreenSize.create(this.context);
			int w = 0;
			int h = 0;
			try {
				w = screenSize.minSide;
				h = screenSize.maxSide;

			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			// We put 2 RelativeLayouts inside the one on top of the screen.
			// The first 1 - bottom - is used to set the background opacity
			// The 2nd 1 - top - is for the contents and shadow.
			RelativeLayout relativeLayoutOnScreen;
		
			relativeLayoutOnScreen = new RelativeLayout(this.context);

			boolean mIsLandscape = (this.context.getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			//横屏的颜色渐变设置
			ShapeDrawable drawable = new ShapeDrawable();
			RadialGradient gradient;
			// In landscape the long side runs along x, so the center becomes (h/2, w/2). Either
			// way the radius is 7/8 of the short side, 630 px for a 720 px side. Both stops sit at
			// 0.5, which gives a hard edge at half the radius: the first color is drawn inside it
			// and opaque black outside.
			if (mIsLandscape) {
				gradient = new RadialGradient(h / 2, w / 2, w * 7 / 8,
						overlayGradientColors, new float[] { 0.5f, 0.5f },
						Shader.TileMode.CLAMP);
			} else {
				gradient = new RadialGradient(w / 2, h / 2, w * 7 / 8,
						overlayGradientColors, new float[] { 0.5f, 0.5f },
						Shader.TileMode.CLAMP);
			}
			drawable.getPaint().setShader(gradient);
			try {
				relativeLayoutOnScreen.setBackgroundDrawable(drawable);

			} catch (Exception ex) {
				relativeLayoutOnScreen.setBackgroundDrawable(drawable);	
			}

			// The outer layout fills the window, so the overlay covers the whole screen.
			this.setContentView(relativeLayoutOnScreen,
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			// Dialog width: 80% of the short side in portrait (720 gives 576),
			// 50% of the long side otherwise (1280 gives 640).
			int dialogWidth;
			if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				//弹出框的宽度设置
				dialogWidth = (int) (w * 0.8);
			} else {
				dialogWidth = (int) (h * 0.5);
			}
			// contentLayout must exist before applyBackground runs, because that method styles the
			// panel only when it is non-null.
			contentLayout = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
					dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);
			applyBackground();
			relativeLayoutOnScreen.addView(contentLayout, contentLayoutParams);

			// 添加文本操作
			TextView textView = new TextView(this.context);
			
			// This id anchors the button row, which is placed BELOW the text inside the panel.
			textView.setId(CONTENT_TEXTNAME);
			textView.setTextSize(18);
			textView.setTextColor(textColor);
			textView.setEms(11);
			textView.setLineSpacing(0, 1.5f);
			
			// Values outside the type codes fall to default and leave the text empty.
			switch(type){
			case DOWNLOAD_QUESTION_TYPE :
				textView.setText("确定要下载吗？\n");
				break;
			case QUIT_TYPE :
				// 为null时置为空串
				if(this.message==null){
					this.message = "";
				}	
				textView.setText(this.message+" \n确定要退出吗？");
				break;
				
			case NETWORK_TYPE_UNAVAILABLE:
				textView.setText("您当前无可用网络！\n不能正常播放！");
				break;
			case  VIDEO_ERROR:
				textView.setText("视频播放时有错误\n");
				break;
			case NETWORK_TYPE_MOBILE:
				textView.setText("当前网络在非WiFi状态下，播放有流量损耗");
				break;	
			case  LOAD_VIDEO_FAIL_TOWAY:
				textView.setText("今天已无可播放视频！\n请明天再试。");
				break;
			case  LOAD_VIDEO_FAIL_IN30MIN:
				textView.setText("暂时无可播放视频！\n请稍后再试。");
				break;
			case LOAD_VIDEO_FAIL_already_Install:
				   textView.setText("安装包下载有误\n");
			   break;
			case LOAD_VIDEO_FAIL_Load:
				textView.setText("加载视频错误！\n请稍后再试。");
				break;
			default:
				break;	
			}
			
			
			textView.setGravity(Gravity.CENTER);

			// <<<<<<<<<<<<<<< Text 部分
			RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textViewLayoutParams.topMargin = dpToPx(20.0f);
			textViewLayoutParams.leftMargin = dpToPx(20.0f);
			textViewLayoutParams.rightMargin = dpToPx(20.0f);
			contentLayout.addView(textView, textViewLayoutParams);

			// <<<<< BUTTONS HERE >>>>
			int spacing = dpToPx(4.0f);
			LinearLayout buttonLayout = new LinearLayout(this.context);

			buttonLayout.setId(BUTTONS_LAYOUT_ID);
			buttonLayout.setPadding(spacing, spacing, spacing, spacing);

			// In the two-button layout, the left button has the gray gradient and dark text, and
			// the right button has the red gradient and white text.
			if (	type == QUIT_TYPE 
					|| type == NETWORK_TYPE_MOBILE
					|| type == DOWNLOAD_QUESTION_TYPE) {// Need to create 2 buttons
				mainButton = new Button(this.context, null, android.R.attr.buttonStyleInset);
				
				// The download prompt reports cancel and confirm ids; the quit and mobile-network
				// prompts give their left button QUIT_BUTTON_ID.
				if(type == DOWNLOAD_QUESTION_TYPE){
					mainButton.setId(DOWNLOAD_CANCEL_BUTTON_ID);
					mainButton.setText("取消");				
				}else {
					mainButton.setId(QUIT_BUTTON_ID);
					mainButton.setText("退出");
				}
			
				
				mainButton.setTextSize(16);
				mainButton.setTextColor(textColor);
				styleButton(mainButton, grayGradientColors);
				if (clickListener != null) {
					mainButton.setOnClickListener(clickListener);
				}

				Button continueButton = new Button(this.context, null,
						android.R.attr.buttonStyleInset);
				switch(type){		
				case QUIT_TYPE :
					continueButton.setId(CONTINUE_BUTTON_ID);
					continueButton.setText("继续");
					break;
				case DOWNLOAD_QUESTION_TYPE :
					continueButton.setId(DOWNLOAD_CONFIRM_BUTTON_ID);
					continueButton.setText("确定");
					break;
				default:
					// Reached only for NETWORK_TYPE_MOBILE, so that type's "继续" button reports
					// QUIT_MAINBUTTON_ID, not CONTINUE_BUTTON_ID.
					continueButton.setId(QUIT_MAINBUTTON_ID);
					continueButton.setText("继续");
					break;
				}
								
				continueButton.setTextSize(16);
				continueButton.setTextColor(Color.WHITE);
				styleButton(continueButton, redGradientColors);
				if (clickListener != null) {
					continueButton.setOnClickListener(clickListener);
				}

				LinearLayout.LayoutParams quitButtonLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40.0f));
				// The 20 dp right margin on the left button is the gap between the two buttons.
				quitButtonLayoutParams.rightMargin = dpToPx(20.0f);
				mainButton.setLayoutParams(quitButtonLayoutParams);
				buttonLayout.addView(mainButton);

				LinearLayout.LayoutParams continueButtonLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40.0f));
				continueButton.setLayoutParams(continueButtonLayoutParams);
				buttonLayout.addView(continueButton);
			} else if (type == NETWORK_TYPE_UNAVAILABLE
					|| type == LOAD_VIDEO_FAIL_TOWAY
					|| type == LOAD_VIDEO_FAIL_IN30MIN
					|| type == LOAD_VIDEO_FAIL_Load
					|| type == LOAD_VIDEO_FAIL_already_Install
					|| type == VIDEO_ERROR
					) {
				// Every single-button type shares OK_BUTTON_ID, so the listener cannot tell those
				// prompts apart by id alone.
				mainButton = new Button(this.context, null, android.R.attr.buttonStyleInset);
				mainButton.setId(OK_BUTTON_ID);
				mainButton.setTextSize(16);
				mainButton.setText("确定");
				mainButton.setTextColor(Color.WHITE);
				styleButton(mainButton, redGradientColors);
				if (clickListener != null) {
					mainButton.setOnClickListener(clickListener);
				}

				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40.0f));
				mainButton.setLayoutParams(buttonLayoutParams);
				buttonLayout.addView(mainButton);
			}

			// The row is centered horizontally, 10 dp under the text, and the panel's 20 dp bottom
			// padding leaves space beneath it.
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			buttonLayoutParams.addRule(RelativeLayout.BELOW, CONTENT_TEXTNAME);
			buttonLayoutParams.topMargin = dpToPx(10.0f);
			buttonLayout.setLayoutParams(buttonLayoutParams);
			contentLayout.setPadding(0, 0, 0, dpToPx(20.0f));
			contentLayout.addView(buttonLayout);
			// >>>>>>>> BUTTONS 部分 END >>>>>>>
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Runs only on API 14 and above, where the panel gets the light rounded inner shape as its
	 * background. On older versions nothing is set here.
	 */
	private void applyBackground() {
		try {
			int borderWidth = dpToPx(1.0f);

		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Rounded corners background
				RoundRectShape roundRect;
								
				// largeCornerRadii gives 15 px to each corner. Null inset and inner radii make a
				// solid shape rather than a ring.
				roundRect = new RoundRectShape(
							largeCornerRadii,
							null, 
							null);
											
				ShapeDrawable innerShapeDrawable = new ShapeDrawable(roundRect);
				innerShapeDrawable.getPaint().setColor(
						Color.parseColor("#ECECFB")); // very
															// light
															// gray
															// color

				ShapeDrawable borderShapeDrawable = new ShapeDrawable(roundRect);
				
				borderShapeDrawable.getPaint().setColor(Color.parseColor("#FFFFFF"));

				borderShapeDrawable.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

				//阴影设置
				ShapeDrawable shadowShapeDrawable = new ShapeDrawable(roundRect);
				shadowShapeDrawable.getPaint().setColor(Color.parseColor("#60000000"));
				shadowShapeDrawable.setPadding(0, 0, 0, dpToPx(2.0f));

				Drawable[] d = new Drawable[3];
				d[0] = shadowShapeDrawable; // Bottom Layer = Shadow
				d[1] = borderShapeDrawable; // Border Drawable
				d[2] = innerShapeDrawable; // Top Layer = Actual inner color

				LayerDrawable borderDrawable = new LayerDrawable(d);

				if (contentLayout != null) {
					try {
						contentLayout.setBackgroundDrawable(innerShapeDrawable);
					} catch (Throwable ex) {
						contentLayout.setBackgroundDrawable(innerShapeDrawable);
					}
				}
			}
		} catch(Exception ex) {
		}
	}

	
	// /// 俩个button对应字体的样色
	private final int textColor = Color.parseColor("#646472"); // Dark gray
																// color

	private static int[] redGradientColors = { Color.parseColor("#E02926"), // Light
																			// red
																			// color
			Color.parseColor("#C81C1F") }; // Dark red color

	private static int[] grayGradientColors = { Color.parseColor("#DBDBEA"),
			Color.parseColor("#B9B9C8") };

	/**
	 * This is an instance field, so it is initialised before the constructor body reads it for the
	 * overlay. The first color fills the inner half of the radius and black fills the rest.
	 */
	private final int[] overlayGradientColors = { Color.parseColor("#88000000"), // Semi-transparent
																					// black
																					// color
			Color.BLACK };

	/**
	 * Eight values give an x and a y radius for each corner, in the order top-left, top-right,
	 * bottom-right, bottom-left, as RoundRectShape and GradientDrawable expect.
	 */
	private static float[] largeCornerRadii = { 15.0f, 15.0f, 15.0f, 15.0f, 15.0f, 15.0f, 15.0f, 15.0f };

	private static float[] buttonCornerRadii = { 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f };

	
	// 弹出框的全部组件东西设定

	private RelativeLayout contentLayout;

	/**
	 * These are the view ids the click listener compares against. CONTENT_TEXTNAME also serves as
	 * the anchor for the BELOW rule.
	 */
	private final static int CONTENT_TEXTNAME = 1007;

	private final static int OK_BUTTON_ID = 101;
	private final static int CONTINUE_BUTTON_ID = 1005;	
	private final static int QUIT_BUTTON_ID = 1004;

	private final static int QUIT_MAINBUTTON_ID = 1006;
	private final static int BUTTONS_LAYOUT_ID = 3;
	
	private final static int DOWNLOAD_CONFIRM_BUTTON_ID = 4104;
	private final static int DOWNLOAD_CANCEL_BUTTON_ID = 4103;
	
	
	/**
	 * Gives a button a two-color top-to-bottom linear gradient with 10 px corners. It also sets 40
	 * dp side padding and zero vertical padding, replacing any padding set earlier.
	 */
	private void styleButton(Button button, int[] gradientColors) {
		try {
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
			gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			gd.setCornerRadii(buttonCornerRadii);

			int padding = dpToPx(40.0f);
			button.setPadding(padding, 0, padding, 0);
			
			try {
					button.setBackgroundDrawable(gd);			
			} catch (Exception ex) {
					button.setBackgroundDrawable(gd);
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Holds the left or only button; it stays null for types with no buttons.
	 */
	private Button mainButton = null;

	/**
	 * The result is truncated: at density 1.5, 1 dp gives 1 px and 20 dp gives 30 px. context must
	 * be set first, which the constructor does before any call.
	 */
	private int dpToPx(float dp) { // Dip to pixels
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
