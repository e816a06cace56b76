/*
 * Shows a fare breakdown taken from a static, shared FareBean, lets the rider set a tip and a
 * receipt email on built-in keypads, and then switches to a swipe screen that collects card data
 * in a hidden text field and sends it as a "BSM:CC:" message. The static loadFare and setFare
 * methods update that bean from outside the activity and record fareUpdateTimestamp. onResume
 * repaints every amount from the bean and sends "BSM:ACK". Text watchers on the fare and tip
 * fields write edits back into the bean and refresh the total. The swipe flow depends on the sent,
 * reading, autoProcess and backDisabled flags and three CountDownTimers: each change to the hidden
 * field restarts a 2-second settle timer, whose finish calls sendMessage only after startSwipe has
 * set autoProcess and nothing has been sent yet, while a 60-second timer cancels the swipe and a
 * 2-minute timer keeps focus on the hidden field.
 */
package com.brilator.backseat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilator.beans.FareBean;
import com.brilator.util.AudioUtils;
import com.brilator.util.Constants;
import com.brilator.util.UserInterfaceUtils;

import java.text.DecimalFormat;

/**
 * Handles its own button and label clicks in onClick, which dispatches on the view id.
 */
public class FareActivity extends Activity implements OnClickListener {
	
	private static final String TAG = FareActivity.class.getSimpleName ();
	
	/**
	 * Static, so the amounts outlive any one activity instance and can be changed by loadFare and
	 * setFare while this screen is not shown.
	 */
	private static FareBean fareBean = new FareBean ();
	
	/**
	 * Only stored and returned through the static accessors below.
	 */
	private static String cabNumber = "";
	
	/**
	 * Formats amounts with exactly two decimals, so 12.5 becomes "12.50"; onResume also uses it to
	 * parse the bean's strings.
	 */
	public static final DecimalFormat df = new DecimalFormat ("0.00");
	
	private TextView txtFare;
	private TextView txtTip;
	private TextView txtEmail;
	
	private View layoutFare;
	private View layoutSwipe;
	
	private View layoutKeyboardNumeric;
	private View layoutKeyboardAlpha;
	private ViewGroup layoutKeyboardHolder;
	private NumKeyboardListener numKeyboardListener;
	
	private Button btnFinish;
	private Button btnCancel;
	private EditText txtSwipeData;
	
	private TextView lblSwipeTitle;
	private ProgressBar progressBar;
	private ProgressBar progressBar2;
	
	private View msgLayout;
	
	/**
	 * Cleared by startSwipe and set after the settle timer calls sendMessage, so one startSwipe
	 * leads to at most one send.
	 */
	private boolean sent = false;
	/**
	 * True from the first non-empty swipe text while the swipe screen shows its cancel button,
	 * until the settle timer finishes; startSwipe checks it so that it does not clear data in the
	 * middle of a read.
	 */
	private boolean reading = false;
	/**
	 * Blocks onBackPressed from the first swipe character until the settle timer finishes.
	 */
	private boolean backDisabled = false;
	/**
	 * readTimer is the 60-second auto-cancel started by startSwipe; ccReadTimer is the 2-second
	 * settle timer restarted on every change to the swipe field.
	 */
	private CountDownTimer readTimer;
	private CountDownTimer ccReadTimer;
	
	/**
	 * Re-focuses the hidden swipe field every second for two minutes after startSwipe.
	 */
	private CountDownTimer focusTimer;
	
	/**
	 * Set only by startSwipe and cleared by onResume and cancelSwipe; while it is false, a
	 * finished read is kept in the field instead of being sent.
	 */
	private boolean autoProcess = false;
	
	/**
	 * Time the first read completed while the fare screen was showing, or -1 when there is none;
	 * sendMessage rejects reads older than three minutes.
	 */
	private long ccReadTimestamp = -1;
	
	/**
	 * Stays -1 until loadFare or setFare stores the current time.
	 */
	private static long fareUpdateTimestamp = -1;
	
	@SuppressLint ( "InflateParams" )
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		// The static setFare reads MyApplication.getActivity() to decide whether to refresh a
		// SlideshowActivity, so the current activity is registered here and again in onResume.
		MyApplication.setActivity ( this );
		setContentView ( R.layout.activity_fare );
		
		layoutFare = findViewById ( R.id.layout_fare );
		layoutSwipe = findViewById ( R.id.layout_swipe );
		
		//configure keyboard
		layoutKeyboardHolder = (ViewGroup) findViewById ( R.id.layout_keyboard_holder );
		LayoutInflater inflater = (LayoutInflater) getApplicationContext ().getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
		// Both keypads are inflated with no parent because they are later swapped in and out of
		// layoutKeyboardHolder with removeAllViews and addView.
		layoutKeyboardNumeric = inflater.inflate ( R.layout.numeric_keyboard, null );
		layoutKeyboardAlpha = inflater.inflate ( R.layout.alpha_keyboard, null );
		// txtTip is not assigned until further down, so the numeric listener starts with no target
		// and ignores key presses until onClick calls setView.
		initNumKeyboard ();
		initAlphaKeyboard ();
		
		//get buttons
		btnFinish = (Button) findViewById ( R.id.btnFinish ); 
		btnFinish.setOnClickListener ( this );
		findViewById ( R.id.btnTip15 ).setOnClickListener ( this );
		findViewById ( R.id.btnTip20 ).setOnClickListener ( this );
		findViewById ( R.id.btnTip25 ).setOnClickListener ( this );
		findViewById ( R.id.btnTipOther ).setOnClickListener ( this );
		btnCancel = (Button) findViewById ( R.id.btnCancel );
		btnCancel.setOnClickListener ( this );
		
		lblSwipeTitle = (TextView) findViewById ( R.id.lbl_swipe_title );
		progressBar = (ProgressBar) findViewById ( R.id.progressBarSwipe );
		progressBar2 = (ProgressBar) findViewById ( R.id.progressBarSwipe2 );
		msgLayout = findViewById ( R.id.msgWrapperView );
		
		//set text change listener on the fare textbox
		txtFare = (TextView) findViewById ( R.id.lblFareAmount );
		txtFare.setOnClickListener ( this );
		txtFare.addTextChangedListener ( new TextWatcher () {
			@Override
			public void onTextChanged ( CharSequence s, int start, int before, int count ) {
				//unused
			}
			
			@Override
			public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
				//unused
			}
			
			@Override
			public void afterTextChanged ( Editable s ) {
				// An empty fare stores "0.00". A number up to 999 is stored as typed. A larger
				// number, for example "1200", stores "0.00" but leaves the typed text on screen.
				// Text that does not parse, such as a lone ".", is logged and leaves the bean
				// unchanged.
				String fare = s.toString ().trim ();
				if ( !"".equals ( fare ) ) {
					try {
						if ( Double.parseDouble ( fare ) <= 999 ) {
							fareBean.setFare ( s.toString ().trim () );
						}
						else {
							fareBean.setFare ( "0.00" );
						}
						((TextView) findViewById ( R.id.lblTotalAmount )).setText ( df.format ( fareBean.calculateTotal () ) );
					}
					catch ( NumberFormatException nfe ) {
						Log.w ( TAG, "invalid fare value '" + fare + "'", nfe );
					}
				}
				else {
					fareBean.setFare ( "0.00" );
					((TextView) findViewById ( R.id.lblTotalAmount )).setText ( df.format ( fareBean.calculateTotal () ) );
				}
			}
		} );
		// Focusing the fare field shows the numeric keypad and a bordered background; losing focus
		// only removes the border.
		txtFare.setOnFocusChangeListener ( new OnFocusChangeListener () {
			@Override
			public void onFocusChange ( View v, boolean hasFocus ) {
				if ( layoutKeyboardHolder != null ) {
					if ( hasFocus ) {
						layoutKeyboardHolder.removeAllViews ();
						layoutKeyboardHolder.addView ( layoutKeyboardNumeric );
						txtFare.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					}
					else {
						txtFare.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					}
				}
			}
		} );
		
		//set text change listener on the tip textbox
		txtTip = (TextView) findViewById ( R.id.txtTip );
		txtTip.setOnClickListener ( this );
		txtTip.addTextChangedListener ( new TextWatcher () {
			@Override
			public void onTextChanged ( CharSequence s, int start, int before, int count ) {
				//unused
			}
			
			@Override
			public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
				//unused
			}
			
			@Override
			public void afterTextChanged ( Editable s ) {
				String tip = s.toString ().trim ();
				if ( !"".equals ( tip ) ) {
					try {
						// A tip of 100 or more drops the last typed character. For example, typing
						// "0" after "10" gives "100", which is reset to "10"; that setText runs
						// this watcher again, and the new value "10" is stored.
						if ( Double.parseDouble ( tip ) < 100 ) {
							fareBean.setTip ( s.toString ().trim () );
							((TextView) findViewById ( R.id.lblTotalAmount )).setText ( df.format ( fareBean.calculateTotal () ) );
						}
						else {
							txtTip.setText ( tip.substring ( 0, tip.length () - 1 ) );
						}
					}
					catch ( NumberFormatException nfe ) {
						Log.w ( TAG, "invalid tip value '" + tip + "'", nfe );
					}
				}
				else {
					fareBean.setTip ( "0.00" );
					((TextView) findViewById ( R.id.lblTotalAmount )).setText ( df.format ( fareBean.calculateTotal () ) );
				}
			}
		} );
		// Works the same way as the fare field's focus listener.
		txtTip.setOnFocusChangeListener ( new OnFocusChangeListener () {
			@Override
			public void onFocusChange ( View v, boolean hasFocus ) {
				if ( layoutKeyboardHolder != null ) {
					if ( hasFocus ) {
						layoutKeyboardHolder.removeAllViews ();
						layoutKeyboardHolder.addView ( layoutKeyboardNumeric );
						txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					}
					else {
						txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					}
				}
			}
		} );
		
		//set focus change listener on the email textbox
		txtEmail = (TextView) findViewById ( R.id.txtEmail );
		txtEmail.setOnClickListener ( this );
		// The email field shows the alphabetic keypad instead of the numeric one.
		txtEmail.setOnFocusChangeListener ( new OnFocusChangeListener () {
			@Override
			public void onFocusChange ( View v, boolean hasFocus ) {
				if ( layoutKeyboardHolder != null ) {
					if ( hasFocus ) {
						layoutKeyboardHolder.removeAllViews ();
						layoutKeyboardHolder.addView ( layoutKeyboardAlpha );
						txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					}
					else {
						txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					}
				}
			}
		} );
		
		//get swipe data text box
		txtSwipeData = (EditText) findViewById ( R.id.txtSwipeData );
		// With no input type set, focusing the hidden field does not raise the soft keyboard; its
		// text arrives through key events.
		txtSwipeData.setInputType ( InputType.TYPE_NULL );
		txtSwipeData.setSingleLine ( false );
		// Limits the collected swipe text to 1024 characters.
		txtSwipeData.setFilters ( new InputFilter [] { new LengthFilter ( 1024 ) } );
		//set change listener to auto-trigger data processing once CC data is added to the hidden text field
		txtSwipeData.addTextChangedListener ( new TextWatcher () {
			@Override
			public void onTextChanged ( CharSequence s, int start, int before, int count ) {
				//unused
			}
			
			@Override
			public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
				//unused
			}
			
			@Override
			public void afterTextChanged ( Editable s ) {
				
				// Each change cancels all three timers. Restarting ccReadTimer below means sending
				// waits until the field has been quiet for 2 seconds, and cancelling readTimer
				// stops the 60-second auto-cancel from firing during a read.
				if ( focusTimer != null ) {
					focusTimer.cancel ();
				}
				
				if ( ccReadTimer != null ) {
					ccReadTimer.cancel ();
				}
				
				if ( readTimer != null ) {
					readTimer.cancel ();
				}
				
				final String data = s.toString ();
				
				// Clearing the field with setText("") reaches this point, so it stops the timers
				// above but does not start a new read.
				if ( "".equals ( data.trim () ) ) {
					//ignore empty/whitespace inputs
					return;
				}
				
				//prevent back button action
				backDisabled = true;
				
				//show message in the swipe view that we are trying to auth
				if ( btnCancel != null && btnCancel.getVisibility () == View.VISIBLE ) {
					lblSwipeTitle.setText ( getString ( R.string.title_auth_in_progress ) );
					reading = true;
					btnCancel.setVisibility ( View.GONE );
					if ( progressBar != null ) {
						progressBar.setVisibility ( View.VISIBLE );
					}
					if ( msgLayout != null ) {
						msgLayout.setVisibility ( View.VISIBLE );
					}
				}
				
				// Data that arrives while the fare screen is still showing turns on progressBar2
				// and relabels the finish button; startSwipe hides progressBar2 again.
				if ( layoutFare != null && layoutFare.getVisibility () == View.VISIBLE ) {
					if ( progressBar2 != null && progressBar2.getVisibility () == View.GONE ) {
						progressBar2.setVisibility ( View.VISIBLE );
						if ( btnFinish != null ) {
							btnFinish.setText ( getString ( R.string.title_complete_transaction ) );
						}
					}
				}
				
				// Because the tick interval equals the duration, only onFinish does any work, 2
				// seconds after the last text change.
				ccReadTimer = new CountDownTimer ( 2000, 2000 ) {
					
					@Override
					public void onTick ( long millisUntilFinished ) {
						//unused
					}
					
					@Override
					public void onFinish () {
						// onFinish runs on the main thread, so the work moves to an AsyncTask. Any
						// view changes inside it go through runOnUiThread, which is also why
						// sendMessage posts all of its UI work.
						new AsyncTask<Void, Void, Void> () {
							@Override
							protected Void doInBackground ( Void... params ) {
								//re-enable the back button action
								backDisabled = false;
								reading = false;
								if ( progressBar2 != null  && progressBar2.getVisibility () == View.VISIBLE ) {
									runOnUiThread ( new Runnable () {
										@Override
										public void run () {
											progressBar2.setVisibility ( View.GONE );
											// Records the time only for the first completed read
											// and only while progressBar2 is visible, meaning the
											// data arrived while the fare screen was showing.
											if ( ccReadTimestamp == -1 ) {
												ccReadTimestamp = System.currentTimeMillis ();
											}
										}
									} );
								}
								// Without autoProcess the data stays in the field. startSwipe
								// later sets the same text again, and that starts this timer once
								// more.
								if ( !sent && autoProcess) {
									sendMessage ( data );
									sent = true;
								}
								return null;
							}
						}.execute ();
					}
				};
				ccReadTimer.start ();
			}
		} );
	}
	
	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
	protected void onResume () {
		super.onResume ();
		MyApplication.setActivity ( this );
		
		// Plays the R.raw.music resource through AudioUtils each time the activity resumes.
		AudioUtils.play ( this, R.raw.music );
		
		if ( txtTip != null ) {
			if ( layoutFare != null && layoutFare.getVisibility () == View.VISIBLE ) {
				if ( layoutKeyboardHolder != null ) {
					layoutKeyboardHolder.removeAllViews ();
					layoutKeyboardHolder.addView ( layoutKeyboardNumeric );
					txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
				}
			}
		}
		
		// A missing or blank fare is stored as "0.00" so the parse below has a value to work on.
		String fare = fareBean.getFare ();
		if ( fare == null || "".equals ( fare.trim () ) ) {
			fare = "0.00";
			fareBean.setFare ( fare );
		}
		
		boolean noFare = false;
		TextView amountTextView = (TextView) findViewById ( R.id.lblFareAmount );
		try {
			// A zero fare or one that cannot be parsed leaves the field blank and sets noFare,
			// which later moves focus to the fare box.
			double fareAsDouble = df.parse ( fare ).doubleValue ();
			if ( fareAsDouble > 0 ) {
				amountTextView.setText ( df.format ( fareAsDouble ) );
			}
			else {
				noFare = true;
				amountTextView.setText ( "" );
			}
		}
		catch ( Exception e ) {
			noFare = true;
			amountTextView.setText ( "" );
		}
		
		// Each optional charge is shown through a parse-then-format round trip, so "5" is
		// displayed as "5.00". If the value cannot be parsed, the label is blank. If the value is
		// empty, the whole row is hidden.
		String tolls = fareBean.getTolls ();
		if ( tolls != null && !"".equals ( tolls ) ) {
			amountTextView = (TextView) findViewById ( R.id.lblTollsAmount );
			try {
				amountTextView.setText ( df.format ( df.parse ( tolls ) ) );
			}
			catch ( Exception e ) {
				amountTextView.setText ( "" );
			}
		}
		else {
			findViewById ( R.id.tollsRow ).setVisibility ( View.GONE );
		}
		
		String airportExitTax = fareBean.getAirportExitTax ();
		if ( airportExitTax != null && !"".equals ( airportExitTax ) ) {
			amountTextView = (TextView) findViewById ( R.id.lblAirportTaxAmount );
			try {
				amountTextView.setText ( df.format ( df.parse ( airportExitTax ) ) );
			}
			catch ( Exception e ) {
				amountTextView.setText ( "" );
			}
		}
		else {
			findViewById ( R.id.airportTaxRow ).setVisibility ( View.GONE );
		}
		
		String extras = fareBean.getExtras ();
		if ( extras != null && !"".equals ( extras ) ) {
			amountTextView = (TextView) findViewById ( R.id.lblExtrasAmount );
			try {
				amountTextView.setText ( df.format ( df.parse ( extras ) ) );
			}
			catch ( Exception e ) {
				amountTextView.setText ( "" );
			}
		}
		else {
			findViewById ( R.id.extrasRow ).setVisibility ( View.GONE );
		}
		
		String fuelSurcharge = fareBean.getFuelSurcharge ();
		if ( fuelSurcharge != null && !"".equals ( fuelSurcharge ) ) {
			amountTextView = (TextView) findViewById ( R.id.lblFuelSurchargeAmount );
			try {
				amountTextView.setText ( df.format ( df.parse ( fuelSurcharge ) ) );
			}
			catch ( Exception e ) {
				amountTextView.setText ( "" );
			}
		}
		else {
			findViewById ( R.id.fuelSurchargeRow ).setVisibility ( View.GONE );
		}
		
		// An empty tip clears the tip field, and through its watcher that stores "0.00" in the
		// bean.
		String tip = fareBean.getTip ();
		if ( tip != null && !"".equals ( tip ) && txtTip != null ) {
			try {
				txtTip.setText ( df.format ( df.parse ( tip ) ) );
			}
			catch ( Exception e ) {
				txtTip.setText ( "" );
			}
		}
		else {
			txtTip.setText ( "" );
		}
		
		// The total label is written only when the total is positive; otherwise it keeps whatever
		// the tip and fare watchers last wrote.
		double total = fareBean.calculateTotal ();
		if ( total > 0 ) {
			((TextView) findViewById ( R.id.lblTotalAmount )).setText ( df.format ( total ) );
		}
		
		if ( btnFinish != null ) {
			btnFinish.setText ( getString ( R.string.btn_finish ) );
		}
		
		// performClick goes through onClick, which attaches the numeric keypad to the chosen field
		// and aims it at that field.
		if ( noFare && txtFare != null ) {
			//make sure the fare box gets focus so the keyboard will be loaded
			txtFare.performClick ();
		}
		else if ( txtTip != null ) {
			//make sure the tip box gets focus so the keyboard will be loaded
			txtTip.performClick ();
		}
		
		// Resets the swipe flags. Clearing the hidden field drops any leftover card text, and
		// through its watcher this also cancels the running timers.
		reading = false;
		autoProcess = false;
		
		txtSwipeData.setText ( "" );
		
		// Sends "BSM:ACK" through a MessageSender whose flag is false, the same flag used for
		// messages without card data.
		new MessageSender ( this, false ).execute ( "BSM:ACK" );
	}

	@Override
	protected void onDestroy () {
		super.onDestroy ();
		// Only focusTimer is cancelled here.
		if ( focusTimer != null ) {
			focusTimer.cancel ();
		}
	}

	@Override
	public void onClick ( View sender ) {
		int id = sender.getId ();
		switch ( id ) {
			case R.id.btnFinish :
				startSwipe ();
				break;
			case R.id.btnTip15 :
				calculateTip ( 15 );
				break;
			case R.id.btnTip20 :
				calculateTip ( 20 );
				break;
			case R.id.btnTip25 :
				calculateTip ( 25 );
				break;
			case R.id.btnTipOther :
				// Clearing the tip makes its watcher store "0.00" and refresh the total. The
				// now-empty field then blinks to prompt for input.
				txtTip.setText ( "" );
				if ( layoutKeyboardHolder != null ) {
					layoutKeyboardHolder.removeAllViews ();
					layoutKeyboardHolder.addView ( layoutKeyboardNumeric );
					numKeyboardListener.setView ( txtTip );
					txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					txtFare.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					if ( "".equals ( txtTip.getText ().toString () ) ) {
						startBackgroundAnimation ( txtTip );
					}
				}
				break;
			case R.id.btnCancel :
				cancelSwipe ( true );
				break;
			// Points the shared numeric keypad at the fare field and stops the tip field's
			// blinking.
			case R.id.lblFareAmount :
				if ( layoutKeyboardHolder != null ) {
					layoutKeyboardHolder.removeAllViews ();
					layoutKeyboardHolder.addView ( layoutKeyboardNumeric );
					numKeyboardListener.setView ( txtFare );
					txtFare.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					clearAnimation ( txtTip );
				}
				break;
			case R.id.txtTip :
				if ( layoutKeyboardHolder != null ) {
					layoutKeyboardHolder.removeAllViews ();
					layoutKeyboardHolder.addView ( layoutKeyboardNumeric );
					numKeyboardListener.setView ( txtTip );
					txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					txtFare.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					if ( "".equals ( txtTip.getText ().toString () ) ) {
						startBackgroundAnimation ( txtTip );
					}
				}
				break;
			// Shows the alphabetic keypad; that keypad always writes to txtEmail, so no target is
			// set.
			case R.id.txtEmail :
				if ( layoutKeyboardHolder != null ) {
					layoutKeyboardHolder.removeAllViews ();
					layoutKeyboardHolder.addView ( layoutKeyboardAlpha );
					txtEmail.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.border_textview ) );
					txtTip.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					txtFare.setBackgroundDrawable ( getResources ().getDrawable ( R.drawable.borderless_textview ) );
					clearAnimation ( txtTip );
				}
				break;
			default :
				break;
		}
	}
	
	private void startBackgroundAnimation ( View view ) {
		if ( view != null ) {
			// Fades from fully visible to invisible over 500 ms and back, repeating without end,
			// so one blink takes 1 second until clearAnimation is called.
			Animation anim = new AlphaAnimation ( 1, 0 );
			anim.setDuration ( 500 );
			anim.setInterpolator ( new LinearInterpolator () );
			anim.setRepeatCount ( Animation.INFINITE );
			anim.setRepeatMode ( Animation.REVERSE );
			view.startAnimation ( anim );
		}
	}
	
	private void clearAnimation ( View view ) {
		if ( view != null ) {
			view.clearAnimation ();
		}
	}
	
	/**
	 * The bean parses fareData, the resulting fare is passed to SlideshowActivity, and the update
	 * time is recorded.
	 */
	public static void loadFare ( String fareData ) {
		fareBean.parseAndLoad ( fareData );
		SlideshowActivity.setFare ( fareBean.getFare () );
		
		setFareUpdateTimestamp ( System.currentTimeMillis () );
	}
	
	/**
	 * Accepts any value Float can parse and stores it with two decimals, so "12.5" becomes
	 * "12.50", and it clears the tip. Null or blank input is ignored. A parse failure is thrown
	 * before setFare, so the bean keeps its old values and only a warning is logged.
	 */
	public static void setFare ( String fare ) {
		if ( fare != null && !"".equals ( fare.trim () ) ) {
			try {
				fareBean.setFare ( df.format ( Float.parseFloat ( fare ) ) );
				fareBean.setTip ( "" );
				SlideshowActivity.setFare ( fareBean.getFare () );
				
				setFareUpdateTimestamp ( System.currentTimeMillis () );
				
				Activity activity = MyApplication.getActivity ();
				// Refreshes the button label only when a SlideshowActivity is the activity
				// currently registered.
				if ( activity != null && activity instanceof SlideshowActivity ) {
					((SlideshowActivity) activity).updateButtonLable ();
				}
			}
			catch ( Exception e ) {
				Log.w ( TAG, "failed to set fare", e );
			}
		}
	}
	
	public static String getCabNumber () {
		return cabNumber;
	}

	public static void setCabNumber ( String cabNumber ) {
		FareActivity.cabNumber = cabNumber;
	}
	
	public static long getFareUpdateTimestamp () {
		return fareUpdateTimestamp;
	}

	public static void setFareUpdateTimestamp ( long fareUpdateTimestamp ) {
		FareActivity.fareUpdateTimestamp = fareUpdateTimestamp;
	}

	private void startFocusTimer () {
		if ( focusTimer != null ) {
			focusTimer.cancel ();
		}
		// Runs for two minutes and, once per second, moves focus back to the hidden swipe field so
		// that reader input lands there; starting it again cancels the previous timer.
		focusTimer = new CountDownTimer ( 2 * 60 * 1000, 1000 ) {
			@Override
			public void onTick ( long millis ) {
				if ( !txtSwipeData.hasFocus () ) {
					txtSwipeData.requestFocus ();
				}
			}
			@Override
			public void onFinish () { }
		};
		focusTimer.start ();
	}
	
	/**
	 * Switches to the swipe screen, arms sending and starts both the focus timer and the 60-second
	 * timeout.
	 */
	public void startSwipe () {
		sent = false;
		layoutFare.setVisibility ( View.GONE );
		layoutSwipe.setVisibility ( View.VISIBLE );
		lblSwipeTitle.setText ( getString ( R.string.title_swipe_card ) );
		
		if ( progressBar2 != null && progressBar2.getVisibility () == View.VISIBLE ) {
			progressBar2.setVisibility ( View.GONE );
		}
		
		// Pressing Finish again while already armed and not reading discards any stale swipe text.
		if ( !reading && autoProcess ) {
			txtSwipeData.setText ( "" );
		}
		
		btnCancel.setVisibility ( View.VISIBLE );
		
		InputMethodManager imm = (InputMethodManager) getSystemService ( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow ( btnCancel.getApplicationWindowToken(), 0 );
		
		startFocusTimer ();
		
		// If card data arrived before Finish was pressed, setting the same text again fires the
		// watcher and restarts the 2-second settle timer. autoProcess is set true below, before
		// that timer can finish, so the held data is then sent. An empty field returns early in
		// the watcher and does nothing.
		if ( !reading ) {
			if ( !autoProcess ) {
				if ( txtSwipeData != null ) {
					txtSwipeData.setText ( txtSwipeData.getText ().toString () );
				}
			}
		}
		
		//mark this transaction as a legit request
		autoProcess = true;
		
		//cancel the swipe after 60 seconds
		resetTimeout ( 60000 );
	}
	
	/**
	 * Returns to the fare screen and stops every timer and progress indicator. It does not clear
	 * txtSwipeData, so sendMessage clears the field itself before calling this.
	 */
	public void cancelSwipe ( boolean showCanceledToast ) {
		layoutFare.setVisibility ( View.VISIBLE );
		layoutSwipe.setVisibility ( View.GONE );
		
		reading = false;
		autoProcess = false;
		
		if ( ccReadTimer != null ) {
			ccReadTimer.cancel ();
		}
		if ( readTimer != null ) {
			readTimer.cancel ();
		}
		if ( focusTimer != null ) {
			focusTimer.cancel ();
		}
		
		if ( progressBar != null ) {
			progressBar.setVisibility ( View.GONE );
		}
		if ( progressBar2 != null ) {
			progressBar2.setVisibility ( View.GONE );
		}
		if ( msgLayout != null ) {
			msgLayout.setVisibility ( View.GONE );
		}

		if ( btnFinish != null ) {
			btnFinish.setText ( getString ( R.string.btn_finish ) );
		}
		
		if ( txtTip != null ) {
			// Focusing the tip field makes its focus listener attach the numeric keypad.
			txtTip.requestFocus ();
		}
		
		if ( showCanceledToast ) {
			// Posted to the UI thread because the readTimer path and sendMessage can reach
			// cancelSwipe from other contexts.
			runOnUiThread ( new Runnable () {
				@Override
				public void run () { Toast.makeText ( FareActivity.this, "Swipe Canceled", Toast.LENGTH_LONG ).show (); }
			} );
		}
	}
	
	private void resetTimeout ( long millis ) {
		if ( readTimer != null ) {
			//cancel any running timer
			readTimer.cancel ();
		}
		readTimer = new CountDownTimer ( millis, 2000 ) {
			@Override
			public void onTick ( long millis ) { }
			// Called with false, so a timeout returns to the fare screen without showing the
			// "Swipe Canceled" toast.
			@Override
			public void onFinish () {
				//auto-cancel the swipe transaction
				cancelSwipe ( false );
			}
		};
		readTimer.start ();
	}
	
	/**
	 * Stops the tip field's blinking and writes the tip into both the bean and the field.
	 */
	private void calculateTip ( int percent ) {
		clearAnimation ( txtTip );
		// Only percentages from 1 to 99 are applied; anything else is just logged.
		if ( percent > 0 && percent < 100 ) {
			TextView totalTextView = (TextView) findViewById ( R.id.lblTotalAmount );
			if ( totalTextView != null ) {
				//exclude existing tip
				double totalWithoutTip = fareBean.calculateTotal ( true );
				// For example, a tip-free total of 40.00 at 15 percent gives 40.00 * 15 / 100 =
				// 6.0, which is stored and shown as "6.00". Setting the tip field also runs its
				// watcher again with the same value.
				double tip = totalWithoutTip * percent / 100;
				try {
					fareBean.setTip ( df.format ( tip ) );
					double total = fareBean.calculateTotal ();
					totalTextView.setText ( df.format ( total ) );
					if ( txtTip != null ) {
						txtTip.setText ( df.format ( tip ) );
					}
				}
				catch ( Exception e ) {
					Log.w ( TAG, "error calculating tip '" + e.getMessage () + "'", e );
				}
			}
			else {
				Log.w ( TAG, "total not available, cannot calculate tip" );
			}
		}
		else {
			Log.w ( TAG, "invalid percentage '" + percent + "', cannot calculate tip" );
		}
	}
	
	/**
	 * Runs on the settle timer's AsyncTask thread. Data must start with "02", end with "03", and
	 * either be at least 200 characters long or pass isCardOneSwipeData; anything else is cleared
	 * and reported with an error dialog.
	 */
	private void sendMessage ( final String swipeData ) {
		
		//accept framed swipe data that is long enough or comes from a CardOne card
		if ( swipeData.startsWith ( "02" ) && swipeData.endsWith ( "03" ) && (swipeData.length () >= 200 || isCardOneSwipeData ( swipeData )) ){
			
			// A read whose first completion is more than 3 minutes old (3 * 60 * 1000 ms) is
			// rejected. ccReadTimestamp is reset to -1 here and when the message is sent, so the
			// next read starts a fresh window.
			if ( ccReadTimestamp > 0 && ccReadTimestamp + ( 3 * 60 * 1000 ) < System.currentTimeMillis () ) {
				runOnUiThread ( new Runnable () {
					@Override public void run () {
						ccReadTimestamp = -1;
						txtSwipeData.setText ( "" );
						cancelSwipe ( false );
						UserInterfaceUtils.showSwipeErrorDialog ( "Transaction timed out, please swipe again.", 1000 * 20 );
					}
				} );
				return;
			}
			
			// The tip is taken from the field as it stands now and written into the bean before
			// the message is built.
			String tip = "";
			String email = "";
			if ( txtTip != null ) {
				tip = txtTip.getText ().toString ().trim ();
				fareBean.setTip ( tip );
			}
			if ( txtEmail != null ) {
				email = txtEmail.getText ().toString ().trim ();
			}
			
			// Defaults to "B" when no radio button is checked.
			String receiptOption = "B";
			RadioGroup receiptOptions = (RadioGroup) findViewById ( R.id.receiptOption );
			switch ( receiptOptions.getCheckedRadioButtonId () ) {
				case R.id.both:
					receiptOption = "B";
					break;
				case R.id.emailOnly:
					receiptOption = "E";
					break;
				case R.id.printOnly:
					receiptOption = "P";
					break;
			}
			
			// For example, a tip of "6.00", no email and print-only gives "BSM:CC:6.00|||P"; the
			// swipe data and then the fare are each appended after another "|".
			String message = "BSM:CC:" + tip + "|" + email + "||" + receiptOption;
			
			boolean hasCcData = false;
			if ( swipeData != null && !"".equals ( swipeData ) ) {
				message += "|" + swipeData;
				
				hasCcData = true;
			}
			
			//add fare
			if ( fareBean.getFare () != null && !"".equals ( fareBean.getFare ().trim () ) ) {
				message += "|" + fareBean.getFare ().trim ();
			}
			
			final boolean isSwipeMessage = hasCcData;
			// The UI reset is posted to the main thread. It also clears ccReadTimestamp so the
			// next read starts a new three-minute window.
			runOnUiThread ( new Runnable () {
				@Override
				public void run () {
					if ( isSwipeMessage ) {
						//only wipe the text box for swipe
						txtSwipeData.setText ( "" );
					}
					cancelSwipe ( false );
					ccReadTimestamp = -1;
					SlideshowActivity.setStopFlashing ( true );
				}
			} );
			
			// Passes hasCcData as the MessageSender flag; onResume and onBackPressed pass false.
			new MessageSender ( this, hasCcData ).execute ( message );
		}
		else {
			// Rejected data is cleared and the swipe is cancelled without a toast before the error
			// dialog is shown.
			runOnUiThread ( new Runnable () {
				@Override public void run () {
					txtSwipeData.setText ( "" );
					cancelSwipe ( false );
					UserInterfaceUtils.showSwipeErrorDialog ( "No Charge Has Been Made\nPlease Swipe Slower", 1000 * 20 );
				}
			} );
		}
	}
	
	private void initNumKeyboard () {
		// All twelve keys share one listener, whose target field is changed with setView.
		if ( layoutKeyboardNumeric != null ) {
			numKeyboardListener = new NumKeyboardListener ( txtTip );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey0 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey1 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey2 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey3 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey4 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey5 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey6 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey7 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey8 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKey9 ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKeyDot ).setOnClickListener ( numKeyboardListener );
			layoutKeyboardNumeric.findViewById ( R.id.kbNumKeyBackspace ).setOnClickListener ( numKeyboardListener );
		}
	}
	
	private void initAlphaKeyboard () {
		// Every key on the alphabetic keypad writes into txtEmail through one shared listener.
		if ( layoutKeyboardAlpha != null ) {
			AlphaKeyboardListener alphaKeyboardListener = new AlphaKeyboardListener ();
			layoutKeyboardAlpha.findViewById ( R.id.kbKey0 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey1 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey2 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey3 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey4 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey5 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey6 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey7 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey8 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey9 ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyDot ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyDash ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyUnderscore ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyExclaimation ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_q ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_w ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_e ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_r ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_t ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_y ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_u ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_i ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_o ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_p ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyHash ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyDollor ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyPercent ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_a ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_s ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_d ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_f ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_g ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_h ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_j ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_k ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_l ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyColon ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyDoubleQuote ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeySingleQuote ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyAmpersand ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_z ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_x ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_c ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_v ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_b ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_n ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKey_m ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyComma ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyDot ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyAtTheRate ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyDotCom ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyPlus ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyStar ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyEqual ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeySemiColon ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbKeyTilda ).setOnClickListener ( alphaKeyboardListener );
			layoutKeyboardAlpha.findViewById ( R.id.kbBackspace ).setOnClickListener ( alphaKeyboardListener );
		}
	}
	
	/**
	 * Takes the text after the first "%" up to the first "^" that follows it. The data passes only
	 * if that segment is exactly 16 characters long and starts with Constants.CARD_ONE_BIN. A
	 * missing "%" or "^" returns false.
	 */
	private boolean isCardOneSwipeData ( String receivedData ) {
		if ( receivedData != null && !"".equals ( receivedData.trim () ) ) {
			if ( receivedData.startsWith ( "02" ) && receivedData.endsWith ( "03" ) ) {
				if ( receivedData.contains ( "%" ) ) {
					String code = receivedData.substring ( receivedData.indexOf ( "%" ) + 1 );
					if ( code.contains ( "^" ) ) {
						code = code.substring ( 0, code.indexOf ( "^" ) );
						if ( code.length () == 16 ) {
							if ( code.startsWith ( Constants.CARD_ONE_BIN ) ) {
								return  true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Back does nothing while a read is settling or while the swipe screen is showing. From the
	 * fare screen it sends "BSM:CANCEL" and closes the activity.
	 */
	@Override
	public void onBackPressed () {
		if ( !backDisabled ) {
			if ( layoutFare != null && layoutFare.getVisibility () == View.VISIBLE ) {
				new MessageSender ( this, false ).execute ( "BSM:CANCEL" );
				finish ();
			}
		}
	}
	
	/**
	 * Edits whichever TextView was last set with setView. Every setText also runs that field's
	 * text watcher, so the bean and the total update on each key press.
	 */
	class NumKeyboardListener implements OnClickListener {
		private TextView view;
		
		public NumKeyboardListener ( TextView tv ) {
			this.view = tv;
		}
		
		public TextView getView () {
			return view;
		}

		public void setView ( TextView view ) {
			this.view = view;
		}

		@Override
		public void onClick ( View sender ) {
			if ( view != null ) {
				clearAnimation ( view );
				
				// Builds the new text from the current text. For example, "12" followed by dot
				// gives "12.", and then "5" gives "12.5".
				StringBuilder text = new StringBuilder ( view.getText ().toString () );
				switch ( sender.getId () ) {
					case R.id.kbNumKeyBackspace :
						if ( text.length () > 0 ) {
							text = text.delete ( text.length () - 1, text.length () );
							view.setText ( text.toString () );
						}
						break;
					case R.id.kbNumKeyDot :
						// A second dot is ignored, so the field never holds more than one decimal
						// point.
						if ( !text.toString ().contains ( "." ) ) {
							text = text.append ( "." );
							view.setText ( text.toString () );
						}
						break;
					default :
						// Digit keys append their button label.
						if ( sender instanceof Button ) {
							text = text.append ( ((Button) sender).getText ().toString () );
							view.setText ( text.toString () );
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Appends the pressed button's whole label to txtEmail, so a key whose label has several
	 * characters adds them all at once; backspace removes one character.
	 */
	class AlphaKeyboardListener implements OnClickListener {
		@Override
		public void onClick ( View sender ) {
			if ( txtEmail != null ) {
				StringBuilder email = new StringBuilder ( txtEmail.getText ().toString () );
				if ( sender.getId () == R.id.kbBackspace ) {
					if ( email.length () > 0 ) {
						email = email.delete ( email.length () - 1, email.length () );
						txtEmail.setText ( email.toString () );
					}
				}
				else if ( sender instanceof Button ) {
					email = email.append ( ((Button) sender).getText ().toString () );
					txtEmail.setText ( email.toString () );
				}
			}
		}
	}
	
}
