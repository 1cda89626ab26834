/*
 * State of one Google sign-in screen's picker flow: a tap takes a ticket (begin), the first of the
 * sign-out callback or the timeout claims the picker with it and gets a fresh request code, and
 * only a result under that code is consumed. The codes survive activity recreation through
 * nextCode/pendingCode and restore. Also the account rules: a picked account is accepted only
 * with an id and an ID token, and, on re-authentication, only the expected account.
 */
package com.zalvator.launcher.util;

public final class GoogleSignInFlow {
    private static final int FIRST_CODE = 9001;
    /** Activity request codes must fit in 16 bits. */
    private static final int LAST_CODE = 0xFFFF;

    private int next = FIRST_CODE;
    private int pending;
    private long ticket;
    private long issued;
    private boolean claimed;
    private boolean destroyed;

    /** Takes back saved codes; false (state unchanged) when they are not codes this flow issues. */
    public boolean restore(int nextCode, int pendingCode, boolean consent) {
        if (destroyed || nextCode < FIRST_CODE || nextCode > LAST_CODE) return false;
        if (pendingCode != 0 && (!consent || pendingCode < FIRST_CODE || pendingCode > LAST_CODE)) return false;
        next = nextCode;
        pending = pendingCode;
        ticket = 0L;
        claimed = pendingCode != 0;
        return true;
    }

    public int nextCode() {
        return next;
    }

    public int pendingCode() {
        return pending;
    }

    /** True from begin until the result is consumed or the flow aborted. */
    public boolean busy() {
        return ticket != 0L || pending != 0;
    }

    /** A ticket for one attempt, or 0 without consent, while busy or after destroy. */
    public long begin(boolean consent) {
        if (!consent || destroyed || busy()) return 0L;
        ticket = ++issued;
        claimed = false;
        return ticket;
    }

    /** The request code for the picker, once per ticket; 0 for a stale or claimed ticket. */
    public int claimPicker(long flowTicket) {
        if (destroyed || flowTicket == 0L || flowTicket != ticket || claimed) return 0;
        claimed = true;
        pending = next;
        next = next >= LAST_CODE ? FIRST_CODE : next + 1;
        return pending;
    }

    /** True once for the pending request code. */
    public boolean consume(int requestCode) {
        if (destroyed || pending == 0 || requestCode != pending) return false;
        pending = 0;
        ticket = 0L;
        return true;
    }

    public void abort() {
        ticket = 0L;
        pending = 0;
        claimed = false;
    }

    public void destroy() {
        abort();
        destroyed = true;
    }

    /** An account with an id and an ID token, and the expected one when an id is expected. */
    public static boolean acceptsAccount(String id, String idToken, String expectedId) {
        if (id == null || id.isEmpty() || idToken == null || idToken.isEmpty()) return false;
        return expectedId == null || expectedId.equals(id);
    }

    /** The account a re-authentication must pick: the linked one, else none. */
    public static String expectedAccount(boolean linked, String googleId) {
        return linked && googleId != null && !googleId.isEmpty() ? googleId : null;
    }
}
