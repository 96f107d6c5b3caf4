/*
 * Holds one process-wide Runtime and a set of listeners, and checks the approval and session
 * metadata that the runtime hands out. install and uninstall swap the shared runtime under the
 * class lock and then post a change notice. Callers read the runtime through runtime() without
 * locking, which works because the field is volatile. Change notices always reach listeners on the
 * main thread, in a later message-loop turn. Approval and Session pass every string through text()
 * and every scope list through scopes(), so malformed metadata throws IllegalArgumentException
 * instead of producing an object.
 */
package com.taltaren.companion;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Metadata-only companion runtime bridge.
 */
public final class CompanionSessions {
    /**
     * Connection progress of the runtime as a whole; the activity maps each value to a status
     * string and uses UNAVAILABLE when no runtime is installed.
     */
    public enum RuntimeState {IDLE, CONNECTING, WAITING_APPROVAL, CONNECTED, UNAVAILABLE, FAILED}
    /**
     * Per-session state; the activity shows a session whose expiry has passed as EXPIRED unless it
     * is REVOKED.
     */
    public enum State {CONNECTED, DISCONNECTED, EXPIRED, REVOKED}

    /**
     * The activity catches any Exception from the throwing methods and shows only a generic error,
     * so the exception's details are never shown.
     */
    public interface Runtime {
        RuntimeState state();

        void beginPairing(String secret) throws Exception;

        Approval pendingApproval();

        void approve(String attemptId) throws Exception;

        void reject(String attemptId) throws Exception;

        List<Session> sessions();

        void revoke(String grantId) throws Exception;

        void revokeAll() throws Exception;
    }

    public interface Listener {
        void onSessionsChanged();
    }

    /**
     * Immutable description of a pairing attempt waiting for the user's decision; an invalid field
     * fails construction rather than yielding a partial object.
     */
    public static final class Approval {
        public final String id, origin, browserLabel, comparisonCode;
        public final List<String> scopes;
        public final long expiresAt;

        public Approval(String id, String origin, String browserLabel, String comparisonCode,
                        List<String> scopes, long expiresAt) {
            this.id = text(id, 128);
            this.origin = text(origin, 512);
            this.browserLabel = text(browserLabel, 128);
            this.comparisonCode = text(comparisonCode, 128);
            this.scopes = scopes(scopes);
            // Unlike Session, every approval scope must also be one of the fixed names in
            // knownScope.
            for (String scope : this.scopes) if (!knownScope(scope))
                throw new IllegalArgumentException("Unsupported approval scope");
            // Only positivity is checked here; the activity compares expiresAt against the clock
            // and hides an approval once it has passed.
            if (expiresAt <= 0) throw new IllegalArgumentException("Invalid approval expiry");
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Immutable session record; its scopes are checked for count, length and duplicates but not
     * against knownScope.
     */
    public static final class Session {
        public final String grantId, phoneId, origin, browserLabel;
        public final List<String> scopes;
        public final long createdAt, lastActiveAt, expiresAt;
        public final State state;

        public Session(String grantId, String phoneId, String origin, String browserLabel,
                       long createdAt, long lastActiveAt, long expiresAt,
                       State state, List<String> scopes) {
            this.grantId = text(grantId, 128);
            this.phoneId = text(phoneId, 128);
            this.origin = text(origin, 512);
            this.browserLabel = text(browserLabel, 128);
            // createdAt must be positive, and neither lastActiveAt nor expiresAt may precede it;
            // for example, created 1000 with expiry 999 throws.
            if (createdAt <= 0 || lastActiveAt < createdAt || expiresAt < createdAt || state == null)
                throw new IllegalArgumentException("Invalid session metadata");
            this.createdAt = createdAt;
            this.lastActiveAt = lastActiveAt;
            this.expiresAt = expiresAt;
            this.state = state;
            this.scopes = scopes(scopes);
        }

        /**
         * Goes back through the constructor, so the copy passes the same validation and a null
         * state throws.
         */
        public Session withState(State value) {
            return new Session(grantId, phoneId, origin, browserLabel, createdAt,
                    lastActiveAt, expiresAt, value, scopes);
        }
    }

    /**
     * volatile so that runtime(), which does not lock, sees the latest value written by install or
     * uninstall.
     */
    private static volatile Runtime current;
    /**
     * Copy-on-write iteration lets a listener be added or removed while publishChanged is looping;
     * adding the same listener twice keeps one entry.
     */
    private static final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private CompanionSessions() {
    }

    /**
     * Synchronized with uninstall; silently replaces any runtime that is already installed.
     */
    public static synchronized void install(Runtime runtime) {
        if (runtime == null) throw new IllegalArgumentException("Missing companion runtime");
        current = runtime;
        publishChanged();
    }

    /**
     * Clears the slot only if the caller's runtime is still the current one, so a stale owner
     * uninstalling after another install changes nothing.
     */
    public static synchronized void uninstall(Runtime runtime) {
        if (current == runtime) {
            current = null;
            publishChanged();
        }
    }

    public static Runtime runtime() {
        return current;
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts even when no listeners are registered; listeners are read when the post runs, not when
     * it is queued.
     */
    public static void publishChanged() {
        main.post(() -> {
            for (Listener listener : listeners) listener.onSessionsChanged();
        });
    }

    /**
     * Accepts 1 to 16 entries of at most 64 characters each and keeps their order; duplicates show
     * up as a size mismatch, e.g. ["a","a"] gives a set of 1 against a list of 2 and throws.
     */
    private static List<String> scopes(List<String> values) {
        if (values == null || values.isEmpty() || values.size() > 16)
            throw new IllegalArgumentException("Invalid scopes");
        LinkedHashSet<String> safe = new LinkedHashSet<>();
        for (String value : values) safe.add(text(value, 64));
        if (safe.size() != values.size()) throw new IllegalArgumentException("Duplicate scopes");
        return Collections.unmodifiableList(new ArrayList<>(safe));
    }

    /**
     * Length counts UTF-16 chars; control characters, including newline, are rejected, so no field
     * can contain the newline separator that the activity's approval key uses.
     */
    private static String text(String value, int maximum) {
        if (value == null || value.length() == 0 || value.length() > maximum)
            throw new IllegalArgumentException("Invalid metadata text");
        for (int index = 0; index < value.length(); index++)
            if (Character.isISOControl(value.charAt(index)))
                throw new IllegalArgumentException("Invalid metadata text");
        return value;
    }

    private static boolean knownScope(String scope) {
        switch (scope) {
            case "profile.read":
            case "profile.write":
            case "contacts.read":
            case "contacts.write":
            case "history.read":
            case "files.read":
            case "files.write":
            case "messages.send":
            case "read.mark":
            case "calls.control":
            case "calls.media":
                return true;
            default:
                return false;
        }
    }
}
