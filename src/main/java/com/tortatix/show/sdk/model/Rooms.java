/*
 * A server reply that adds a list of RoomData to the inherited status code. toString serializes
 * the whole object through JsonUtil, and the inherited field is included.
 */
package com.tortatix.show.sdk.model;

import com.tortatix.show.sdk.utils.JsonUtil;

import java.util.List;

public class Rooms extends Result {

    private List<RoomData> Rooms;

    public List<RoomData> getRooms() {
        return Rooms;
    }

    public void setRooms(List<RoomData> rooms) {
        Rooms = rooms;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
