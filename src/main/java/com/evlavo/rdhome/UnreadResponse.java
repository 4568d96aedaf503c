/*
 * Gson model for an unread-status reply. It holds a count and a flag for unread items, plus a
 * separate count and flag for reservations. Keys missing from the JSON leave 0 and false.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

public class UnreadResponse {
    @SerializedName("unread_count")
    private int unreadCount;

    @SerializedName("has_unread")
    private boolean hasUnread;

    @SerializedName("unread_reservation_count")
    private int unreadReservationCount;

    @SerializedName("has_unread_reservation")
    private boolean hasUnreadReservation;

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean hasUnread() {
        return hasUnread;
    }

    public int getUnreadReservationCount() {
        return unreadReservationCount;
    }

    public boolean hasUnreadReservation() {
        return hasUnreadReservation;
    }
}
