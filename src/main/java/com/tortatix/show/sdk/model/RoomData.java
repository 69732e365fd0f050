package com.tortatix.show.sdk.model;

/**
 * 房间列表中的一个房间
 */
public class RoomData {

    /**
     * 房间ID
     */
    String Roomid;
    /**
     * 房间名也是直播名称
     */
    String Roomname;
    /**
     * 房间号
     */
    String Subroomid;
    /**
     * 艺人昵称
     */
    String Nick;
    String Uuid;

    public String getRoomid() {
        return Roomid;
    }

    public void setRoomid(String roomid) {
        Roomid = roomid;
    }

    public String getRoomname() {
        return Roomname;
    }

    public void setRoomname(String roomname) {
        Roomname = roomname;
    }

    public String getSubroomid() {
        return Subroomid;
    }

    public void setSubroomid(String subroomid) {
        Subroomid = subroomid;
    }

    public String getNick() {
        return Nick;
    }

    public void setNick(String nick) {
        Nick = nick;
    }

    public String getUuid() {
        return Uuid;
    }

    public void setUuid(String uuid) {
        Uuid = uuid;
    }
}
