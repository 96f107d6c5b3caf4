/*
 * Runs one chat screen, peer or group, on top of a bound messaging connector. When the connector
 * connects, the intent yields a chain ID. fullUpdate then loads the chain with its contact or
 * members, Render builds the layout once, and UpdateMessages reloads the list while keeping the
 * scroll place. Connector listeners and user actions all feed back into those two methods. Input
 * switches among a text editor, two image galleries, a voice recorder and an invitation bar, and
 * search mode hides them all. File attachments are read, parsed and saved on one background
 * thread, and results are applied on the UI thread after the chat is checked again.
 */
package com.taltaren.messaging;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.BidiFormatter;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.taltaren.R;
import com.taltaren.call.CallCardActivity;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.Message;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.ui.ConfirmDialog;
import com.taltaren.ui.CutPhotoActivity;
import com.taltaren.ui.GalleryAdapter;
import com.taltaren.ui.GalleryView;
import com.taltaren.ui.ImageSource;
import com.taltaren.ui.MediaPlayerController;
import com.taltaren.utils.CT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Doubles as the connector's connectivity listener and as the gesture listener for the attach and
 * sound panels. Of the gestures, only a downward fling is acted on.
 */
public class ChatActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener, GestureDetector.OnGestureListener {

	private static final String TAG = "ChatActivity";
	private static boolean mbDEBUG;

	/**
	 * Image preview edge in dp. onCreate sets it to 65% of the screen's shorter side, held to
	 * 150..500, and UpdateMessages converts it to pixels when it asks the connector for preview
	 * bitmaps.
	 */
	public int IMAGE_PREVIEW_SIZE = 150;
	/**
	 * Longest side, in pixels, that gallery images are scaled to before sendSelectedImages
	 * compresses and sends them.
	 */
	public static final int MAX_PICTURE_SIZE = 1280;
	/**
	 * Request codes for startActivityForResult. onActivityResult handles RC_PICK_FILE and
	 * RC_SAVE_FILE on their own and runs the rest through a chain of checks that ends at the
	 * members dialog.
	 */
	private static final int RC_SETTINGS = 2;
	private static final int RC_PROFILE = 3;
	private static final int RC_ADD_TO_CONTACT = 4;
	private static final int RC_TAKE_PICTURE_CODE = 5;
	private static final int RC_PICK_FILE = 6;
	private static final int RC_SAVE_FILE = 7;
	private static final int RC_IMG_CONTACT = 8;
	private static final int RC_IMG_CROP = 9;
	/**
	 * Permission request codes. Each is routed to its own case in onRequestPermissionsResult,
	 * which decides whether to retry the action, rescan, or fall back to the text editor.
	 */
	private static final int RES_PERMISSIONS_REQUEST_STORAGE = 131;
	private static final int RES_PERMISSIONS_REQUEST_STORAGE_MEDIA = 132;
	private static final int RES_PERMISSIONS_REQUEST_AUDIO = 133;
	private static final int RES_PERMISSIONS_REQUEST_CAMERA = 134;

	private boolean mbDarkTheme = false;

	/**
	 * Chain ID taken from the intent. mChain is the row loaded for it in fullUpdate. mContact or
	 * mGroupMembers is filled depending on whether that chain is a peer chain, and the other is
	 * set to null.
	 */
	private int mChainID = 0;
	private Chain mChain = null;
	private Contact mContact = null;
	private ArrayList<GroupMember> mGroupMembers = null;
	private ProviderConnector mConnector;
	/**
	 * SEARCH is set from the intent or the main menu. It swaps the title bar for the search bar,
	 * hides every input panel in UpdateViews, and turns on highlighting in the adapter.
	 */
	WORKING_MODE mWorkingMode = WORKING_MODE.NORMAL;

	private String mSearchValue = null;		// for search mode
	/**
	 * Positions in mMessageList of text messages that contain the search text, rebuilt by
	 * UpdateHighlighting. mCurSearchedMsgIndex indexes into this list, not into the messages
	 * themselves.
	 */
	private ArrayList<Integer> mSearchedMessages = null;         // indexes of searched items
	private int mCurSearchedMsgIndex = 0;
	/**
	 * Number of messages requested from the connector. It starts at 20 and grows by 20 as the user
	 * scrolls near the top. Search mode sets it to 0, which the intent handling marks as all, and
	 * the scroll growth is skipped while it is 0.
	 */
	private int mMessageCountLimit = 0;
	private ArrayList<Message> mMessageList;
	ListView mMsgListView = null;
	private MediaPlayerController mMPC = null;

	private boolean mbAddMembers = false;

	private GestureDetector mGestureScanner;

	private SelectMembersDialog mSelDialog;

	/**
	 * A document pick records the chain and peer it was started for, and a save records the
	 * message ID. All three go into the saved instance state, so a picker result that arrives
	 * after the activity is recreated can still be matched.
	 */
	private int mPendingFileChain;
	private String mPendingFilePeer;
	private int mPendingSaveFileId;
	/**
	 * True while a picked file is being read on the background thread. It greys out the file menu
	 * item and blocks another pick. Every exit path of readPickedFile clears it on the UI thread.
	 */
	private boolean mFileReadInProgress;
	// "Image to contact": the image message, then the contact chosen for it.
	private int mImgToContactMsgId;
	private int mImgToContactID;

	/**
	 * One worker thread with 24 queued slots carries all file work. Once the queue is full, or
	 * after onDestroy shuts the executor down, execute throws RejectedExecutionException, which
	 * runFileTask turns into a false return.
	 */
	private final ThreadPoolExecutor mFileIo = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(24));
	/**
	 * Parsed file headers, keyed by message ID and capped at 128 entries. mLoadingFiles holds the
	 * IDs being parsed so each is queued once. Both are touched only on the UI thread.
	 */
	private final LruCache<Integer, FileSummary> mFileSummaries = new LruCache<>(128);
	private final HashSet<Integer> mLoadingFiles = new HashSet<>();

	private static final int MESSAGE_COUNT_LIMIT_ON_START = 20;
	private static final int MESSAGE_COUNT_LIMIT_DELTA = 20;

	/**
	 * Runs on every connect. If the layout already exists the chat is simply reloaded; otherwise
	 * the intent must name a usable chain, or the screen closes.
	 */
	@Override
	public void onServiceConnected() {
		if(isRendered() || getDataFromIntent(getIntent())) {
			fullUpdate();
		} else{
			finish();
		}
	}

	@Override
	public void onServiceDisconnected() {	}

	/**
	 * Returning true from onDown lets the detector go on to report the fling that follows.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * A fling counts as a swipe down when it moves more than 100 px downward and less than 70 px
	 * sideways. For example, 150 down and 30 across opens the text editor, while 150 down and 90
	 * across is ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(e1 != null && e2 != null) {
			if (e1.getAction() == MotionEvent.ACTION_DOWN && e2.getAction() == MotionEvent.ACTION_UP) {
				if (e2.getRawY() - e1.getRawY() > 100 && Math.abs(e2.getRawX() - e1.getRawX()) < 70) {
					ShowTextEditorPanel();        //swipe down
				}
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Restores the pending file state first, then sizes previews and applies the theme before any
	 * layout is set. It builds the helpers and listeners next and binds the connector last, so the
	 * connector's callbacks find everything in place.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		if (state != null) {
			mPendingSaveFileId = state.getInt("pendingSaveFileId", 0);
			mPendingFileChain = state.getInt("pendingFileChain", 0);
			mPendingFilePeer = state.getString("pendingFilePeer");
		}

		mConnector = new ProviderConnector(this, this);


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = outMetrics.density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;
        float fsize = dpHeight < dpWidth ? dpHeight : dpWidth;

		// Example: a 360 x 640 dp screen gives 360 * 65 / 100 = 234 dp. A 200 dp side would give
		// 130 and be raised to 150.
		IMAGE_PREVIEW_SIZE = (int)(fsize * 65 / 100);
		if(IMAGE_PREVIEW_SIZE < 150) IMAGE_PREVIEW_SIZE = 150;
		if(IMAGE_PREVIEW_SIZE > 500) IMAGE_PREVIEW_SIZE =500;

		mbDarkTheme = CT.getCurrentTheme(this) > 0;

		// setTheme has to run before setContentView so that the dark style's attributes apply to
		// the views being inflated.
		if(mbDarkTheme) setTheme(R.style.AppThemeDark);

		setContentView(R.layout.activity_main_init);

		// One image source feeds both galleries. A selection made in either one is therefore the
		// same set that sendSelectedImages later reads.
		mImageSource = new ImageSource(this, 0, 0) {
			@Override
			public boolean isSelectable() {
				return true;
            }
		};

		mMPC = new MediaPlayerController(this);
		mGestureScanner = new GestureDetector(this);

		mSelDialog = new SelectMembersDialog(this) {
			@Override
			public ProviderConnector getConnector() {
				return mConnector;
			}

			// A number can't be picked again when it already belongs to a member whose Access is 0
			// or more.
			@Override
			public boolean isNumberSelectable(String num) {
				for(int i =0; i < mGroupMembers.size(); i++) {
                    GroupMember gmi = mGroupMembers.get(i);
                    if(gmi.Number != null && gmi.Number.equals(num) && gmi.Access >= 0) return false;
				}
				return true;
			}

			// Each chosen ID is added on its own. A result of 0 or less shows a toast, but the
			// loop goes on, and the whole chat is reloaded once at the end.
			@Override
			public void onUpdate(int chainID, ArrayList<String> uuids) {
				if(!mConnector.isBinded()) return;

				for(int i=0; i< uuids.size(); i++) {
				    String uuid = uuids.get(i);
					if(mConnector.AddGroupMember(mChain.ID, uuid) <= 0) {
                        Toast.makeText(getApplicationContext(),"Already in group", Toast.LENGTH_LONG).show();
                    }
				}
				fullUpdate();
			}
		};	//new SelectMembersDialog

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.action.NEW_PICTURE");
		filter.addAction("com.android.camera.NEW_PICTURE");
		try {
			filter.addDataType("image/*");
		} catch (Exception ex) {
			Log.e(TAG, "Failed to add mime type", ex);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(mNewPhotoReceiver, filter, Context.RECEIVER_EXPORTED);
		else registerReceiver(mNewPhotoReceiver, filter);

        // Reloads when no chain is open, when the chat is a group, or when the changed peer is
        // this chat's own. An open members dialog refreshes its list as well.
        mConnector.setOnPublicInfoChangeListener(chainUUID -> {
			if(mChain == null ||!mChain.isPeer() || mChain.UUID.equals(chainUUID)) {
				fullUpdate();
				if(mSelDialog != null && mSelDialog.isShown()) {
					mSelDialog.updateList();
				}
			}
		});

		// The notification is cleared only while the screen is in the foreground. Peer chats and
		// partial changes just reload messages, and a full change to a group chat reloads members
		// and the header too.
		mConnector.setOnMessagesChangeListener(fullUpdate -> {
			if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
				CleanMsgNotification();
			}
			if(mChain.isPeer() || !fullUpdate) {
				UpdateMessages();
			} else {
				fullUpdate();
			}
		});

		// Binding is asynchronous, so the chat is loaded later, in onServiceConnected.
		if(!mConnector.Connect()) {
			Log.e(TAG, "Failed to bind messaging service");
		}
	}

	@Override
	protected void onDestroy() {
		mFileIo.shutdownNow();
		mLoadingFiles.clear();
		mFileSummaries.evictAll();
		super.onDestroy();
		mConnector.Disconnect();
		unregisterReceiver(mNewPhotoReceiver);
		mSelDialog.release();
		mSelDialog = null;
		if(mSmallGallery != null) {
			mSmallGallery.setAdapter(null);
			mSmallGallery = null;
		}
		if(mBigGallery != null) {
			mBigGallery.setAdapter(null);
			mBigGallery = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads on each start so that changes made while the screen was hidden show up. It
		// returns early until the connector is bound.
		fullUpdate();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMPC.StopAndRelease();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The current text is saved as the chat's draft whenever the screen pauses, and Render
		// puts it back.
		if(mChain != null && mConnector.isBinded()) {
			EditText msgET = (EditText) findViewById(R.id.messageET);
			if(msgET != null) {
				String draft = msgET.getText().toString();
				mConnector.SaveDraftMessage(mChainID, draft);
			}
		}
	}

	/**
	 * A new camera picture makes the gallery source rescan, so the picture shows up without
	 * reopening the panel.
	 */
	BroadcastReceiver mNewPhotoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mImageSource != null) {
				mImageSource.validate(true);
			}
		}
	};

	GalleryView mSmallGallery = null;
	GalleryView mBigGallery = null;
	ImageSource mImageSource;

	/**
	 * Voice recordings are sent to the current chain as message type 2. The list then reloads and
	 * the text editor returns.
	 */
	private AudioRecorder mRecoder = new AudioRecorder() {
		@Override
		public boolean sendRecordData(byte[] data) {
			mConnector.sendMessage(mChainID, 2, data);
			UpdateMessages();
			ShowTextEditorPanel();
			return true;
		}
		@Override
		public boolean isDarkTheme() {
			return mbDarkTheme;
		}

	};

	/**
	 * Resets the chain fields first so that a failed parse leaves no stale chat. A positive
	 * chain_id is used as is, with an optional search extra that turns on search mode with no
	 * message limit. Otherwise a number extra creates or finds a peer chain, which needs a bound
	 * connector. Returns false when neither path gives a chain.
	 */
	private boolean getDataFromIntent(final Intent intent) {
		mChainID = 0;
		mChain = null;
		mContact = null;
		mMessageCountLimit = MESSAGE_COUNT_LIMIT_ON_START;
		if(intent == null) return false;

		mChainID = intent.getIntExtra("chain_id", 0);
		if(mChainID > 0) {
			mSearchValue = intent.getStringExtra("search");
			if(mSearchValue != null && mSearchValue.length() > 0) {
				mWorkingMode = WORKING_MODE.SEARCH;
				mMessageCountLimit = 0; // all
				Log.e(TAG, "getDataFromIntent > search value: " + mSearchValue);
			}
			mbAddMembers = intent.getBooleanExtra("add_members", false);
		} else {
			//try to find chat by number
			String number = intent.getStringExtra("number");	//uuid
			if(!CT.isValidNumber(number) || !mConnector.isBinded()) return false;
			mChainID = mConnector.CreatePeerChain(number);
			if (mChainID <= 0) return false;
		}
		CleanMsgNotification();
		return true;
	}

	/**
	 * The notification ID is the chain ID plus 256. Any exception is swallowed, so a call made
	 * while mChain is still null does nothing.
	 */
	private void CleanMsgNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm != null) {
			try {
				nm.cancel(mChain.ID + 256);
			} catch (Exception ex) {}
		}
	}

	/**
	 * Back first leaves search mode. Next it returns from another input panel to the text editor,
	 * and only then falls through to the default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(mWorkingMode == WORKING_MODE.SEARCH) {
					setWorkingMode(WORKING_MODE.NORMAL);
					return true;
				}
				if(canSwitchToTextPanel() ) {
					ShowTextEditorPanel();
					return true;
				}
				break;
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The message list view exists only after Render, so its presence marks the chat layout as
	 * built.
	 */
	private boolean isRendered() {
		return (mMsgListView != null);
	}

	/**
	 * Builds the chat layout once per connection and wires every control. The gallery adapters are
	 * detached before setContentView replaces the views that hold them. The method ends by filling
	 * the header and choosing the visible panel.
	 */
	private void Render() {
		if(!mConnector.isBinded()) return;

		if(mSmallGallery != null) {
			mSmallGallery.setAdapter(null);
			mSmallGallery = null;
		}
		if(mBigGallery != null) {
			mBigGallery.setAdapter(null);
			mBigGallery = null;
		}

		setContentView(R.layout.activity_chat);

		final View backIV = findViewById(R.id.backIV);
		backIV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		final View exitSearchIV = this.findViewById(R.id.exitSearchIV);
		exitSearchIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setWorkingMode(WORKING_MODE.NORMAL);
			}
		});

		final EditText searchET = (EditText) findViewById(R.id.searchET);
		final View clearSearch = findViewById(R.id.clearBtn);
		// The search field starts with any value from the intent. The clear button shows only when
		// there is text.
		searchET.setText(mSearchValue == null? "" : mSearchValue);
		clearSearch.setVisibility(searchET.getText().length() > 0? View.VISIBLE : View.GONE);
		clearSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mSearchValue = null;
				searchET.setText("");
				UpdateMessages();
			}
		});

		// Every edit re-runs the search by reloading messages. UpdateHighlighting then rebuilds
		// the result positions from the new text.
		searchET.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

				@Override
				public void afterTextChanged(Editable editable) {
					mSearchValue = editable.toString();
					clearSearch.setVisibility(mSearchValue != null && mSearchValue.length() > 0? View.VISIBLE : View.GONE);
					UpdateMessages();
				}
		});


		final View prevResBtn = findViewById(R.id.prevResBtn);
		prevResBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stepping back stops at the first result, and the next button stops at the last.
				// For example, with 4 results the index stays within 0..3.
				if(mSearchedMessages==null) return;
				mCurSearchedMsgIndex--;
				if(mCurSearchedMsgIndex < 0) mCurSearchedMsgIndex = 0;
				moveToSearchedItem();
			}
		});

		final View nextResBtn = findViewById(R.id.nextResBtn);
		nextResBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mSearchedMessages == null || mSearchedMessages.size() <= 0) return;
				mCurSearchedMsgIndex++;
				if(mCurSearchedMsgIndex >= mSearchedMessages.size()) mCurSearchedMsgIndex = mSearchedMessages.size()-1;
				moveToSearchedItem();
			}
		});

		final View menuIV = this.findViewById(R.id.menuIV);
		menuIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showMainMenu(menuIV);
			}
		});

		mMsgListView = (ListView) this.findViewById(R.id.messageList);

		// Jumps to the newest message and hides itself. The scroll listener shows it again when
		// more than 20 rows lie below the visible ones.
		final View rollButton = findViewById(R.id.rollButton);
		rollButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mMsgListView.setSelectionFromTop(mMessageList.size() - 1, 0);
                rollButton.setVisibility(View.INVISIBLE);
			}
		});

		mMsgListView.setAdapter(mMessagesAdapter);
		// Stacking from the bottom with normal transcript mode keeps the view on the newest
		// message when rows are appended while the user is already at the end.
		mMsgListView.setStackFromBottom(true);
		mMsgListView.setDividerHeight(0);
		mMsgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mMsgListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Example: rows 10..19 visible out of 60 gives 10 + 10 + 20 = 40, which is less
				// than 60, so the button shows.
				if(firstVisibleItem + visibleItemCount + 20 < totalItemCount) {
					rollButton.setVisibility(View.VISIBLE);
				} else {
					rollButton.setVisibility(View.INVISIBLE);
				}

				// Loads 20 older messages when the top two rows are in view and the list is within
				// five of the limit. For example, a limit of 20 with 18 loaded qualifies, and the
				// limit becomes 40. A limit of 0 never grows.
				if(visibleItemCount > 0 && mMessageCountLimit > 0) {
	                if(firstVisibleItem < 2 && mMessageList != null && mMessageList.size() >= mMessageCountLimit - 5) {
	                    mMessageCountLimit += MESSAGE_COUNT_LIMIT_DELTA;
	                    UpdateMessages();
	                }
				}

            }
        });

		final View sendV = findViewById(R.id.sendIV);
		sendV.setVisibility(View.GONE);

		final View attacheIV = findViewById(R.id.attacheIV);
		attacheIV.setVisibility(View.VISIBLE);
		attacheIV.setOnClickListener(this::showAttachmentMenu);

		final View soundIV = findViewById(R.id.soundIV);
		soundIV.setVisibility(View.VISIBLE);
		soundIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowSoundPanel();
			}
		});

		// A saved draft is restored, the send button replaces the sound and attach buttons, and
		// the keyboard is asked to stay open.
		final EditText msgET = (EditText)findViewById(R.id.messageET);
		String draft = mConnector.getDraftMessage(mChainID);
		if(draft != null && draft.length() > 0) {
			msgET.setText(draft);
			sendV.setVisibility(View.VISIBLE);
			soundIV.setVisibility(View.GONE);
			attacheIV.setVisibility(View.GONE);
            if(msgET.requestFocus()) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		// Empty text shows the sound and attach buttons, and any text shows only the send button.
		msgET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

			@Override
			public void afterTextChanged(Editable editable) {
				boolean hide = editable.length() <= 0;
                sendV.setVisibility(hide ? View.GONE : View.VISIBLE);
				soundIV.setVisibility(hide ? View.VISIBLE : View.GONE);
				attacheIV.setVisibility(hide ? View.VISIBLE : View.GONE);
			}
		});

		// The field is cleared first. The text is then sent as type 0, as the string's bytes in
		// the platform's default charset.
		sendV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String s = msgET.getEditableText().toString();
				if (s == null || s.length() <= 0) return;
				msgET.setText("");
				mConnector.sendMessage(mChain.ID, 0, s.getBytes());
				UpdateMessages();
			}
		});

		//-------------- GALLERY PANEL -----------------------------------------------

		this.findViewById(R.id.attachPanelLL).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureScanner.onTouchEvent(event);
			}
		});

		// Both galleries share mImageSource. The small one is laid out as a horizontal strip and
		// the big one as a grid.
		mSmallGallery = (GalleryView)findViewById(R.id.attachGalleryView);
		mSmallGallery.setAdapter(new GalleryAdapter(this, mImageSource, 6), GalleryView.ListMode.Horizontal);
		mSmallGallery.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureScanner.onTouchEvent(event);
			}
		});

		mBigGallery = (GalleryView)findViewById(R.id.attachGalleryViewFull);
		mBigGallery.setAdapter(new GalleryAdapter(this, mImageSource, 6), GalleryView.ListMode.Grid);

		// The text editor is shown before the camera starts, so it is what remains when the camera
		// returns or the grant is refused.
		findViewById(R.id.cameraLL).setOnClickListener(new OnClickListener() {
			@SuppressLint("QueryPermissionsNeeded")
			@Override
			public void onClick(View view) {
				ShowTextEditorPanel();
				takePicture();
			}
		});

		findViewById(R.id.galleryLL).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowGalleryPanel(true);
			}
		});

		final TextView sgalSendBtn = (TextView)findViewById(R.id.sendTV);
		sgalSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendSelectedImages();
			}
		});
		sgalSendBtn.setEnabled(false);

		// The recorder builds its controls inside the sound panel and plays through the shared
		// media controller.
		View soundPanel = findViewById(R.id.soundPanelLL);
		mRecoder.Render(soundPanel, mMPC);
		soundPanel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureScanner.onTouchEvent(event);
			}
		});

		//---------- INVITATION LAYOUT -------------------------
		findViewById(R.id.declineTV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both invitation buttons report the choice to the connector and reload. The
				// reload lets UpdateViews pick the panel for the new access level.
				mConnector.HandleInvitation(mChainID, false);
				fullUpdate();
			}
		});

		findViewById(R.id.acceptTV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mConnector.HandleInvitation(mChainID, true);
				fullUpdate();
			}
		});

		final TextView galSendBtn = (TextView)findViewById(R.id.galSendBtn);
		galSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendSelectedImages();
			}
		});
		galSendBtn.setEnabled(false);

		// Both send buttons mirror the selection count and are disabled at 0. For example, 3
		// selected shows the tvSend label followed by (3).
		mImageSource.setOnSelectionChangedListener(new ImageSource.OnSelectionChangedListener() {
			@Override
			public void onChanged(int selected) {
				if(selected <= 0) {
					galSendBtn.setText(getString(R.string.tvSend));
					galSendBtn.setEnabled(false);
					sgalSendBtn.setText(getString(R.string.tvSend));
					sgalSendBtn.setEnabled(false);
				} else {
					galSendBtn.setText(getString(R.string.tvSend) + " (" + String.valueOf(selected) + ")");
					galSendBtn.setEnabled(true);
					sgalSendBtn.setText(getString(R.string.tvSend) + " (" + String.valueOf(selected) + ")");
					sgalSendBtn.setEnabled(true);
				}
			}
		});

		View closeGalleryIV = findViewById(R.id.closeGalleryIV);
		closeGalleryIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowTextEditorPanel();
			}
		});

		UpdateChatMetaInfo();
		UpdateViews();
	}

	/**
	 * Fills the header from mChain and mContact. The theme array holds, by index, the big avatar,
	 * the locked image and the unlocked image. Peer chats show the contact name or the hex number,
	 * the key state icon, and either the key banner or the call buttons. Groups show their name,
	 * member count and avatar, and open settings on tap.
	 */
	private void UpdateChatMetaInfo() {
		final TextView titleTV = (TextView) findViewById(R.id.titleTV);
		final TextView groupTV = (TextView) findViewById(R.id.groupTV);
		final ImageView callIV = (ImageView) findViewById(R.id.callIV);
		final ImageView videoCallIV = (ImageView) findViewById(R.id.videoCallIV);
		final ImageView avatarIV = (ImageView) findViewById(R.id.avatarIV);
		final ImageView stateIV = (ImageView) findViewById(R.id.stateIV);

		int[] attributes = new int[]{R.attr.avatarBigImage, R.attr.securityLockedImage, R.attr.securityUnlockedImage};
		TypedArray ta = getTheme().obtainStyledAttributes(attributes);
		if(mChain.isPeer()) {

			groupTV.setVisibility(View.GONE);
			if (mContact != null && mContact.Name != null && mContact.Name.length() > 0) {
				titleTV.setText(mContact.Name);
			} else {
				String uuid = CT.getHexFromNumber(mChain.UUID);
				titleTV.setText(uuid);
			}

			final View keyBannerLL = findViewById(R.id.keyBannerLL);

			int keyState = mContact == null ? 0: mContact.KeyState;
            // A KeyState of 3 picks index 1 and any other value picks index 2. A missing contact
            // counts as 0.
            stateIV.setImageResource(ta.getResourceId(keyState == 3 ? 1 : 2, 0));

			Bitmap ava = mContact != null ? mContact.getRoundedAvatar(false) : null;
            if (ava != null) {
                avatarIV.setImageBitmap(ava);
            } else {
                avatarIV.setImageResource(ta.getResourceId(0, 0)); //otherwise a previous avatar may stay visible
            }

			avatarIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openProfile();
				}
			});

			// Below 3 the banner shows, with one text below 2 and another for 2, and both call
			// buttons are hidden.
			if(keyState < 3) {
				keyBannerLL.setVisibility(View.VISIBLE);
                String strKeyState = keyState < 2 ?
                        getString(R.string.msgNoPubKeyDescr): getString(R.string.msgPubKeyNotApprovedDescr);
				TextView keyBannerDescr = (TextView)findViewById(R.id.keyBannerDescr);
				keyBannerDescr.setText(strKeyState);

                View keyBannerAction = findViewById(R.id.keyBannerAction);
				keyBannerAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Intent intent = new Intent();
							intent.setAction("com.taltaren.provider.PUBKEY");
                            intent.putExtra("number", mChain.UUID);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}catch (Exception ex) {
							Log.e(TAG, "Failed to start pubkey info activity", ex);
						}
					}
				});
                callIV.setVisibility(View.GONE);
                videoCallIV.setVisibility(View.GONE);
			} else {
				keyBannerLL.setVisibility(View.GONE);

				callIV.setVisibility(View.VISIBLE);
				callIV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startCall(mChain.UUID, false);
					}
				});
				videoCallIV.setVisibility(View.VISIBLE);
				videoCallIV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startCall(mChain.UUID, true);
					}
				});
			}
		} else {	//GROUP or OTHER
			findViewById(R.id.keyBannerLL).setVisibility(View.GONE);
            callIV.setVisibility(View.GONE);
			videoCallIV.setVisibility(View.GONE);

			if (mChain.Name != null && mChain.Name.length() > 0) {
				titleTV.setText(mChain.Name);
			} else {
				titleTV.setText(mChain.UUID);
			}
			groupTV.setVisibility(View.VISIBLE);

			stateIV.setVisibility(View.GONE);
			Bitmap ava = null;
			// A null avatar array or data that can't be decoded throws here, and the catch shows
			// the default group picture instead.
			try {
				ava = BitmapFactory.decodeByteArray(mChain.Avatar, 0, mChain.Avatar.length);
				avatarIV.setImageBitmap(BitmapHelper.roundBitmap(ava));
				ava.recycle();
			} catch (Exception ex) {
				avatarIV.setImageResource(mbDarkTheme ? R.drawable.avatar_group_on_dark_big : R.drawable.avatar_group_big);
			}

			groupTV.setText(String.valueOf(mChain.MemberCount) + " member(s)");
			stateIV.setImageResource(ta.getResourceId(1, 0));
			avatarIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openSettings();
				}
			});
		}
		ta.recycle();
	}


	/**
	 * Calls go to the call screen with the peer number and a video flag. If the screen can't
	 * start, a no-voice message is shown.
	 */
	private void startCall(String uuid, boolean video) {
		try {
			Log.i(TAG, "Starting " + (video? "video" : "voice") + " call to " + uuid);
			Intent intent = new Intent(ChatActivity.this, CallCardActivity.class);
			intent.putExtra("number", uuid);
			intent.putExtra("video", video);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}catch (Exception ex) {
			Log.e(TAG, "Failed to start call activity", ex);
			Toast.makeText(this, getString(R.string.msgNoVoice), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reloads everything for mChainID and closes the screen if the chain is gone. For groups, each
	 * member with a valid number gets its contact attached, which the adapter later uses for names
	 * and avatars. A pending add-members request opens the dialog once. The first call builds the
	 * layout, later calls refresh only the header, and messages are reloaded either way.
	 */
	private void fullUpdate() {
		if(!mConnector.isBinded()) return;

		mChain = mConnector.GetChain(mChainID);
		if(mChain == null) {
			Log.i(TAG, "No chain with id of " + mChainID);
			finish();
			return;
		}

		if(mChain.isPeer()) {
			mContact = mConnector.GetNumberContact(mChain.UUID);
			mGroupMembers = null;
		}
		else {
			mContact = null;
			mGroupMembers = mConnector.GetGroupMembers(mChainID, true);
            for(int i = 0; i < mGroupMembers.size(); i++) {
				GroupMember gmi = mGroupMembers.get(i);
                if (CT.isValidNumber(gmi.Number)) gmi.ContactInfo = mConnector.GetNumberContact(gmi.Number);
			}

			if(mbAddMembers) {
				mbAddMembers = false;
				mSelDialog.Show(mChain.ID, true);
			}
		}
		CleanMsgNotification();
		// Marks this chain as the open one. onBackPressed sets it back to 0.
		mConnector.setActiveChain(mChainID);

		if(!isRendered()) Render();
		else UpdateChatMetaInfo();
		UpdateMessages();
	}


	@Override
	public void onBackPressed() {
        if(mConnector.isBinded()) {
            mConnector.setActiveChain(0);
        }
		super.onBackPressed();
	}

	/**
	 * Clearing the search field fires its watcher, which sets the search text to empty and
	 * reloads. Only after that is the new mode set and the chat fully reloaded.
	 */
	private void setWorkingMode(WORKING_MODE newMode) {
		mSearchValue = null;
		EditText searchET = (EditText)findViewById(R.id.searchET);
		searchET.setText("");
		mWorkingMode = newMode;
		fullUpdate();
	}

	/**
	 * In normal mode the input panel shows only when the chat can be written to: a peer whose
	 * KeyState is 3, or a group with Access from 0 to 2. An Access of 256 or more shows the
	 * invitation bar instead.
	 */
	private void UpdateViews() {
		if(mChain == null) return;

        View titlePanel = findViewById(R.id.titlePanelLL);
        View searchPanel = findViewById(R.id.searchPanelLL);
        View searchResult = findViewById(R.id.searchResultLL);

        if(mWorkingMode == WORKING_MODE.SEARCH) {
			titlePanel.setVisibility(View.INVISIBLE);
			searchPanel.setVisibility(View.VISIBLE);
			searchResult.setVisibility(View.VISIBLE);
			HideAllPanels();
		} else {
			titlePanel.setVisibility(View.VISIBLE);
			searchPanel.setVisibility(View.INVISIBLE);
			searchResult.setVisibility(View.GONE);
			if(mChain.isPeer()) {
				if(mContact != null && mContact.KeyState == 3) ShowSomePanel();
				else HideAllPanels();
			} else {
				if(mChain.Access >= 0 && mChain.Access < 3) ShowSomePanel();
				else if(mChain.Access >= 256) ShowInvitationPanel();
				else HideAllPanels();
			}
		}
	}

	/**
	 * Reloads messages while keeping the view steady. Before reloading, it notes whether the last
	 * row was visible, plus the ID and top offset of the first visible row. Afterwards it restores
	 * that row by ID, so rows added above it don't shift the view. At the bottom, or with no
	 * anchor, it jumps to the first new message instead.
	 */
	private void UpdateMessages() {
		if(!mConnector.isBinded()) return;

		//save visual state
		boolean bStickBottom = false;
		int lastChar = -1;	// id of the first visible message
		int firstPosition = 0;
		int firstTopPosition = 0;
		if(isRendered() && mMessageList != null && !mMessageList.isEmpty()) {
			if(mMsgListView.getLastVisiblePosition() >= mMessageList.size() - 1) bStickBottom = true;
			firstPosition = mMsgListView.getFirstVisiblePosition();
			if(firstPosition >= 0 && firstPosition < mMessageList.size()) {
				lastChar = mMessageList.get(firstPosition).ID;
				View v = mMsgListView.getChildAt(0);
				firstTopPosition = v == null ? 0 : v.getTop();
			}
		}

		// The dp preview size becomes pixels here. For example, 234 dp at density 2 asks for 468
		// px previews.
		int imagePreviewInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IMAGE_PREVIEW_SIZE, getResources().getDisplayMetrics());
		mMessageList = mConnector.getMessages(mChain.ID, imagePreviewInPixels, mMessageCountLimit);

		UpdateViews();

		mMessagesAdapter.notifyDataSetChanged();

		if(isRendered() && mMessageList != null && !mMessageList.isEmpty()) {
			// The anchor is found by message ID rather than by position, because loading older
			// messages above it changes every position.
			if (lastChar >= 0 && !bStickBottom) {
				int result = -1;
				for (int i = 0; i < mMessageList.size(); i++) {
					if (mMessageList.get(i).ID == lastChar) {
						result = i;
						break;
					}
				}
				if (result >= 0) mMsgListView.setSelectionFromTop(result, firstTopPosition);
			} else if (mChain.NewMsgCount > 0) {
				if (mMessageList.size() >= mChain.NewMsgCount) {
					int iNewMsgPos = mMessageList.size() - mChain.NewMsgCount;
					mMsgListView.setSelectionFromTop(iNewMsgPos, 0);
				}
			}
		}

		UpdateHighlighting();
	}

	private void moveToSearchedItem() {

		TextView searchInd = (TextView)findViewById(R.id.searchInd);
		if(mSearchedMessages == null || mSearchedMessages.size() <= 0) {
			searchInd.setText("0/0 " + getString(R.string.msgResultsFound));
			return;
		}

        searchInd.setText((mCurSearchedMsgIndex + 1) + "/" + mSearchedMessages.size() + " " +
                getString(R.string.msgResultsFound));

        ListView lv = (ListView) findViewById(R.id.messageList);
		lv.setSelection(mSearchedMessages.get(mCurSearchedMsgIndex));
	}

	/**
	 * Rebuilds the result positions from the loaded text messages of type 0. The list position of
	 * the current result is remembered first, so if that message still matches, the index points
	 * to it again; otherwise the index resets to the first result. Matching is case sensitive, as
	 * String.contains is.
	 */
	private void UpdateHighlighting() {
		if(mWorkingMode != WORKING_MODE.SEARCH) return;

		int selectedMsgIndex = -1;	//try move current position to the same message)
		if(mSearchedMessages != null && mCurSearchedMsgIndex < mSearchedMessages.size())
			selectedMsgIndex = mSearchedMessages.get(mCurSearchedMsgIndex);
		mCurSearchedMsgIndex = 0;

		if (mWorkingMode == WORKING_MODE.SEARCH && mMessageList != null && mSearchValue != null && mSearchValue.length() > 0) {
			mSearchedMessages = new ArrayList<>();
			for(int i = 0; i < mMessageList.size(); i++) {
				Message ci = mMessageList.get(i);
                if(ci.MType == 0) {
					String val = new String(mMessageList.get(i).Body);
					if (val.contains(mSearchValue)) {
						if (selectedMsgIndex == i) mCurSearchedMsgIndex = mSearchedMessages.size();
						mSearchedMessages.add(i);
					}
                }
			}
		} else {
			mSearchedMessages = null;
			mCurSearchedMsgIndex = 0;
		}
		mMessagesAdapter.notifyDataSetChanged();
		moveToSearchedItem();
	}


	/**
	 * Item IDs drive the switch below. Peer chats always offer the profile, and offer
	 * add-to-contact only when no saved contact exists. Groups with Access 0 or 1 can add members.
	 * Access 0 to 3 gets the leave item, labelled as remove when Access is 0.
	 */
	private void showMainMenu(View v) {
	    PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), v);

        if (mChain.isPeer()) {
            if (mContact != null && mContact.ID > 0)
                popupMenu.getMenu().add(0, 1, 1, R.string.miUserProfile);
            else {
                popupMenu.getMenu().add(0, 1, 1, R.string.miUserProfile);
                popupMenu.getMenu().add(0, 2, 2, R.string.miAddToContact);
            }
        } else if (mChain.Access == 0 || mChain.Access == 1) {
            popupMenu.getMenu().add(0, 5, 5, R.string.miAddToGroup);
        }
		popupMenu.getMenu().add(0, 10, 10, R.string.miChatSettings);
		popupMenu.getMenu().add(0, 20, 20, R.string.miChainClear);
		if (!mChain.isPeer() && mChain.Access >= 0 && mChain.Access < 4)
			popupMenu.getMenu().add(0, 30, 30, mChain.Access == 0 ? R.string.miRemoveGroup :
                R.string.miLeaveGroup);
		popupMenu.getMenu().add(0, 40, 40, R.string.miSearch);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				switch (item.getItemId()) {
					case 1:
						// Profile
                        if (mChain.isPeer()) {
                            openProfile();
                        }
						break;
					case 2:     // Add to contact
						if (!mChain.isPeer()) break;
                        Intent intent = new Intent(ChatActivity.this, ContactActivity.class);
                        intent.putExtra("number", mChain.UUID);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, RC_ADD_TO_CONTACT);
						break;
					case 5:
                        mSelDialog.Show(mChain.ID, true);
						break;
					case 10:
						// Chain settings
						openSettings();
						break;
					case 20:
						//clear chain
						ConfirmDialog.show(ChatActivity.this, getString(R.string.msgClearChain),
							getString(R.string.msgDeleteChainCom), new ConfirmDialog.Action() {
								@Override
								public void OnConfirmed() {
									// Passes 0 as the second argument here, while the per-message
									// delete-older action passes that message's ID.
									mConnector.ClearChain(mChain.ID, 0);
                                    UpdateMessages();
								}
							});
						break;
					case 30:
                        ConfirmDialog.show(ChatActivity.this, getString(mChain.Access == 0 ?
                            R.string.miRemoveGroup: R.string.miLeaveGroup), getString(mChain.Access == 0 ?
                            R.string.msgRemoveGroupComOwner: R.string.msgLeaveGroupCom), new ConfirmDialog.Action() {
                                        @Override
                                        public void OnConfirmed() {
											// Passes null as the member. The chat is reloaded
											// afterwards, and fullUpdate closes the screen if the
											// chain no longer exists.
											mConnector.DeleteGroupMember(mChain.ID, null);
											fullUpdate();
                                        }
                                    });
                        break;
					case 40:
						setWorkingMode(WORKING_MODE.SEARCH);
						break;
					default:
						return false;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private void openSettings() {
		try {
			final Intent intent = new Intent(ChatActivity.this, ChatSettingsActivity.class);
			intent.putExtra("chain_id", mChain.ID);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, RC_SETTINGS);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to open settings", ex);
		}
	}

	/**
	 * With a saved contact the profile opens by contact ID; otherwise it opens by the chain's
	 * number.
	 */
	private void openProfile() {
		if (mContact != null && mContact.ID > 0) {
            Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
            intent.putExtra("id", mContact.ID);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
			try {
				Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
				intent.putExtra("number", mChain.UUID);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to start pubkey info activity", ex);
			}
        }
    }

	//----------------------------------------------------------------------------------

	private void showMessagePopupMenu(View v, final Message citem, final GroupMember member) {
        // Below state 4096 the items follow the type: copy for 0, forward for all but 16, save for
        // 1, 2 and 16, and image-to-contact for type 1 when State is at most 7. Call-range states
        // with a body get a stats item. Delete and delete-older are always present. Profile items
        // appear for states up to 7 with a known member, which only group rows have.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), v);

        if(citem.State < 4096) {
            if (citem.MType == 0)
                popupMenu.getMenu().add(0, 2, 2, R.string.miCopyText);
            if (citem.MType != 16)
                popupMenu.getMenu().add(0, 3, 3, R.string.miForward);
            if (citem.MType == 1 ||
				citem.MType == 2 || citem.MType == 16)
                popupMenu.getMenu().add(0, 4, 4, R.string.miToFile);
            if (citem.MType == 1 && citem.State <= 7)
                popupMenu.getMenu().add(0, 5, 5, R.string.miImgToContact);
        }
		if(citem.State >= 4096 && citem.State < 4112 && citem.Body != null && citem.Body.length > 0) {
			popupMenu.getMenu().add(0, 10, 10, R.string.miShowStat);
		}
		popupMenu.getMenu().add(0, 15, 15, R.string.miMessageDelete);
		popupMenu.getMenu().add(0, 16, 16, R.string.miOldMessagesDelete);
        if(citem.State <= 7 && member != null) {
            // With no contact attached the ID is -1, which adds the add-to-contact item.
            int memberID = member.ContactInfo != null ? ((Contact)member.ContactInfo).ID : -1;
            popupMenu.getMenu().add(0, 20, 20, R.string.miViewProfile);
            if (memberID <= 0)
                popupMenu.getMenu().add(0, 21, 21, R.string.miAddToContact);
        }


		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				switch (item.getItemId()) {
					case 1:
						break;
					case 2:     // Copy Text
						if (citem.MType == 0) {
							String strBody = new String(citem.Body);
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Message", strBody);
							clipboard.setPrimaryClip(clip);
						}
						break;
					case 3:     //Forward
						Intent forwardIntent = new Intent();
						forwardIntent.setAction(Intent.ACTION_SEND);
						// Images are handed to the share provider through its static field and
						// offered as a content URI. Text goes as plain text, and other types leave
						// the menu without sharing.
						if (citem.MType == 1) {
							byte[] photo = mConnector.getMessageBody(citem.ID);
							if(photo == null || photo.length <= 0) {
								Log.e(TAG, "Failed to get image data");
								break;
							}
							ShareMediaProvider.gMediaData = photo;
							Uri uri = ShareMediaProvider.getContentURI(ChatActivity.this);
							forwardIntent.putExtra(Intent.EXTRA_STREAM, uri);
							forwardIntent.setType("image/jpeg");
						} else if (citem.MType == 0) {
							String s = new String(citem.Body);
							forwardIntent.putExtra(Intent.EXTRA_TEXT, s);
							forwardIntent.setType("text/plain");
						} else {
							break;
						}
						try {
							startActivity(Intent.createChooser(forwardIntent, getString(R.string.msgForwardImage)));
						} catch (Exception ex) {
							Log.e(TAG, "Failed to forward", ex);
						}
						break;
					case 4:
						// File messages take the document-save path, and only images go on to the
						// gallery save below.
						if(citem.MType == 16) {
							chooseFileDestination(citem.ID);
							break;
						}
						if(citem.MType != 1) break;
						byte[] photo = mConnector.getMessageBody(citem.ID);
						if(photo == null || photo.length == 0) break;

						// Below Android 13, writing to shared storage needs a runtime grant.
						// Without it the request is made, and onRequestPermissionsResult asks the
						// user to try again once it is granted.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
							if (ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								Log.i(TAG, "no write storage permission, requesting");
								ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										RES_PERMISSIONS_REQUEST_STORAGE_MEDIA);
								return true;
							}
						}
						try {
							// The bytes go to a temporary file in the cache so that MediaStore can
							// import them by path. The finally block deletes that file whether or
							// not the insert worked, and a null insert result counts as a failure.
							File tmpFile = File.createTempFile("examplechat", ".jpg", getCacheDir());
							try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
								fos.write(photo);
								fos.flush();
								String imageName = "bq_"
										+ DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis());
								if (MediaStore.Images.Media.insertImage(getContentResolver(), tmpFile.getAbsolutePath(),
                                        imageName, "From examplechat messenger") == null)
									throw new IOException("insertImage returned null");
							} finally {
								tmpFile.delete();
							}
							Toast.makeText(ChatActivity.this, getString(R.string.msgImageSaved), Toast.LENGTH_LONG).show();
							// The gallery source rescans so that the saved image appears in the
							// attach galleries.
							mImageSource.validate(true);
						} catch (Exception e) {
							Log.e(TAG, "Failed to write image to file", e);
							Toast.makeText(ChatActivity.this, getString(R.string.msgImageSaveFailed), Toast.LENGTH_LONG).show();
						}
						break;
					case 5:     // Image to contact, as in ViewImageMsgActivity
						// The message ID is kept for a two-step result: first a contact is picked,
						// then the image is cropped before it is set.
						mImgToContactMsgId = citem.ID;
						startActivityForResult(new Intent(ChatActivity.this, SelectContactActivity.class), RC_IMG_CONTACT);
						break;
					case 10:
						// The stats text is the message body, shown as is in a dialog the user can
						// cancel.
						final Dialog stat_dlg = new Dialog(ChatActivity.this);
						stat_dlg.setContentView(R.layout.dialog_call_stat);
						stat_dlg.setCancelable(true);
						TextView infoTV = (TextView) stat_dlg.findViewById(R.id.infoTV);
						String strBody = new String(citem.Body);
						infoTV.setText(strBody);
						stat_dlg.show();
						break;
					case 15:
						mConnector.DeleteMessage(citem.ID);
						UpdateMessages();
						break;
					case 16:
						ConfirmDialog.show(ChatActivity.this, getString(R.string.msgOldMessagesDelete),
							getString(R.string.msgDeleteChainCom), new ConfirmDialog.Action() {
								@Override
								public void OnConfirmed() {
									mConnector.ClearChain(mChain.ID, citem.ID);
                                    UpdateMessages();
								}
							});
						break;
					case 20:
						// A peer chat uses its own number and a group uses the sender's. The
						// profile opens by contact ID when one exists and by number otherwise, and
						// an invalid number opens nothing.
						String number;
						if (mChain.isPeer()) {
							number = mChain.UUID;
						} else {
							if (member == null) break;
							number = member.Number;
						}

						Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
						intent.putExtra("show_msg_button", true);

						Contact contact = !CT.isValidNumber(number)? null :
								mConnector.GetNumberContact(number);
						if (contact != null && contact.ID > 0) {
							intent.putExtra("id", contact.ID);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent, RC_PROFILE);
						} else {
							if (!CT.isValidNumber(number)) break;
							intent.putExtra("number", number);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent, RC_PROFILE);
						}
						break;
					case 21:     // Add to contact
						try {
							if(member == null) break;
							Intent intent1 = new Intent(ChatActivity.this, ContactActivity.class);
							intent1.putExtra("number", member.Number);
							intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent1, RC_ADD_TO_CONTACT);
						} catch (Exception ex) {}
						break;
					default:
						return false;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * hideSoftInputFromWindow needs a window token. When nothing has focus a new view is used,
	 * whose window token is null.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v == null) v = new View(this);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * The panel opens even while the audio grant is pending. A denial sends the user back to the
	 * text editor through onRequestPermissionsResult.
	 */
	private void ShowSoundPanel() {
		if(!isRendered()) return;
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "no record audio, requesting");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
					RES_PERMISSIONS_REQUEST_AUDIO);
		}
		hideKeyboard();
		findViewById(R.id.msgPanelLL).setVisibility(View.GONE);
		findViewById(R.id.attachPanelLL).setVisibility(View.GONE);
		findViewById(R.id.galleryPanelLL).setVisibility(View.GONE);
		findViewById(R.id.soundPanelLL).setVisibility(View.VISIBLE);
		findViewById(R.id.invitationLL).setVisibility(View.GONE);

        mRecoder.Reset();
	}


	/**
	 * The camera opens only with the permission. Without it the request goes out, and a grant
	 * comes back through onRequestPermissionsResult to start it.
	 */
	private void takePicture() {
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					RES_PERMISSIONS_REQUEST_CAMERA);
			return;
		}
		Intent intent = new Intent(ChatActivity.this, TakePictureActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, RC_TAKE_PICTURE_CODE);
	}

	/**
	 * Android 13 and later ask for image read access, and older versions ask for external storage.
	 * With the grant the source revalidates at once; without it the panel still opens, and a later
	 * grant triggers a full rescan. big shows the gallery panel instead of the attach panel.
	 */
	private void ShowGalleryPanel(boolean big) {
	    if(!isRendered()) return;

	    hideKeyboard();

		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "no read storage permission, requesting");
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    RES_PERMISSIONS_REQUEST_STORAGE);
        } else {
			mImageSource.validate(false);
		}

		findViewById(R.id.msgPanelLL).setVisibility(View.GONE);
		findViewById(R.id.attachPanelLL).setVisibility(big ? View.GONE : View.VISIBLE);
		findViewById(R.id.galleryPanelLL).setVisibility(big ? View.VISIBLE : View.GONE);
		findViewById(R.id.soundPanelLL).setVisibility(View.GONE);
		findViewById(R.id.invitationLL).setVisibility(View.GONE);

        mSmallGallery.getAdapter().notifyDataSetChanged();
        mBigGallery.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Only the first result is checked, because each request asks for a single permission. A
	 * storage grant for saving does not retry the save; it only asks the user to save again. A
	 * camera grant starts the camera, and an audio denial returns to the text editor.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case RES_PERMISSIONS_REQUEST_STORAGE_MEDIA: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, getString(R.string.msgImageSaveAgain), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case RES_PERMISSIONS_REQUEST_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mImageSource.validate(true);
				}
				break;
			}
			case RES_PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePicture();
				}
				break;
			}
			case RES_PERMISSIONS_REQUEST_AUDIO: {
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					ShowTextEditorPanel();
				}
				break;
			}
		}
	}

	/**
	 * True only when another panel is showing and the chat accepts input, by the same rules
	 * UpdateViews uses. This lets Back return to the text editor.
	 */
	private boolean canSwitchToTextPanel() {
		if(!isRendered() || mChain == null) return false;
		if(findViewById(R.id.msgPanelLL).getVisibility() == View.VISIBLE) return false;
		if(mChain.isPeer()) {
			return mContact != null && mContact.KeyState == 3;
		}
		if(mChain.Access >= 0 && mChain.Access < 3) return true;
		return false;
	}

	/**
	 * Shows only the text editor among the five panels and drops any gallery selection, so images
	 * picked earlier aren't sent later.
	 */
	private void ShowTextEditorPanel() {
		if(!isRendered()) return;
		findViewById(R.id.msgPanelLL).setVisibility(View.VISIBLE);
		findViewById(R.id.attachPanelLL).setVisibility(View.GONE);
		findViewById(R.id.galleryPanelLL).setVisibility(View.GONE);
		findViewById(R.id.soundPanelLL).setVisibility(View.GONE);
		findViewById(R.id.invitationLL).setVisibility(View.GONE);
		mImageSource.cleanSelection();
	}

	private void ShowInvitationPanel() {
        if(!isRendered()) return;
		findViewById(R.id.invitationLL).setVisibility(View.VISIBLE);
		findViewById(R.id.msgPanelLL).setVisibility(View.GONE);
		findViewById(R.id.attachPanelLL).setVisibility(View.GONE);
		findViewById(R.id.galleryPanelLL).setVisibility(View.GONE);
		findViewById(R.id.soundPanelLL).setVisibility(View.GONE);
		mImageSource.cleanSelection();
	}

	/**
	 * Keeps whatever input panel is already open, so a reload doesn't close the gallery or
	 * recorder the user is working in. Only when none is open does the text editor appear. The
	 * invitation bar is always hidden here.
	 */
	private void ShowSomePanel() {
        findViewById(R.id.invitationLL).setVisibility(View.GONE);
		if(findViewById(R.id.msgPanelLL).getVisibility() == View.VISIBLE) return;
		if(findViewById(R.id.attachPanelLL).getVisibility() == View.VISIBLE) return;
		if(findViewById(R.id.galleryPanelLL).getVisibility() == View.VISIBLE) return;
		if(findViewById(R.id.soundPanelLL).getVisibility() == View.VISIBLE) return;

		ShowTextEditorPanel();
	}

	private void HideAllPanels() {
        if(!isRendered()) return;
        findViewById(R.id.invitationLL).setVisibility(View.GONE);
		findViewById(R.id.msgPanelLL).setVisibility(View.GONE);
		findViewById(R.id.attachPanelLL).setVisibility(View.GONE);
		findViewById(R.id.galleryPanelLL).setVisibility(View.GONE);
		findViewById(R.id.soundPanelLL).setVisibility(View.GONE);
		mImageSource.cleanSelection();
	}

	//----------------------------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pending pick and save state that onCreate restores, so a picker result can be
		// matched after recreation.
		outState.putInt("pendingSaveFileId", mPendingSaveFileId);
		outState.putInt("pendingFileChain", mPendingFileChain);
		outState.putString("pendingFilePeer", mPendingFilePeer);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Background results are dropped once the activity is finishing or destroyed.
	 */
	private boolean fileUiAlive() {
		return !isFinishing() && !isDestroyed();
	}

	/**
	 * Shows a long toast for the given resource, from any thread. It also carries success messages
	 * such as the saved notice.
	 */
	private void fileError(int resource) {
		runOnUiThread(() -> {
			if (fileUiAlive()) Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * Returns false when the executor refuses the task. warnWhenBusy decides whether that is
	 * reported; fileSummary turns it off for its silent loads.
	 */
	private boolean runFileTask(Runnable task, boolean warnWhenBusy) {
		try {
			mFileIo.execute(task);
			return true;
		} catch (RejectedExecutionException ex) {
			if (warnWhenBusy) fileError(R.string.fileAttachmentBusy);
			return false;
		}
	}

	/**
	 * Group chats go straight to the attach panel. Peer chats get a menu whose file item is
	 * enabled only when the peer's payload limit is positive and no read is running.
	 */
	private void showAttachmentMenu(View anchor) {
		if (mChain == null || !mChain.isPeer()) {
			ShowGalleryPanel(false);
			return;
		}
		final int payloadLimit = mConnector.getGenericFilePayloadLimit(mChain.UUID);
		PopupMenu menu = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), anchor);
		menu.getMenu().add(0, 1, 1, R.string.fileAttachmentPhotos);
		menu.getMenu().add(0, 2, 2,
			payloadLimit > 0 ? R.string.fileAttachmentPick : R.string.fileAttachmentUnavailable)
			.setEnabled(payloadLimit > 0 && !mFileReadInProgress);
		menu.setOnMenuItemClickListener(item -> {
			if (item.getItemId() == 1) ShowGalleryPanel(false);
			else if (item.getItemId() == 2) chooseFileSource();
			return true;
		});
		menu.show();
	}

	/**
	 * The limit and the peer are checked again because the menu may be stale. The chain and peer
	 * are recorded before the picker opens so that onActivityResult can tie the result to this
	 * chat. If the picker can't start, they are cleared.
	 */
	private void chooseFileSource() {
		if (mChain == null || !mChain.isPeer() || mFileReadInProgress
			|| mConnector.getGenericFilePayloadLimit(mChain.UUID) <= 0) {
			fileError(R.string.fileAttachmentUnavailable);
			return;
		}
		mPendingFileChain = mChain.ID;
		mPendingFilePeer = mChain.UUID;
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, RC_PICK_FILE);
		} catch (RuntimeException ex) {
			Log.e(TAG, "Cannot open document picker", ex);
			mPendingFileChain = 0;
			mPendingFilePeer = null;
			fileError(R.string.fileAttachmentReadFailed);
		}
	}

	/**
	 * Accepts only content URIs for the same peer chat the pick started in, and only one read at a
	 * time. On the worker thread it reads the display name and size, normalises the name to NFC,
	 * rejects a reported size that can't fit after the attachment overhead, and then reads the
	 * stream with the limit as a cap. Back on the UI thread it checks the chat, the peer and the
	 * limit again before sending.
	 */
	private void readPickedFile(Uri uri, int chain, String peer) {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || mFileReadInProgress
			|| mChain == null || !mChain.isPeer() || mChain.ID != chain || !Objects.equals(mChain.UUID, peer)) {
			fileError(R.string.fileAttachmentSendFailed);
			return;
		}
		final int payloadLimit = mConnector.getGenericFilePayloadLimit(peer);
		if (payloadLimit <= 0) {
			fileError(R.string.fileAttachmentUnavailable);
			return;
		}
		mFileReadInProgress = true;
		// When runFileTask refuses the task, the caller resets the flag right away, because no
		// worker will reset it.
		if (!runFileTask(() -> {
			try {
				String name = "attachment";
				long reportedSize = -1;
				try (Cursor meta = getContentResolver().query(uri,
					new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
					if (meta != null && meta.moveToFirst()) {
						int nameIndex = meta.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						int sizeIndex = meta.getColumnIndex(OpenableColumns.SIZE);
						if (nameIndex >= 0 && !meta.isNull(nameIndex)) name = meta.getString(nameIndex);
						if (sizeIndex >= 0 && !meta.isNull(sizeIndex)) reportedSize = meta.getLong(sizeIndex);
					}
				}
				name = Normalizer.normalize(name, Normalizer.Form.NFC);
				String mime = FileAttachment.mimeFromProvider(getContentResolver().getType(uri));

				// A reported size of -1 means unknown and passes this check, which leaves the
				// bound to FileAttachment.read. Example: a limit of 1,000,000 with 300 overhead
				// rejects a reported 999,800 bytes, since that exceeds 999,700.
				if (reportedSize > payloadLimit - FileAttachment.overhead(name, mime))
					throw new IllegalArgumentException("Selected file exceeds recipient payload limit");
				byte[] payload;
				try (InputStream source = getContentResolver().openInputStream(uri)) {
					payload = FileAttachment.read(name, mime, source, payloadLimit);
				}
				// The flag is cleared before the alive check so that a later pick isn't blocked.
				// The limit is read again because it may have changed while the file was being
				// read.
				runOnUiThread(() -> {
					mFileReadInProgress = false;
					if (!fileUiAlive()) return;
					if (mChain != null && mChain.ID == chain && mChain.isPeer()
						&& Objects.equals(mChain.UUID, peer) && mConnector.getGenericFilePayloadLimit(peer) >= payload.length
						&& mConnector.sendFileMessage(chain, payload)) {
						ShowTextEditorPanel();
						UpdateMessages();
					} else fileError(R.string.fileAttachmentSendFailed);
				});
			} catch (IllegalArgumentException ex) {
				// IllegalArgumentException covers oversize files and rejected metadata and gets
				// its own message, while other failures report a read error. Both clear the flag
				// on the UI thread, where it is read.
				Log.w(TAG, "Selected file metadata or size rejected", ex);
				fileError(R.string.fileAttachmentRejected);
				runOnUiThread(() -> mFileReadInProgress = false);
			} catch (Exception ex) {
				Log.e(TAG, "Cannot read selected file", ex);
				fileError(R.string.fileAttachmentReadFailed);
				runOnUiThread(() -> mFileReadInProgress = false);
			}
		}, true)) mFileReadInProgress = false;
	}

	/**
	 * Name, MIME type and size parsed from a file message body. The no-argument form has a null
	 * name and marks a body that failed to parse, so that result is cached and shown as invalid
	 * rather than parsed again.
	 */
	private static final class FileSummary {
		final String name;
		final String mime;
		final int size;
		FileSummary(FileAttachment.Parsed parsed) {
			this.name = parsed.name;
			this.mime = parsed.mime;
			this.size = parsed.size;
		}
		FileSummary() {
			name = null;
			mime = null;
			size = 0;
		}
		boolean valid() {
			return name != null;
		}
	}

	/**
	 * Returns the cached summary, or null while none is ready, which the adapter shows as loading.
	 * A parse is queued only when no load for this ID is running and fewer than 16 loads are; past
	 * that cap, null comes back and a later getView tries again. The result is cached on the UI
	 * thread and the adapter is refreshed, so the next getView finds it.
	 */
	private FileSummary fileSummary(int messageId) {
		FileSummary cached = mFileSummaries.get(messageId);
		if (cached != null || mLoadingFiles.contains(messageId) || !mConnector.isBinded()
			|| mLoadingFiles.size() >= 16) return cached;
		mLoadingFiles.add(messageId);
		if (!runFileTask(() -> {
			FileSummary parsed;
			try {
				parsed = new FileSummary(FileAttachment.parse(mConnector.getMessageBody(messageId)));
			} catch (RuntimeException ex) {
				parsed = new FileSummary();
			}
			FileSummary result = parsed;
			runOnUiThread(() -> {
				mLoadingFiles.remove(messageId);
				if (!fileUiAlive()) return;
				mFileSummaries.put(messageId, result);
				mMessagesAdapter.notifyDataSetChanged();
			});
		}, false)) mLoadingFiles.remove(messageId);
		return null;
	}

	/**
	 * Only one save runs at a time, guarded by a non-zero mPendingSaveFileId. The body is parsed
	 * off the UI thread to get the file's name and type, which seed the create-document picker.
	 * Parse or picker failures reset the pending ID.
	 */
	private void chooseFileDestination(int messageId) {
		if (!mConnector.isBinded() || mPendingSaveFileId != 0) return;
		mPendingSaveFileId = messageId;
		if (!runFileTask(() -> {
			try {
				FileAttachment.Parsed parsed = FileAttachment.parse(mConnector.getMessageBody(messageId));
				String name = parsed.name;
				String mime = parsed.mime;
				runOnUiThread(() -> {
					if (!fileUiAlive()) return;
					try {
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
							.addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
							.putExtra(Intent.EXTRA_TITLE, name);
						startActivityForResult(intent, RC_SAVE_FILE);
					} catch (RuntimeException ex) {
						mPendingSaveFileId = 0;
						Log.e(TAG, "Cannot select file destination", ex);
						fileError(R.string.fileAttachmentSaveFailed);
					}
				});
			} catch (Exception ex) {
				runOnUiThread(() -> mPendingSaveFileId = 0);
				fileError(R.string.fileAttachmentInvalid);
			}
		}, true)) mPendingSaveFileId = 0;
	}

	/**
	 * Writes the parsed file to the chosen document in mode wt, which truncates existing content.
	 * exportStarted is set only after the stream opens. A failure after that point deletes the
	 * partly written document when the URI is a document URI, and a failure before it leaves the
	 * target untouched.
	 */
	private void saveFileToDocument(int messageId, Uri target) {
		if (!ContentResolver.SCHEME_CONTENT.equals(target.getScheme())) {
			fileError(R.string.fileAttachmentSaveFailed);
			return;
		}
		runFileTask(() -> {
			boolean exportStarted = false;
			try {
				FileAttachment.Parsed parsed = FileAttachment.parse(mConnector.getMessageBody(messageId));
				try (OutputStream destination = getContentResolver().openOutputStream(target, "wt")) {
					if (destination == null) throw new IOException("Document destination unavailable");
					exportStarted = true;
					parsed.writeTo(destination);
					destination.flush();
				}
				fileError(R.string.fileAttachmentSaved);
			} catch (Exception ex) {
				Log.e(TAG, "Cannot save selected file", ex);
				if (exportStarted) {
					try {
						if (DocumentsContract.isDocumentUri(this, target))
							DocumentsContract.deleteDocument(getContentResolver(), target);
					} catch (Exception cleanup) {
						Log.w(TAG, "Cannot remove partial document export", cleanup);
					}
				}
				fileError(R.string.fileAttachmentSaveFailed);
			}
		}, true);
	}

	//----------------------------------------------------------------------------------

	private void sendSelectedImages() {
		// Each selected image is scaled to fit 1280 by 1280, compressed as JPEG at quality 90 and
		// sent as type 1. A failed image is skipped and the rest still go. The text editor returns
		// at the end, which clears the selection.
		for(String path : mImageSource.getSelection()) {
			try {
				Bitmap bmp = BitmapHelper.decodeAndTransform(path, -1, 0,
                        MAX_PICTURE_SIZE, MAX_PICTURE_SIZE, false);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] byteArray = baos.toByteArray();
				mConnector.sendMessage(mChain.ID, 1, byteArray);
				UpdateMessages();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		ShowTextEditorPanel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Pick and save results clear their pending state before the result is checked, so a
    	// cancel leaves no pick or save marked as running. Neither result reaches the members
    	// dialog.
    	if(requestCode == RC_PICK_FILE) {
			int chain = mPendingFileChain;
			String peer = mPendingFilePeer;
			mPendingFileChain = 0;
			mPendingFilePeer = null;
			if(resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
				readPickedFile(intent.getData(), chain, peer);
				return;
			}
		} else if(requestCode == RC_SAVE_FILE) {
			int id = mPendingSaveFileId;
			mPendingSaveFileId = 0;
			if(resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null && id > 0) {
				saveFileToDocument(id, intent.getData());
				return;
			}
		} else {
			// The camera screen returns the picture bytes in the image extra, and they are sent to
			// this chain as type 1.
			if (requestCode == RC_TAKE_PICTURE_CODE && resultCode == Activity.RESULT_OK && intent != null) {
                byte[] byteArray = intent.getByteArrayExtra("image");
				if(byteArray == null || byteArray.length <= 0) return;
				mConnector.sendMessage(mChainID, 1, byteArray);
				UpdateMessages();
			}
			// The picked contact ID is stored and the image message body opens in the crop screen.
			// A status of 0 from the crop then sets the cropped image as that contact's picture.
			if (requestCode == RC_IMG_CONTACT && resultCode == Activity.RESULT_OK && intent != null) {
				mImgToContactID = intent.getIntExtra("contact_id", 0);
				byte[] pictData = mImgToContactID > 0 ? mConnector.getMessageBody(mImgToContactMsgId) : null;
				if (pictData != null && pictData.length > 0) {
					Intent cropIntent = new Intent(this, CutPhotoActivity.class);
					cropIntent.putExtra("image_data", pictData);
					startActivityForResult(cropIntent, RC_IMG_CROP);
				}
			}
			if (requestCode == RC_IMG_CROP && resultCode == Activity.RESULT_OK && intent != null && intent.getIntExtra("status", -1) == 0) {
				mConnector.SetContactPicture(mImgToContactID, intent.getByteArrayExtra("image"));
				Toast.makeText(this, getString(R.string.msgImageSetToContact), Toast.LENGTH_LONG).show();
			}
			// Every other result also reaches the members dialog, which may have started a request
			// of its own.
			if (mSelDialog != null) mSelDialog.onActivityResult(requestCode, resultCode, intent);
		}
	}

	//----------------------------------------------------------------------------------

	@SuppressLint("InflateParams")
	private BaseAdapter mMessagesAdapter = new BaseAdapter() {

		// Rows are the positions in mMessageList, and getItem and getItemId simply return the
		// position.
		public int getCount() {
			return mMessageList == null ? 0 : mMessageList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// Inflates a new row on every call without reusing convertView. It picks the call layout
		// for states 4096 to 4111, the outgoing layout for states above 7, and the incoming one
		// otherwise. It then fills the date header, the body by message type, and the time or
		// state line. Group rows look up the sender by MemberID in mGroupMembers.
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(mMessageList == null || position >= mMessageList.size()) return convertView;
            final Message item = mMessageList.get(position);

            GroupMember member = null;
			if(!mChain.isPeer()) {
				for(int i = 0; i < mGroupMembers.size(); i++) {
					GroupMember nextMember = mGroupMembers.get(i);
					if (nextMember.ID == item.MemberID) {
						member = nextMember;
						break;
					}
				}
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			boolean isCallMsg = item.State >= 4096 && item.State < 4096 + 16;
            final View v = isCallMsg ? inflater.inflate(R.layout.list_item_msg_call, null):
                item.State > 7 ? inflater.inflate(R.layout.list_item_msg_out, null):
                    inflater.inflate(R.layout.list_item_msg_in, null);

			GroupMember finalMember = member;
            if (isCallMsg) {
                // The offset from 4096 indexes the 8-entry icon and text arrays, with 8 more for
                // video. Example: state 4109 gives 13, which is video at index 5, while 4101 gives
                // index 5 as a voice call.
                int state = item.State - 4096;
                if (state >= 0 && state < 16) {
                    boolean bVideo = false;
                    if (state >= 8) {
                        bVideo = true;
                        state -= 8;
                    }
                    int[] icon_ids_light = new int[]{R.drawable.ic_missed_call, R.drawable.ic_missed_call,
                            R.drawable.ic_outgoing_call_fail, R.drawable.ic_outgoing_call_fail,
                            R.drawable.ic_incoming_call, R.drawable.ic_outgoing_call, R.drawable.ic_missed_call, R.drawable.ic_outgoing_call_fail};
                    int[] icon_ids_dark = new int[]{R.drawable.ic_missed_call_on_dark, R.drawable.ic_missed_call_on_dark,
                            R.drawable.ic_outgoing_call_fail_on_dark, R.drawable.ic_outgoing_call_fail_on_dark,
                            R.drawable.ic_incoming_call_on_dark, R.drawable.ic_outgoing_call_on_dark, R.drawable.ic_missed_call_on_dark,
                            R.drawable.ic_outgoing_call_fail_on_dark};
                    int icon_id = mbDarkTheme ? icon_ids_dark[state] : icon_ids_light[state];
                    if (icon_id > 0) ((ImageView) v.findViewById(R.id.call_button)).setImageResource(icon_id);
                    // Each text is a format string that receives the video or voice label.
                    int[] string_ids = new int[]{R.string.st_call_failed_in, R.string.st_call_missed_in,
                            R.string.st_call_missed_out, R.string.st_call_missed_out, R.string.st_call_received,
                            R.string.st_call_made, R.string.st_call_declined_in, R.string.st_call_declined_out};
                    if (string_ids[state] > 0) {
                        TextView tv = (TextView) v.findViewById(R.id.callTV);
                        String callDescr = String.format(getString(string_ids[state]),
                                bVideo ? getString(R.string.st_call_video) : getString(R.string.st_call_voice));
                        if (state == 4 || state == 5) {
                            // Durations over 60 seconds split into minutes and seconds. For
                            // example, 125 gives 2 before the minute label and 5 before the second
                            // label, while exactly 60 stays as 60 seconds.
                            int call_time = item.TTime - item.CTime;
                            if (call_time > 60) {
                                callDescr += " " + call_time / 60 + " " + getString(R.string.st_call_min);
                                call_time %= 60;
                            }
                            callDescr += " " + call_time + " " + getString(R.string.st_call_sec);
                        }
                        tv.setText(callDescr);
                    }
                }
            }
            else if (item.State > 7) {
                // Outgoing rows flag states of 12 and above, except 16 and 18. Incoming rows flag
                // any state other than 0.
                final View errsndV = v.findViewById(R.id.error_sendind);
                errsndV.setVisibility(item.State >= 12 && item.State != 16
                        && item.State != 18 ? View.VISIBLE : View.INVISIBLE);
            } else {
                final View errsndV = v.findViewById(R.id.error_sendind);
                errsndV.setVisibility(item.State != 0 ? View.VISIBLE : View.INVISIBLE);

                final ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
                final TextView fromNumberTV = (TextView) v.findViewById(R.id.fromNumberTV);

                if (mChain.isPeer()) {
                    avatar.setVisibility(View.GONE);
                    fromNumberTV.setVisibility(View.GONE);
                } else {
                    // Group rows show the sender's avatar and name, falling back to the number in
                    // hex. Tapping the avatar opens the profile by contact ID or by number, and an
                    // invalid number does nothing.
                    if (member != null) {
                        Contact contact = (Contact) member.ContactInfo;
                        avatar.setVisibility(View.VISIBLE);
                        fromNumberTV.setVisibility(View.VISIBLE);
                        if (contact == null || contact.Name == null || contact.Name.length() <= 0){
							fromNumberTV.setText(CT.getHexFromNumber(member.Number));
						} else fromNumberTV.setText(contact.Name);
						Bitmap avatar_img = contact == null ? null : contact.getRoundedAvatar(false);
                        if (avatar_img != null) avatar.setImageBitmap(avatar_img);
                        else
                            avatar.setImageResource(mbDarkTheme ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);

						final String sNumber = member.Number;
						avatar.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                                intent.putExtra("show_msg_button", true);

								Contact contact = !CT.isValidNumber(sNumber)? null :
										mConnector.GetNumberContact(sNumber);
								if (contact != null && contact.ID > 0) {
									intent.putExtra("id", contact.ID);
								} else {
                                    if (!CT.isValidNumber(sNumber)) return;
                                    intent.putExtra("number", sNumber);
                                }
                                try {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivityForResult(intent, RC_PROFILE);
                                } catch (Exception e1) {
                                }
                            }
                        });
                    } else {
                        avatar.setVisibility(View.GONE);
                        fromNumberTV.setVisibility(View.GONE);
                    }
                }
            }
            //---------------------------

            TimeZone tz = TimeZone.getDefault();
            boolean is_24_hour = DateFormat.is24HourFormat(ChatActivity.this);
            // The offset is taken for the current moment and used for every message. Dates on the
            // other side of a daylight saving change are therefore grouped by today's offset.
            long gmtOffset = tz.getOffset(System.currentTimeMillis())/1000;

            // Day numbers are counted as (seconds + the zone's current offset) / 86400. For example,
            // 1,000,000,000 s with a 3600 s offset is day 11574.
            long ctimeAbsoluteDays = (item.TTime + gmtOffset)/86400;
            try {
                TextView dateTV = (TextView) v.findViewById(R.id.dateTV);
                // The header shows only when this message starts a new day compared with the one
                // above it. Messages under a year old show the weekday and date, and older ones
                // show the year.
                if(position != 0 && (mMessageList.get(position-1).TTime + gmtOffset)/86400 == ctimeAbsoluteDays) {
                    dateTV.setVisibility(View.GONE);
                } else {
                    dateTV.setVisibility(View.VISIBLE);
                    if((System.currentTimeMillis()/1000 + gmtOffset)/86400 == ctimeAbsoluteDays) {
                        dateTV.setText(R.string.msgToday);
                    } else if((System.currentTimeMillis()/1000 + gmtOffset)/86400 - 1 == ctimeAbsoluteDays) {
                        dateTV.setText(R.string.msgYesterday);
                    } else if((System.currentTimeMillis()/1000 + gmtOffset)/86400 - ctimeAbsoluteDays < 365) {
                        dateTV.setText(DateFormat.format("EEEE, d MMMM", item.TTime * 1000L));
                    } else {
                        dateTV.setText(DateFormat.format("d MMMM yyyy", item.TTime * 1000L));
                    }
                }
            } catch(Exception e) {}

			try {
				// A long press on the row opens the message menu with the sender found above.
				v.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						showMessagePopupMenu(v, item, finalMember);
						return true;
					}
				});

				TextView time_info = null;
				String sState = null;
                if(!isCallMsg) {

                String time_descr = null;

                // Type 1 shows the preview bitmap, and tapping it opens the full image.
                if(item.MType == 1) {
                    v.findViewById(R.id.textPanel).setVisibility(View.GONE);
                    v.findViewById(R.id.sndPanel).setVisibility(View.GONE);
					time_info = (TextView) v.findViewById(R.id.img_info);

					final ImageView msg_img = (ImageView) v.findViewById(R.id.message_image);
                    msg_img.setVisibility(View.VISIBLE);
                    if(item.ImgPreview != null) {
                        msg_img.setImageBitmap(item.ImgPreview);
                        msg_img.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ChatActivity.this, ViewImageMsgActivity.class);
                                intent.putExtra("chain_id", mChain.ID);
                                intent.putExtra("message_id", item.ID);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        });
                        msg_img.setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View arg0) {
                                showMessagePopupMenu(arg0, item, finalMember);
                                return true;
                            }
                        });
                    }
                }
				else if(item.MType == 2){
                    v.findViewById(R.id.textPanel).setVisibility(View.GONE);
                    v.findViewById(R.id.imgPanel).setVisibility(View.GONE);

                    final View sndPanel = v.findViewById(R.id.sndPanel);
                    sndPanel.setVisibility(View.VISIBLE);
                    time_info = (TextView) v.findViewById(R.id.sound_info);

					final boolean bOutMsg = item.State > 7;
                    // The audio body is fetched from the connector while the row is built. Play,
                    // pause and seek are wired only when it is non-empty.
                    final byte[] data = mConnector.getMessageBody(item.ID);
                    if(data != null && data.length > 0) {
                        ImageView bt_play = (ImageView) sndPanel.findViewById(R.id.play);
                        bt_play.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMPC.Play(data, sndPanel, new MediaPlayerController.OnStateChange() {
                                    @Override
                                    public void setPlayState(View view) {
                                        if(view == null) return;
                                        ImageView bt_play = (ImageView) view.findViewById(R.id.play);
                                        if(bt_play == null) return;
                                        bt_play.setImageResource(bOutMsg ? R.drawable.buttons_play:R.drawable.buttons_play_2);
                                    }
                                    @Override
                                    public void setPauseState(View view) {
                                        if(view == null) return;
                                        ImageView bt_play = (ImageView) view.findViewById(R.id.play);
                                        if(bt_play == null) return;
                                        bt_play.setImageResource(bOutMsg ? R.drawable.buttons_pause:R.drawable.buttons_pause_2);
                                    }

                                    @Override
                                    public int getSeekPosition(View view, int duration) {
                                        if(view == null) return 0;
                                        SeekBar sb = (SeekBar) view.findViewById(R.id.seek_audio_message);
                                        if(sb == null) return 0;
                                        int progress_max = sb.getMax();
                                        if(progress_max <= 10 || duration <= 10) return 0;

                                        // Maps the bar back to a position. For example, progress
                                        // 25 of 100 with a duration of 60000 gives 15000. A bar
                                        // max or duration of 10 or less gives 0.
                                        return (duration * sb.getProgress() / progress_max);
                                    }

                                    @Override
                                    public void setSeekPosition(View view, int curr_dur, int duration) {
                                        if(view == null) return;
                                        TextView tv = (TextView) view.findViewById(R.id.audio_time1);
                                        // Shows the position as m:ss, so 75000 becomes 75 seconds
                                        // and 1:15, and moves the bar to curr_dur * max /
                                        // duration.
                                        int curr_sec = curr_dur / 1000;
                                        tv.setText(String.format("%d:%02d", curr_sec / 60, curr_sec % 60));
                                        SeekBar sb = (SeekBar) view.findViewById(R.id.seek_audio_message);
                                        if(sb == null) return;
                                        int progress_max = sb.getMax();
                                        if(progress_max <= 10 || duration <= 10) return;

                                        sb.setProgress(curr_dur * progress_max / duration);
                                    }
                                });
                            }
                        });
						SeekBar sb = (SeekBar) sndPanel.findViewById(R.id.seek_audio_message);
						sb.setOnSeekBarChangeListener(new  SeekBar.OnSeekBarChangeListener(){
							@Override
							public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
								// Only user drags move playback, and only when this row's panel is
								// the one playing. The position is passed on as a fraction of the
								// bar.
								if(!b || mMPC.getLastView() != sndPanel) return;
								mMPC.setCurrentPosition((double)i / seekBar.getMax());
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}
						});
                    }
                    TextView audio_time = (TextView) v.findViewById(R.id.audio_time2);
					// The duration is formatted as m:ss, so 95 shows as 1:35.
					int duration2 = MediaPlayerController.getDuration(ChatActivity.this, data);
					audio_time.setText(String.format("%d:%02d", duration2 / 60, duration2 % 60));
				} else {
                    v.findViewById(R.id.imgPanel).setVisibility(View.GONE);
                    v.findViewById(R.id.sndPanel).setVisibility(View.GONE);
                    TextView messageText = (TextView) v.findViewById(R.id.message_text);
                    if(item.MType == 0) {
						String text = new String(item.Body);
                        // In search mode only the first match is highlighted in yellow, and
                        // matching is case sensitive.
                        if (mWorkingMode == WORKING_MODE.SEARCH) {
							int ind = mSearchValue != null && mSearchValue.length() > 0 ? text.indexOf(mSearchValue) : -1;
                            if (ind >= 0) {
								Spannable WordtoSpan = new SpannableString(text);
                                WordtoSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), ind, ind + mSearchValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                messageText.setText(WordtoSpan);
                            } else
                                messageText.setText(text);
                        } else {
                            messageText.setText(text);
                        }
					} else if(item.MType == 16) {
						// File rows start as a loading line and are filled in once fileSummary's
						// background parse finishes. Links and text selection are turned off so
						// that a tap reaches the save handler.
						FileSummary summary = fileSummary(item.ID);
						messageText.setAutoLinkMask(0);
						messageText.setMovementMethod(null);
						messageText.setTextIsSelectable(false);
						if(summary == null) messageText.setText(R.string.fileAttachmentLoading);
						else if(!summary.valid()) messageText.setText(R.string.fileAttachmentInvalid);
						else {
							// unicodeWrap isolates the name's text direction so that a
							// right-to-left name doesn't reorder the size and type after it.
							messageText.setText(BidiFormatter.getInstance().unicodeWrap(summary.name) + "\n"
								+ Formatter.formatShortFileSize(ChatActivity.this, summary.size) + " \u00b7 "
								+ summary.mime + "\n" + getString(R.string.miToFile));
						}
						messageText.setOnClickListener(clicked -> chooseFileDestination(item.ID));
						messageText.setOnLongClickListener(clicked -> {
							showMessagePopupMenu(clicked, item, finalMember);
							return true;
						});
					} else if(item.MType == 255) {
                        // Type 255 shows a decryption message in peer chats. In groups, the body,
                        // sender ID and member are turned into the text instead.
                        if(mChain.isPeer()) messageText.setText(R.string.msgBadDecryption);
                        else {
							String strGroupMeta = DB.getGroupMetaMsgText(getApplicationContext(), item.Body, item.MemberID, finalMember);
							messageText.setText(strGroupMeta);
						}
					} else {
						String text = "Unknown message content (" + item.MType + "). Possibly update is required.";
                        messageText.setText(text);
                    }
                }
                // time_descr is shown on tap of the state icon, sState replaces the time text
                if (item.State == 0) {
                    // States 5 and 7 have no branch of their own and reach the generic received
                    // text. Unlisted states above 15, other than 16, 18 and 21, end as send
                    // failures.
                    time_descr = getString(R.string.msgReceived);
                } else if (item.State == 1) {
                    time_descr = getString(R.string.msgReceivedUnsigned);
                } else if (item.State == 2) {
                    time_descr = getString(R.string.msgReceivedNoKey);
                } else if (item.State == 3) {
                    time_descr = getString(R.string.msgReceivedBadKey);
                } else if (item.State == 4) {
                    time_descr = getString(R.string.msgReceivedBadSignature);
                } else if (item.State == 6) {
                    time_descr = getString(R.string.msgReceivedNotConfirmed);
                } else  if (item.State <= 7) {
                    time_descr = getString(R.string.msgReceived);
                } else if (item.State >= 8 && item.State <= 11) {
                    time_descr = getString(R.string.msgSending);
                    sState = getString(R.string.msgSending);
                } else if (item.State == 12) {
                    time_descr = getString(R.string.msgStopped1);
                    sState = getString(R.string.msgNotDelivered);
                } else if (item.State == 13) {
                    time_descr = getString(R.string.msgStopped2);
                    sState = getString(R.string.msgNotDelivered);
                } else if (item.State == 14) {
                    time_descr = getString(R.string.msgStopped3);
                    sState = getString(R.string.msgNotDelivered);
                } else if (item.State == 15) {
                    time_descr = getString(R.string.msgStopped4);
                    sState = getString(R.string.msgFailure);
                } else if (item.State == 21) {
                    time_descr = getString(R.string.msgNoAbonent);
                    sState = getString(R.string.msgNotDelivered);
                } else if (item.State == 16) {
                    time_descr = getString(R.string.msgSent);
                } else if (item.State == 18) {
                    time_descr = getString(R.string.msgSent);
                } else if (item.State >= 4096 && item.State < 4096 + 16) {
                    time_descr = getString(R.string.msgCallHistory);
                } else {
                    time_descr = getString(R.string.msgSendFailure);
                    sState = getString(R.string.msgFailure);
                }
				// Tapping the error icon shows the longer state text as a toast.
				final View errsndV = v.findViewById(R.id.error_sendind);
				if (errsndV != null) {
					final String sMsgState = time_descr;
					errsndV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Toast.makeText(ChatActivity.this, sMsgState, Toast.LENGTH_LONG).show();
						}
					});
				}
				}
				// Image and audio rows have their own time field, and all other rows use
				// message_info.
				if(time_info == null) time_info = (TextView) v.findViewById(R.id.message_info);

					if(sState != null) {
						time_info.setText(sState);
                    } else {
						String dateInfo = "";
						// The creation time is preferred when set. The format is chosen by how
						// many days back it lies: same day as the header, today, yesterday, under
						// 6 days, under a year, or else month and year only.
						long cTime = item.CTime > 0 ? item.CTime : item.TTime;
						if ((cTime + gmtOffset) / 86400 == ctimeAbsoluteDays) {
							dateInfo = DateFormat.format(is_24_hour ? " kk:mm" : " h:mm aa", cTime * 1000).toString();
						} else if ((System.currentTimeMillis() + gmtOffset * 1000) / 86400000
							== (cTime * 1000 + tz.getOffset(cTime * 1000)) / 86400000) {
							dateInfo = DateFormat.format(is_24_hour ? "kk:mm" : "h:mm aa", cTime * 1000).toString();
						} else if ((System.currentTimeMillis() + gmtOffset * 1000) / 86400000
							== (cTime * 1000 + tz.getOffset(cTime * 1000)) / 86400000 + 1) {
							dateInfo = getString(R.string.msgYesterday) + DateFormat.format(is_24_hour ? " kk:mm" : " h:mm aa", cTime * 1000).toString();
						} else if ((System.currentTimeMillis() + gmtOffset * 1000) / 86400000
							- (cTime * 1000 + tz.getOffset(cTime * 1000)) / 86400000 < 6) {
							dateInfo = DateFormat.format(is_24_hour ? "EEEE, d MMMM, kk:mm" : "EEEE, d MMMM, h:mm aa", cTime * 1000).toString();
						} else if ((System.currentTimeMillis() + gmtOffset * 1000) / 86400000
							- (cTime * 1000 + tz.getOffset(cTime * 1000)) / 86400000 < 365) {
							dateInfo = DateFormat.format(is_24_hour ? "MMMM dd, kk:mm" : "MMMM dd, h:mm aa", cTime * 1000).toString();
						} else {
							dateInfo = DateFormat.format("MM.yyyy", cTime * 1000).toString();
						}
						time_info.setText(dateInfo);
					}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
            return v;
        }
    };

	/**
	 * Chosen from the intent or the menu. SEARCH changes which panels UpdateViews shows and turns
	 * on highlighting in the adapter.
	 */
	enum WORKING_MODE {
		NORMAL,
		SEARCH
	}
}
