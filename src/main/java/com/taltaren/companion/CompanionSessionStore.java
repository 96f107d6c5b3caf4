package com.taltaren.companion;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account-bound, encrypted storage of companion session metadata. */
public final class CompanionSessionStore {
    private static final int MAX_RECORDS = 32;
    private static final int MAX_BYTES = 64 * 1024;
    private static final byte[] MAGIC = {'B', 'Q', 'S', 1};
    private final AtomicFile file;
    private final byte[] associatedData;
    private final String phoneId;
    private final String alias;

    public CompanionSessionStore(Context context, String accountPhoneId) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new IOException("Companion storage requires Android 6");
        }
        if (accountPhoneId == null || accountPhoneId.length() != 44) {
            throw new IOException("Invalid account identity");
        }
        phoneId = accountPhoneId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(accountPhoneId.getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            alias = "taltaren.companion.sessions.v1." + hex;
            File directory = new File(context.getNoBackupFilesDir(), "companion-sessions");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create companion storage");
            }
            file = new AtomicFile(new File(directory, hex + ".enc"));
            associatedData = ("taltaren.companion.sessions.v1\u0000"
                    + accountPhoneId).getBytes(StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Cannot initialize companion storage", error);
        }
    }

    public synchronized List<CompanionSessions.Session> load() throws IOException {
        if (!file.getBaseFile().exists()
                && !new File(file.getBaseFile() + ".bak").exists()) {
            return new ArrayList<>();
        }
        byte[] plaintext = null;
        byte[] raw = null;
        try {
            try (FileInputStream input = file.openRead();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > MAX_BYTES) throw new IOException("Oversize companion metadata");
                    output.write(buffer, 0, read);
                }
                raw = output.toByteArray();
            }
            if (raw.length < MAGIC.length + 12 + 16
                    || !Arrays.equals(MAGIC, Arrays.copyOf(raw, MAGIC.length))) {
                throw new IOException("Invalid companion metadata");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, raw, MAGIC.length, 12));
            cipher.updateAAD(associatedData);
            plaintext = cipher.doFinal(raw, MAGIC.length + 12,
                    raw.length - MAGIC.length - 12);
            JSONObject root = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            if (root.getInt("version") != 1) throw new IOException("Unsupported companion metadata");
            JSONArray list = root.getJSONArray("sessions");
            if (list.length() > MAX_RECORDS) throw new IOException("Too many companion records");
            List<CompanionSessions.Session> result = new ArrayList<>();
            Set<String> grantIds = new HashSet<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String grantId = item.getString("grantId");
                if (!grantIds.add(grantId) || !phoneId.equals(item.getString("phoneId"))) {
                    throw new IOException("Invalid companion account");
                }
                JSONArray rawScopes = item.getJSONArray("scopes");
                List<String> scopes = new ArrayList<>();
                for (int s = 0; s < rawScopes.length(); s++) scopes.add(rawScopes.getString(s));
                CompanionSessions.State state =
                        CompanionSessions.State.valueOf(item.getString("state"));
                if (state != CompanionSessions.State.REVOKED) {
                    state = CompanionSessions.State.EXPIRED;
                }
                result.add(new CompanionSessions.Session(grantId, phoneId,
                        item.getString("origin"), item.getString("browserLabel"),
                        item.getLong("createdAt"), item.getLong("lastActiveAt"),
                        item.getLong("expiresAt"), state, scopes));
            }
            return result;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Cannot authenticate companion metadata", error);
        } finally {
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
            if (raw != null) Arrays.fill(raw, (byte) 0);
        }
    }

    public synchronized void save(List<CompanionSessions.Session> sessions) throws IOException {
        if (sessions == null || sessions.size() > MAX_RECORDS) throw new IOException("Too many companion records");
        FileOutputStream output = null;
        byte[] plaintext = null;
        try {
            JSONArray list = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (CompanionSessions.Session session : sessions) {
                if (session == null || (!phoneId.equals(session.phoneId)
                        || !ids.add(session.grantId))) {
                    throw new IOException("Invalid companion account");
                }
                JSONObject item = new JSONObject();
                item.put("grantId", session.grantId);
                item.put("phoneId", session.phoneId);
                item.put("origin", session.origin);
                item.put("browserLabel", session.browserLabel);
                item.put("createdAt", session.createdAt);
                item.put("lastActiveAt", session.lastActiveAt);
                item.put("expiresAt", session.expiresAt);
                item.put("state", session.state.name());
                item.put("scopes", new JSONArray(session.scopes));
                list.put(item);
            }
            plaintext = new JSONObject().put("version", 1).put("sessions", list)
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (MAGIC.length + 12 + plaintext.length + 16 > MAX_BYTES) {
                throw new IOException("Oversize companion metadata");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(associatedData);
            byte[] sealed = cipher.doFinal(plaintext);
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw new IOException("Invalid companion nonce");
            output = file.startWrite();
            output.write(MAGIC);
            output.write(iv);
            output.write(sealed);
            output.getFD().sync();
            file.finishWrite(output);
        } catch (IOException error) {
            if (output != null) file.failWrite(output);
            throw error;
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw new IOException("Cannot save companion metadata", error);
        } catch (Error error) {
            if (output != null) file.failWrite(output);
            throw error;
        } finally {
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        if (!create || file.getBaseFile().exists()
                || new File(file.getBaseFile() + ".bak").exists()) {
            throw new IOException("Companion storage key unavailable");
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
}
