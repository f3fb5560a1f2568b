/*
 * A profile holder for one user. It keeps ids, account, nick and real names, head image, binding
 * account, id card, invitation code, grab-single status, total integral, work year, level name and
 * maxWorth, all as strings except sex and age. Each field has a getter and a setter. The nested
 * userData class gives the table name "userclass" and one column name for each of the sixteen
 * fields, each matching its field name, so fields map to columns one to one.
 */
package factory;

import android.provider.BaseColumns;

public class UserClass {
    private String paramedicId;
    private String accountName;
    /**
     * Kept as a String, like MyServeInfo's maxWorth, so numeric use needs parsing.
     */
    private String maxWorth;

   private String  workYear;
     private String  levelName;

    private String  userAccount;
    private String  nickName;
    private String  realName;
    private String  headImage;
    /**
     * sex and age are primitive ints, so an unset value reads 0, never null.
     */
    private int  sex;
    private int  age;
    /**
     * The capital B means setBindingAccount can assign it without this., and the column name
     * BINDINGACCOUNT keeps the same capital.
     */
    private String  BindingAccount;
    private String idcard;

    /**
     * The invitationCode field is declared a few lines below; Java allows members in any order, so
     * this accessor compiles.
     */
    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    private String invitationCode;
    private String grabsingleStatus;

    public String getGrabsingleStatus() {
        return grabsingleStatus;
    }

    public void setGrabsingleStatus(String grabsingleStatus) {
        this.grabsingleStatus = grabsingleStatus;
    }

    public String getTotalIntegral() {
        return totalIntegral;
    }

    public void setTotalIntegral(String totalIntegral) {
        this.totalIntegral = totalIntegral;
    }

    private String totalIntegral;


    public String getWorkYear() { return workYear; }

    public void setWorkYear(String workYear) { this.workYear = workYear; }

    public String getLevelName() { return levelName; }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public String getParamedicId() { return paramedicId; }

    public void setParamedicId(String paramedicId){ this.paramedicId = paramedicId; }


    /**
     * These setters store what they are given with no checks, so a null is kept as null.
     */
    public void setUserAccount(String userAccount) { this.userAccount = userAccount; }

    public void setNickName(String nickName) { this.nickName = nickName; }

    public void setRealName(String realName) { this.realName = realName; }

    public void setHeadImage(String headImage) { this.headImage = headImage; }

    public void setBindingAccount(String bindingAccount) { BindingAccount = bindingAccount; }

    public void setSex(int sex) { this.sex = sex; }

    public void setAge(int age) { this.age = age; }

    public String getUserAccount() { return userAccount; }

    public String getNickName() { return nickName; }

    public int getAge() { return age; }

    public String getBindingAccount() { return BindingAccount; }

    public String getRealName() { return realName; }

    public String getHeadImage() { return headImage; }

    public int getSex() { return sex; }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }


    public String getAccountName() { return accountName; }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getMaxWorth() {
        return maxWorth;
    }

    public void setMaxWorth(String maxWorth) {
        this.maxWorth = maxWorth;
    }

    /**
     * A non-static inner class holding only compile-time constants, so they are read as
     * UserClass.userData.X without an instance; _ID comes from BaseColumns.
     */
    public class userData implements BaseColumns{
        public static final String USER_TABLE = "userclass";
        public static final String HEAD_IMAGE = "headImage";
        public static final String NICK_NAME = "nickName";
        public static final String USER_ACCOUNT = "userAccount";
        public static final String REAL_NAME = "realName";
        public static final String SEX = "sex";
        public static final String AGE = "age";
        public static final String BINDINGACCOUNT = "BindingAccount";
       public static final String IDCARD = "idcard";
       public static final String GRABSINGLESTATUS = "grabsingleStatus";
       public static final String InvitationCode = "invitationCode";
        public static final String MAXWORTH = "maxWorth";
        public static final String ACCOUNTNAME = "accountName";
       public static final String WORKYEAR = "workYear";
       public static final String LEVELNAME = "levelName";
       /**
        * The value "paramedicId" is the same column name as
        * Roominfo.serveMetaData.Long_PARAMEICID.
        */
       public static final String PARAMEICID = "paramedicId";

       public static final String TOTALINTEGRAL = "totalIntegral";
    }
}
