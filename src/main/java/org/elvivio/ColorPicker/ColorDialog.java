/*
 * Keeps one colour in mColor and shows it three ways at once: as bar positions, as hex text and as
 * the preview's background. Moving a bar rebuilds mColor from all four bars and rewrites the text.
 * Typing a complete hex colour sets mColor and moves the bars, but leaves the text as typed.
 * mUpdating is raised around every change made from code, so a bar or text change caused by the
 * other side does not echo back.
 */
package org.elvivio.ColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.elvivio.pure_messenger.R;

/**
 * Colour picker dialog: hue, saturation, value and (optionally) alpha bars, a preview and the
 * colour as hexadecimal text (#RRGGBB, or #AARRGGBB with alpha), which can also be typed. OK hands
 * the colour to the listener with the tag the dialog was built with. Without alpha the colour
 * handed back is opaque.
 */
public class ColorDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, TextWatcher {

	/**
	 * Receives the chosen colour when the dialog is closed with OK.
	 */
	public interface OnClickListener {
		/**
		 * Called only from the OK button. color is the packed ARGB int, and tag is the object the
		 * dialog was built with, passed back unchanged.
		 */
		void onClick(Object tag, int color);
	}

	private final boolean mUseAlpha;
	private final Object mTag;
	private final OnClickListener mListener;

	private final View mPreview;
	private final SeekBar mHue;
	private final SeekBar mSaturation;
	private final SeekBar mValue;
	private final SeekBar mAlpha;
	private final EditText mHex;

	// the colour as typed or as the bars last made it
	private int mColor;

	// true while the bars or the text are set from code, so that their listeners do not answer
	private boolean mUpdating = false;

	/**
	 * The starting colour is set before any listener is attached, so building the dialog fires no
	 * callbacks, and the hex text is written from that colour. wheelDrawableResId is used only as
	 * the title icon.
	 */
	public ColorDialog(Context context, boolean useAlpha, Object tag, int color, OnClickListener listener, int wheelDrawableResId) {
		super(context);

		mUseAlpha = useAlpha;
		mTag = tag;
		mListener = listener;

		View content = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		mPreview = content.findViewById(R.id.preview);
		mHue = (SeekBar) content.findViewById(R.id.hue);
		mSaturation = (SeekBar) content.findViewById(R.id.saturation);
		mValue = (SeekBar) content.findViewById(R.id.value);
		mAlpha = (SeekBar) content.findViewById(R.id.alpha);
		mHex = (EditText) content.findViewById(R.id.hex);

		// The hidden alpha bar is still read by getBarsColor, so it keeps the starting colour's
		// alpha, and getColor makes the result opaque anyway.
		if (!mUseAlpha) {
			// the alpha bar sits in a row with its label
			((View) mAlpha.getParent()).setVisibility(View.GONE);
		}

		setColor(color, true);

		mHue.setOnSeekBarChangeListener(this);
		mSaturation.setOnSeekBarChangeListener(this);
		mValue.setOnSeekBarChangeListener(this);
		mAlpha.setOnSeekBarChangeListener(this);
		mHex.addTextChangedListener(this);

		setTitle(R.string.color_dialog_title);
		setIcon(wheelDrawableResId);
		setView(content);
		setButton(BUTTON_POSITIVE, context.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mListener.onClick(mTag, getColor());
			}
		});
		// A null listener makes Cancel simply dismiss the dialog, so mListener is not called and
		// the chosen colour is dropped.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.common_cancel), (DialogInterface.OnClickListener) null);
	}

	/**
	 * The chosen colour, opaque when the dialog has no alpha.
	 */
	private int getColor() {
		// Example without alpha: mColor 0x00FF8000 becomes 0xFFFF8000.
		return mUseAlpha ? mColor : (mColor | 0xFF000000);
	}

	/**
	 * The colour the bars show.
	 */
	private int getBarsColor() {
		// Hue progress is taken as degrees, and saturation and value as percent, so a saturation
		// of 50 becomes 0.5. The alpha progress is used directly as 0 to 255.
		float[] hsv = new float[] { mHue.getProgress(), mSaturation.getProgress() / 100f, mValue.getProgress() / 100f };
		return Color.HSVToColor(mAlpha.getProgress(), hsv);
	}

	/**
	 * Moves the bars to color, and rewrites the hex text when withText.
	 */
	private void setColor(int color, boolean withText) {
		mColor = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		// Without the flag, each setProgress would reach onProgressChanged, which would rebuild
		// mColor from the rounded bars and rewrite the text, losing the exact colour just set.
		mUpdating = true;
		// Rounding to whole degrees and percents can leave the bars slightly off mColor. mColor
		// keeps the exact value until a bar is moved.
		mHue.setProgress(Math.round(hsv[0]));
		mSaturation.setProgress(Math.round(hsv[1] * 100));
		mValue.setProgress(Math.round(hsv[2] * 100));
		mAlpha.setProgress(Color.alpha(color));
		// afterTextChanged passes false, so what the user is typing is not replaced while they
		// edit.
		if (withText) {
			mHex.setText(toHex(getColor()));
		}
		mUpdating = false;

		mPreview.setBackgroundColor(getColor());
	}

	private String toHex(int color) {
		if (mUseAlpha) {
			// %08X prints a negative int as its 32 bits unsigned, e.g. 0xFFFF8000 gives #FFFF8000.
			return String.format("#%08X", color);
		}
		// Alpha is masked off, so 0xFFFF8000 gives #FF8000.
		return String.format("#%06X", color & 0xFFFFFF);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// onProgressChanged also fires for setProgress from code, with fromUser false. Here the
		// flag, not fromUser, tells the two apart.
		if (mUpdating) {
			return;
		}
		mColor = getBarsColor();
		// Guards the setText below, which would otherwise reach afterTextChanged and move the bars
		// back to the parsed text.
		mUpdating = true;
		mHex.setText(toHex(getColor()));
		mUpdating = false;
		mPreview.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mUpdating) {
			return;
		}
		String text = s.toString().trim();
		if (text.startsWith("#")) {
			text = text.substring(1);
		}
		// only complete colours are taken: 6 digits (opaque) or 8 digits (with alpha)
		if (text.length() != 6 && text.length() != 8) {
			return;
		}
		try {
			// The text is parsed as a long because eight digits such as 80FF0000 exceed the int
			// range. The cast keeps the low 32 bits as the ARGB value.
			int color = (int) Long.parseLong(text, 16);
			// Six digits carry no alpha, so full alpha is added: FF8000 becomes 0xFFFF8000.
			if (text.length() == 6) {
				color |= 0xFF000000;
			}
			setColor(color, false);
		} catch (NumberFormatException e) {
			// not a colour yet, the bars stay as they are
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
