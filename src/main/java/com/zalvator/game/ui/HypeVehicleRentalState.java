/*
 * Tracks one vehicle rental purchase as a state machine, from quote request through commit to the
 * server's result. startQuote records the request, acceptQuote takes a quote only if every field
 * matches that request and sets a deadline, and startCommit moves to PENDING before the deadline.
 * acceptResult or acceptConfirmed then settle the pending commit, while restorePending re-enters
 * PENDING from a stored account and key without any quote. Account and key strings are checked
 * throughout against fixed UUID and token patterns.
 */
package com.zalvator.game.ui;

final class HypeVehicleRentalState {
    enum Phase { IDLE, QUOTING, QUOTED, PENDING, CONFIRMED, REJECTED }
    static final class Quote {
        final String accountUuid, key;
        final int model, ownedId, days, revision; final String instanceUuid;
        final long price, remainingMillis;
        Quote(String account, String key, int model, int ownedId, String instance,
                int days, long price, int revision, long remaining) {
            accountUuid = account; this.key = key; this.model = model; this.ownedId = ownedId;
            instanceUuid = instance;
            this.days = days; this.price = price; this.revision = revision;
            remainingMillis = remaining;
        }
    }
    Phase phase = Phase.IDLE;
    String accountUuid = "", pendingKey = "", expectedInstance = "";
    int model, ownedId, days, revision; long deadline;
    Quote quote;

    /**
     * Accepts 36 characters: hex groups of 8, 4, 4, 4 and 12 separated by hyphens, in either case.
     */
    static boolean uuid(String value) { return value != null && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"); }
    /**
     * A key is 1 to 96 letters, digits, underscores or hyphens.
     */
    static boolean key(String value) { return value != null && value.matches("[A-Za-z0-9_-]{1,96}"); }
    boolean startQuote(String account, int model, int ownedId, int days, int revision) {
        return startQuote(account, model, ownedId, days, revision, "");
    }
    boolean startQuote(
            String account, int model, int ownedId, int days, int revision, String instance) {
        // No new quote while a commit is pending. Days must be 30, 60 or 90, and an owned vehicle
        // (ownedId above 0) needs an instance UUID, so the five-argument overload succeeds only
        // for ownedId 0.
        if (phase == Phase.PENDING || !uuid(account) || model <= 0 || ownedId < 0
                || (days != 30 && days != 60 && days != 90) || revision < 1
                || ownedId > 0 && !uuid(instance)) return false;
        accountUuid = account; expectedInstance = instance; this.model = model; this.ownedId = ownedId;
        this.days = days; this.revision = revision; quote = null; phase = Phase.QUOTING; return true;
    }
    boolean acceptQuote(Quote value, long now) {
        // Price must be 1 to 100000000 and the remaining time 1 to 300000 ms; e.g. now 1000 with
        // 60000 remaining gives a deadline of 61000.
        if (phase != Phase.QUOTING || value == null || !accountUuid.equals(value.accountUuid)
                || !key(value.key) || value.model != model || value.ownedId != ownedId
                || value.days != days || value.revision != revision || value.price < 1
                || value.price > 100000000 || value.remainingMillis < 1
                || value.remainingMillis > 300000
                || ownedId > 0 && (!uuid(value.instanceUuid)
                        || !expectedInstance.equals(value.instanceUuid))) return false;
        quote = value; deadline = now + value.remainingMillis; phase = Phase.QUOTED; return true;
    }
    boolean startCommit(long now) {
        // A commit is refused at or after the deadline.
        if (phase != Phase.QUOTED || quote == null || now >= deadline) return false;
        pendingKey = quote.key; phase = Phase.PENDING; return true;
    }
    boolean rejectQuote() {
        if (phase != Phase.QUOTING) return false;
        phase = Phase.REJECTED; quote = null; return true;
    }
    boolean cancelUnsentCommit() {
        // Only a commit started from a kept quote can be rolled back; a restored commit has no
        // quote.
        if (phase != Phase.PENDING || quote == null) return false;
        pendingKey = ""; phase = Phase.QUOTED; return true;
    }
    // Restores a persisted pending commit directly; no local quote is kept.
    boolean restorePending(String account, String key) {
        // Overrides whatever phase is current.
        if (!uuid(account) || !key(key)) return false;
        accountUuid = account; pendingKey = key; quote = null;
        phase = Phase.PENDING; return true;
    }
    boolean acceptResult(String account, String key, String status) {
        if (phase != Phase.PENDING || !accountUuid.equals(account) || !pendingKey.equals(key))
            return false;
        // A confirmation is refused here; it must go through acceptConfirmed, which checks the
        // entity and instance.
        if ("confirmed".equals(status)) return false;
        if ("not_committed".equals(status) || "rejected".equals(status)) {
            phase = Phase.REJECTED; return true;
        }
        // unknown and pending are accepted but leave the phase at PENDING; any other status is
        // refused.
        return "unknown".equals(status) || "pending".equals(status);
    }
    boolean acceptConfirmed(String account, String key, int entity, String instanceUuid) {
        // When the pending commit came from a quote for an owned vehicle, the entity and instance
        // must match that quote; a restored commit gets only the basic checks.
        if (phase != Phase.PENDING || !accountUuid.equals(account) || !pendingKey.equals(key)
                || entity <= 0 || !uuid(instanceUuid)
                || quote != null && quote.ownedId > 0 && (entity != quote.ownedId
                        || !quote.instanceUuid.equals(instanceUuid))) return false;
        phase = Phase.CONFIRMED; return true;
    }

    boolean canRecover(String account) {
        return phase == Phase.PENDING && accountUuid.equals(account) && key(pendingKey);
    }
}
