/*
 * The row object for the "ecarechar" table that RoomSqliteCRUD uses. It holds room name, long
 * time, charId, begin time and paramedic id as strings, and its nested serveMetaData constants
 * name the table and columns.
 */
package factory;

import android.provider.BaseColumns;

public class Roominfo {

    private String roomname;
    private String longtime;
    private String  charId;
    private String beginTime;
    private String parameicid;

    public String getParameicid() {
        return parameicid;
    }

    public void setParameicid(String parameicid) {
        this.parameicid = parameicid;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getCharId() {
        return charId;
    }

    /**
     * The parameter named name is stored into charId.
     */
    public void setCharId(String name) {
        this.charId = name;
    }

    public String getLongtime() {
        return longtime;
    }

    public void setLongtime(String time) {
        this.longtime = time;
    }

    public String getRoomname() {
        return roomname;
    }

    /**
     * The parameter named username is stored into roomname.
     */
    public void setRoomname(String username) {
        this.roomname = username;
    }

    /**
     * A non-static inner class that holds only constants, read as Roominfo.serveMetaData.X; _ID
     * comes from BaseColumns.
     */
    public class serveMetaData implements BaseColumns {

        public static final String USER_TABLE = "ecarechar";
        public static final String Long_NAME = "roomname";
        public static final String Long_time = "longtime";
        public static final String Long_ID = "charid";
        public static final String Long_Bt = "begintime";

        /**
         * This is the column RoomSqliteCRUD.delete matches on; its query and update never read or
         * write it.
         */
        public static final String Long_PARAMEICID="paramedicId";
    }

}
