package com.ixdaren.mobileehr.model.realm;

import com.ixdaren.mobileehr.model.ManagedObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The chat settings of one practice user (an element of GetProviderChatSettings'
 * "providerChatSettings" array): whether to ask the client if a message is urgent, only before a
 * number of weeks' gestation, and only inside nighttime hours. The nighttime bounds are times of
 * day in the practice's time zone; their date part is ignored.
 */
public class ChatSettings extends RealmObject {

    @PrimaryKey
    private long userID;
    private Boolean askIfUrgent;
    private Boolean askUrgencyOnlyBeforeEGAweeks;
    private Integer EGAWeeks;
    private Date nighttimeHoursFrom;
    private Date nighttimeHoursTo;
    private String timeZone;

    public ChatSettings() {
    }

    public ChatSettings(JSONObject json) throws JSONException {
        userID = json.getLong("userID");
        askIfUrgent = ManagedObject.bool(json, "askIfUrgent");
        askUrgencyOnlyBeforeEGAweeks = ManagedObject.bool(json, "askUrgencyOnlyBeforeEGAweeks");
        EGAWeeks = ManagedObject.integer(json, "EGAWeeks");
        nighttimeHoursFrom = ManagedObject.date(json, "nighttimeHoursFrom");
        nighttimeHoursTo = ManagedObject.date(json, "nighttimeHoursTo");
        timeZone = ManagedObject.str(json, "timeZone");
    }

    public long getUserID() { return userID; }

    public Boolean getAskIfUrgent() { return askIfUrgent; }

    public Boolean getAskUrgencyOnlyBeforeEGAweeks() { return askUrgencyOnlyBeforeEGAweeks; }

    public Integer getEGAWeeks() { return EGAWeeks; }

    public Date getNighttimeHoursFrom() { return nighttimeHoursFrom; }

    public Date getNighttimeHoursTo() { return nighttimeHoursTo; }

    public String getTimeZone() { return timeZone; }
}
