package com.tortatix.show.sdk.model;

/**
 * 房间列表中的一个房间：房间和它的艺人，字段同 ArtistData
 */
public class RoomData extends ArtistData {
}
