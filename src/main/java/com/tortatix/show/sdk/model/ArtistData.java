/*
 * Carries one artist's room details: the audio stream address, nickname, room and sub-room ids,
 * room name, a Uuid string and a resident flag. The fields are plain mutable values with matching
 * getters and setters. Only isResident derives anything, by reading GameidResidentState. toString
 * prints every field, including the int flag, which it wraps in quotes like the strings.
 */
package com.tortatix.show.sdk.model;

/**
 * 房间艺人信息
 *
 */
public class ArtistData {

    /**
     * 音频流地址
     */
    String Audio;
    /**
     * 艺人昵称
     */
    String Nick;
    /**
     * 房间ID
     */
    String Roomid;
    /**
     * 房间名也是直播名称
     */
    String Roomname;
    String Uuid;
    /**
     * 房间号,用于拼接获取音频pull 地址
     */
    String Subroomid;

    /**
     * Gameid 是不是 Resident, 1 是,0 不是
     */
    int GameidResidentState;

    public String getSubroomid() {
        return Subroomid;
    }

    public void setSubroomid(String subroomid) {
        Subroomid = subroomid;
    }

    public String getAudio() {
        return Audio;
    }

    public void setAudio(String audio) {
        Audio = audio;
    }

    public String getNick() {
        return Nick;
    }

    public void setNick(String nick) {
        Nick = nick;
    }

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

    public String getUuid() {
        return Uuid;
    }

    public void setUuid(String uuid) {
        Uuid = uuid;
    }

    public int getGameidResidentState() {
        return GameidResidentState;
    }

    public void setGameidResidentState(int gameidResidentState) {
        GameidResidentState = gameidResidentState;
    }

    /**
     * Only the value 1 counts as resident. The unset default 0, or any other number such as 2,
     * returns false.
     */
    public boolean isResident() {
        return GameidResidentState == 1;
    }

    @Override
    public String toString() {
        return "ArtistData{" +
                "Audio='" + Audio + '\'' +
                ", Nick='" + Nick + '\'' +
                ", Roomid='" + Roomid + '\'' +
                ", Roomname='" + Roomname + '\'' +
                ", Uuid='" + Uuid + '\'' +
                ", SubRoomid='" + Subroomid + '\'' +
                ", GameidResidentState='" + GameidResidentState + '\'' +
                '}';
    }
}
