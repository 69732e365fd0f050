/*
 * Stand-in for the "173" live-show server (com.tortatix.show.sdk.utils.Constants, base URL from
 * -Dshow173.base_url=http://127.0.0.1:8960/gamev/): every call is a form POST named as the
 * HttpUtils parameters, answered with JSON named as the models (Result 0 = ok, Sid, Uuid, Data,
 * Rooms, EndIdx). Two rooms with an artist each; sessions, viewers, chat and gifts live in memory.
 */
package com.draviza.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class ShowApi {

    /** 房间和它的主播 (字段名同 ArtistData, RoomData) */
    static class Room {
        String Roomid, Roomname, Subroomid, Nick, Uuid, Audio;
        transient String start, end;
        transient List<Map<String, Object>> barrage = new ArrayList<>();

        Room(String roomid, String roomname, String subroomid, String nick, String start, String end) {
            Roomid = roomid;
            Roomname = roomname;
            Subroomid = subroomid;
            Nick = nick;
            Uuid = "artist-" + roomid;
            this.start = start;
            this.end = end;
        }
    }

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** sid → uuid */
    private final Map<String, String> sessions = new HashMap<>();
    /** gameId/account → uuid */
    private final Map<String, String> players = new HashMap<>();
    /** sid → 所在房间 */
    private final Map<String, String> viewers = new HashMap<>();
    private final Random random = new Random();

    ShowApi() {
        for (Room room : new Room[]{new Room("1001", "午夜電台", "5001", "小雨", "20:00", "22:00"),
                new Room("1002", "晨間音樂", "5002", "阿光", "08:00", "10:00")}) {
            rooms.put(room.Roomid, room);
        }
    }

    Object handle(String name, Map<String, String> p, String base) {
        if (name.equals("login")) {
            if (p.getOrDefault("gameId", "").isEmpty() || p.getOrDefault("account", "").isEmpty()) {
                return result(1);
            }
            String uuid = players.computeIfAbsent(p.get("gameId") + "/" + p.get("account"), k -> "u" + (players.size() + 1));
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, uuid);
            Map<String, Object> r = result(0);
            r.put("Sid", sid);
            r.put("Uuid", uuid);
            return r;
        }
        String sid = p.get("sid");
        if (sid == null || !sessions.containsKey(sid) || !sessions.get(sid).equals(p.get("uuid"))) {
            return result(2);
        }
        Room room = rooms.get(p.get("roomId"));
        if (name.equals("getgamerooms")) {
            Map<String, Object> r = result(0);
            r.put("Rooms", new ArrayList<>(rooms.values()));
            return r;
        } else if (name.equals("getschedule")) {
            List<Map<String, Object>> list = new ArrayList<>();
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            for (Room each : rooms.values()) {
                Map<String, Object> show = new LinkedHashMap<>();
                show.put("Roomid", each.Roomid);
                show.put("Roomname", each.Roomname);
                show.put("Nick", each.Nick);
                show.put("Start", today + " " + each.start);
                show.put("End", today + " " + each.end);
                list.add(show);
            }
            Map<String, Object> r = result(0);
            r.put("Schedule", list);
            return r;
        } else if (name.equals("getinfo") || name.equals("getroominfo")) {
            if (name.equals("getinfo") && (p.get("roomId") == null || p.get("roomId").isEmpty())) {
                List<Room> all = new ArrayList<>(rooms.values());
                room = all.get(random.nextInt(all.size()));
            }
            if (room == null) {
                return result(3);
            }
            if ("true".equals(p.get("enter"))) {
                viewers.put(sid, room.Roomid);
            }
            room.Audio = base + "live/" + room.Subroomid + ".flv";
            Map<String, Object> r = result(0);
            r.put("Data", room);
            return r;
        } else if (room == null) {
            return result(3);
        } else if (name.equals("roomkeepalive")) {
            if (!room.Roomid.equals(viewers.get(sid))) {
                return result(4);
            }
            return result(0);
        } else if (name.equals("sendchat") || name.equals("sendgiftmsg")) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("Idx", room.barrage.size() + 1);
            msg.put("Uuid", p.get("uuid"));
            msg.put("Time", System.currentTimeMillis() / 1000);
            if (name.equals("sendchat")) {
                msg.put("Type", "chat");
                msg.put("Nick", p.get("nick"));
                msg.put("Word", p.get("word"));
            } else {
                msg.put("Type", "gift");
                msg.put("Nick", p.get("playerName"));
                msg.put("GiftId", p.get("giftId"));
                msg.put("GiftName", p.get("giftName"));
                msg.put("GiftCount", p.get("giftCount"));
                msg.put("Plat", p.get("plat"));
                msg.put("ServiceName", p.get("serviceName"));
                msg.put("Word", p.get("playerMessage"));
            }
            room.barrage.add(msg);
            return result(0);
        } else if (name.equals("getbarrage")) {
            int from = (int) Math.min(room.barrage.size(), Math.max(0, Long.parseLong(p.getOrDefault("idx", "0"))));
            Map<String, Object> r = result(0);
            r.put("EndIdx", room.barrage.size());
            r.put("List", new ArrayList<>(room.barrage.subList(from, room.barrage.size())));
            return r;
        }
        return null;
    }

    private static Map<String, Object> result(int result) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Result", result);
        return r;
    }
}
