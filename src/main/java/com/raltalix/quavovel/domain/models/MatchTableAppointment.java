/*
 * Public-field record with an id, two user ids and a date.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

public class MatchTableAppointment {
    public long Id, IdEvtUser, IdEvtUserOspite;
    public Date Data;
}
