/*
 * Shows alert, confirm and prompt dialogs built with AlertDialog in a shared theme. Each takes
 * either plain text or a JSON object whose msg, title, ok and cancel keys (plus type and
 * imeOptions for prompt) override the text and button labels. Missing labels fall back to the
 * system OK and Cancel strings. Results reach the caller through OnCloseListener.onClose, every
 * new dialog replaces lastDialog, and after showing, one button or the input gets focus for key
 * navigation. WaeSettings decides whether dialogs can be cancelled and which keyboard actions
 * close a prompt.
 */
package com.prisavo.wae;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示dailog相关方法
 * 
 */
public class WaeDialog {

	/**
	 * The theme given to every builder in this class; set it before a dialog is created for it to
	 * take effect.
	 */
	public static int mTheme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
	public static Drawable transparetDrawable ;
	/**
	 * 显示信息dialog
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void message(Context context, String title, String message) {
		// Alert with no close listener, so the result is not reported to anyone.
		alert(context, title, message, null);
	}

	/**
	 * Screen width divided by a 1920-pixel reference: 1280 pixels gives about 0.667 and 3840 gives
	 * 2.0.
	 */
	public static float getScaleRatio(Context context) {
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		return dm.widthPixels * 1.0f / 1920.0f;
	}
	
	
	public static void alert(final Context context,final String title, String message,
			final OnCloseListener onclose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,mTheme);
		// message must not be null. Text that starts with '{' but is not valid JSON, or has no msg
		// key, is shown as the raw string.
		boolean formatMessage = message.startsWith("{");
		String t = title;
		String oktext = null;
		if (formatMessage) {
			try {
				JSONObject jb = new JSONObject(message);
				message = jb.getString("msg");
				if (jb.has("title")) {
					t = jb.getString("title");
				}
				if (jb.has("ok")) {
					oktext = jb.getString("ok");
				}
			} catch (JSONException e) {
			}
		}

		if (oktext == null || oktext.length() == 0) {
			oktext = context.getString(android.R.string.ok);
		}
		builder.setMessage(message);

		// Reports 'ok' after dismissing. Back or a touch outside goes through the cancel listener
		// below and reports 'cancel', so each close reports exactly one result.
		builder.setPositiveButton(oktext, new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				if (onclose != null) {

					onclose.onClose(context, "ok");

				}

			}

		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override

			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();

				if (onclose != null) {

					onclose.onClose(context, "cancel");

				}

			}

		});
		if (t != null) {
			builder.setTitle(t);
		}
		// With cancelling off, back and outside touches are ignored and the cancel listener never
		// fires.
		if (!WaeSettings.s().isDialogAllowCancel) {
			builder.setCancelable(false);
		}
		// Kept so other code can reach the most recent dialog from any method in this class.
		lastDialog = builder.create();
		// A failure to show is logged instead of thrown, and focus is still requested afterwards.
		try {
			lastDialog.show();
		} catch (Exception e) {
			Log.w("WaeDialog", "dialog meet: " + e.getLocalizedMessage());
		}
		requestFocusOfDialogButton(lastDialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Overwritten by every alert, confirm and prompt call.
	 */
	public static AlertDialog lastDialog = null;

	public static CustomDialog customConfirmDialog = null;

	public static CustomDialog customAlertDialog = null;

	public static CustomDialog2 customPromptDialog = null;

	/**
	 * Picks the button that confirm focuses first: true focuses the negative button, false the
	 * positive one.
	 */
	public static boolean defaultNegative = true;
	
/**
 * Button clicks rely on AlertDialog closing itself after a click.
 */
public static void confirm(final Context context, final String title, String message,
			final OnCloseListener onclose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,mTheme);
		boolean formatMessage = message.startsWith("{");
		String oktext = null;
		String canceltext = null;
		String t = title;
		if (formatMessage) {
			Log.d("WAE", "wae dialog : "+message);
			try {
				JSONObject jb = new JSONObject(message);
				message = jb.getString("msg");
				if (jb.has("title")) {
					t = jb.getString("title");
				}
				if (jb.has("ok")) {
					oktext = jb.getString("ok");
				}
				if (jb.has("cancel")) {
					canceltext = jb.getString("cancel");
				}
				Log.d("WAE", "wae dialog oktext "+oktext);
			} catch (JSONException e) {
				Log.d("WAE", "wae dialog exception: "+e.getLocalizedMessage());
			}
		}
		builder.setMessage(message);
		if (oktext == null || oktext.length() == 0) {
			oktext = context.getString(android.R.string.ok);
		}
		if (canceltext == null || canceltext.length() == 0) {
			canceltext = context.getString(android.R.string.cancel);
		}
		builder.setPositiveButton(oktext, new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

				if (onclose != null) {

					onclose.onClose(context, "ok");

				}

			}

		});

		builder.setNegativeButton(canceltext,

		new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

				if (onclose != null) {

					onclose.onClose(context, "cancel");

				}

			}

		});
		// Back or an outside touch reports null, which lets callers tell it apart from the
		// 'cancel' of the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override

			public void onCancel(DialogInterface dialog) {

				if (onclose != null) {

					onclose.onClose(context, null);

				}

			}

		});
		if (t != null) {
			builder.setTitle(t);
		}
		if (!WaeSettings.s().isDialogAllowCancel) {
			builder.setCancelable(false);
		}
		lastDialog = builder.create();
	
		lastDialog.show();
		if(defaultNegative){
			requestFocusOfDialogButton(lastDialog, DialogInterface.BUTTON_NEGATIVE);
		}else{
			requestFocusOfDialogButton(lastDialog, DialogInterface.BUTTON_POSITIVE);
		}
	}
/**
 * Tries the given buttons in order and focuses only the first one that exists and is visible. For
 * example, NEGATIVE then POSITIVE focuses positive only when negative is missing or hidden.
 * Setting focusable in touch mode lets the focus take even while the device is in touch mode.
 */
public static void requestFocusOfDialogButton(AlertDialog d,int... buttons)
{
	for(int i=0;i<buttons.length;i++)
	{
		Button b = d.getButton(buttons[i]);
		if(b!=null)
		{
			if(b.getVisibility()==View.VISIBLE)
			{
				b.setFocusable(true);
				b.setFocusableInTouchMode(true);
				b.requestFocus();
				break;
			}
		}
	}
}
	/**
	 * Parses the same JSON message format into public fields. Input that is not JSON becomes msg,
	 * with the default OK and Cancel labels.
	 */
	public static class CustomDialogMessage {

		public String msg ;
		
		public String title;
		
		public String oktext ;
		public String canceltext;
		public String inputtype;
		public int imeOptions;
		public CustomDialogMessage(Context context, String message)
		{
			try {
				JSONObject jb = new JSONObject(message);
		        this.msg = jb.getString("msg");
		        if (jb.has("title")) {
		           this.title = jb.getString("title");
		        }
				if (jb.has("ok")) {
					oktext = jb.getString("ok");
				}
				else{
					oktext = context.getString(android.R.string.ok);
				}
				if(jb.has("cancel")){
					canceltext = jb.getString("cancel");
				}
				else{
					canceltext = context.getString(android.R.string.cancel);
				}
				
				if(jb.has("type")) {
					inputtype = jb.getString("type");
				}
				// A non-numeric value throws here. The catch then replaces msg with the raw string
				// and resets both labels, while title and inputtype keep their parsed values;
				// imeOptions stays 0 when absent.
				if(jb.has("imeOptions")) {
					imeOptions = Integer.parseInt(jb.getString("imeOptions"));
				}
			} catch (Exception e) {
				// 非 json 格式message
				msg = message;
				oktext = context.getString(android.R.string.ok);
				canceltext = context.getString(android.R.string.cancel);
			}
		}
	}
	/**
	 * Shows a single-line text input. onClose gets the entered text from OK or an enabled Go or
	 * Search action, and null from Cancel or back. A negative imeOptions leaves the field's own
	 * default.
	 */
	public static void prompt(final Context context,  String title, String message, 
			 String defaultcontent, final OnCloseListener onclose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,mTheme);
		String oktext = null;
		String canceltext = null;
		String inputtype = null;
		int imeOptions = EditorInfo.IME_ACTION_GO;
		if (message.startsWith("{")) {
			try {
				JSONObject jb = new JSONObject(message);
				message = jb.getString("msg");
				if (jb.has("title")) {
					title = jb.getString("title");
				}
				if (jb.has("ok")) {
					oktext = jb.getString("ok");
				}
				if (jb.has("cancel")) {
					canceltext = jb.getString("cancel");
				}
				if (jb.has("type")) {
					inputtype = jb.getString("type");
				}
				// imeOptions is read last. If the key is missing or not a number, the exception
				// leaves the fields already read and the default of 2.
				imeOptions = Integer.parseInt(jb.getString("imeOptions"));
			} catch (JSONException | NumberFormatException e) {
			}
		}
		if (oktext == null || oktext.length() == 0) {
			oktext = context.getString(android.R.string.ok);
		}
		if (canceltext == null || canceltext.length() == 0) {
			canceltext = context.getString(android.R.string.cancel);
		}
		builder.setMessage(message);
		if (title != null) {
			builder.setTitle(title);
		}

		Log.d("waedialog", "before LayoutInflater:");
        // Built in code and set as the dialog's view; the margins and padding are raw pixels.
        final EditText input = new EditText(context);
        input.setTextAppearance(context, android.R.attr.textAppearanceMedium);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(50, 5, 50, 5);
        lp.leftMargin = 50;
        lp.rightMargin = 50;
        input.setLayoutParams(lp);
        input.setPadding(10, 5, 10, 5);
        input.setSingleLine();
		input.setText(defaultcontent); // 设置对话框默认值

		// Plain text is the default. 'password', 'number' and 'numberpassword' in any case switch
		// the type; other values keep plain text.
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		if(inputtype!=null){
			if(inputtype.equalsIgnoreCase("password")){
				input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			}
			else if(inputtype.equalsIgnoreCase("number")){
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if(inputtype.equalsIgnoreCase("numberpassword")){
				input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}
		}
		
		if(imeOptions>=0){
			input.setImeOptions(imeOptions);
		}
		
		
		builder.setView(input);
		// Stays in effect only when onclose is null; the other branch sets a cancel listener
		// again, which replaces this one.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override

			public void onCancel(DialogInterface dialogInterface) {
				Log.d("waedialog", "prompt setOnCancelListener:");
				 try {
					InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		        } catch (Exception e) {
		            Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
		        }
				if (dialogInterface != null) {
					
					dialogInterface.cancel();

					if (onclose != null) {
						onclose.onClose(context, null);
					}

				}

			}

		});
		// Without a listener the buttons have no handler and only close the dialog.
		if (onclose == null) {
			builder.setPositiveButton(oktext, null);
			builder.setNegativeButton(canceltext, null);
		} else {
			builder.setPositiveButton(oktext,

			new DialogInterface.OnClickListener() {

				@Override

				public void onClick(DialogInterface dialogInterface, int which) {
					Log.d("waedialog", "prompt setPositiveButton ");
					 try {
						InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			        } catch (Exception e) {
			            Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
			        }
					onclose.onClose(context, input.getText().toString());

				}

			});
			builder.setNegativeButton(canceltext,

			new DialogInterface.OnClickListener() {

				@Override

				public void onClick(DialogInterface dialogInterface, int which) {
					Log.d("waedialog", "prompt setNegativeButton ");
					 try {
						InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			        } catch (Exception e) {
			            Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
			        }
					onclose.onClose(context, null);

				}

			});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override

            public void onCancel(DialogInterface dialogInterface) {
				Log.d("waedialog", "prompt setOnCancelListener ");
				try {
					InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				} catch (Exception e) {
					Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
				}
				onclose.onClose(context, null);
            }

        });
		}
		final AlertDialog dialog = builder.create();
		lastDialog = dialog;
		// Asks for the keyboard when the window gets focus and pans instead of resizing, so the
		// input stays visible above the keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// When D-pad center or Enter is released, the input is focused again and the keyboard
		// reopened. Returning false lets the key continue to normal handling.
		input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	Log.d("waedialog", "prompt onkey keycode "+keyCode);
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event != null && event.getAction() == KeyEvent.ACTION_UP){
                	Log.d("waedialog", "prompt onkey show input !!!");
            		InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            	    input.requestFocus();
				    imm.showSoftInput(input, 0);
                }                 
                return false;
            }
        });
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            	Log.d("waedialog", "prompt onEditorAction --- onkey actionId "+actionId);
                // IME_NULL is consumed without closing anything.
                if (actionId == EditorInfo.IME_NULL) {
                	return true;
                }
                try {
                	InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {
                    Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
                }
                // Go and Search close only when enabled in settings. Other actions just hide the
                // keyboard and leave the dialog open. dismiss(), not cancel(), so the cancel
                // listener does not report null after the text.
                if (actionId == EditorInfo.IME_ACTION_GO && WaeSettings.s().Dialog_Enable_Go) {
                	dialog.dismiss();
                	Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
                	if (onclose != null)
                		onclose.onClose(context, input.getText().toString());
                	return true;
                }
                // Search follows the Go path under its own setting, then falls through to the
                // shared return.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && WaeSettings.s().Dialog_Enable_Search) {
                	dialog.dismiss();
                	Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
                	if (onclose != null)
                		onclose.onClose(context, input.getText().toString());
                }
                return true;
            }
        });
		
		// The dialog was created before these listeners because they refer to it; focus is
		// requested after show so the input starts focused.
		dialog.show();
		input.requestFocus();
        
	}

	
	/**
	 * show contract whose type matches customConfirmDialog and customAlertDialog; CustomDialog2
	 * adds a title and types customPromptDialog.
	 */
	public abstract static class CustomDialog
	{
		public abstract void show(Context context,String message,final OnCloseListener onclose);
	}
	public abstract static class CustomDialog2
	{
		public abstract void show(Context context,String title,String message,final OnCloseListener onclose);
	}
	/**
	 * Gets each dialog's result: 'ok' or 'cancel' from alert and confirm, null when confirm or
	 * prompt is cancelled, and the entered text when prompt is confirmed.
	 */
	public abstract static class OnCloseListener {
		public abstract void onClose(Context context, String arg);
	}

}
