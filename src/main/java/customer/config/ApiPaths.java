/*
 * Holds the relative endpoint paths for the entity, spot product, ads and pages requests as
 * mutable static strings. Only searchPath carries a query string. Its angle-bracket placeholders
 * for longitude, latitude, distance, max_id and count are literal text here and must be replaced
 * by the caller before use.
 */
package customer.config;

public class ApiPaths {

    public static String popularitySearchPath = "apiv1/entity/popularitysearch";
    public static String popularitySearchV2Path = "apiv1/entity/popularitysearchv2";
    public static String popularitySearchV3Path = "apiv1/entity/popularitysearchv3";
    public static String searchPath = "apiv1/entity/search?lng=<lng>&lat=<lat>&distance=<distance>&max_id=<max_id>&count=<count>";
    public static String categoryPath = "apiv1/entity/category";
    public static String searchAllPath = "apiv1/entity/searchall";
    public static String searchAllV2Path = "apiv1/entity/searchallv2";
    public static String searchAllV3Path = "apiv1/entity/searchallv3";
    public static String homepagePath = "apiv1/entity/homepage";
    public static String scanQrCodePath = "apiv1/spotproduct/scanqrcode";
    public static String spotProductClaimPath = "apiv1/spotproduct/claim";
    public static String publicWelfareListPath = "apiv1/spotproduct/querypublicwelfarelist";
    public static String publicWelfarePath = "apiv1/spotproduct/querypublicwelfare";
    public static String adsQueryPath = "apiv1/ads/query";
    public static String pagesQueryPath = "apiv1/pages/query";
}
