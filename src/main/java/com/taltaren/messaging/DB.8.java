package com.taltaren.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Message;
import com.taltaren.utils.CT;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB {
    private boolean receivingMessage;
    private SQLiteDatabase mDB = null;
    public String mMyServerUUID = null;

    private static final class MessageStorageException extends RuntimeException {
        MessageStorageException(Exception e) {
            super(e);
        }
    }

    /**
     * acknowledged is true only when the message was committed. chain is null whenever
     * acknowledged is false.
     */
    public static final class ReceiveResult {
        public final boolean acknowledged;
        public final Chain chain;

        private ReceiveResult(boolean acknowledged, Chain chain) {
            this.acknowledged = acknowledged;
            this.chain = chain;
        }
    }

    /**
     * ToNumber is the chosen recipient. ToGroup is set only for group chains. GroupSyncHash is set
     * only for group messages whose MType is not 255.
     */
    public static class SendMessage extends Message {

        public SendMessage(int chain_id, int id, int state, int ttime, int ctime, int member_id, int mtype) {
            super(chain_id, id, state, ttime, ctime, member_id, mtype);
        }

        public String ToNumber;
        public String ToGroup;
        public byte[] GroupSyncHash;
    }

    /**
     * Records or refreshes a retry entry for one message and one member number. Failures are
     * logged and not rethrown.
     */
    private synchronized void addGroupSendRetryMessage(int msg_ID, String peerNumber) {
        
        // A null number has no retry row to key on, so nothing is recorded.
        if (peerNumber == null)
            return;

        try {
            int now = (int) (System.currentTimeMillis() / 1000);

            ContentValues msgValues = new ContentValues();
            msgValues.put("last_time", now);

            int updated = mDB.update("failed_group_msg", msgValues, "msg_id = ? and number = ?",
                new String[]{String.valueOf(msg_ID), peerNumber});

            // The row is updated first and inserted only when missing, so first_time keeps the
            // time of the first failure. last_time tracks the latest failure. Both are in seconds.
            if (updated == 0)
            {
                msgValues.put("msg_id", msg_ID);
                msgValues.put("number", peerNumber);
                msgValues.put("first_time", now);
                mDB.insert("failed_group_msg", null, msgValues);
            }

        } catch (Exception e) {
            Log.e("MESSAGING_DB", "addGroupSendRetryMessage", e);
        }

        Log.e("MESSAGING_DB", "addGroupSendRetryMessage  > " + msg_ID+"  to "+peerNumber);
    }

    // deletes a meta message of body type 2 or 3 once no retry records remain for it
    private synchronized boolean removeMetaMsgIfNoPending(int msg_ID, byte[] body)
    {
        // At least 4 bytes are needed to read the 32-bit type at offset 0. Shorter or null bodies
        // are never deleted here.
        if (body != null && body.length >= 4)
        {
            int type = CT.getInt32(body, 0);
            // need to check for resend
            if (type == 2 || type == 3) {
                Log.w("MESSAGING_DB", "------- Need to check for resend items");

                Cursor cursor = mDB.rawQuery("SELECT msg_id FROM failed_group_msg " +
                                "WHERE msg_id = ?",
                        new String[]{String.valueOf(msg_ID)});

                boolean hasMessages = false;

                // A null cursor counts as no pending retries, so the message is deleted.
                if(cursor != null) {
                    hasMessages = cursor.moveToFirst();
                    cursor.close();
                }

                if (!hasMessages) {

                    mDB.delete("messages", "id = ?", new String[] {String.valueOf(msg_ID)});

                    Log.e("MESSAGING_DB", "--- deleted meta message " + msg_ID);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the lowest-id message in states 8 to 11 that has a reachable target. Group messages
     * get ToGroup and a ToNumber. Orphaned or malformed rows are deleted along the way. When
     * nothing qualifies, the group retry queue is used. Returns null on any exception.
     */
    public synchronized SendMessage getMessageToSend() {

        int afterID = 0;

        try {
            while (true) {
                Cursor cursor = mDB.rawQuery("SELECT chain_id, id, ttime, ctime, member_id, mtype, body, state " +
                                "FROM messages  WHERE id > ? AND state >= ? AND state <= ? ORDER BY id ASC;",
                        new String[]{String.valueOf(afterID), String.valueOf(8), String.valueOf(11)});

                SendMessage message = null;

                if (cursor.moveToFirst()) {
                    message = new SendMessage(
                            cursor.getInt(cursor.getColumnIndex("chain_id")),
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("state")),
                            cursor.getInt(cursor.getColumnIndex("ttime")),
                            cursor.getInt(cursor.getColumnIndex("ctime")),
                            cursor.getInt(cursor.getColumnIndex("member_id")),
                            cursor.getInt(cursor.getColumnIndex("mtype")));
                    message.Body = cursor.getBlob(cursor.getColumnIndex("body"));
                }

                cursor.close();

                if (message == null)
                    return getGroupSendRetryMessage();

                // afterID moves forward before any skip or delete, so each pass only sees rows
                // with a higher id and a skipped message is never picked up again in this call.
                // Without it, a delayed message would be selected on every pass and the loop would
                // never end.
                afterID = message.ID;

                String cuid = null;

                // load chat data
                Cursor chat = mDB.rawQuery("SELECT id, cuid " +
                                "FROM chains WHERE id = ?",
                        new String[]{String.valueOf(message.chainID)});

                if (chat != null) {
                    if (chat.moveToFirst())
                        cuid = chat.getString(chat.getColumnIndex("cuid"));

                    chat.close();
                }

                if (cuid == null) { // original chat not found
                    Log.w("MESSAGING_DB", "Found message without chain, deleting");

                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                    continue;
                }

                if (CT.isValidNumber(cuid)) {
                    // A delayed direct recipient is skipped without a retry record. The message
                    // stays queued for a later call.
                    if(isFailureDelayedNumber(cuid, false))
                        continue;

                    message.ToNumber = cuid;

                    return message;
                }

                message.ToGroup = cuid;

                String owner = null;

                Cursor group = mDB.rawQuery("SELECT full_hash, owner " +
                                "FROM chat_groups WHERE chain_id = ?",
                        new String[]{String.valueOf(message.chainID)});

                if (group != null) {
                    if (group.moveToFirst()) {

                        // MType 255 messages are sent without the group sync hash.
                        if (message.MType != 255)
                            message.GroupSyncHash = group.getBlob(group.getColumnIndex("full_hash"));

                        owner = group.getString(group.getColumnIndex("owner"));
                    }

                    group.close();
                }

                if (owner == null) { // original group not found
                    Log.e("MESSAGING_DB", "Invalid group chat " + cuid + " without owner, delete message");

                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                    continue;
                }

                if (message.MemberID == 0) {

                    // A member_id of 0 normally targets the owner. When the owner is this device,
                    // the message goes to the lowest-id member with access above 0.
                    if (owner.equals(mMyServerUUID)) {

                        if (message.State == 9) {
                            Log.e("MESSAGING_DB", "Internal error in group chat " + cuid + " personal message to myself, delete message");

                            mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                            continue;
                        } else {
                            Log.d("MESSAGING_DB", "Owner is me, skipping and looking for the first member");
                        }

                        // skip to the first member
                        cursor = mDB.rawQuery("SELECT id, number "+
                                        "FROM chat_group_members WHERE chain_id = ? AND access > 0 "+
                                        "ORDER BY id ASC",
                                new String[]{String.valueOf(message.chainID)});

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                message.MemberID = cursor.getInt(cursor.getColumnIndex("id"));
                                message.ToNumber = cursor.getString(cursor.getColumnIndex("number"));
                            }

                            cursor.close();
                        }

                        // no members left in the group
                        if (message.MemberID == 0) {
                            // Meta messages of body type 2 or 3 are dropped in an empty group.
                            // Other messages are marked 16.
                            if(message.MType == 255)
                            {
                                int type = CT.getInt32(message.Body, 0);

                                if(type == 2 || type == 3)
                                {
                                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                                    Log.i("MESSAGING_DB", "Deleted sync message");
                                    continue;
                                }
                            }

                            Log.i("MESSAGING_DB", "Empty group, changing state to sent");

                            mDB.execSQL("UPDATE messages SET state = ? WHERE id = ?",
                                    new String[]{String.valueOf(16), String.valueOf(message.ID)});
                            continue;
                        }

                        // need to save new member ID
                        mDB.execSQL("UPDATE messages SET member_id = ? WHERE id = ?",
                                new String[]{String.valueOf(message.MemberID), String.valueOf(message.ID)});

                        Log.i("MESSAGING_DB", "getMessageToSend > message " + message.ID + " to number " + message.ToNumber + " (first member)");
                    } else {
                        // member ID is zero, so send to a group owner
                        message.ToNumber = owner;

                        Log.i("MESSAGING_DB", "getMessageToSend > message " + message.ID + " to number " + message.ToNumber + " (owner)");
                    }
                } else {
                    // send to a regular member (using MemberID)
                    Cursor member = mDB.rawQuery("SELECT number " +
                                    "FROM chat_group_members WHERE chain_id = ? AND id = ?",
                            new String[]{String.valueOf(message.chainID), String.valueOf(message.MemberID)});

                    if (member != null) {
                        if (member.moveToFirst()) {
                            message.ToNumber = member.getString(0);
                        }
                        member.close();
                    }

                    Log.e("MESSAGING_DB", "getMessageToSend > message " + message.ID + " for member: " + message.ToNumber);
                }

                if(message.ToNumber == null)
                {
                    Log.e("MESSAGING_DB", "Malformed group " + cuid + " because failed to find target number for message, delete message "+message.ID);
                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                    continue;
                }

                // Only state 9 is exempt from the member walk. A delayed state-9 target is skipped
                // with no retry record.
                boolean needToResend = (message.State != 9);

                if (!isFailureDelayedNumber(message.ToNumber, needToResend)) {
                    return message;
                }

                if(!needToResend)
                    continue;

                // Walks group members in ascending id order, recording a retry for each delayed
                // target. It ends because MemberID only grows or drops to 0. Example: members 3, 5
                // and 7 are all delayed. Retries are recorded for 3, 5 and 7, then the query finds
                // nothing and the loop breaks.
                while (true) {

                    addGroupSendRetryMessage(message.ID, message.ToNumber);

                    // find next member to resend
                    Cursor member = mDB.rawQuery("SELECT id, number " +
                                    "FROM chat_group_members WHERE chain_id = ? AND access > 0 AND access < 4 AND id > ? AND number <> ? ORDER BY id ASC",
                            new String[]{String.valueOf(message.chainID), String.valueOf(message.MemberID), mMyServerUUID });

                    // Reset before the query, so a query with no row leaves 0 and ends the walk.
                    message.MemberID = 0;

                    if (member != null) {
                        if (member.moveToFirst()) {
                            message.MemberID = member.getInt(0);
                            message.ToNumber = member.getString(1);
                        }
                        member.close();
                    }

                    if(message.MemberID > 0 && message.ToNumber != null) {
                        mDB.execSQL("UPDATE messages SET ttime = ?, member_id = ? WHERE id = ?",
                                new String[]{String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(message.MemberID), String.valueOf(message.ID)});

                        if (!isFailureDelayedNumber(message.ToNumber, true))
                            return message;
                    }

                    if(message.MemberID == 0)
                    {
                        // last member
                        break;
                    }
                }

                // Reached when no remaining member could take the message. State 16 and member_id
                // 0 stop getMessageToSend from selecting it again, since it only picks states 8 to
                // 11.
                mDB.execSQL("UPDATE messages SET state = ?, ttime = ?, member_id = 0 WHERE id = ?",
                        new String[]{String.valueOf(16), String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(message.ID)});
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies a send result to the stored message and advances group delivery. It shares the
     * instance monitor with the synchronized methods, so it never interleaves with
     * getMessageToSend.
     */
    public void setSendMessageResult(String number, int msgID, boolean remote, int result) {
        synchronized (this) {
            if (number == null) {
                Log.e("MESSAGING_DB", "Internal error (setSendMessageResult): no number for msg " + msgID);
                return;
            }

            Log.v("MESSAGING_DB", "Result for send message " + msgID + " to number " + number + " received: " + result + (remote ? "(fatal)" : ""));

            try {
                Cursor cursor = mDB.rawQuery("SELECT chain_id, state, member_id, mtype, body FROM messages WHERE id = ?;",
                        new String[]{String.valueOf(msgID)});

                if (cursor != null && cursor.moveToFirst()) {

                    int chainID = cursor.getInt(cursor.getColumnIndex("chain_id"));

                    int state = cursor.getInt(cursor.getColumnIndex("state"));

                    int memberID = cursor.getInt(cursor.getColumnIndex("member_id"));

                    int cType = cursor.getInt(cursor.getColumnIndex("mtype"));
                    byte[] body = null;
                    // The body is only loaded for MType 255, the only type whose body is inspected
                    // below.
                    if (cType == 255)
                        body = cursor.getBlob(cursor.getColumnIndex("body"));

                    cursor.close();

                    Cursor chainCursor = mDB.rawQuery("SELECT cuid FROM chains WHERE id = ?",
                            new String[]{String.valueOf(chainID)});

                    if (chainCursor == null || !chainCursor.moveToFirst()) {
                        Log.w("MESSAGING_DB", "Chain doesn't exist any more, delete message");
                        if (chainCursor != null)
                            chainCursor.close();

                        mDB.delete("messages", "id = ?", new String[]{String.valueOf(msgID)});
                        mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{String.valueOf(msgID)});
                        return;
                    }

                    String cuid = chainCursor.getString(0);

                    chainCursor.close();

                    // A chain with no cuid, or a cuid shorter than 10 characters, cannot be
                    // resolved. The message and its retry rows are dropped.
                    if (cuid == null || cuid.length() < 10) {
                        Log.e("MESSAGING_DB", "Malformed chat because failed to get name, delete message " + msgID);
                        mDB.delete("messages", "id = ?", new String[]{String.valueOf(msgID)});
                        mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{String.valueOf(msgID)});
                        return;
                    }

                    // state to store for the message, derived from the send result
                    int newState;

                    // Remote results map -3 to 12, -4 and -5 to 15, and anything else to 32. A
                    // local success maps to 16. A local failure keeps the current state.
                    if ( remote) {
                        if (result == -3) {
                            newState = 12;
                        } else if (result == -4 || result == -5) {
                            newState = 15;
                        } else {
                            newState = 32;
                        }
                    } else {
                        if (result == 0) {
                            newState = 16;
                        } else {
                            newState = state;
                        }
                    }

                    // Only local results update the per-number failure record. Remote results
                    // never mark a number as failed.
                    if (!remote)
                        setNetFailedNumber(number, result != 0);

                    if (!CT.isValidNumber(cuid)) {
                        if (state != 9) {
                            if (state < 8 || state > 11) {
                                // For a group message outside states 8 to 11, only the retry row
                                // for this number is cleared. The messages row keeps its state,
                                // because the method returns before the UPDATE. A local failure
                                // leaves the retry row in place.
                                if (remote || result == 0) {
                                    mDB.delete("failed_group_msg", "msg_id = ? AND number = ?",
                                            new String[]{String.valueOf(msgID), number});
                                    removeMetaMsgIfNoPending(msgID, body);
                                }
                                return;
                            }

                            if (!remote && result != 0)
                                addGroupSendRetryMessage(msgID, number);

                            Cursor member = mDB.rawQuery("SELECT id "+
                                            "FROM chat_group_members WHERE chain_id = ? AND access > 0 AND access < 4 AND id > ? AND number <> ? ORDER BY id ASC",
                                    new String[]{String.valueOf(chainID), String.valueOf(memberID), mMyServerUUID});

                            // The advanced id is written back as member_id in the final UPDATE. It
                            // is 0 when no member remains.
                            memberID = 0;

                            if (member != null) {
                                if (member.moveToFirst()) {
                                    memberID = member.getInt(0);
                                }

                                member.close();
                            }

                            // An advanced member puts the message back to state 8 for the next
                            // send. This overrides the state derived from the result. With no
                            // member left it ends at 16.
                            if (memberID > 0) {
                                Log.v("MESSAGING_DB", "Next member to send: " + memberID);
                                newState = 8;
                            } else {
                                newState = 16;
                            }

                            // A meta message that would end at 16 is deleted outright once no
                            // retry rows remain. In that case the state UPDATE is skipped.
                            if (cType == 255 && newState == 16) {
                                if (removeMetaMsgIfNoPending(msgID, body))
                                    return;
                            }
                        } else {
                            if (cType == 255) {
                                int type = CT.getInt32(body, 0);
                                if (type == 1 && newState >= 12 && newState <= 15) {

                                    // Only replaces a my_access of -1, and stores memberID offset
                                    // by 256. Example: memberID 3 is stored as 259.
                                    mDB.execSQL("UPDATE chat_groups SET my_access = ? WHERE chain_id = ? AND my_access = -1",
                                            new String[]{String.valueOf(memberID + 256), String.valueOf(chainID)});
                                }
                                if (type == 2 || type == 3) {
                                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(msgID)});
                                    return;
                                }
                            }
                        }
                    } else { // individual message
                        // A mismatch is only logged. The state update below still applies.
                        if (!cuid.equals(number))
                            Log.e("MESSAGING_DB", "Number (" + number + ") mismatch peer char (" + cuid + ") ");
                    }

                    mDB.execSQL("UPDATE messages SET state = ?, ttime = ?, member_id = ? WHERE id = ?",
                            new String[]{String.valueOf(newState), String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(memberID), String.valueOf(msgID)});

                } else {
                    if (cursor != null)
                        cursor.close();

                    Log.i("MESSAGING_DB", "setSendMessageResult > message not found, delete from retry");
                    // A result for a message that no longer exists only clears its retry rows.
                    mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{String.valueOf(msgID)});
                }
            } catch (Exception e) {
                Log.e("MESSAGING_DB", "setMessageState > exception", e);
            }
        }
    }

    private void propagateReceiveStorageFailure(Exception e) {
        // Storage errors are only rethrown while ReceiveMessage runs. At other times they are
        // swallowed here. The rethrow aborts the receive transaction instead of committing partial
        // data.
        if (receivingMessage && (e instanceof SQLiteException || e instanceof MessageStorageException)) {
            throw new MessageStorageException(e);
        }
    }

    public synchronized ReceiveResult ReceiveMessage(String number, String msg_uuid, int msg_id, byte[] body, int mtime, int state, int mtype, byte[] saltyMessageRequest) {

        // A closed or missing database gives an unacknowledged result rather than an exception.
        if (mDB == null || !mDB.isOpen())
            return new ReceiveResult(false, null);

        // Reset in the finally below, including on the early-return paths.
        receivingMessage = true;

        try {
            Chain chain;
            try {
                // addNewMessage commits only if it returns without throwing. Any exception rolls
                // everything back and returns acknowledged false.
                mDB.beginTransaction();
                try {
                    chain = addNewMessage(number, msg_uuid, msg_id, body, mtime, state, mtype, saltyMessageRequest);
                    mDB.setTransactionSuccessful();
                } finally {
                    finishMessageTransaction();
                }
            } catch (Exception e) {
                Log.e("MESSAGING_DB", "Incoming message was not committed; server must retry", e);
                return new ReceiveResult(false, null);
            }

            return new ReceiveResult(true, chain);
        } finally {
            receivingMessage = false;
        }
    }

    private void finishMessageTransaction() {
        try {
            mDB.endTransaction();
        } catch (RuntimeException e) {
            // If endTransaction throws, an explicit ROLLBACK is tried. If that also fails, the
            // database is closed so no half-finished transaction stays open. Secondary errors are
            // attached as suppressed, and the first error is rethrown so ReceiveMessage reports
            // the message as not acknowledged.
            try {
                mDB.rawExecSQL("ROLLBACK");
            } catch (RuntimeException rollbackError) {
                e.addSuppressed(rollbackError);

                try {
                    close();
                } catch (RuntimeException closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }
    }

    /**
     * Adds a message outside any transaction. Any failure returns null instead of throwing.
     */
    public Chain AddNewMessage(String senderCUID, String chatCUUID, int groupKey, byte[] cipherBody,
                               int time_from_server, int mstate, int mtype, byte[] saltyMessageRequest) {
        try {
            return addNewMessage(senderCUID, chatCUUID, groupKey, cipherBody, time_from_server, mstate, mtype, saltyMessageRequest);
        } catch (Exception e) {
            Log.e("MESSAGING_DB", "Failed to add message", e);
            return null;
        }
    }

}
