/*
 * Concrete editor that inflates the screen editor layout, links the OverlayView back to itself for
 * the draw mode and gestures, and wires the pencil, text and eraser buttons. The text button opens
 * a focusable popup with title and message fields; it dims the activity window while the popup is
 * open and restores the window and the pencil selection on dismiss. getTitle and getMessage can
 * read those fields at any time, since the popup is built during construction.
 */
package cn.evrorio.analysis.bug.feed.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import cn.evrorio.analysis.bug.R;

public class ScreenEditor extends EditorLayout implements View.OnClickListener {

	private Activity activity;
	public ImageButton pencilButton;
	public ImageButton textButton;
	public ImageButton eraserButton;
	public PopupWindow popupWindow;
	private int popupWidth;
	private int popupHeight;
	public EditText titleEdit;
	public EditText messageEdit;

	public ScreenEditor(Activity ctx) {
		super(ctx);
		this.activity = ctx;
	}

	/**
	 * Called from the base constructor before activity is assigned, so everything here uses ctx
	 * instead.
	 */
	@Override
	public void createView(Activity ctx) {
		// Root view
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.testin_bug_screen_editor,
				null);

		overlayView = (OverlayView) contentView
				.findViewById(R.id.qamaster_feedback_overlay);
		// This must happen before any touch reaches the overlay, which reads mode and
		// gestureDetector through this link.
		overlayView.setOverlayLayout(this);
		headerView = contentView
				.findViewById(R.id.qamaster_feedback_overlay_header);
		toolbarView = contentView
				.findViewById(R.id.qamaster_feedback_overlay_toolbar);
		pencilButton = (ImageButton) contentView
				.findViewById(R.id.qamaster_feedback_overlay_pencil);
		pencilButton.setOnClickListener(this);
		pencilButton.setSelected(true);
		mode = DrawMode.PEN;
		textButton = (ImageButton) contentView
				.findViewById(R.id.qamaster_feedback_overlay_text);
		textButton.setOnClickListener(this);
		eraserButton = (ImageButton) contentView
				.findViewById(R.id.qamaster_feedback_overlay_eraser);
		eraserButton.setOnClickListener(this);
		reportView = contentView
				.findViewById(R.id.qamaster_feedback_overlay_report);
		cancelView = contentView
				.findViewById(R.id.qamaster_feedback_overlay_cancel);

		initDescriptionPopup(ctx);

		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The eraser clears the overlay but keeps the mode and selections; the pencil only selects
		// PEN, and the text button opens the popup without changing the mode.
		if (id == R.id.qamaster_feedback_overlay_eraser) {
			clearDrawing();
		} else if (id == R.id.qamaster_feedback_overlay_pencil) {
			pencilButton.setSelected(true);
			mode = DrawMode.PEN;
		} else if (id == R.id.qamaster_feedback_overlay_text) {
			pencilButton.setSelected(false);
			textButton.setSelected(true);
			showPopup(activity, false, false);
		}
	}

	private void initDescriptionPopup(final Activity ctx) {
		// Any failure is printed and the remaining setup steps are skipped.
		try {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			boolean landscape = dm.widthPixels > dm.heightPixels;
			// Popup width is the shorter screen side minus 96px, and its height is three fifths of
			// that. Example: a 1080x1920 screen gives 984 by 590.
			popupWidth = (landscape ? dm.heightPixels : dm.widthPixels) - 96;
			popupHeight = popupWidth * 3 / 5;

			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View inputForm = inflater.inflate(
					R.layout.testin_bug_feedback_description, null);
			popupWindow = new PopupWindow(inputForm, popupWidth, popupHeight,
					true);
			titleEdit = (EditText) inputForm
					.findViewById(R.id.qamaster_report_title);
			messageEdit = (EditText) inputForm
					.findViewById(R.id.qamaster_report_message_edit);

			popupWindow.setTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			popupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							WindowManager.LayoutParams lp = ctx.getWindow()
									.getAttributes();
							// Undoes the 0.4 dimming that showPopup applies and returns the
							// toolbar selection to the pencil.
							lp.alpha = 1.0f;
							ctx.getWindow().setAttributes(lp);
							pencilButton.setSelected(true);
							textButton.setSelected(false);
						}
					});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void showPopup(Activity ctx, boolean showTitleHint, boolean showMessageHint) {
		// The hint flags only turn the hint red; nothing here sets it back.
		if(showTitleHint) {
			titleEdit.setHintTextColor(Color.RED);
		}
		if(showMessageHint) {
			messageEdit.setHintTextColor(Color.RED);
		}
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = ctx.getWindow().getAttributes();
		lp.alpha = 0.4f;
		ctx.getWindow().setAttributes(lp);
		// Placed below the header and centred horizontally: on a 1080px-wide screen with a 984px
		// popup the x offset is 48, and the popup sits 48px down.
		popupWindow.showAsDropDown(headerView, (dm.widthPixels - popupWidth)
				/ 2,
				48);
	}

	@Override
	public String getTitle() {
		return titleEdit.getText().toString();
	}

	@Override
	public String getMessage() {
		return messageEdit.getText().toString();
	}
}
