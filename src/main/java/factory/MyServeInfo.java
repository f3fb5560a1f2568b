/*
 * A plain data holder for one nurse's offer on a service item: the nurse and item ids, the current
 * level name, the minimum and maximum amount, a reference price and the city. All fields are
 * strings with getters and setters.
 */
package factory;

public class MyServeInfo {

 private String  paramedicId ;        // 接单护士的id
 private String  itemId ;             // 服务项目的id
 private String  currentLevel ;          //  当前级别名称
 /**
  * Amounts are kept as strings, so any numeric comparison needs parsing, and nothing here checks
  * that minWorth is below maxWorth.
  */
 private String  minWorth ;           // 最小金额
 private String  maxWorth ;          //  最大金额
 private String  quote;            // 参考价格
 private String area;	//城市


    public String getParamedicId() {
        return paramedicId;
    }

    public void setParamedicId(String paramedicId) {
        this.paramedicId = paramedicId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(String currentLevel) {
        this.currentLevel = currentLevel;
    }

    public String getMinWorth() {
        return minWorth;
    }

    public void setMinWorth(String minWorth) {
        this.minWorth = minWorth;
    }

    public String getMaxWorth() {
        return maxWorth;
    }

    public void setMaxWorth(String maxWorth) {
        this.maxWorth = maxWorth;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
