/*
 * Shows the settings screen for one chat chain, whose ID arrives in the "chain_id" intent extra.
 * The screen waits for the ProviderConnector service binding: onServiceConnected loads the chain
 * and calls Render, which builds either a peer layout with notification and vibration selectors or
 * a group layout whose ListView is fed by MemberAdapter. UpdateList re-reads the chain and, for
 * groups, the member list with contact details from the connector. The member popup menu, the
 * add-members dialog and the group editor change data through the connector and then refresh the
 * screen through UpdateList or Render.
 */
package com.taltaren.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.utils.CT;

import java.util.ArrayList;

public class ChatSettingsActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener {
    private static final String TAG = "ChatSettingsActivity";

    /**
     * Created in onCreate and disconnected in onDestroy; most methods return early while it is not
     * bound, because chain and member queries go through it.
     */
    ProviderConnector mConnector;
    private MemberAdapter mMemberAdapter;
    /**
     * Dialog for picking numbers to add to the group; it checks candidates against mMemberList and
     * adds the picked numbers through the connector.
     */
    private SelectMembersDialog mSelDialog;
    /**
     * Set from the current theme in onCreate and used to choose dark or light icons and avatar
     * placeholders.
     */
    private boolean mbDarkTheme = false;

    /**
     * Zero means no valid chain; onCreate finishes the activity when the extra is missing or not
     * positive.
     */
    private int mChainID = 0;
    private Chain mChain = null;
    /**
     * Stays null until UpdateList loads a group; MemberAdapter.getCount treats null as an empty
     * list.
     */
    private ArrayList<GroupMember> mMemberList = null;
    /**
     * Reset and filled on every UpdateList, first with the "creator me" text when the viewer's
     * access is 0, then with the name or hex number of the member whose access is 0.
     */
    private String mOwner = null;
    /**
     * Request code for GroupActivity, so onActivityResult can tell its results from those meant
     * for the selection dialog.
     */
    private static final int RC_GROUP_EDIT = 2;

    @Override
    public void onServiceConnected() {
        // The chain ID may have been set or replaced by onNewIntent before the binding finished,
        // so the chain is fetched here and not in onCreate.
        mChain = mConnector.GetChain(mChainID);
        if (mChain == null) {
            Log.e(TAG, "Failed to get chain info for " + mChainID);
            finish();
            return;
        }

        Render();
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnector = new ProviderConnector(this, this);

        // The theme must be set before setContentView, or the layout would be inflated with the
        // default theme.
        mbDarkTheme = CT.getCurrentTheme(this) > 0;
        if (mbDarkTheme)
            setTheme(R.style.AppThemeDark);

        Intent intent = getIntent();
        mChainID = intent.getIntExtra("chain_id", 0);
        if (mChainID <= 0) {
            Log.e(TAG, "Invalid ID passed");
            finish();
            return;
        }

        mSelDialog = new SelectMembersDialog(this) {
            @Override
            public ProviderConnector getConnector() {
                return mConnector;
            }

            @Override
            public boolean isNumberSelectable(String number) {
                // A number already in the group cannot be picked again; the match is an exact
                // string comparison against each member's Number.
                for (int i = 0; i < mMemberList.size(); i++) {
                    GroupMember gm = mMemberList.get(i);

                    if (gm.Number != null && gm.Number.equals(number))
                        return false;
                }

                return true;
            }

            @Override
            public void onUpdate(int id, ArrayList<String> numbers) {
                // Each number is added separately; a non-positive result from AddGroupMember shows
                // a toast for that number, and the others are still added before the list is
                // reloaded.
                if (!mConnector.isBinded())
                    return;

                for (int i = 0; i < numbers.size(); i++) {
                    String number = numbers.get(i);
                    long res = mConnector.AddGroupMember(mChain.ID, number);

                    if (res <= 0)
                        Toast.makeText(getApplicationContext(), "Already in group", Toast.LENGTH_LONG).show();
                }

                UpdateList();
            }
        };

        mMemberAdapter = new MemberAdapter();

        // Placeholder layout until the service connects; Render replaces it with the settings
        // layout.
        setContentView(R.layout.activity_main_init);

        if (!mConnector.Connect())
            Log.e(TAG, "Failed to connect to service");

        // For a peer chain only a public info change with the peer's own UUID re-renders; for
        // group chains, or before any chain is loaded, every change re-renders.
        mConnector.setOnPublicInfoChangeListener(uuid -> {
            if (mChain != null && mChain.isPeer() && !mChain.UUID.equals(uuid))
                return;

            Render();
        });
        // Re-renders only when the listener's flag is true.
        mConnector.setOnMessagesChangeListener(newCount -> {
            if (newCount)
                Render();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSelDialog != null) {
            mSelDialog.release();
            mSelDialog = null;
        }
        mConnector.Disconnect();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing or non-positive ID leaves the current chain on screen.
        int chainID = intent.getIntExtra("chain_id", 0);
        if (chainID <= 0)
            return;

        // Without a binding only the ID is stored, so onServiceConnected picks up the new chain
        // when the service connects.
        if (!mConnector.isBinded()) {
            mChainID = chainID;
            return;
        }

        // An unknown chain keeps the previous ID and chain, so the screen never points at a chain
        // it cannot load.
        Chain tmpChain = mConnector.GetChain(chainID);
        if (tmpChain == null)
            return;

        mChainID = chainID;
        mChain = tmpChain;
        Render();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads members and the dialog's list because group membership may have changed while
        // another activity was in front.
        UpdateList();
        mSelDialog.updateList();
    }

    /**
     * Rebuilds the whole content view from the current mChain; calling it before the binding does
     * nothing, and the trailing UpdateList re-fetches the chain and member list.
     */
    private void Render() {
        if (!mConnector.isBinded())
            return;

        setContentView(R.layout.activity_chat_settings);

        findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final View add_button = findViewById(R.id.edit_button);
        final View persSV = findViewById(R.id.persSV);
        final ListView groupList = (ListView) findViewById(R.id.groupLV);
        final TextView ttv = (TextView) findViewById(R.id.titleTV);

        // A peer chain shows only the notification and vibration panel, and all group controls are
        // hidden.
        if (mChain.isPeer()) {
            ttv.setText(R.string.tvChatSettings);
            add_button.setVisibility(View.GONE);
            persSV.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
            findViewById(R.id.memberTV).setVisibility(View.GONE);
            findViewById(R.id.descrTV).setVisibility(View.GONE);
            findViewById(R.id.groupCtrl).setVisibility(View.GONE);
            RenderSettings(findViewById(R.id.settingsPanel));
        } else {
            ttv.setText(null);
            // The group edit button is shown only when the viewer's access is 0.
            add_button.setVisibility(mChain.Access == 0 ? View.VISIBLE : View.GONE);
            add_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChatSettingsActivity.this, GroupActivity.class);
                    intent.putExtra("id", mChain.ID);
                    startActivityForResult(intent, RC_GROUP_EDIT);
                }
            });

            persSV.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
            groupList.setAdapter(mMemberAdapter);
            groupList.setDividerHeight(0);

            // Title is the trimmed name, or the UUID when the name is null, empty or only spaces;
            // e.g. a name of "  " trims to "" and the UUID is used.
            String title = "";
            if (mChain.Name != null && mChain.Name.length() > 0)
                title += mChain.Name.trim();

            if (title.length() <= 0)
                title += mChain.UUID;

            ttv.setText(title);
            // The title starts hidden because the first list row already shows the group name; it
            // fades in once that row scrolls off and fades out when it returns.
            ttv.setAlpha(0);
            groupList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                    if (firstVisibleItem == 0)
                        ttv.animate().alpha(0);
                    else
                        ttv.animate().alpha(1);
                }
            });
        }

        UpdateList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After editing the group the screen is rebuilt, since name, avatar or members may have
        // changed; all other results belong to the member selection dialog.
        if (requestCode == RC_GROUP_EDIT) {
            Render();
            return;
        }

        mSelDialog.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the notification and vibration rows of the given panel and rebuilds itself after each
     * choice; it serves the peer layout and the group settings row alike.
     */
    private void RenderSettings(View settingsPanel) {
        final TextView ntv = (TextView) settingsPanel.findViewById(R.id.notificationTV);
        // Negative means the default applies, zero means disabled and positive means enabled.
        if (mChain.bNotifications < 0)
            ntv.setText(R.string.miDefault);
        else
            ntv.setText(mChain.bNotifications > 0 ? R.string.miEnabled : R.string.miDisabled);

        settingsPanel.findViewById(R.id.notificationRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(ChatSettingsActivity.this, R.style.popupMenuItemStyle), ntv);
                // Item IDs 1, 2 and 3 are laid out so that subtracting 2 gives the stored value:
                // Default 1 becomes -1, Disabled 2 becomes 0, Enabled 3 becomes 1.
                popup.getMenu().add(0, 1, 1, R.string.miDefault);
                popup.getMenu().add(0, 2, 2, R.string.miDisabled);
                popup.getMenu().add(0, 3, 3, R.string.miEnabled);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        mConnector.SetChainNotification(mChain.ID, menuItem.getItemId() - 2);
                        // The chain is re-read so the rebuilt row shows the value the connector
                        // now holds rather than the value that was picked.
                        mChain = mConnector.GetChain(mChain.ID);
                        RenderSettings(settingsPanel);
                        return true;
                    }
                });

                popup.show();
            }
        });

        final TextView vtv = (TextView) settingsPanel.findViewById(R.id.vibrationTV);
        // Same encoding as notifications: below zero default, zero disabled, above zero enabled.
        if (mChain.bVibration < 0)
            vtv.setText(R.string.miDefault);
        else
            vtv.setText(mChain.bVibration > 0 ? R.string.miEnabled : R.string.miDisabled);

        settingsPanel.findViewById(R.id.vibrationRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(ChatSettingsActivity.this, R.style.popupMenuItemStyle), vtv);
                popup.getMenu().add(0, 1, 1, R.string.miDefault);
                popup.getMenu().add(0, 2, 2, R.string.miDisabled);
                popup.getMenu().add(0, 3, 3, R.string.miEnabled);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // Same mapping as for notifications, menu item ID minus 2, giving -1, 0 or
                        // 1.
                        mConnector.SetChainVibration(mChain.ID, menuItem.getItemId() - 2);
                        mChain = mConnector.GetChain(mChain.ID);
                        RenderSettings(settingsPanel);
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Re-reads the chain and, for groups, its members; it finishes the activity when either read
     * fails.
     */
    private void UpdateList() {
        if (!mConnector.isBinded())
            return;

        mOwner = null;

        mChain = mConnector.GetChain(mChainID);
        if (mChain == null) {
            Log.e(TAG, "Failed to get chain info for " + mChainID);
            finish();
            return;
        }

        if (mChain.Access == 0)
            mOwner = getString(R.string.msgCreatorMe);

        if (!mChain.isPeer()) {
            // Loads the whole member list each time and replaces the list the adapter reads.
            mMemberList = mConnector.GetGroupMembers(mChain.ID, false); // TODO: load only changed records
            if (mMemberList == null) {
                Toast.makeText(this, "Internal error: malformed group chat", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            for (int i = 0; i < mMemberList.size(); i++) {
                GroupMember gm = mMemberList.get(i);

                // Members without a number get no contact lookup and cannot become the owner name.
                if (gm.Number == null || gm.Number.length() <= 0)
                    continue;

                gm.ContactInfo = mConnector.GetNumberContact(gm.Number);
                if (gm.ContactInfo != null) {
                    if (gm.Access == 0) //Owner
                        mOwner = ((Contact) gm.ContactInfo).Name;

                    // The member's key state is copied from its contact, so members without a
                    // contact keep the value the connector returned.
                    gm.KeyState = ((Contact) gm.ContactInfo).KeyState;
                } else {
                    if (gm.Access == 0) //Owner
                        mOwner = CT.getHexFromNumber(gm.Number);
                }
            }

            // Only group chains notify the adapter, since peer chains show no member list.
            mMemberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the menu from the viewer's access (mChain.Access) and the member's access; each item
     * ID selects its action in the switch below.
     */
    private void showMemberPopupMenu(final GroupMember gm, View anchor) {
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), anchor);

        // Only a viewer with access 0 can assign moderators to members with access 2 or 3 and
        // remove them from members with access 1.
        if (mChain.Access == 0) {
            if (gm.Access == 2 || gm.Access == 3)
                popup.getMenu().add(0, 1, 1, R.string.miAssignModerator);
            if (gm.Access == 1)
                popup.getMenu().add(0, 2, 2, R.string.miRemoveModerator);
        }

        // Viewers with access 0 or 1 can move a member between access 3, which gets Allow write,
        // and access 2, which gets Prohibit write.
        if (mChain.Access == 0 || mChain.Access == 1) {
            if (gm.Access == 3)
                popup.getMenu().add(0, 3, 3, R.string.miAllowWrite);
            if (gm.Access == 2)
                popup.getMenu().add(0, 4, 4, R.string.miProhibitWrite);
        }

        // The key state entry needs a stored member (ID above zero) whose key state is not 3.
        if (gm.KeyState != 3 && (gm.ID > 0))
            popup.getMenu().add(0, 8, 8, R.string.miKeyState);

        // Resending the invitation is offered for access 4 members whose key state is 3, and only
        // to viewers with access 0 or 1.
        if ((mChain.Access == 0 || mChain.Access == 1) && gm.Access == 4 && gm.KeyState == 3)
            popup.getMenu().add(0, 9, 9, R.string.miResendInivittion);

        // By Java precedence this reads as access 0, or access 1 with a member access above 1: a
        // viewer with access 1 can delete members with access 2 or more but not other moderators
        // or the owner.
        if (mChain.Access == 0 || mChain.Access == 1 && gm.Access > 1)
            popup.getMenu().add(0, 10, 10, R.string.miDeleteMemeber);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!mConnector.isBinded())
                    return false;

                switch (item.getItemId()) {
                    case 1:
                    case 2:
                        // Items 1 and 2 pass their own ID as the new access value; item 3 sets
                        // access 2 and item 4 sets access 3.
                        mConnector.SetGroupMemberAccess(mChain.ID, gm.Number, item.getItemId());
                        UpdateList();
                        break;
                    case 3:
                        mConnector.SetGroupMemberAccess(mChain.ID, gm.Number, 2);
                        UpdateList();
                        break;
                    case 4:
                        mConnector.SetGroupMemberAccess(mChain.ID, gm.Number, 3);
                        UpdateList();
                        break;
                    case 8: {
                        // Opens the public key screen through an implicit intent action, passing
                        // the member number.
                        Intent in = new Intent();
                        in.setAction("com.taltaren.provider.PUBKEY");
                        in.putExtra("number", gm.Number);
                        startActivity(in);
                        break;
                    }
                    case 9:
                        // No list reload follows, because sending an invitation is not expected to
                        // change the member list.
                        mConnector.SendGroupInvitation(mChain.ID, gm.Number);
                        break;
                    case 10:
                        mConnector.DeleteGroupMember(mChain.ID, gm.Number);
                        UpdateList();
                        break;

                    default:
                        return false;
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Rows 0 and 1 are the group header and the settings panel, and rows from 2 on are members at
     * index i minus 2; each row is inflated anew on every call and the recycled view is not
     * reused.
     */
    private class MemberAdapter extends BaseAdapter {
        public MemberAdapter() {
        }

        @Override
        public int getCount() {
            // The two fixed rows are always present, so an unloaded list still gives a count of 2.
            if (mMemberList == null)
                return 2;

            return mMemberList.size() + 2;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View v_, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (i == 0) {
                final View v = vi.inflate(R.layout.panel_chat_settings_head, null);

                final TextView ctv = (TextView) v.findViewById(R.id.nameTV);
                String disp_name = "";
                if (mChain.Name != null && mChain.Name.length() > 0)
                    disp_name += mChain.Name.trim();

                if (disp_name.length() <= 0)
                    disp_name += mChain.UUID;

                ctv.setText(disp_name);

                ImageView iv = (ImageView) v.findViewById(R.id.avatarIV);

                try {
                    // A null Avatar makes the length access throw, and any failure in decoding or
                    // rounding falls back to the default group picture.
                    Bitmap bm = BitmapFactory.decodeByteArray(mChain.Avatar, 0, mChain.Avatar.length);
                    iv.setImageBitmap(BitmapHelper.roundBitmap(bm));
                    bm.recycle();
                } catch (Exception ex) {
                    iv.setImageResource(mbDarkTheme ? R.drawable.avatar_group_on_dark_big : R.drawable.avatar_group_big);
                }

                final ImageView stateIV = (ImageView) v.findViewById(R.id.stateIV);
                stateIV.setVisibility(View.INVISIBLE);

                // The empty click listener keeps taps on the header from acting as list item
                // clicks.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                return v;
            } else if (i == 1) {
                final View v = vi.inflate(R.layout.panel_chat_settings, null);

                final TextView dtv = (TextView) v.findViewById(R.id.descrTV);
                if (mChain.Description != null && mChain.Description.length() > 0)
                    dtv.setText(mChain.Description.trim());
                else
                    dtv.setVisibility(View.GONE);

                int cnt = mChain.MemberCount;

                // Word form depends on the member count's last digit
                String cnt_str;
                // Counts 5 to 20 always use the third form; otherwise the last digit decides: 1,
                // 21 and 101 use the first form, 2 to 4 and 22 use the second, and 25 or 30 use
                // the third.
                if (cnt >= 5 && cnt <= 20)
                    cnt_str = String.valueOf(cnt) + " " + getString(R.string.msgMemberCnt3);
                else {
                    switch (cnt % 10) {
                        case 1:
                            cnt_str = String.valueOf(cnt) + " " + getString(R.string.msgMemberCnt1);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            cnt_str = String.valueOf(cnt) + " " + getString(R.string.msgMemberCnt2);
                            break;
                        default:
                            cnt_str = String.valueOf(cnt) + " " + getString(R.string.msgMemberCnt3);
                            break;
                    }
                }

                final TextView lmtv = (TextView) v.findViewById(R.id.lmemberTV);
                lmtv.setText(cnt_str);

                final TextView mtv = (TextView) v.findViewById(R.id.memberTV);
                mtv.setText(cnt_str);

                TextView add_button = (TextView) v.findViewById(R.id.add_button);
                // Only viewers with access 0 or 1 can add members, and the button opens the
                // selection dialog for this chain.
                if (mChain.Access != 0 && mChain.Access != 1)
                    add_button.setVisibility(View.GONE);
                else {
                    add_button.setVisibility(View.VISIBLE);
                    add_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSelDialog.Show(mChain.ID, true);
                        }
                    });
                }

                // The settings panel row reuses the same notification and vibration rendering as
                // the peer layout.
                RenderSettings(v);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                return v;
            }

            int idx = i - 2;

            v_ = vi.inflate(R.layout.list_item_group_member, null);

            // Guards against a position past the list, for instance when the list shrinks between
            // getCount and getView.
            if (mMemberList == null || idx >= mMemberList.size())
                return v_;

            final GroupMember gm = mMemberList.get(idx);

            View fl = v_.findViewById(R.id.separatorFL);
            // A separator is drawn above the first member with access 4 or more that directly
            // follows one with access below 4; i minus 3 is the previous member's index, and idx 0
            // never gets one.
            boolean bShowSeparator = (idx > 0 && mMemberList.get(i - 3).Access < 4 && gm.Access >= 4);
            fl.setVisibility(bShowSeparator ? View.VISIBLE : View.GONE);

            TextView atv = (TextView) v_.findViewById(R.id.accessTV);
            // Indexed by the member's access value; the 0 at index 2 means that level has no
            // label.
            int[] rs_access_text = {
                    R.string.msgAccOwner, //0
                    R.string.msgAccModerator, //1
                    0,
                    R.string.msgAccReader, //3
                    R.string.msgAccCandidate, //4
                    R.string.msgAccInvited //5
            };

            if (gm.Access < 0)
                atv.setText(getString(R.string.msgNotInChat));
            else {
                // The upper bound is checked first so indexing never goes past index 5; access
                // values above 5 or with no label hide the text.
                if (gm.Access > 5 || rs_access_text[gm.Access] <= 0)
                    atv.setVisibility(View.GONE);
                else
                    atv.setText(getString(rs_access_text[gm.Access]));
            }

            String disp_name = null;
            Contact c = (Contact) gm.ContactInfo;
            if (c != null) {
                if (c.Name != null && c.Name.length() > 0)
                    disp_name = c.Name;

                ((TextView) v_.findViewById(R.id.contactTV)).setText(disp_name != null ? disp_name : CT.getHexFromNumber(gm.Number));
            } else {
                ((TextView) v_.findViewById(R.id.contactTV)).setText(disp_name != null ? disp_name : CT.getHexFromNumber(gm.Number));
            }

            ((ImageView) v_.findViewById(R.id.stateIV)).setImageResource(gm.KeyState == 3 ? R.drawable.ic_locked : (mbDarkTheme ? R.drawable.ic_unlocked_on_dark : R.drawable.ic_unlocked_on_light));

            ImageView avatar = (ImageView) v_.findViewById(R.id.avatar);
            if (c != null) {
                Bitmap bm = c.getRoundedAvatar(false);
                if (bm != null)
                    avatar.setImageBitmap(bm);
                else
                    avatar.setImageResource(mbDarkTheme ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);
            } else
                avatar.setImageResource(mbDarkTheme ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);

            ImageView abtn = (ImageView) v_.findViewById(R.id.action_button);
            // Same rule as the delete item: the button needs a stored member and a viewer with
            // access 0, or access 1 when the member's access is above 1.
            if (gm.ID <= 0 || !(mChain.Access == 0 || mChain.Access == 1 && gm.Access > 1))
                abtn.setVisibility(View.GONE);
            else
                abtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMemberPopupMenu(gm, v);
                    }
                });

            // Opens the profile by contact ID when the member has a known contact with a positive
            // ID, otherwise by the member's number.
            v_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Exception ex;
                    Contact c = (Contact) gm.ContactInfo;
                    if (c == null || c.ID <= 0) {
                        try {
                            Log.i(TAG, "Starting profile for number" + gm.Number);
                            Intent intent = new Intent(ChatSettingsActivity.this, ProfileActivity.class);
                            intent.putExtra("number", gm.Number);
                            startActivity(intent);
                            return;
                        } catch (Exception e) {
                            ex = e;
                        }
                    } else {
                        try {
                            Log.i(TAG, "Starting profile for id: " + c.ID);
                            Intent intent = new Intent(ChatSettingsActivity.this, ProfileActivity.class);
                            intent.putExtra("id", c.ID);
                            startActivity(intent);
                            return;
                        } catch (Exception e) {
                            ex = e;
                        }
                    }
                }
            });

            return v_;
        }
    }
}
