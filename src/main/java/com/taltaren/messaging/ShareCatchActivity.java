/*
 * Receives text or images that another app shares through ACTION_SEND or ACTION_SEND_MULTIPLE,
 * lets the user pick a chat, and sends the payload there. onCreate turns the intent into
 * mTextToSend or mImageUrisToSend and binds ProviderConnector. When the service connects,
 * UpdateLists builds mChainList and fills mNumberCache, and those two feed mChainsAdapter. Tapping
 * a row asks for confirmation, then SendTo makes a peer chain if the row has none, sends the text
 * at once and the images on a background task, and closes the activity. The layout is only
 * inflated once the service data is available.
 */
package com.taltaren.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.Message;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.ui.ConfirmDialog;
import com.taltaren.utils.CT;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.TreeMap;

public class ShareCatchActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener {

    private static final String TAG = "ShareCatchActivity";

    /**
     * Fixed once in onCreate. The adapter reads it to pick background, avatar and lock drawables
     * for each row.
     */
    private boolean mbDarkTheme = false;
    /**
     * Set by the search icon and cleared by the exit button. UpdateLists reads the search field
     * only while it is true, and it decides which of the two header panels is visible.
     */
    private boolean mbSearchMode = false;

    private ProviderConnector mConnector;
    private ArrayList<Chain> mChainList;

    /**
     * UTF-8 bytes of the shared text, or null when the share carries no text. Sent as message type
     * 0 in SendTo.
     */
    byte[] mTextToSend = null;
    /**
     * Images still to be sent; null for text shares. A single ACTION_SEND image is wrapped into a
     * one-element list so that SendTo handles one image and many the same way.
     */
    ArrayList<Uri> mImageUrisToSend = null;

    /**
     * Maps a chain UUID or contact number to its display name, rounded avatar and key state.
     * UpdateLists clears and refills it on every call, and getView reads it for peer rows.
     */
    TreeMap<String, MainActivity.NumberCacheItem> mNumberCache = new TreeMap<>();

    @Override
    public void onServiceConnected() {
        // UpdateLists returns early until the connector is bound and its database is open, so the
        // first fill and first layout happen here.
        UpdateLists();
    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnector = new ProviderConnector(this, this);

        // setTheme has to run before any view is inflated. That is only safe because
        // setContentView is deferred to the first UpdateLists.
        mbDarkTheme = (CT.getCurrentTheme(this) > 0);

        if (mbDarkTheme)
            setTheme(R.style.AppThemeDark);

        mbSearchMode = false;

        // handleSharedData may call finish() for an unsupported share; the isFinishing check below
        // then skips binding the service.
        handleSharedData(getIntent());

        // Подключаемся к сервису
        if (!isFinishing()) {
            // If the bind fails, the activity could never show a chat list, so it closes.
            if (!mConnector.Connect()) {
                // Failed to bind service
                Log.e(TAG, "Failed to bind service");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the Connect call in onCreate.
        mConnector.Disconnect();
    }

    /**
     * Two limits are applied. The character count is checked first so huge text is never encoded,
     * then the byte count, because UTF-8 can expand it: 150,000 two-byte characters pass the first
     * check but give 300,000 bytes and are rejected. Null input or either overflow returns null,
     * which the caller treats as a failed share.
     */
    private static byte[] encodeSharedText(CharSequence commentText) {

        if (commentText != null && commentText.length() <= 200 * 1024) {
            byte[] encodedText = commentText.toString().getBytes(StandardCharsets.UTF_8);
            if (encodedText.length <= 200 * 1024)
                return encodedText;
        }

        return null;
    }

    private void handleSharedData(Intent intent) {
        // Cleared first so that an intent arriving through onNewIntent never keeps the payload of
        // the previous one.
        mTextToSend = null;
        mImageUrisToSend = null;

        if (intent == null) {
            finish();
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();

        if (action == null || type == null) {
            finish();
            return;
        }

        // Reads getIntent() rather than the parameter. onNewIntent calls setIntent first, so both
        // refer to the same intent.
        Log.e(TAG, "onCreate > action: "  + getIntent().getAction());

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            // Only the exact type text/plain is accepted; other text types such as text/html fall
            // to the final else and close the activity.
            if ("text/plain".equals(type)) {
                mTextToSend = encodeSharedText(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));

                if (mTextToSend == null) {
                    // Не смогли выделить текст - закрываемся
                    finish();
                    return;
                }

            } else if (type.startsWith("image/")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri == null) {
                    // Не смогли получить изображение - закрываемся
                    finish();
                    return;
                }

                mImageUrisToSend = new ArrayList<>();
                mImageUrisToSend.add(uri);
            }
            else {
                // Ничего другого не поддерживается - закрываемся
                finish();
                return;
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            if (type.startsWith("image/"))
            {
                // An ACTION_SEND_MULTIPLE share must carry at least one image URI; a null or empty
                // list closes the activity.
                mImageUrisToSend = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (mImageUrisToSend == null || mImageUrisToSend.size() <= 0) {
                    // Не смогли выделить изображения - закрываемся
                    finish();
                    return;
                }
            }
            else {
                // Ничего другого не поддерживается - закрываемся
                finish();
            }
        }
        else{
            // Any action other than ACTION_SEND and ACTION_SEND_MULTIPLE closes the activity.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent() in step with the intent being parsed.
        setIntent(intent);
        handleSharedData(intent);
    }

    /**
     * Rebuilds the list in three passes. It loads all chains from the connector, drops group
     * chains with an out-of-range Access value and rows that fail the search, then appends
     * address-book contacts that have no peer chain yet. Finally it renders or refreshes the list.
     */
    private void UpdateLists()
    {

        // Returns silently while the service or database is not ready; onServiceConnected calls it
        // again once it is.
        if(!mConnector.isBinded()
                || !mConnector.isDbOpened())
            return;

        // Возможно установлена строка поиска?
        String SearchSub = null;
        // Before the first render the layout is not set, so this lookup finds nothing and no
        // search filter applies.
        TextView searchIV = findViewById(R.id.searchET);
        if(searchIV != null && mbSearchMode){
            SearchSub = searchIV.getText().toString();
        }

        // Получаем список чейнов
        mChainList = mConnector.getChains(true, null);

        // Добавляю отсутствующие контакты
        mNumberCache.clear();

        // Rows are removed in place, so each removal steps i back. After removing index 2, the old
        // index 3 moves to 2, and --i followed by ++i visits it.
        for(int i = 0; i < mChainList.size(); ++i){

            Chain ch = mChainList.get(i);

            if(!ch.isPeer()){
                // Group chains are kept only when Access is 0, 1 or 2.
                if(ch.Access < 0 || ch.Access > 2){
                    mChainList.remove(i);
                    --i;
                    continue;
                }

                if(SearchSub != null && SearchSub.length() > 0){
                    // indexOf is case-sensitive, so searching "ann" does not match the name
                    // "Anna".
                    if(ch.Name.indexOf(SearchSub) < 0){
                        mChainList.remove(i);
                        --i;
                        continue;
                    }
                }

                // Every group chain that survives the filters gets State 3 before the loop moves
                // on.
                ch.State = 3;
                continue;
            }

            // Several chains with the same UUID reuse one cached contact lookup.
            MainActivity.NumberCacheItem nci = mNumberCache.get(ch.UUID);

            // Получаем контакт
            if(nci == null){
                Contact con = mConnector.GetNumberContact(ch.UUID);

                if(con != null)
                    nci = new MainActivity.NumberCacheItem(con.Name, con.getRoundedAvatar(false), con.KeyState);

                mNumberCache.put(ch.UUID, nci);
            }

            // Peer rows are matched only against the address-book name. While a search is active,
            // a peer with no contact entry or no name is always dropped.
            if(SearchSub != null && SearchSub.length() > 0) {
                boolean bYes = false;

                if(nci != null && nci.mName != null && nci.mName.indexOf(SearchSub) >= 0)
                    bYes = true;

                if(!bYes){
                    mChainList.remove(i);
                    --i;
                    continue;
                }
            }
        }

        // Дополняем все, что можно найти в адресной книге
        ArrayList<Contact> contactList = mConnector.getContactList(SearchSub);
        for(int i = 0; i < contactList.size(); ++i){

            Contact ncon = contactList.get(i);
            boolean bFound = false;

            // Linear scan over the current rows for each contact, checking only peer rows whose
            // UUID equals the contact number.
            for(int j = 0; j < mChainList.size(); ++j){
                Chain jch = mChainList.get(j);
                if(!jch.isPeer()
                        || !jch.UUID.equals(ncon.Number))
                    continue;

                bFound = true;
                break;
            }

            if(!bFound){
                // These rows are created with -1 as the first argument. SendTo treats any row
                // whose ID is zero or below as needing a new peer chain.
                mChainList.add(new Chain(-1, ncon.Number,
                        0, 0, null));

                // The cache is filled straight from the contact, so getView can show the name and
                // avatar without another lookup.
                mNumberCache.put(ncon.Number, new MainActivity.NumberCacheItem(ncon.Name,
                        ncon.getRoundedAvatar(false), ncon.KeyState));
            }
        }

        // Display the result
        if(!mbRendered) {
            mbRendered = true;

            setContentView(R.layout.activity_share_catch);

            findViewById(R.id.searchIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mbSearchMode = true;
                    UpdateLists();
                }
            });

            final TextView searchET = (TextView) findViewById(R.id.searchET);
            searchET.setText("");

            final View clearBtn = findViewById(R.id.clearBtn);
            clearBtn.setVisibility(View.GONE);

            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                    // Every edit of the search text re-queries both chains and contacts.
                    UpdateLists();
                }
            });

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text also fires afterTextChanged, which hides the clear button
                    // and refreshes the list.
                    searchET.setText("");
                    UpdateLists();
                }
            });

            findViewById(R.id.exitSearchIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The search text is left in the field, but with search mode off UpdateLists
                    // no longer reads it, so the full list returns.
                    mbSearchMode = false;
                    UpdateLists();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                }
            });

            ListView list = (ListView) findViewById(R.id.chainsLV);
            list.setDividerHeight(0);
            list.setAdapter(mChainsAdapter);
        }
        else{
            mChainsAdapter.notifyDataSetChanged();
        }

        View noChainsView = findViewById(R.id.noChainLL);
        // The empty-state view is shown whenever filtering leaves no rows.
        noChainsView.setVisibility(mChainList == null || mChainList.size() <= 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.titlePanelLL).setVisibility(
                mbSearchMode ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.chainSearchPanelLL).setVisibility(
                mbSearchMode ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Guards the one-time setContentView and listener setup in UpdateLists.
     */
    private boolean mbRendered = false;

    /**
     * Each row shows the chain at that position of mChainList. For peer rows it takes the name,
     * avatar and key state from mNumberCache.
     */
    final private BaseAdapter mChainsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mChainList == null ? 0 : mChainList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycled row views are reused. Every branch below sets both visibility and content,
            // so a reused row never keeps state from a previous chain.
            if (view == null) {
                view = vi.inflate(R.layout.list_item_chain, null);
            }

            // Returns the bare view if the list shrank between a refresh and this draw.
            if (mChainList == null || i >= mChainList.size())
                return view;

            Chain item = mChainList.get(i);

            MainActivity.NumberCacheItem nci = null;

            if(item.isPeer())
                nci = mNumberCache.get(item.UUID);

            view.setBackgroundResource(mbDarkTheme ? R.drawable.bkg_li_panel_d : R.drawable.bkg_li_panel_l);

            view.findViewById(R.id.chatTypeIV).setVisibility(item.isPeer() ? View.GONE : View.VISIBLE);

            // Выставляем имя
            String name;
            TextView nameTV = (TextView)view.findViewById(R.id.user_name);

            // Name precedence: contact name, then chain Name, then a hex form of the UUID for
            // peers or the raw UUID for groups.
            if(nci != null && nci.mName != null && nci.mName.length() > 0)
                name = nci.mName;
            else if(item.Name != null && item.Name.length() > 0)
                name = item.Name;
            else{
                name = item.isPeer() ?
                        CT.getHexFromNumber(item.UUID) :
                        item.UUID;
            }

            nameTV.setText(name);

            TextView redcountTV = (TextView)view.findViewById(R.id.newCounterTV);
            if(item.NewMsgCount > 0){
                redcountTV.setVisibility(View.VISIBLE);
                redcountTV.setText(String.valueOf(item.NewMsgCount));
            }
            else
                redcountTV.setVisibility(View.GONE);

            // Captured for the confirmation text shown when the row is tapped.
            final String sfName = name;

            // Выставляем аватар
            ImageView avatarIV = (ImageView)view.findViewById(R.id.avatarIV);
            if(item.isPeer()){

                Bitmap avatar = nci != null ? nci.mAvatar : null;

                if(avatar != null)
                    avatarIV.setImageBitmap(avatar);
                else{
                    avatarIV.setImageResource(mbDarkTheme ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);
                }

                ImageView keystateIV = (ImageView)view.findViewById(R.id.stateIV);
                keystateIV.setVisibility(View.VISIBLE);

                // The locked icon appears only for key state 3; any other value, or no cached
                // contact, shows the unlocked icon.
                if(nci != null && nci.mKeyState == 3)
                    keystateIV.setImageResource(R.drawable.ic_locked);
                else
                    keystateIV.setImageResource(mbDarkTheme ? R.drawable.ic_unlocked_on_dark : R.drawable.ic_unlocked_on_light);
            }
            else{

                try{
                    // Any exception, including the NullPointerException from a null Avatar array,
                    // falls back to the default group avatar.
                    Bitmap avatar = BitmapFactory.decodeByteArray(item.Avatar, 0, item.Avatar.length);
                    avatarIV.setImageBitmap(BitmapHelper.roundBitmap(avatar));
                    avatar.recycle();
                }
                catch(Exception ex){
                    avatarIV.setImageResource(mbDarkTheme ? R.drawable.avatar_group_on_dark_big : R.drawable.avatar_group_big);
                }

                view.findViewById(R.id.stateIV).setVisibility(View.GONE);
            }

            // Выставляем подстроку и дату
            Message msg = item.LastMessage;
            if(msg != null){

                view.findViewById(R.id.subTitlePanel).setVisibility(View.VISIBLE);

                String text = "";

                TextView subtitleTV = (TextView)view.findViewById(R.id.chat_subtitle);
                TextView timeTV = (TextView)view.findViewById(R.id.time);

                subtitleTV.setVisibility(View.VISIBLE);
                timeTV.setVisibility(View.VISIBLE);

                // Only the range 4096 to 4111 is formatted as a call entry. The offset from 4096
                // is decoded further: offsets of 8 or more mark video and lose 8. So 4096 + 13
                // gives video with index 5, and an offset of 0 leaves the subtitle empty.
                if(msg.State >= 4096 && msg.State < 4096 + 16){
                    int subState = msg.State - 4096;

                    boolean bVideo = false;

                    if(subState > 0 && subState < 16){

                        if(subState >= 8){
                            bVideo = true;
                            subState -= 8;
                        }

                        int[] StatesMap = {
                                R.string.st_call_failed_in,
                                R.string.st_call_missed_in,
                                R.string.st_call_missed_out,
                                R.string.st_call_missed_out,
                                R.string.st_call_received,
                                R.string.st_call_made,
                                R.string.st_call_declined_in,
                                R.string.st_call_declined_out
                        };

                        int resid = StatesMap[subState];

                        if(resid > 0){
                            text = String.format(getString(resid), getString(bVideo ? R.string.st_call_video : R.string.st_call_voice));

                            // Only indexes 4 and 5 get a duration, taken from TTime minus CTime.
                            // For example, 125 gives "2" plus the minutes string and "5" plus the
                            // seconds string. Exactly 60 is not over 60, so it shows as 60
                            // seconds.
                            if(subState == 4 || subState == 5){

                                int dur = msg.TTime - msg.CTime;

                                if(dur > 60){
                                    text += " " + String.valueOf(dur / 60) + " " + getString(R.string.st_call_min);
                                    dur %= 60;
                                }
                                text += " " + String.valueOf(dur) + " " + getString(R.string.st_call_sec);
                            }
                        }
                    }

                    subtitleTV.setText(text);
                }
                else {

                    if(msg.MType == 0){ // Text
                        // The body bytes are decoded with the platform default charset.
                        text = msg.Body != null ? new String(msg.Body) : "";
                    }
                    else if(msg.MType == 1){
                        text = getString(R.string.msgMsgTypeImage);
                    }
                    else if(msg.MType == 2){
                        text = getString(R.string.msgMsgTypeSound);
                    }
                    else if(msg.MType == 255){
                        // For type 255, peer chats show a decryption-failure string, while group
                        // chats build their text from the message body and member ID.
                        if(item.isPeer())
                            text = getString(R.string.msgBadDecryption);
                        else{
                            text = DB.getGroupMetaMsgText(getApplicationContext(), msg.Body, msg.MemberID, null);
                        }
                    }
                    else{
                        text = getString(R.string.msgMsgTypeUnknown);
                    }

                    subtitleTV.setText(text);
                }

                // Обрабатываем дату/время
                long msglong = msg.TTime != 0 ? msg.TTime : msg.CTime;
                msglong *= 1000;

                // Adding the current zone offset to both timestamps turns the day numbers into
                // local calendar days. At UTC+3, a message at 22:30 UTC counts as the next local
                // day.
                long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

                long nowDay = (System.currentTimeMillis() + offset) / (24 * 60 * 60 * 1000);
                long msgDay = (msglong + offset) / (24 * 60 * 60 * 1000);

                CharSequence timeString;
                // Same local day shows the clock time, one day back shows "yesterday", under 6
                // days shows the weekday name, under 365 days shows dd.MM, and older shows
                // MM.yyyy.
                if(nowDay == msgDay)
                    timeString = DateFormat.format(DateFormat.is24HourFormat(ShareCatchActivity.this) ? "kk:mm" : "h:mm aa", msglong);
                else if(nowDay == msgDay + 1)
                    timeString = getString(R.string.msgYesterday);
                else{
                    long dayDelta = nowDay - msgDay;

                    if(dayDelta < 6)
                        timeString = DateFormat.format("EEEEEEEEE", msglong);
                    else if(dayDelta < 365)
                        timeString = DateFormat.format("dd.MM", msglong);
                    else
                        timeString = DateFormat.format("MM.yyyy", msglong);
                }

                timeTV.setText(timeString);
            }
            else {
                view.findViewById(R.id.subTitlePanel).setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ConfirmDialog.show(ShareCatchActivity.this, getString(R.string.msgSendSharedData),
                            getString(R.string.msgSendSharedDataCom) + " " + sfName + "?", new ConfirmDialog.Action() {
                        @Override
                        public void OnConfirmed() {

                            // Groups pass no UUID; peers pass their number so a missing chain can
                            // be created.
                            SendTo(item.ID, item.isPeer() ? item.UUID : null);

                        }
                    });
                }
            });

            return view;
        }
    };

    /**
     * A non-positive chain ID first gets a peer chain created for the number. Text is sent right
     * away on the calling thread. Images are read, re-encoded and sent on an AsyncTask, and the
     * activity finishes once all of them are done, or at once when there are no images.
     */
    private void SendTo(int nChainID, String peerUUID) {

        if (nChainID <= 0) {
            // An invalid number returns without sending anything, and the activity stays open.
            if (!CT.isValidNumber(peerUUID))
                return;

            nChainID = mConnector.CreatePeerChain(peerUUID);
        }


        if (mTextToSend != null) {
            mConnector.sendMessage(nChainID, 0, mTextToSend);
        }
        if (mImageUrisToSend == null) {
            // Если нет изображений на обработку, то просто закрываемся
            finish();
            return;
        }

        // Shows the progress overlay while images are processed in the background.
        findViewById(R.id.progressFL).setVisibility(View.VISIBLE);

        final int nChainID_Final = nChainID;

        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {

                // Each image is opened through the content resolver, decoded, compressed to JPEG
                // at quality 90 and sent as type 1. A failure on one image is printed and the loop
                // moves on to the next.
                for(int i = 0; i < mImageUrisToSend.size(); ++i) {

                    Uri imgUri = mImageUrisToSend.get(i);

                    try(InputStream ist = getContentResolver().openInputStream(imgUri)){

                        Bitmap bmp = BitmapHelper.decodeAndTransform(ist, -1, 0, 1280, 1280, false);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);

                        byte[] imgBytes = baos.toByteArray();

                        mConnector.sendMessage(nChainID_Final,
                                1, imgBytes);

                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                return null;
            }

            // Runs on the UI thread after every image has been tried, whether or not each one
            // succeeded.
            @Override
            protected void onPostExecute(Void aVoid) {

                // Закрываемся
                finish();
            }
        }.execute();
    }

}
