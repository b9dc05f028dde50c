/*
 * Holds one order record as a mutable bean: each private field has a public getter and setter that
 * read or replace it directly, with no validation, conversion or shared state. Nothing here parses
 * dates or checks status codes or prices. Callers can fill and read the object in any order, and
 * fields never set keep the Java defaults of 0, false or null.
 */
package com.example.qnjisuanqi;

public class ReportOrders {
    private int id;
    private int status;
    /**
     * Typed as Object, so any value or null can be stored; readers must check the type and cast it
     * themselves.
     */
    private Object appleProductId;
    private String vipType;
    private String packageType;
    private int platform;
    private boolean isCharged;
    private boolean isUpgraded;
    private boolean isApp;
    private String prepayId;
    /**
     * A whole-number amount; no unit or range is enforced here, and negative values are stored as
     * given.
     */
    private int price;
    /**
     * A plain flag: nothing in this class sets it automatically, so it stays false until
     * setReported(true) is called.
     */
    private boolean reported;
    private String thirdOrderInfo;
    /**
     * The date and time fields stay raw strings with no format check, so callers must parse them
     * before comparing or ordering them.
     */
    private String expiryDate;
    private String tradeNo;
    private String createdAt;
    private String updatedAt;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public Object getAppleProductId() { return appleProductId; }
    public void setAppleProductId(Object appleProductId) { this.appleProductId = appleProductId; }

    public String getVipType() { return vipType; }
    public void setVipType(String vipType) { this.vipType = vipType; }

    public String getPackageType() { return packageType; }
    public void setPackageType(String packageType) { this.packageType = packageType; }

    public int getPlatform() { return platform; }
    public void setPlatform(int platform) { this.platform = platform; }

    public boolean isIsCharged() { return isCharged; }
    public void setIsCharged(boolean isCharged) { this.isCharged = isCharged; }

    public boolean isIsUpgraded() { return isUpgraded; }
    public void setIsUpgraded(boolean isUpgraded) { this.isUpgraded = isUpgraded; }

    public boolean isIsApp() { return isApp; }
    public void setIsApp(boolean isApp) { this.isApp = isApp; }

    public String getPrepayId() { return prepayId; }
    public void setPrepayId(String prepayId) { this.prepayId = prepayId; }

    public int getPrice() { return price; }
    public void setPrice(int price) { this.price = price; }

    public boolean isReported() { return reported; }
    public void setReported(boolean reported) { this.reported = reported; }

    public String getThirdOrderInfo() { return thirdOrderInfo; }
    public void setThirdOrderInfo(String thirdOrderInfo) { this.thirdOrderInfo = thirdOrderInfo; }

    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }

    public String getTradeNo() { return tradeNo; }
    public void setTradeNo(String tradeNo) { this.tradeNo = tradeNo; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
