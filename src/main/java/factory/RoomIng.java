/*
 * The row object for the "charing" table that CharingSqlCRUD reads and writes. It has five string
 * fields with getters and setters, plus the nested serveMetaData class that names the table and
 * its columns. _ID is inherited from BaseColumns.
 */
package factory;

import android.provider.BaseColumns;

public class RoomIng {

    private String name;
    private String chartime;
    private String  charId;
    private String type;
    private String parameicid;

    public String getParameicid() {
        return parameicid;
    }

    public void setParameicid(String parameicid) {
        this.parameicid = parameicid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * getTypr and setTypr read and write the field type, which is stored in the column Ing_Tp.
     */
    public String getTypr() {
        return type;
    }

    public void setTypr(String type) {
        this.type = type;
    }

    public String getCharId() {
        return charId;
    }

    public void setCharId(String id) {
        this.charId = id;
    }

    public String getChartime() {
        return chartime;
    }

    public void setChartime(String time) {
        this.chartime = time;
    }

    /**
     * A non-static inner class holding only compile-time constants, so callers reach them as
     * RoomIng.serveMetaData.X without any instance.
     */
    public class serveMetaData implements BaseColumns {
        public static final String Ing_TABLE = "charing";
        public static final String Ing_NAME = "name";
        public static final String Ing_time = "chartime";
        public static final String Ing_ID = "charId";
        public static final String Ing_Tp = "type";
        public static final String Ing_PARAMEICID="parameicid";
    }
}
