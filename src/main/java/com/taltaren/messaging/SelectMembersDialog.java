/*
 * A themed full-screen dialog for picking contact numbers: typing in the search field or scanning
 * a QR code re-queries the connector, and rows whose KeyState is 3 can be toggled into a selection
 * list that persists across searches. updateList rebuilds the displayed list from the search
 * results and appends selected numbers that the search did not return; ContactAdapter renders that
 * list and flips selections on tap. Subclasses supply the connector, decide which numbers are
 * selectable, and receive the final list through onUpdate, with onBack, onShow and onHide as
 * optional hooks. The host activity has to forward its results to onActivityResult, because the QR
 * scanner and the public-key screen are started on that activity with request codes defined here.
 */
package com.taltaren.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltaren.R;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.ScanQrActivity;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;

import java.util.ArrayList;

/**
 * Abstract base; a subclass must provide getConnector, onUpdate and isNumberSelectable before the
 * dialog can be shown.
 */
public abstract class SelectMembersDialog
{
    private static final String TAG = "SelectMembersDialog";

    protected Activity mCtx;

    /**
     * Set once in the constructor; it picks both the dialog style and the fallback avatar
     * drawable.
     */
    private boolean mbDarkTheme = false;

    /**
     * Non-null only between Show and Hide, so isShown and updateList use it as the "dialog is
     * open" test.
     */
    private Dialog mCntDlg = null;
    private Button mAddButton;
    private EditText mSearchET;

    /**
     * Passed back unchanged to every callback; a value of zero or below also makes the skip panel
     * visible.
     */
    private int mID = 0;
    // Entries from this index on are selected numbers that were not in the search results
    private int mFakeContInd = 0;
    /**
     * Replaced on every updateList call; the adapter reads it by row position, so positions index
     * straight into it.
     */
    private ArrayList<Contact> mContactsList;

    /**
     * Numbers in the order they were toggled, with no duplicates because flipNumberSelection adds
     * only when absent; it survives Show unless bReset is true, and this same list object is
     * handed to onUpdate.
     */
    private ArrayList<String> mSelectedList = new ArrayList<>();

    /**
     * Request codes the host activity passes back; onActivityResult switches on them.
     */
    private static final int AR_SCAN_QR = 0x1003;
    private static final int AR_PUBINFO = 0x1004;

    private ContactAdapter mContAdapter;
    private ListView mContactListView;

    public SelectMembersDialog(Activity context)
    {
        mCtx = context;
        mContAdapter = new ContactAdapter();
        mbDarkTheme = CT.getCurrentTheme(context) > 0;
    }

    abstract public ProviderConnector getConnector();

    protected void onBack(int id)
    {
    }

    private boolean isNumberSelected(String sNumber)
    {
        return mSelectedList.contains(sNumber);
    }

    /**
     * Toggles membership, e.g. with ["A"], flipping "B" gives ["A","B"] and then flipping "A"
     * gives ["B"].
     */
    private void flipNumberSelection(String sNumber)
    {
        if (mSelectedList.contains(sNumber))
            mSelectedList.remove(sNumber);
        else
            mSelectedList.add(sNumber);
    }

    /**
     * Called with the live selection list when Add is tapped with a non-empty selection, or with
     * the cleared list when Skip is tapped.
     */
    abstract public void onUpdate(int id, ArrayList<String> selectedList);

    /**
     * Checked per row while binding; rows that fail it show the text label in place of a toggle
     * and get no click handler.
     */
    abstract public boolean isNumberSelectable(String sNumber);

    /**
     * Dismisses only; unlike Hide it leaves the fields set and does not call onHide, so isShown
     * stays true.
     */
    public void release()
    {
        if (mCntDlg != null && mCntDlg.isShowing())
            mCntDlg.dismiss();
    }

    protected void onHide()
    {
    }

    protected void onShow(int id)
    {
    }

    private class ContactAdapter extends BaseAdapter
    {
        public ContactAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return mContactsList == null ? 0 : mContactsList.size();
        }

        @Override

        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Recycled rows keep their old content and listener, so every branch below resets
            // visibility and the click handler.
            if (convertView == null)
            {

                LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_search_contact, null);

            }

            // Guards against a row requested after mContactsList shrank or was cleared.
            if (mContactsList == null || position >= mContactsList.size())
                return convertView;

            final Contact item = mContactsList.get(position);

            try
            {

                TextView name = ((TextView) convertView.findViewById(R.id.nameTV));
                // Contacts without a name are labelled by their number in hex form.
                if (item.Name != null && item.Name.length() > 0)
                    name.setText(item.Name);
                else
                    name.setText(CT.getHexFromNumber(item.Number));

                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatarIV);
                Bitmap bmp = item.getRoundedAvatar(false);
                if (bmp != null)
                    avatar.setImageBitmap(bmp);
                else
                    avatar.setImageResource(mbDarkTheme ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);

                ImageView state = (ImageView) convertView.findViewById(R.id.stateIV);
                // KeyState 0 to 3 shows an icon (3 locked, 0 to 2 unlocked); any other value hides
                // it.
                if (item.KeyState < 0 || item.KeyState >= 4)
                    state.setVisibility(View.INVISIBLE);
                else
                {
                    state.setVisibility(View.VISIBLE);
                    if (item.KeyState == 3)
                        state.setImageResource(R.drawable.ic_locked);
                    else
                        state.setImageResource(R.drawable.ic_unlocked_on_light);
                }

                final ImageView selector = (ImageView) convertView.findViewById(R.id.selectorIV);
                final TextView selectorTV = (TextView) convertView.findViewById(R.id.selectorTV);

                if (isNumberSelectable(item.Number))
                {
                    selectorTV.setVisibility(View.INVISIBLE);

                    // Only KeyState 3 rows get a toggle image; other selectable rows show none,
                    // but tapping them opens the public-key screen.
                    if (item.KeyState != 3)
                        selector.setVisibility(View.INVISIBLE);
                    else
                    {
                        selector.setVisibility(View.VISIBLE);
                        selector.setImageResource(isNumberSelected(item.Number) ? R.drawable.on_enabled : R.drawable.off_enabled);
                    }

                    convertView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (item.KeyState == 3)
                            {
                                Log.e(TAG, "---- flip selection. id: " + item.ID + "   posid: " + mContactsList.get(position).ID + "   st: " +
                                        mContactsList.get(position).KeyState);

                                flipNumberSelection(item.Number);

                                selector.setImageResource(isNumberSelected(item.Number) ? R.drawable.on_enabled : R.drawable.off_enabled);

                                // Rows at or past mFakeContInd are shown only because they are
                                // selected, so deselecting one rebuilds the list to drop it; e.g.
                                // with 3 search results, mFakeContInd is 3, and deselecting the
                                // extra row at position 3 removes it.
                                if (!isNumberSelected(item.Number))
                                {
                                    if (position >= mFakeContInd)
                                        updateList();
                                }

                                // The label shows the count only when something is selected, e.g.
                                // two numbers give the base text plus " (2)", and the button is
                                // disabled at zero.
                                int nCount = mSelectedList.size();
                                String sAddToGroup = mCtx.getString(R.string.tvAddToGroup);
                                if (nCount > 0)
                                    sAddToGroup += " (" + String.valueOf(nCount) + ")";
                                mAddButton.setText(sAddToGroup);
                                mAddButton.setEnabled(nCount > 0);
                            }
                            else
                            {
                                // The number goes in the "number" extra; the AR_PUBINFO result
                                // later triggers updateList so a changed KeyState is redrawn.
                                try
                                {
                                    Intent pubIntent = new Intent();
                                    pubIntent.setAction("com.taltaren.provider.PUBKEY");
                                    pubIntent.putExtra("number", item.Number);
                                    mCtx.startActivityForResult(pubIntent, AR_PUBINFO);
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "Failed to start pub info dialog", e);
                                }
                            }
                        }
                    });

                }
                else
                {
                    Log.e(TAG, "Number NOT selectable: " + item.Number);
                    selector.setVisibility(View.GONE);
                    selectorTV.setVisibility(View.VISIBLE);
                    // Clearing the listener stops a recycled row from keeping the handler of a
                    // selectable contact.
                    convertView.setOnClickListener(null);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Builds a fresh Dialog on each call, so every view reference and listener is re-fetched here.
     */
    public void Show(int id, boolean bReset)
    {
        mID = id;

        if (bReset)
            mSelectedList.clear();

        mCntDlg = new Dialog(mCtx, mbDarkTheme ? R.style.AppThemeDark : R.style.AppTheme);

        mCntDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCntDlg.setContentView(R.layout.dialog_select_members);

        mCntDlg.setCancelable(true);
        // A cancel (e.g. the back key) takes the same path as the back icon: onBack, then Hide.
        mCntDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                onBack(mID);
                Hide();
            }
        });

        final View qrBtn = mCntDlg.findViewById(R.id.scanQrIV);
        qrBtn.setVisibility(View.VISIBLE);

        final ImageView clearBtn = (ImageView) mCntDlg.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSearchET.setText("");
            }
        });

        mAddButton = (Button) mCntDlg.findViewById(R.id.addToGroupBtn);
        mAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty selection is ignored here, so onUpdate with an empty list comes only
                // from Skip.
                if (mSelectedList.size() > 0)
                {
                    onUpdate(mID, mSelectedList);
                    Hide();
                }
            }
        });
        mCntDlg.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skip discards any selection and reports an empty list.
                mSelectedList.clear();
                onUpdate(mID, mSelectedList);
                Hide();
            }
        });

        mSearchET = (EditText) mCntDlg.findViewById(R.id.searchET);
        mSearchET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Exactly one of the clear and QR buttons is visible, chosen by whether the search
                // text is empty.
                clearBtn.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
                qrBtn.setVisibility(editable.length() == 0 ? View.VISIBLE : View.GONE);

                updateList();
            }
        });

        qrBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(mCtx, ScanQrActivity.class);
                mCtx.startActivityForResult(intent, AR_SCAN_QR);
            }
        });

        ((ImageView) mCntDlg.findViewById(R.id.backIV)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBack(mID);
                Hide();
            }
        });

        mCntDlg.findViewById(R.id.skipPanel).setVisibility((mID <= 0) ? View.VISIBLE : View.GONE);

        mContactListView = (ListView) mCntDlg.findViewById(R.id.search_results);
        mContactListView.setDividerHeight(0);
        mContactListView.setAdapter(mContAdapter);

        // onShow runs before the dialog appears, and updateList runs last so the first list
        // already reflects the restored selection.
        onShow(mID);

        mCntDlg.show();

        updateList();
    }

    /**
     * Nulling these fields makes isShown return false and turns updateList into a no-op; onHide
     * runs even if the dialog was not showing.
     */
    public void Hide()
    {
        if (mCntDlg != null && mCntDlg.isShowing())
            mCntDlg.dismiss();
        mCntDlg = null;
        mSearchET = null;
        mContactListView = null;

        onHide();
    }

    public boolean isShown()
    {
        return mCntDlg != null;
    }

    public void CleanSelection()
    {
        mSelectedList.clear();
    }

    /**
     * Rebuilds mContactsList as the search results followed by selected numbers that are not among
     * them, and records where the appended part starts.
     */
    public void updateList()
    {
        if (mCntDlg == null)
            return;

        ProviderConnector conn = getConnector();
        // If the connector is not bound, the previous list stays on screen unchanged.
        if (!conn.isBinded())
            return;

        String sSearchString = mSearchET != null ? mSearchET.getText().toString() : null;

        mContactsList = conn.getContactList(sSearchString);

        // A copy, so pruning numbers that are already shown never touches the real selection.
        ArrayList<String> selectedCopy = new ArrayList<String>(mSelectedList);

        // With no results, a search string that is a valid number still gets one row: the
        // connector's contact for it, or a placeholder Contact(0, "", number).
        if (mContactsList == null || mContactsList.size() <= 0)
        {
            mContactsList = new ArrayList<Contact>();
            if (CT.isValidNumber(sSearchString))
            {
                Contact tmp = conn.GetNumberContact(sSearchString);
                if (tmp == null)
                    tmp = new Contact(0, "", sSearchString);
                mContactsList.add(tmp);
                selectedCopy.remove(tmp.Number);
                Log.e(TAG, "Updated list!!!!!!!!!!!!!!!!!!!!!!!1");
            }
        }
        else
        {
            // Removes every selected number that already appears in the results, stopping early
            // once none are left.
            if (selectedCopy.size() > 0)
            {
                for (int i = 0; i < mContactsList.size(); i++)
                {
                    selectedCopy.remove(mContactsList.get(i).Number);
                    if (selectedCopy.size() <= 0)
                        break;
                }
            }
            Log.e(TAG, "Updated list!!!!!!!!!!!!!!!!!!!!!!!2");
        }

        // E.g. 4 results and 2 selected numbers not among them give mFakeContInd 4 and rows 4 and
        // 5 appended below.
        mFakeContInd = mContactsList.size();

        // Each leftover selected number is looked up by number, falling back to a placeholder
        // contact so it stays visible and can be deselected.
        for (int i = 0; i < selectedCopy.size(); i++)
        {
            String sNumber = selectedCopy.get(i);
            Contact tmp = conn.GetNumberContact(sNumber);
            if (tmp == null)
                tmp = new Contact(0, "", sNumber);
            mContactsList.add(tmp);

            Log.e(TAG, "Updated list!!!!!!!!!!!!!!!!!!!!!!!3");
        }

        ((TextView) mCntDlg.findViewById(R.id.noResultsTV)).setVisibility((mContactsList != null) && (mContactsList.size() > 0) ? View.GONE : View.VISIBLE);

        Log.e(TAG, "Updated list!!!!!!!!!!!!!!!!!!!!!!!4");
        mContAdapter.notifyDataSetChanged();
    }

    /**
     * Must be called by the host activity, because both launches go through
     * mCtx.startActivityForResult.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        switch (requestCode)
        {
            case AR_SCAN_QR:
                if (resultCode != Activity.RESULT_OK)
                    return;
                // The scanner returns its text in the "data" extra.
                String sQrText = resultIntent.getStringExtra("data");
                if (sQrText == null || !sQrText.startsWith("taltaren://"))
                {
                    Toast.makeText(mCtx, "Not taltaren QR code read", Toast.LENGTH_LONG).show();
                    return;
                }
                String sNewNumber = sQrText.substring(11);
                String sQuery = null;
                int nInd = sNewNumber.indexOf('?');
                if (nInd >= 0)
                {
                    sQuery = sNewNumber.substring(nInd + 1);
                    sNewNumber = sNewNumber.substring(0, nInd);
                }
                // Only numbers of exactly 44 characters are accepted; with a query, this length is
                // checked after the query has been split off.
                if (sNewNumber.length() != 44)
                {
                    Toast.makeText(mCtx, "Invalid number in taltaren QR code", Toast.LENGTH_LONG).show();
                    return;
                }

                // The query is first tried as a server address and port; if that parse fails, it
                // is decoded as Base64 public info.
                if (sQuery != null)
                {
                    CT.SrvAddressPort ap = new CT.SrvAddressPort();
                    if (CT.ParseAddressPortFromQuery(sQuery, ap))
                    {
                        getConnector().SetSrvAddressPort(sNewNumber, ap.sAddress, ap.nPort);
                    }
                    else
                    {
                        byte[] pubinfo1 = Base64Coder.decode(sQuery);
                        if (pubinfo1 != null)
                        {
                            if (!getConnector().SetPublicInfo(sNewNumber, pubinfo1, false))
                                Toast.makeText(mCtx, "Failed to set public info. Using this number may be dangerous.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Setting the text fires afterTextChanged, which hides the QR button and runs
                // updateList for the scanned number.
                mSearchET.setText(sNewNumber);
                break;
            // Returning from the public-key screen refreshes the rows so any KeyState change is
            // shown.
            case AR_PUBINFO:
                updateList();
                break;
        }
    }
}
