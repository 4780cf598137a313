/*
 * Keeps one Socket.IO connection for the current account and turns its events into shared
 * application state and local broadcasts. connect() opens the socket with the account's
 * credentials in the query string. Incoming "members list", "chat message", "war update" and
 * "targets update" events either refill the lists and leader/manager data held by
 * ClashOfClansUtilityApplication or render chat HTML. Each change is then announced by
 * broadcasting one of the action constants through LocalBroadcastManager. The other public methods
 * emit JSON commands on the same socket, so connect() must run first; disconnect() drops the
 * socket so a later connect() starts fresh.
 */
package com.pritevia.clashwarmanager.Objects;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.pritevia.clashwarmanager.ClashOfClansUtilityApplication;
import com.pritevia.clashwarmanager.server.Request;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketHelper {

    /**
     * Intent actions sent through LocalBroadcastManager. CHAT_MESSAGE_RECEIVED carries the
     * rendered HTML in the "chat message" extra, WAR_UPDATE_RECEIVED carries the war fields as
     * extras, and the other actions carry no data, because receivers read the refreshed lists from
     * the application.
     */
    public static final String CHAT_MESSAGE_RECEIVED = "chat_message_received";
    public static final String WAR_UPDATE_RECEIVED = "war_update_received";
    public static final String MEMBERS_UPDATED = "members_updated";
    public static final String TARGETS_UPDATED = "targets_updated";
    public static final String DISCONNECT = "disconnect";

    /**
     * Owner of the shared state: the event handlers clear and refill its member and target lists
     * and set its leader and managers.
     */
    private ClashOfClansUtilityApplication application;

    /**
     * Null until connect() runs, and null again after disconnect() on a connected socket; every
     * emit goes through this field.
     */
    private SocketIO socket;

    /**
     * The argument is cast, so it must be a ClashOfClansUtilityApplication or construction throws
     * ClassCastException.
     */
    public SocketHelper(Application application) {
        this.application = (ClashOfClansUtilityApplication)application;
    }

    /**
     * Each call builds a new SocketIO and replaces the field without disconnecting any earlier
     * socket. Failures from encoding, URL creation or connecting are caught at the bottom, so the
     * field can stay null or hold a socket that never connected.
     */
    public void connect() {
        final Account currentAccount = application.getCurrentAccount();
        try {
            String url = Request.serverUrl() + "/";
            socket = new SocketIO(url);

            // Clan, nickname and password are UTF-8 percent-encoded so characters like & or =
            // can't split the query; for example the nickname A&B becomes A%26B. Role is appended
            // without encoding.
            String queryString = "clan=" + URLEncoder.encode(currentAccount.getClan(), "UTF-8") +
                    "&nickname=" + URLEncoder.encode(currentAccount.getNickName(), "UTF-8") +
                    "&password=" + URLEncoder.encode(currentAccount.getPassword(), "UTF-8") +
                    "&role=" + currentAccount.getRole();

            socket.setQueryString(queryString);
            socket.connect(new IOCallback() {
                @Override
                public void onMessage(JSONObject json, IOAcknowledge ack) {
                }

                @Override
                public void onMessage(String data, IOAcknowledge ack) {
                }

                @Override
                public void onError(SocketIOException socketIOException) {
                    socketIOException.printStackTrace();
                }

                @Override
                public void onDisconnect() {
                    // Only notifies listeners; the socket field keeps its value, so disconnect()
                    // afterwards checks isConnected() before clearing it.
                    Intent intent = new Intent(DISCONNECT);
                    LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                }

                @Override
                public void onConnect() {
                }

                @Override
                public void on(String event, IOAcknowledge ack, Object... args) {
                    // "members list" is matched ignoring case, while the other event names must
                    // match exactly.
                    if (event.equalsIgnoreCase("members list")) {
                        if (args.length > 0) {
                            Log.d("SOCKET", "" + args[0]);
                            JSONObject object = (JSONObject) args[0];
                            try {
                                // The list is cleared before parsing. A JSONException partway
                                // through leaves only the members read so far, and no
                                // MEMBERS_UPDATED is sent.
                                application.getCurrentClanMembers().clear();
                                JSONArray membersArray = object.getJSONArray("members");
                                for (int i = 0; i < membersArray.length(); i++) {
                                    JSONObject memberJsonObject = membersArray.getJSONObject(i);
                                    ClanMember clanMember = new ClanMember();
                                    clanMember.setNickName(memberJsonObject.getString("nickname"));
                                    clanMember.setStars(memberJsonObject.getInt("stars"));
                                    clanMember.setId(memberJsonObject.getString("_id"));
                                    application.getCurrentClanMembers().add(clanMember);
                                }

                                // Sent only after every member has parsed.
                                Intent intent = new Intent(MEMBERS_UPDATED);
                                LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("chat message".equals(event)) {
                        if (args.length > 0) {


                            // Attachments are addressed as server URL, slash, stored path; a path
                            // pics/a.png renders as the server URL followed by /pics/a.png.
                            String host = Request.serverUrl();
                            // Every entry in the event is appended to this one HTML string, one
                            // message div per entry.
                            String messages = "";

                            try {
                                JSONObject object = (JSONObject) args[0];
                                JSONArray messagesArray = object.getJSONArray("messages");
                                for (int i = 0; i < messagesArray.length(); i++) {
                                    JSONObject messageObject = messagesArray.getJSONObject(i);

                                    String messageDate = messageObject.getString("date");
                                    // Server dates carry milliseconds and a literal Z. Setting the
                                    // formatter to UTC makes the parsed milliseconds match the
                                    // server's instant.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    // Stays empty if the date can't be parsed, so the message
                                    // still renders, just with a blank time span.
                                    String relativeTimeString = "";
                                    try {
                                        // Passing minResolution 0 lets the span go down to
                                        // seconds: a message 30 seconds old is described in
                                        // seconds, one 90 seconds old in minutes.
                                        relativeTimeString = DateUtils.getRelativeTimeSpanString(format.parse(messageDate).getTime(), System.currentTimeMillis(), 0).toString();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Escaped so that received text cannot inject markup into the chat page
                                    String nickname = TextUtils.htmlEncode(messageObject.getString("nickname"));
                                    String message = messageObject.getString("message");
                                    messages += String.format("<div class=\"message\"><div class=\"message_header\"><span class=\"time\">%s </span>",relativeTimeString);
                                    // The leader check uses the raw nickname rather than the
                                    // HTML-encoded one used for display. Leaders get a red nick
                                    // span, everyone else the default colour.
                                    if (application.isLeader(messageObject.getString("nickname"))) {
                                        messages += String.format("<span class=\"nick leader\" style=\"color: #ff0000;\">%s: </span></div>", nickname);
                                    } else {
                                        messages += String.format("<span class=\"nick\" style=\"color: #dad6a0;\">%s: </span></div>", nickname);
                                    }
                                    String messageType = messageObject.getString("type");
                                    // Only type "image" becomes an attachment; every other type is
                                    // shown as escaped text.
                                    if (messageType.equals("image")) {
                                        message = encodeAttachmentPath(message);
                                        // The URL sits inside a single-quoted openSaveDialog
                                        // argument, written in the output as backslash-apostrophe.
                                        // That is why encodeAttachmentPath percent-encodes quotes
                                        // and backslashes first.
                                        messages += String.format("<a href=\"javascript:void(0);\" onClick=\"openSaveDialog(\\'%s/%s\\'); return false;\">", host, message);

                                        messages += String.format("<img class=\"attachment\" src=\"%s/%s\">", host, message);
                                        messages += "</a>";
                                    } else {
                                        message = TextUtils.htmlEncode(message);
                                        // Any apostrophe left after htmlEncode gets a preceding
                                        // backslash, the same form used for the quotes around
                                        // openSaveDialog's argument.
                                        message = message.replace("'", "\\'");
                                        messages += "<p>" + message + "</p>";
                                    }
                                    // Each message ends with a separator image loaded from the
                                    // relative path line.png.
                                    messages += "<img class=\"line\" src=\"line.png\"/>";
                                    messages += "</div>";
                                }

                            }catch ( Exception e ) {

                                // Any failure here, including a cast or JSON error, stops
                                // rendering the remaining entries. The HTML built so far, possibly
                                // empty, is still broadcast below.
                                e.printStackTrace();
                            }


                            // Broadcast even when nothing rendered, so receivers can get an empty
                            // string.
                            Intent intent = new Intent(CHAT_MESSAGE_RECEIVED);
                            intent.putExtra("chat message", messages);
                            LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                        }
                    } else if ("war update".equals(event)) {
                        if (args.length > 0) {
                            JSONObject object = (JSONObject) args[0];
                            try {
                                // Every field is read before any state changes, so a missing key
                                // leaves managers and leader untouched and sends no broadcast.
                                String state = object.getString("state");
                                int seconds = object.getInt("seconds");
                                String code = object.getString("code");
                                int targetsCount = object.getInt("targets");
                                int attackCurrent = object.getInt("attackCurrent");
                                int attackMax = object.getInt("attackMax");
                                int badgeNumber = object.getInt("badgeNumber");
                                String leaderNickName = object.getString("leader");
                                ArrayList<String> managers = new ArrayList<>();
                                JSONArray managersArray = object.getJSONArray("managers");
                                for (int i = 0; i < managersArray.length(); i++) {
                                    managers.add(managersArray.getString(i));
                                }
                                // Managers and leader are stored on the application; only the
                                // remaining fields travel in the intent.
                                application.setManagers(managers);
                                application.setLeaderNickName(leaderNickName);

                                Intent intent = new Intent(WAR_UPDATE_RECEIVED);
                                intent.putExtra("state", state);
                                intent.putExtra("seconds", seconds);
                                // The server's code field is sent under the extra name clanCode.
                                intent.putExtra("clanCode", code);
                                intent.putExtra("targets", targetsCount);
                                intent.putExtra("attackCurrent", attackCurrent);
                                intent.putExtra("attackMax", attackMax);
                                intent.putExtra("badgeNumber", badgeNumber);

                                LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("targets update".equals(event)) {
                        if (args.length > 0) {
                            Log.d("SOCKET", "" + args[0]);
                            JSONObject object = (JSONObject) args[0];
                            try {
                                // Both rounds are cleared up front, so a parse error in either
                                // round leaves partial lists and no TARGETS_UPDATED.
                                application.getCurrentClanRound1Targets().clear();
                                application.getCurrentClanRound2Targets().clear();

                                JSONObject round1Targets = object.getJSONObject("round1");
                                // Targets are added in the JSONObject's key order, not sorted by
                                // their number field.
                                Iterator<String> iter = round1Targets.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    // The "dummy" key is skipped, so a round whose object holds
                                    // only that key ends up empty.
                                    if (!key.equals("dummy")) {
                                        JSONObject jsonTarget = round1Targets.getJSONObject(key);
                                        Target target = new Target();
                                        target.setNumber(jsonTarget.getInt("number"));
                                        target.setApproved(jsonTarget.getBoolean("approved"));
                                        target.setNickname(jsonTarget.getString("nickname"));
                                        target.setDestroyed(jsonTarget.getBoolean("destroyed"));
                                        target.setStars(jsonTarget.getInt("stars"));
                                        target.setPlayerLevel(jsonTarget.getString("playerLevel"));
                                        application.getCurrentClanRound1Targets().add(target);
                                    }
                                }

                                JSONObject round2Targets = object.getJSONObject("round2");
                                Iterator<String> iter2 = round2Targets.keys();
                                while (iter2.hasNext()) {
                                    String key = iter2.next();
                                    // Round 2 is parsed with the same fields and the same dummy
                                    // skip as round 1, into the round-2 list.
                                    if (!key.equals("dummy")) {
                                        JSONObject jsonTarget = round2Targets.getJSONObject(key);
                                        Target target = new Target();
                                        target.setNumber(jsonTarget.getInt("number"));
                                        target.setApproved(jsonTarget.getBoolean("approved"));
                                        target.setNickname(jsonTarget.getString("nickname"));
                                        target.setDestroyed(jsonTarget.getBoolean("destroyed"));
                                        target.setStars(jsonTarget.getInt("stars"));
                                        target.setPlayerLevel(jsonTarget.getString("playerLevel"));
                                        application.getCurrentClanRound2Targets().add(target);
                                    }
                                }

                                Intent intent = new Intent(TARGETS_UPDATED);
                                LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Encoding, URL and connection exceptions all end here; the caller gets nothing beyond
            // the printed trace.
            e.printStackTrace();
        }
    }

    /**
     * Prepares an attachment path for both the quoted script argument and the HTML attributes.
     * Quotes, backslash, angle brackets, the U+2028/U+2029 separators and every char up to and
     * including space become a percent sign plus the char's hex code, and htmlEncode then handles
     * the rest. Example: a b'.png becomes a%20b%27.png.
     */
    private static String encodeAttachmentPath(String path) {
        StringBuilder builder = new StringBuilder();
        for (char c : path.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c <= ' '
                    || c == '\u2028' || c == '\u2029') {
                builder.append(String.format("%%%02X", (int) c));
            } else {
                builder.append(c);
            }
        }
        return TextUtils.htmlEncode(builder.toString());
    }

    public void disconnect() {
        // Only a connected socket is disconnected and cleared; an unconnected one stays in the
        // field.
        if (socket != null && socket.isConnected()) {
            socket.disconnect();
            socket = null;
        }
    }

    public void sendMessage(String message, String type) {
        // Does nothing when there is no connected socket, unlike the emit methods below.
        if (socket != null && socket.isConnected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("text", message);
                data.put("type", type);
                socket.emit("chat message", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * From here on, the emit methods don't check the socket. They need a prior successful
     * connect(), or a null socket throws NullPointerException.
     */
    public void setStarsForMember(int stars, String memberId) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", memberId);
            data.put("stars", stars);
            socket.emit("update member", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starting a war, starting round 2 and adding a manager all use the "update war" event,
     * distinguished by the action field.
     */
    public void startWarWithPassphrase(String passphrase) {
        try {
            JSONObject data = new JSONObject();
            data.put("passphrase", passphrase);
            data.put("action", "start");
            socket.emit("update war", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startWarRound2() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "round2start");
            socket.emit("update war", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Target changes share the "update target" event, with action set to attacked, approved or
     * rejected.
     */
    public void setStarsForTargetInRound(int stars, int target, int round) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "attacked");
            data.put("target", target);
            data.put("round", round);
            data.put("stars", stars);
            socket.emit("update target", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a rejection with keepStars true through the three-argument overload; the stars
     * argument is not included in the payload.
     */
    public void finalizeTargetAttack(int stars, int target, int round) {
        rejectTargetForRound(target, round, true);
    }

    public void getWarState() {
        // Emits an empty-string payload with no acknowledgement callback.
        socket.emit("war state", "");
    }

    /**
     * The applicant is identified by nickname, not by member id.
     */
    public void applyMemberForTargetWithRound(String member, int target, int round) {
        try {
            JSONObject data = new JSONObject();
            data.put("target", target);
            data.put("round", round);
            data.put("nickname", member);
            socket.emit("apply target", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void approveTargetForRound(int target, int round) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "approved");
            data.put("target", target);
            data.put("round", round);
            socket.emit("update target", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload sends no keepStars key at all, while the one below always sends it explicitly.
     */
    public void rejectTargetForRound(int target, int round) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "rejected");
            data.put("target", target);
            data.put("round", round);
            socket.emit("update target", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void rejectTargetForRound(int target, int round, boolean keepStars) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "rejected");
            data.put("target", target);
            data.put("round", round);
            data.put("keepStars", keepStars);
            socket.emit("update target", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new manager is identified by nickname.
     */
    public void addManager(String nickname) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "add manager");
            data.put("nickname", nickname);
            socket.emit("update war", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
