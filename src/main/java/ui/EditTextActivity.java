/*
 * Lets the user type a text and choose its font family, size and bold style, then returns them to
 * the calling activity as result extras. onCreate builds the views in initViews before
 * loadFontSettings reads the saved font choices, because that method needs textView and context
 * already set. Each change in editText is copied into textView, and the sure button sends back the
 * text and size of that preview. The font family comes back from FontFamilyActivity on request
 * code 100, while size and bold are changed here. All three are saved to the same private
 * preferences file and read again on the next start.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handset.normal.R;

import tool.Logger;

import ui.dialog.DialogHelper;
import ui.helper.FontUtils;
import ui.helper.TextIncrementer;

/**
 * This Activity manages all the business about inputting the text and the
 * attributes of it.
 */

public class EditTextActivity extends Activity implements TextWatcher,
		View.OnClickListener {
	private static final String TAG = EditTextActivity.class.getSimpleName();
	/**
	 * Set to true, together with recursionNum, when the sure button returns a counted text; these
	 * static copies sit beside the Recursion and recursion_edit extras.
	 */
	public static boolean recursion = false;
	public static int recursionNum = 0;
	private Button sureButton, fontFamilyButton, fontSizeButton,
			fontBoldButton, backButton;
	private CheckBox recursionCheckBox;
	private EditText editText, recurNumEdit;
	private TextView textView;
	//字体
	private String fontType;
	/**
	 * Tracks the bold toggle: it picks the style extra (1 bold, 0 normal) and is passed along to
	 * FontUtils.applyTypeface whenever a family is applied.
	 */
	private boolean fontBold = false;
	/**
	 * Size in sp, the unit TextView.setTextSize(float) uses; 24 when nothing is saved.
	 */
	private int fontSize;

	private Context context;

	/**
	 * Initialize all the views in this activity.
	 */
	public void initViews() {
		context = this;

		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		fontFamilyButton = (Button) findViewById(R.id.font_family);
		fontFamilyButton.setOnClickListener(this);

		fontSizeButton = (Button) findViewById(R.id.font_size);
		fontSizeButton.setOnClickListener(this);

		fontBoldButton = (Button) findViewById(R.id.font_bold);
		fontBoldButton.setOnClickListener(this);

		editText = (EditText) findViewById(R.id.edit);
		editText.addTextChangedListener(this);

		textView = (TextView) findViewById(R.id.text);
		// The preview starts with the typeface from the kt.ttf asset; loadFontSettings then passes
		// textView to FontUtils.applyTypeface with the saved family.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "kt.ttf");

		textView.setTypeface(typeface);
		sureButton = (Button) findViewById(R.id.sure);
		sureButton.setOnClickListener(this);

		recursionCheckBox = (CheckBox) findViewById(R.id.text_recursion);
		// Same view as recursionCheckBox; its click goes to onClick, which can undo the check when
		// the text cannot be counted.
		findViewById(R.id.text_recursion).setOnClickListener(this);
		recurNumEdit = (EditText) findViewById(R.id.recur_num);
		// Hidden until the box is checked; the listener below keeps the count field in step with
		// the checked state, also when code unchecks the box.
		recurNumEdit.setVisibility(View.GONE);
		recursionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					recurNumEdit.setVisibility(View.VISIBLE);
				}else {
					recurNumEdit.setVisibility(View.GONE);
				}
				
			}
		});
		
	}

	/**
	 * Converts a pixel size to a value scaled by the font density.
	 *
	 * @param val size in pixels
	 * @return scaled size
	 */
	private int pxToSp(Context context, float val) {
		// Divides by scaledDensity and adds 0.5 before truncating, so it rounds to the nearest
		// value: 50 px at scaledDensity 3 gives 16.67 + 0.5 = 17.17, so 17. This reverses
		// setTextSize(fontSize), which works in sp, so a size of 24 at density 2 is read back from
		// 48 px as 24.
		return (int) (val / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	@Override
	public void afterTextChanged(Editable s) {
		Logger.debug(TAG,"afterTextChanged s=" + s);
		// Mirrors the edit field into the preview; the sure and text_recursion branches read
		// textView, not editText.
		textView.setText(s);
		
	}

	public  void  loadFontSettings(){

		// Missing keys fall back to Default, not bold and 24; each value is read separately from
		// the same preferences file.
		fontType = getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE)
				.getString("font_type", "Default");

		fontBold = getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE)
				.getBoolean("font_bold", false);

		//默认大小24
		fontSize = getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE)
				.getInt("font_size", 24);

		// fontType becomes whatever name applyTypeface returns, and that is the name later sent as
		// the type extra.
		fontType = FontUtils.applyTypeface(context,fontType,fontBold,textView);

		textView.setTextSize(fontSize);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Logger.debug(TAG,"beforeTextChanged");
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 100 matches the font_family request; data is null when FontFamilyActivity closes
		// through its back button, so nothing changes then.
		if(requestCode==100 && data != null){


			String fontName = data.getCharSequenceExtra("font_type").toString();
			// Saved before applying, so the choice survives into the next loadFontSettings.
			getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit().putString("font_type", fontName).apply();
			fontType = FontUtils.applyTypeface(context,fontName,fontBold,textView);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// An empty preview only shows a toast and keeps the activity open.
			if(TextUtils.isEmpty(textView.getText().toString())){
				Toast.makeText(context,R.string.text_is_empty,Toast.LENGTH_SHORT).show();
				
			}else {
				Intent intent = new Intent();
				intent.putExtra("text", textView.getText().toString());
				// The size goes back in sp, derived from the preview's current pixel size rather
				// than from the fontSize field.
				intent.putExtra("size", pxToSp(context,textView.getTextSize()));

				if (fontBold) {
					intent.putExtra("style", 1);
				} else {
					intent.putExtra("style", 0);
				}

				// The else below belongs to the inner if, so an unchecked box adds no recursion
				// extras. An empty count shows a toast, and break leaves the switch before
				// setResult, so the screen stays open.
				if (recursionCheckBox.isChecked())
					if (recurNumEdit.getText().toString().trim().isEmpty()) {
						Toast.makeText(context,
								getString(R.string.str_edit_sequence),
								Toast.LENGTH_SHORT).show();
						break;
					} else {

						recursion = true;
						recursionNum = Integer.parseInt(recurNumEdit.getText().toString().trim());
						intent.putExtra("Recursion", recursion);
						intent.putExtra("recursion_edit", recursionNum);
					}
				intent.putExtra("type", fontType);
				
				setResult(RESULT_OK, intent);
				finish();
			}

			break;
		case R.id.font_family:
			Intent intent = new Intent(context, FontFamilyActivity.class);
			startActivityForResult(intent, 100);
			break;
		case R.id.font_size:

			View inputLayout = getLayoutInflater().inflate(R.layout.dialog_font_size,null);

			final EditText sizeEdit = (EditText) inputLayout.findViewById(R.id.size);

			// The dialog opens with the current size in sp, and the next line puts the cursor
			// after it.
			sizeEdit.setText(String.valueOf(pxToSp(context,textView.getTextSize())));

			sizeEdit.setSelection(sizeEdit.getText().length());

			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					try {
						// Input is parsed before anything changes, so a non-number leaves
						// textView, fontSize and the saved value untouched.
						fontSize = Integer.valueOf(sizeEdit.getText().toString());
					} catch (NumberFormatException e) {
						// keep the current size when the input is not a whole number
						return;
					}

					textView.setTextSize(fontSize);

					SharedPreferences.Editor editor = getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit();
					editor.putInt("font_size",fontSize).apply();

				}
			};
			DialogHelper.showViewDialog(context, inputLayout, getString(R.string.font_size_label), getString(R.string.sure), positiveListener);




			break;
		case R.id.font_bold:
			if (fontBold) {
				fontBold = false;
				// Typeface.create derives the new style from the current typeface, so the family
				// stays and only the weight changes.
				textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));

			} else {
				fontBold = true;
				textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));

			}
			SharedPreferences.Editor editor = getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit();
			editor.putBoolean("font_bold",fontBold).apply();


			break;
		case R.id.text_recursion:
			// Runs after the click has already toggled the box; unchecking here also hides the
			// count field through the checked-change listener. The box stays checked only if the
			// text is non-empty and TextIncrementer.isIncrementable accepts it.
			if (textView.getText().toString().trim().isEmpty()) {
				recursionCheckBox.setChecked(false);
				Toast.makeText(context, getString(R.string.str_edit_content),
						Toast.LENGTH_SHORT).show();
			} else if (!TextIncrementer.isIncrementable(textView.getText().toString().trim())) {
				Toast.makeText(context, getString(R.string.str_is_not_chinese),
						Toast.LENGTH_SHORT).show();
				recursionCheckBox.setChecked(false);
			}

			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
		initViews();
		loadFontSettings();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Logger.debug(TAG,"onTextChanged");

		// Checks the new edit text s directly, because afterTextChanged has not yet copied it into
		// textView; text that cannot be counted unchecks the box.
		if (!TextIncrementer.isIncrementable(String.valueOf(s))) {
			recursionCheckBox.setChecked(false);
		}
	}

}
