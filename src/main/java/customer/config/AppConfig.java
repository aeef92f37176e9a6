/*
 * Holds app-wide settings and maps category and filter labels to the values used elsewhere. Each
 * lookup is a chain of exact comparisons with a fallback for unmatched input: toCategoryCode
 * returns "1", distanceToMeters returns 2000, durationToHours returns 1, categoryNameFromCode
 * returns an empty string (or null for non-numeric input) and getCategoryIcon returns 0. Because
 * matching is exact, the labels must equal the caller's text character for character, or the
 * fallback is used without any error.
 */
package customer.config;

import com.wn.customer.R;

public class AppConfig {

    /**
     * Index 0 is latitude and index 1 is longitude; the array reference is final, but its elements
     * can still be changed.
     */
    public final static double[] defaultLatLng = new double[]{39.945, 116.404}; // default latitude, longitude
    public static String mainActivityName = "com.wn.weneighbor.EnterMainActivity";
    public static String logoutActivityName = "com.wn.weneighbor.Logout";

    public static boolean debugEnabled = false;
    public static String appTag = "WNWeiNeighbor";

    /**
     * A null name throws NullPointerException because equals is called on it; names not listed
     * here, including "product", all map to "1".
     */
    public static String toCategoryCode(String categoryName) {
        if (categoryName.equals("cart-delivery")) {
            return "6";
        } else if (categoryName.equals("cart-collect")) {
            return "7";
        } else if (categoryName.equals("cart-coupon")) {
            return "8";
        } else if (categoryName.equals("seckill")) {
            return "0";
        } else if (categoryName.equals("coupon")) {
            return "2";
        } else if (categoryName.equals("pre-product")) {
            return "3";
        } else if (categoryName.equals("spot-product")) {
            return "4";
        } else if (categoryName.equals("booking-service")) {
            return "5";
        }

        return "1";
    }

    /**
     * For example, "5公里以内" yields 5000; both "2公里以内" and any unmatched label give 2000, so a
     * misspelled label quietly becomes the default radius.
     */
    public static int distanceToMeters(String son) {
        int range = 2000;

        if (son.equals("500米")) {
            range = 500;
        } else if (son.equals("1公里以内")) {
            range = 1000;
        } else if (son.equals("2公里以内")) {
            range = 2000;
        } else if (son.equals("5公里以内")) {
            range = 5000;
        } else if (son.equals("10公里以内")) {
            range = 10000;
        } else if (son.equals("20公里以内")) {
            range = 20000;
        } else if (son.equals("50公里以内")) {
            range = 50000;
        }

        return range;
    }

    /**
     * Labels run from 1 to 24 hours, and any other text yields 1, the same result as the first
     * label.
     */
    public static int durationToHours(String duration) {
        int range = 1;

        if (duration.equals("1小时")) {
            range = 1;
        } else if (duration.equals("2小时")) {
            range = 2;
        } else if (duration.equals("3小时")) {
            range = 3;
        } else if (duration.equals("4小时")) {
            range = 4;
        } else if (duration.equals("5小时")) {
            range = 5;
        } else if (duration.equals("6小时")) {
            range = 6;
        } else if (duration.equals("7小时")) {
            range = 7;
        } else if (duration.equals("8小时")) {
            range = 8;
        } else if (duration.equals("9小时")) {
            range = 9;
        } else if (duration.equals("10小时")) {
            range = 10;
        } else if (duration.equals("11小时")) {
            range = 11;
        } else if (duration.equals("12小时")) {
            range = 12;
        } else if (duration.equals("13小时")) {
            range = 13;
        } else if (duration.equals("14小时")) {
            range = 14;
        } else if (duration.equals("15小时")) {
            range = 15;
        } else if (duration.equals("16小时")) {
            range = 16;
        } else if (duration.equals("17小时")) {
            range = 17;
        } else if (duration.equals("18小时")) {
            range = 18;
        } else if (duration.equals("19小时")) {
            range = 19;
        } else if (duration.equals("20小时")) {
            range = 20;
        } else if (duration.equals("21小时")) {
            range = 21;
        } else if (duration.equals("22小时")) {
            range = 22;
        } else if (duration.equals("23小时")) {
            range = 23;
        } else if (duration.equals("24小时")) {
            range = 24;
        }

        return range;
    }

    public static String categoryNameFromCode(String catecode) {

        String name = null;
        try {
            // Integer.valueOf throws NumberFormatException for null or non-numeric input, and the
            // catch below leaves name null; a valid number that matches no case gives an empty
            // string instead.
            int id = Integer.valueOf(catecode);
            switch (id) {
                case 102:
                    name = "餐饮美食";
                    break;
                case 103:
                    name = "娱乐休闲";
                    break;
                case 104:
                    name = "便利购物";
                    break;
                case 105:
                    name = "家政服务";
                    break;
                case 106:
                    name = "教育机构";
                    break;
                case 108:
                    name = "维修机构";
                    break;
                case 112:
                    name = "运动健身";
                    break;
                case 113:
                    name = "其他";
                    break;
                case 114:
                    name = "农讯优品频道";
                    break;
                case 115:
                    name = "早餐预订";
                    break;
                case 116:
                    name = "水果餐预订";
                    break;
                case 117:
                    name = "果蔬预订";
                    break;
                case 118:
                    name = "邻家菜肴";
                    break;
                case 201:
                    name = "个体家教";
                    break;
                case 202:
                    name = "美甲美容";
                    break;
                case 203:
                    name = "按摩推拿";
                    break;
                case 204:
                    name = "K歌陪练";
                    break;
                case 205:
                    name = "运动陪练";
                    break;
                case 206:
                    name = "伴游伴玩";
                    break;
                case 207:
                    name = "水暖电工";
                    break;
                case 208:
                    name = "全程代办";
                    break;
                case 301:
                    name = "公益";
                    break;
                default:
                    name = "";
                    break;
            }
        } catch (Exception ex) {
            //not a number
        }

        return name;
    }

    public static int getCategoryIcon(String category) {
        int icon = 0;
        // A switch on a null String throws NullPointerException; "spot-product" has its own case
        // but sets no icon, so it returns 0 like an unknown category.
        switch (category) {
            case "seckill":
                icon = R.drawable.commonality_baokuan;
                break;
            case "coupon":
                icon = R.drawable.commonality_ticket;
                break;
            case "booking-service":
                icon = R.drawable.find_yuyue;
                break;
            case "spot-product":
                break;
            case "product":
                icon = R.drawable.find_reservation;
                break;
            default:
                break;
        }
        return icon;
    }
}
